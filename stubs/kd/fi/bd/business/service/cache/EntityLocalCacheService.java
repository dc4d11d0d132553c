/* Stand-in for the host platform (not its code): a local cache per entity whose entries expire. */
package kd.fi.bd.business.service.cache;

import standin.Store;

public class EntityLocalCacheService<T> {
    private final String entityName;

    public EntityLocalCacheService(String entityName) {
        this.entityName = entityName;
    }

    @SuppressWarnings("unchecked")
    public T get(String key) {
        Object[] entry = Store.LOCAL_CACHE.get(entityName + "|" + key);
        return entry == null || (Long) entry[1] < System.currentTimeMillis() ? null : (T) entry[0];
    }

    /** Keeps the value for the given number of seconds. */
    public void set(String key, T value, int timeoutSeconds) {
        Store.LOCAL_CACHE.put(entityName + "|" + key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
