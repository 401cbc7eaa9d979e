/*
 * Stand-in for the ERP platform (kd.bos): bill status codes (A saved, C audited).
 */
package kd.bos.entity.validate;

public enum BillStatus {
    A, C
}
