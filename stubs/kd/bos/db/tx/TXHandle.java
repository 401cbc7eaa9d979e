/*
 * Stand-in for the ERP platform (kd.bos): scope of a new transaction. In this stand-in every DB call
 * commits on its own (DB.executeBatch as one unit), so closing the scope has nothing left to do.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
        // each statement or batch has committed already
    }
}
