/*
 * Stand-in for the ERP platform (kd.bos): queries storage for flat rows of the named fields; a
 * reference field holds the referenced id, a dotted field ("depreuse.id") is walked.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        return query(entityName, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (Map<String, Object> values : flatRows(entityName, fields, filters, orderBy)) {
            DynamicObject row = new DynamicObject(type);
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : flatRows(entityName, fields, filters, orderBy)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    private static List<Map<String, Object>> flatRows(String entityName, String fields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject entity : EntityStore.find(entityName, filters, orderBy)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : fields.split(",")) {
                Object value = entity.get(field.trim());
                row.put(field.trim(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return rows;
    }
}
