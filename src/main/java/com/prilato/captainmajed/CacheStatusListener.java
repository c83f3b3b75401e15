/*
 * Callback told the new state of the cache entry with the given key.
 */
package com.prilato.captainmajed;

public interface CacheStatusListener
{
    interface CacheStatusCallback
    {
        void onStatusChanged(String cacheKey, CacheItem.ItemState status);
    }
}
