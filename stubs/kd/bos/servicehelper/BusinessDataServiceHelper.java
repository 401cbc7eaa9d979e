/*
 * Stand-in for the ERP platform (kd.bos): loads whole entity objects from storage.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Each call reads storage afresh and hands out new copies, with no cache in between as the
 * platform's loadFromCache methods have.
 */
public class BusinessDataServiceHelper {

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> entities = new LinkedHashMap<>();
        for (DynamicObject entity : EntityStore.find(entityName, filters, null)) {
            entities.put(entity.getPkValue(), entity);
        }
        return entities;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> entities = EntityStore.find(entityName, filters, null);
        return entities.isEmpty() ? null : entities.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingleFromCache(entityName, new QFilter("id", "=", pk).toArray());
    }
}
