/*
 * Stand-in for the ERP platform (kd.bos): one row of a DataSet, read by column name in any case.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Row {

    private final Map<String, Object> values = new HashMap<>();

    public Row(Map<String, Object> columns) {
        columns.forEach((name, value) -> values.put(name.toLowerCase(), value));
    }

    private Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof Number ? ((Number) value).intValue() != 0 : "1".equals(value) || "true".equals(value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}
