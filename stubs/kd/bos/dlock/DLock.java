/*
 * Stand-in for the ERP platform (kd.bos): a named lock shared by every caller in this JVM;
 * tryLock fails while another holder has the name.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String name;

    private DLock(String name) {
        this.name = name;
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public boolean tryLock() {
        DLock holder = HOLDERS.putIfAbsent(name, this);
        return holder == null || holder == this;
    }

    @Override
    public void close() {
        HOLDERS.remove(name, this);
    }
}
