/*
 * Stand-in for the ERP platform (kd.bos): a memo per thread, emptied when a ThreadService task ends.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static <T> T get(String key, Supplier<T> supplier) {
        return get(key, supplier, false);
    }

    /**
     * @param cacheNull true keeps a null result too, so the supplier runs once per key
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier, boolean cacheNull) {
        Map<String, Object> cache = CACHE.get();
        if (cache.get(key) == null && !(cacheNull && cache.containsKey(key))) {
            T value = supplier.get();
            if (value != null || cacheNull) {
                cache.put(key, value);
            }
            return value;
        }
        return (T) cache.get(key);
    }

    public static void clear() {
        CACHE.remove();
    }
}
