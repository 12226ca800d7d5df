/*
 * Declares a callback that reports the new state of a keyed cache entry.
 */
package cm.stRock;

/**
 * A holder of cache entries that reports their status changes.
 */
public interface CacheHandle {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
