/*
 * Stand-in for the ERP platform (kd.bos): the type of a DynamicObject, known here by its entity name.
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
