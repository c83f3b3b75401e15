/*
 * Loads one saved cache map on the IntentService's worker thread and reports the result by local
 * broadcast. The reply intent is built before reading, already copying the name and the
 * MERGE_AND_DELETE flag, so each outcome carries them back to the requester. Its action starts as
 * ERROR and changes only once read and registerCache both finish, or once the file proves missing.
 */
package com.prilato.captainmajed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's private files directory and
 * registers the map with AudioCacheService before answering LOADED; FILE_NOT_FOUND or ERROR
 * otherwise. Each answer carries the name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String AUDIO_CACHE_LOADER_BROADCAST_LOADED = "com.prilato.captainmajed.AudioCacheLoader.broadcast.LOADED";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND = "com.prilato.captainmajed.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_ERROR = "com.prilato.captainmajed.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.prilato.captainmajed.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.prilato.captainmajed.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        // With ERROR as the starting action, an IOException that sets no action of its own still
        // answers ERROR.
        Intent broadcastIntent = new Intent(AUDIO_CACHE_LOADER_BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, name);
        // A request without the flag is answered with false; this service only echoes the flag and
        // never acts on it.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        try
        {
            // registerCache runs only when read returns, so a file that fails halfway is never
            // registered.
            AudioCacheService.registerCache(name, AudioCacheMap.read(getFileStreamPath(name)));
            broadcastIntent.setAction(AUDIO_CACHE_LOADER_BROADCAST_LOADED);
        } catch (FileNotFoundException e)
        {
            // FileNotFoundException is a subclass of IOException, so this catch must come before
            // the general one or a missing file would be answered as ERROR.
            broadcastIntent.setAction(AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // Reached after success and after either caught exception, so those cases each send
        // exactly one answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
