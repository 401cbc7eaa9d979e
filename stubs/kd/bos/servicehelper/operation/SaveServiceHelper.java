/*
 * Stand-in for the ERP platform (kd.bos): saves entity objects to storage, giving new ones an id.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.EntityStore;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] entities) {
        for (DynamicObject entity : entities) {
            if (entity.getLong("id") == 0) {
                entity.set("id", DB.genLongId(entity.getDynamicObjectType().getName()));
            }
            entity.getDataEntityState().setFromDatabase(true);
            EntityStore.save(entity);
        }
        return entities;
    }
}
