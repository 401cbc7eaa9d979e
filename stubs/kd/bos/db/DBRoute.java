/*
 * Stand-in for the ERP platform (kd.bos): names the database of a module; this stand-in has one.
 */
package kd.bos.db;

public class DBRoute {

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
