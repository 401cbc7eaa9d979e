/*
 * Stand-in for the ERP platform (kd.bos): application caches, held in this JVM.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries live only in a map inside this JVM and come back as the same objects that were put. The
 * platform's application cache is shared across servers.
 */
public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String app) {
        return CACHES.computeIfAbsent(app, name -> new IAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }
        });
    }
}
