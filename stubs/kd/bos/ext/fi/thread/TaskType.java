/*
 * Stand-in for the ERP platform (kd.bos): kinds of background task.
 */
package kd.bos.ext.fi.thread;

public enum TaskType {
    FA_QUERY_UPGRADE
}
