/*
 * Records a finished download in the cache map it belongs to and saves that map, reusing
 * AudioCacheSaver's foreground setup and save with its own broadcast actions. The map is found by
 * the file name in the request. Only the base name of the path is stored, because AudioCacheMap
 * builds full paths from its shared directory.
 */
package com.prilato.captainmajed;

import android.content.Intent;

import java.io.File;

/**
 * SET_DOWNLOADED: records a download that finished after AudioCacheService switched to another
 * cache file in the map of the file it was started for (EXTRA_AUDIO_CACHE_FILENAME), then saves
 * that map. The answer, SAVED or ERROR, carries all the request's extras back, among them the
 * key, the path and the autoplay intent.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_SAVED = "com.prilato.captainmajed.AudioCacheUpdater.broadcast.SAVED";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_ERROR = "com.prilato.captainmajed.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.prilato.captainmajed.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.prilato.captainmajed.extra.KEY";
    private static final String EXTRA_PATH = "com.prilato.captainmajed.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        // With no map registered under that name, nothing is recorded and save answers ERROR.
        AudioCacheMap cacheMap = AudioCacheService.findCache(name);
        if (cacheMap != null)
        {
            // For a path ending in /audio/1a2b_3c.mp3, the map stores 1a2b_3c.mp3.
            cacheMap.setFileName(fromUri, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            cacheMap.setCached(fromUri, true);
            // setState also calls the map's statusCallback, if set, on this worker thread.
            cacheMap.setState(fromUri, CacheItem.ItemState.DOWNLOADED);
        }
        // The reply copies every extra of the request, so receivers get all of them back
        // unchanged.
        save(name, cacheMap, new Intent().putExtras(intent), AUDIO_CACHE_UPDATER_BROADCAST_SAVED, AUDIO_CACHE_UPDATER_BROADCAST_ERROR);
    }
}
