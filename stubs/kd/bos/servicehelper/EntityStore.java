/*
 * Stand-in for the ERP platform (kd.bos): the entity storage behind the service helpers, held in
 * memory. Saved objects are kept as copies, and every read hands out copies.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class EntityStore {

    private static final Map<String, Map<Object, DynamicObject>> ENTITIES = new LinkedHashMap<>();

    public static synchronized void save(DynamicObject entity) {
        ENTITIES.computeIfAbsent(entity.getDynamicObjectType().getName(), name -> new LinkedHashMap<>())
                .put(entity.getPkValue(), entity.copy());
    }

    /**
     * @param orderBy fields separated by commas, each optionally followed by ASC or DESC; may be null
     */
    public static synchronized List<DynamicObject> find(String entityName, QFilter[] filters, String orderBy) {
        Stream<DynamicObject> found = ENTITIES.getOrDefault(entityName, new LinkedHashMap<>()).values().stream()
                .filter(entity -> Stream.of(filters).allMatch(filter -> filter.test(entity)));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(a.get(parts[0]), b.get(parts[0]));
                order = order.thenComparing(parts.length > 1 && "DESC".equalsIgnoreCase(parts[1]) ? byField.reversed() : byField);
            }
            found = found.sorted(order);
        }
        return found.map(DynamicObject::copy).collect(Collectors.toCollection(ArrayList::new));
    }
}
