/*
 * Stand-in for the ERP platform (kd.bos): the shared cache of one application.
 */
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
