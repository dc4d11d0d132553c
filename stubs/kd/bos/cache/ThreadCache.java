/* Stand-in for the host platform (not its code): a cache that lives for one operation. */
package kd.bos.cache;

import java.util.function.Supplier;

import standin.Store;

public class ThreadCache {

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        return (T) Store.THREAD_CACHE.computeIfAbsent(key, k -> supplier.get());
    }
}
