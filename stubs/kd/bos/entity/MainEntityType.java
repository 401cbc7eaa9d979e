/*
 * Stand-in for the ERP platform (kd.bos): the type of a main entity (a bill or base data header).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }
}
