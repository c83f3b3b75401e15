/*
 * Writes a registered cache map on an IntentService worker thread and reports the outcome by local
 * broadcast. onCreate puts the service in the foreground with a minimal notification before any
 * intent is handled. onHandleIntent looks the map up by file name and hands it to save, which
 * subclasses reuse with their own reply intents and actions.
 */
package com.prilato.captainmajed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to the file of that name
 * in the app's private files directory, and answers SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String AUDIO_CACHE_SAVER_BROADCAST_SAVED = "com.prilato.captainmajed.AudioCacheSaver.broadcast.SAVED";
    private static final String AUDIO_CACHE_SAVER_BROADCAST_ERROR = "com.prilato.captainmajed.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.prilato.captainmajed.extra.FILENAME";

    public AudioCacheSaver()
    {
        // The system instantiates the public no-argument constructor; the package one lets a
        // subclass name its own worker thread.
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name)
    {
        super(name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Started with startForegroundService, so it must enter the foreground soon after it is
        // created. The "audio_cache" channel is made by AudioCacheService, which starts it. Each
        // class takes its own id, so one stopping leaves the others' notifications alone.
        startForeground(getClass().getName().hashCode(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        Intent broadcastIntent = new Intent();

        broadcastIntent.putExtra(EXTRA_FILENAME, name);
        // findCache may return null, and save then answers with the error action.
        save(name, AudioCacheService.findCache(name), broadcastIntent, AUDIO_CACHE_SAVER_BROADCAST_SAVED, AUDIO_CACHE_SAVER_BROADCAST_ERROR);
    }

    /**
     * Writes cacheMap to the file name, then broadcasts broadcastIntent with savedAction, or with
     * errorAction when there is no map or the write fails.
     */
    final void save(String name, AudioCacheMap cacheMap, Intent broadcastIntent, String savedAction, String errorAction)
    {
        // Error is set first and replaced only after write returns, so a null map and an
        // IOException both answer errorAction.
        broadcastIntent.setAction(errorAction);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (cacheMap != null)
        {
            try
            {
                // The name resolves inside the app's private files directory, where
                // AudioCacheLoader reads it back.
                cacheMap.write(getFileStreamPath(name));
                broadcastIntent.setAction(savedAction);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Sent from the worker thread; LocalBroadcastManager delivers it to receivers on the main
        // thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
