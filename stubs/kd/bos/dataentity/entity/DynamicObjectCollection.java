/*
 * Stand-in for the ERP platform (kd.bos): the rows of an entry, or the rows of a query.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(null);
        add(row);
        return row;
    }
}
