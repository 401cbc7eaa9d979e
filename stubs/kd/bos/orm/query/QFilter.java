/*
 * Stand-in for the ERP platform (kd.bos): a condition on one property of an entity ("=", "in", ">=").
 * A reference compares by its id; an absent value compares as 0 with numbers and as false with
 * booleans.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Conditions are checked in memory against each stored object rather than turned into SQL. Only
 * "=", ">=" and "in" are handled, and any other operator throws UnsupportedOperationException,
 * whereas the platform's QFilter also accepts others such as "<" and "like".
 */
public class QFilter {

    private final String property;

    private final String op;

    private final Object value;

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject entity) {
        Object actual = entity.get(property);
        switch (op) {
            case "=":
                return compare(actual, value) == 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
                return values.stream().anyMatch(v -> compare(actual, v) == 0);
            default:
                throw new UnsupportedOperationException(op);
        }
    }

    /**
     * Orders two property values as the database would.
     */
    public static int compare(Object left, Object right) {
        Object a = plain(left, right);
        Object b = plain(right, left);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object value, Object other) {
        value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        other = other instanceof DynamicObject ? ((DynamicObject) other).getPkValue() : other;
        if (value == null) {
            return other instanceof Number ? BigDecimal.ZERO : other instanceof Boolean ? Boolean.FALSE : null;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }
}
