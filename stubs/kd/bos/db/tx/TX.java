/*
 * Stand-in for the ERP platform (kd.bos): transaction scopes.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
