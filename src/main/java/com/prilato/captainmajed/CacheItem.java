/*
 * Plain mutable record per cached track; a new one starts with an empty file name, not cached,
 * READY and zero progress. Callers read and write the public fields directly.
 */
package com.prilato.captainmajed;

/**
 * One entry of an AudioCacheMap: the name of its file in the cache directory, whether that file
 * holds the whole download, the item's state and its download progress.
 */
public class CacheItem
{
    public enum ItemState
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean cached;
    public ItemState state = ItemState.READY;
    public int progress;

    /**
     * A fresh item, so a caller that changes it changes no map.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
