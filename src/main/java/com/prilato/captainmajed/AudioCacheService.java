/*
 * Keeps audio downloaded by URI in per-file cache maps. It saves, loads, merges and deletes those
 * cache files by starting helper services and reading their results from local broadcasts.
 * Requests come in as start intents or as direct calls on the bound instance. Four inner receivers
 * turn helper results into item states, the pending-download set and the active-download counter,
 * and re-broadcast them under this service's own action names. The map in use is `cache`, named by
 * currentFileName, while maps of other files stay in a static registry keyed by file name. A
 * foreground notification goes up with each enqueued download and is dropped once the counter
 * returns to zero, after the current map is saved if it changed.
 */
package com.prilato.captainmajed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing CacheStatusListener is what lets the unqualified CacheStatusCallback type of the
 * statusCallback field resolve.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{
    /**
     * Name of the SharedPreferences file for the not-found markers; each marker key is this prefix
     * followed by a cache file name, so "old.bin" is stored as "notfound_old.bin".
     */
    private static final String CACHE_REGISTRY_PREFERENCES = "AudioCacheService";
    private static final String CACHE_REGISTRY_PREFERENCES_NOT_FOUND_MARKER = "notfound_";

    /**
     * Actions handled by onStartCommand; START and SET_ITEM only start the service and do nothing
     * more.
     */
    private static final String ACTION_START = "com.prilato.captainmajed.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.prilato.captainmajed.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.prilato.captainmajed.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.prilato.captainmajed.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.prilato.captainmajed.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.prilato.captainmajed.AudioCache.action.DELETE";

    /**
     * Actions this service sends through the local broadcast manager, each with CATEGORY_DEFAULT,
     * for clients that follow downloads, loads, saves and deletions.
     */
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.prilato.captainmajed.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.prilato.captainmajed.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_BROADCAST_DOWNLOADING = "com.prilato.captainmajed.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_LOADED = "com.prilato.captainmajed.AudioCache.broadcast.LOADED";
    private static final String ACTION_BROADCAST_SAVED = "com.prilato.captainmajed.AudioCache.broadcast.SAVED";
    private static final String ACTION_BROADCAST_CANCELLED = "com.prilato.captainmajed.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_BROADCAST_ERROR = "com.prilato.captainmajed.AudioCache.broadcast.ERROR";
    private static final String ACTION_BROADCAST_DELETED = "com.prilato.captainmajed.AudioCache.broadcast.DELETED";
    private static final String ACTION_BROADCAST_STATUS_CHANGE = "com.prilato.captainmajed.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Intents are matched on these exact strings, so each must equal the action the helper service
     * sends or receives; the receivers registered in onCreate listen for the broadcast names.
     */
    private static final String FILE_DOWNLOADER_ACTION_CANCEL = "com.prilato.captainmajed.FileDownloader.action.CANCEL";
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED = "com.prilato.captainmajed.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADING = "com.prilato.captainmajed.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = "com.prilato.captainmajed.FileDownloader.broadcast.PROGRESS";
    private static final String FILE_DOWNLOADER_BROADCAST_CANCELLED = "com.prilato.captainmajed.FileDownloader.broadcast.CANCELLED";
    private static final String FILE_DOWNLOADER_BROADCAST_ERROR = "com.prilato.captainmajed.FileDownloader.broadcast.ERROR";

    private static final String AUDIO_CACHE_SAVER_BROADCAST_SAVED = "com.prilato.captainmajed.AudioCacheSaver.broadcast.SAVED";
    private static final String AUDIO_CACHE_SAVER_BROADCAST_CANCELLED = "com.prilato.captainmajed.AudioCacheSaver.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_SAVER_BROADCAST_ERROR = "com.prilato.captainmajed.AudioCacheSaver.broadcast.ERROR";

    private static final String AUDIO_CACHE_LOADER_BROADCAST_LOADED = "com.prilato.captainmajed.AudioCacheLoader.broadcast.LOADED";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND = "com.prilato.captainmajed.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_CANCELLED = "com.prilato.captainmajed.AudioCacheLoader.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_LOADER_BROADCAST_ERROR = "com.prilato.captainmajed.AudioCacheLoader.broadcast.ERROR";

    /**
     * SET_DOWNLOADED hands a finished download to AudioCacheUpdater when it belongs to a cache
     * file other than the current one; the updater's results come back on the three broadcasts
     * below.
     */
    private static final String AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED = "com.prilato.captainmajed.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_SAVED = "com.prilato.captainmajed.AudioCacheUpdater.broadcast.SAVED";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED = "com.prilato.captainmajed.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_UPDATER_BROADCAST_ERROR = "com.prilato.captainmajed.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.prilato.captainmajed.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.prilato.captainmajed.extra.ONLY_IF_CHANGED";

    private static final String EXTRA_AUTOPLAY = "com.prilato.captainmajed.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.prilato.captainmajed.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_MERGE_AND_DELETE = "com.prilato.captainmajed.extra.MERGE_AND_DELETE";

    private static final String EXTRA_FROM_URI = "com.prilato.captainmajed.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.prilato.captainmajed.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.prilato.captainmajed.extra.FILE";
    private static final String EXTRA_STATUS = "com.prilato.captainmajed.extra.STATUS";

    private static final String EXTRA_ACCEPT_HEADER = "com.prilato.captainmajed.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.prilato.captainmajed.extra.TIMESTAMP";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.prilato.captainmajed.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_OVERWRITE = "com.prilato.captainmajed.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.prilato.captainmajed.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_ERROR_MESSAGE = "com.prilato.captainmajed.extra.ERROR_MESSAGE";

    /**
     * KEY and PATH carry the URI and local path in requests to the updater and in its results,
     * while FROM_URI and TO_PATH play that role for the downloader.
     */
    private static final String EXTRA_KEY = "com.prilato.captainmajed.extra.KEY";
    private static final String EXTRA_PATH = "com.prilato.captainmajed.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.prilato.captainmajed.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.prilato.captainmajed.extra.TOTAL_BYTES";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that raised the foreground notification; incremented in
     * showForegroundNotification, decremented by each counted end result, and clamped at zero,
     * where the notification is removed.
     */
    private int activeDownloads;

    /**
     * Set in onCreate; every broadcast and receiver registration goes through it, so nothing here
     * may send before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Moved to the current time by every status change and after each completed load or merge;
     * hasUnsavedChanges compares it with lastSaveTime, which only a SAVED result moves.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the save in flight started. Its SAVED result moves lastSaveTime to this time, so
     * changes made while the file is written still count as unsaved.
     */
    private long savingStartTime;

    /**
     * Name of the save or load in flight, or "" when idle; a start for the same name is skipped,
     * and results for any other name are ignored. Both are reset to "" in onCreate and onDestroy.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * currentFileName names the file `cache` belongs to, with "" meaning no file is chosen yet.
     * queuedFileName is a load waiting for the running save to end, and each save result starts
     * and clears it.
     */
    private String currentFileName = "";
    private String queuedFileName = "";

    /**
     * Given to every map this service uses; a successful deletion is re-broadcast as DELETED, and
     * a failed one as ERROR with a localized message naming the path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback()
    {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success)
        {
            if (success)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage(fromUri, errorMessage);
            }
        }
    };

    /**
     * Built when the service object is constructed, before onCreate; onCreate builds a fresh map
     * if this is null or the EMPTY sentinel.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Static, so it outlives a single service instance and is shared by the whole process. It
     * stays null until the first registerCache creates it as a ConcurrentHashMap, which findCache
     * allows for.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Attached to every map made current. Each status change marks the data unsaved, broadcasts
     * STATUS_CHANGE with the state name and cache key, and forwards to the client listener when
     * one is set.
     */
    private CacheStatusListener.CacheStatusCallback serviceStatusCallback = new CacheStatusListener.CacheStatusCallback()
    {
        @Override
        public void onStatusChanged(String cacheKey, CacheItem.ItemState status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_STATUS, status.name());
            statusIntent.putExtra(EXTRA_FILE, cacheKey);
            localBroadcastManager.sendBroadcast(statusIntent);

            if (statusCallback != null)
            {
                statusCallback.onStatusChanged(cacheKey, status);
            }
        }
    };

    /**
     * Optional client listener that receives each status change after the broadcast; null means
     * none.
     */
    private CacheStatusCallback statusCallback;

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, notifications need a channel. The builder uses the "audio_cache" id,
        // so this channel must exist before the first download; it is low importance, silent,
        // unbadged and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map with no real contents must not be kept as the working map, so the service always
        // starts with its own live map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusCallback = serviceStatusCallback;

        // Each receiver is registered only while its field is null, so a second onCreate on the
        // same object cannot register it twice; onDestroy unregisters each one and clears the
        // field.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(FILE_DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(FILE_DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AUDIO_CACHE_SAVER_BROADCAST_SAVED);
            filter.addAction(AUDIO_CACHE_SAVER_BROADCAST_CANCELLED);
            filter.addAction(AUDIO_CACHE_SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the in-flight name makes sure no stale name blocks the first save; the
                // loader block below does the same for loads.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AUDIO_CACHE_LOADER_BROADCAST_LOADED);
            filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_CANCELLED);
            filter.addAction(AUDIO_CACHE_LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AUDIO_CACHE_UPDATER_BROADCAST_SAVED);
            filter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED);
            filter.addAction(AUDIO_CACHE_UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START_NOT_STICKY is returned for every action, so a killed service is not restarted with
        // a null intent just to sit idle.
        if (action.equals(ACTION_START))
        {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing name falls back to the current file. If that is empty too,
            // startSaver ignores the empty name and nothing is saved.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
            // finished save; without it the map is saved regardless.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if ((!onlyIfChanged) || (hasUnsavedChanges()))
            {
                saveCacheFile(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }

            startLoader(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM))
        {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The autoplay PendingIntent travels with the download request and comes back in the
            // result extras, where the receivers fire it once the file is in place.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCache(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Each call counts one download. Calling startForeground again with the same id replaces the
     * notification, so all downloads share a single notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Used when the last download ends and in onDestroy. With no current file, startSaver drops
     * the empty name and nothing is written.
     */
    private void persistCurrentIfChanged()
    {
        if (hasUnsavedChanges())
        {
            saveCacheFile(currentFileName, cache, System.currentTimeMillis());
        }
    }

    private void saveCacheFile(String name)
    {
        saveCacheFile(name, cache, 0);
    }

    private void saveCacheFile(String name, AudioCacheMap cacheMap, long timestamp)
    {
        startSaver(name, cacheMap);
    }

    /**
     * Empty names are ignored. The save intent carries only the name, so the map is first
     * published in the registry under that name. A repeat for the name already saving is skipped,
     * while a different name replaces savingFileName, so the saver receiver then ignores results
     * for the earlier name.
     */
    private void startSaver(String name, AudioCacheMap cacheMap)
    {
        if ((name != null) && (name.length() > 0))
        {
            if ((cacheMap != null) && (!name.equals(savingFileName)))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                registerCache(name, cacheMap);
                saveIntent.putExtra(EXTRA_FILENAME, name);
                savingFileName = name;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Allows at most one load per name at a time; a different name replaces loadingFileName.
     * Starting a name that was queued clears the queue so the saver receiver does not start it a
     * second time.
     */
    void startLoader(String name)
    {
        if ((name != null) && (name.length() > 0))
        {
            if (!name.equals(loadingFileName))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra(EXTRA_FILENAME, name);
                loadingFileName = name;
                startService(loadIntent);
                if (name.equals(queuedFileName))
                {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Empty or null keys are ignored, and a null map removes the key's entry. A second map under
     * the same key replaces the first.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap)
    {
        if ((key != null) && (key.length() > 0))
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null)
            {
                if (cacheMap != null)
                {
                    cacheRegistry.put(key, cacheMap);
                }
                else
                {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap findCache(String key)
    {
        if ((key != null) && (key.length() > 0))
        {
            // Reading the static field once means the null check and the lookup use the same
            // registry object.
            Map<String, AudioCacheMap> registry = cacheRegistry;
            return (registry == null) ? null : registry.get(key);
        }

        return null;
    }

    /**
     * The name must not be null. Nothing happens for an empty name, a name already marked not
     * found, or the current file. Otherwise a MERGE_AND_DELETE load is started. When it finishes,
     * the loader receiver folds the current map into the loaded one, deletes the file and marks it
     * not found, so later calls for that name do nothing.
     */
    public final void loadAndMerge(String name)
    {
        if (name.length() > 0)
        {
            boolean notFound = false;
            if (name.length() > 0)
            {
                SharedPreferences preferences = getSharedPreferences(CACHE_REGISTRY_PREFERENCES, MODE_PRIVATE);
                if (preferences != null)
                {
                    notFound = preferences.getBoolean(CACHE_REGISTRY_PREFERENCES_NOT_FOUND_MARKER + name, false);
                }
            }
            if ((!notFound) && (!name.equals(currentFileName)))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra(EXTRA_FILENAME, name);
                loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Makes the map for key the current one and sets currentFileName. An already registered map
     * gets this service's callbacks back. With persist, it also absorbs the outgoing map, unless
     * the two are the same object. The outgoing map is not re-registered here; switchCurrentFile
     * does that beforehand when it has a name.
     */
    private void switchCache(String key, boolean persist)
    {
        AudioCacheMap oldCache = cache;
        AudioCacheMap newCache;
        AudioCacheMap matchingCache = findCache(key);
        if (matchingCache == null)
        {
            newCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            // No map is registered under this name yet. A new map is registered at once so
            // findCache succeeds, and a load is started. When the load finishes, the loaded
            // handler calls switchCache again for this key, which merges this map into the loaded
            // one. With persist, this map first takes in the outgoing map's entries.
            newCache.statusCallback = serviceStatusCallback;
            if ((persist) && (oldCache != null))
            {
                newCache.merge(oldCache);
            }
            registerCache(key, newCache);
            startLoader(key);
        }
        else
        {
            matchingCache.deleteCallback = deleteCallback;
            matchingCache.statusCallback = serviceStatusCallback;
            if ((persist) && (oldCache != null) && (matchingCache != oldCache))
            {
                matchingCache.merge(oldCache);
            }
            newCache = matchingCache;
        }

        cache = newCache;
        currentFileName = key;
    }

    /**
     * The key must not be null, and an empty key or the current key does nothing. When a named
     * file is current, its map is registered and saved before the switch and is not merged. When
     * no file is named yet, its entries are carried over: three items downloaded before any file
     * was chosen end up in the map of the first file switched to.
     */
    public final void switchCurrentFile(String key)
    {
        if (key.length() > 0)
        {
            if (cache != null)
            {
                if (!key.equals(currentFileName))
                {
                    if ((currentFileName != null) && (currentFileName.length() > 0))
                    {
                        registerCache(currentFileName, cache);
                        saveCacheFile(currentFileName);
                        switchCache(key, false);
                    }
                    else
                    {
                        switchCache(key, true);
                    }
                }
            }
            else
            {
                switchCache(key, false);
            }
        }
    }

    /**
     * The comparison is strict, so a change at the same millisecond a save started counts as
     * saved. A change at 1001 during a save that started at 1000 is still unsaved after SAVED sets
     * lastSaveTime to 1000.
     */
    private boolean hasUnsavedChanges()
    {
        if (lastChangeTime > lastSaveTime)
        {
            return true;
        }

        return false;
    }

    /**
     * URIs whose download was enqueued here or reported DOWNLOADING and has not ended yet. The set
     * is created on first add and set back to null whenever removals empty it.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri)
    {
        return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
    }

    /**
     * Plain download: the cached file is reused if present, and nothing plays when it finishes.
     */
    public final boolean download(String fromUri)
    {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused. Progress updates change its content text and progress in place, so
     * enqueueDownload clears the text before each new download's notification.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true in three cases: the URI is already pending, so no second request is made; the
     * item is cached and its file exists, so it is set READY and ALREADY_IN_CACHE is broadcast; or
     * a download was started. Returns false without a map, for an empty URI, or without
     * connectivity. A cached flag whose file is gone falls through to a new download, and
     * overwrite skips the cache check.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean success = false;

        if (isPendingDownload(fromUri))
        {
            return true;
        }
        // Built before the checks but shown only when a download actually starts.
        Notification notification = getNotificationBuilder().setContentText("").build();
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            if ((!overwrite) && (cache.isCached(fromUri)))
            {
                String toPath = cache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists())
                {
                    cache.setState(fromUri, CacheItem.ItemState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    success = true;
                }
            }

            if (!success)
            {
                if (ConnectivityChecker.isAvailable())
                {
                    cache.setState(fromUri, CacheItem.ItemState.QUEUED);
                    File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs();
                    // The file name is stored in the map before getFilePath is read for TO_PATH
                    // below, so the path handed to the downloader includes it.
                    String fileName = cache.makeFileName(fromUri);
                    cache.setFileName(fromUri, fileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tags the request with the file that is current now. If the user switches
                    // files before it finishes, the receiver sees the mismatch and passes the
                    // result to the updater for this file.
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
                    startService(downloadIntent);
                    // The counter increment and the pending entry are made together. Each counted
                    // end result, whether downloaded, cancelled or error, undoes both.
                    showForegroundNotification(notification);
                    addPendingDownload(fromUri);
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as the
     * downloader's CANCELLED broadcast, which sets the state and releases the counted download.
     */
    public final void cancelDownload(String fromUri)
    {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            CacheItem.ItemState status = cache.getState(fromUri);
            if ((status == CacheItem.ItemState.QUEUED) || (status == CacheItem.ItemState.DOWNLOADING))
            {
                Intent cancelIntent = new Intent(FILE_DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false without a map, for an empty URI, offline, or when the URI is not cached.
     * Otherwise it returns true at once, before the asynchronous deletion finishes. Its callback
     * then clears the flag, sets READY and broadcasts DELETED, or broadcasts an error naming the
     * path. A file already missing just has its flag cleared, with no broadcast.
     */
    public final boolean deleteCache(final String fromUri)
    {
        boolean success = false;

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            if (ConnectivityChecker.isAvailable())
            {
                if (cache.isCached(fromUri))
                {
                    final String toPath = cache.getFilePath(fromUri);
                    if ((toPath != null) && (toPath.length() > 0))
                    {
                        File file = new File(toPath);
                        if (file.exists())
                        {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                            {
                                @Override
                                public void onComplete(boolean result)
                                {
                                    if (result)
                                    {
                                        cache.setCached(fromUri, false);
                                        cache.setState(fromUri, CacheItem.ItemState.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    }
                                    else
                                    {
                                        String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                                        broadcastErrorMessage(fromUri, errorMessage);
                                    }
                                }
                            });
                            task.execute(toPath);
                        }
                        else
                        {
                            cache.setCached(fromUri, false);
                            cache.setState(fromUri, CacheItem.ItemState.READY);
                        }
                    }
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * These accessors delegate to the current map. After onDestroy sets cache to null, they return
     * "", false or an empty item, and the setters do nothing.
     */
    public final String getCacheDirectory()
    {
        return ((cache != null) ? cache.getDirectory() : "");
    }

    public final CacheItem getItem(String fromUri)
    {
        return ((cache != null) ? cache.getItem(fromUri) : CacheItem.empty());
    }

    public final boolean containsItem(String fromUri)
    {
        return ((cache != null) ? cache.contains(fromUri) : false);
    }

    public final boolean isCached(String fromUri)
    {
        return ((cache != null) ? cache.isCached(fromUri) : false);
    }

    public final void setItemFlag(String fromUri, boolean cached)
    {
        if (cache != null)
        {
            cache.setCached(fromUri, cached);
        }
    }

    public final void setItemProgress(String fromUri, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setItemState(String fromUri, CacheItem.ItemState status)
    {
        if (cache != null)
        {
            cache.setState(fromUri, status);
        }
    }

    public final void setItemProgressState(String fromUri, int progress, CacheItem.ItemState status)
    {
        if (cache != null)
        {
            cache.setProgressState(fromUri, progress, status);
        }
    }

    public final String getItemPath(String fromUri)
    {
        return ((cache != null) ? cache.getFilePath(fromUri) : "");
    }

    public final String getItemTempPath(String fromUri)
    {
        return ((cache != null) ? cache.getTempPath(fromUri) : "");
    }

    /**
     * Receivers are unregistered first so no helper result reaches a half-torn-down service. The
     * current map is persisted before cache is set to null, because persistCurrentIfChanged reads
     * it. The saver registers that map under its name, so the map stays in the registry.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        persistCurrentIfChanged();
        // Maps of earlier files stay in the static registry too, so those still pointing at this
        // instance's callbacks are detached as well.
        if (cacheRegistry != null)
        {
            for (AudioCacheMap cacheMap : cacheRegistry.values())
            {
                if (cacheMap.statusCallback == serviceStatusCallback)
                {
                    cacheMap.statusCallback = null;
                    cacheMap.deleteCallback = null;
                }
            }
        }
        if (cache != null)
        {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        // From here on the accessors return neutral values instead of touching a detached map.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder around this instance. Returning true from onUnbind makes
     * Android call onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String cacheKey)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, cacheKey);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String cacheKey)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, cacheKey);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when a load or save fails or a
     * download error has no text.
     */
    final void broadcastError()
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage)
    {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Static and given a context, so it can be called from the receivers with the service as
     * context. apply() writes the marker in the background, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String name)
    {
        SharedPreferences.Editor editor = null;

        if ((name != null) && (name.length() > 0))
        {
            SharedPreferences preferences = context.getSharedPreferences(CACHE_REGISTRY_PREFERENCES, MODE_PRIVATE);
            if (preferences != null)
            {
                editor = preferences.edit();
            }
            if (editor != null)
            {
                editor.putBoolean(CACHE_REGISTRY_PREFERENCES_NOT_FOUND_MARKER + name, true);
                editor.apply();
            }
        }
    }

    /**
     * Size passed to every new AudioCacheMap. It is static because the field initializer uses it
     * before onCreate runs.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * Handles results from AudioCacheLoader for both plain loads and merge-and-delete loads, which
     * loadAndMerge starts without setting loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (AUDIO_CACHE_LOADER_BROADCAST_LOADED.equals(action))
            {
                String cacheKey = intent.getStringExtra(EXTRA_FILENAME);
                if ((cacheKey != null) && (cacheKey.length() > 0))
                {
                    boolean merged = false;
                    boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    // The loaded file's map, found in the registry under its own name, takes in
                    // the current map and becomes current under currentFileName. The file itself
                    // is deleted from private storage, marked not found and dropped from the
                    // registry. If the current file is "a" with item X and "old" loads with Y, the
                    // map holding X and Y is registered as "a", and "old" is gone.
                    if (mergeAndDelete)
                    {
                        if ((cacheKey != null) && (cacheKey.length() > 0) && (!cacheKey.equals(currentFileName)))
                        {
                            AudioCacheMap cacheToDelete = findCache(cacheKey);
                            if (cacheToDelete != null)
                            {
                                cacheToDelete.deleteCallback = deleteCallback;
                                cacheToDelete.statusCallback = serviceStatusCallback;
                                if ((cacheToDelete != cache) && (cache != null))
                                {
                                    cacheToDelete.merge(cache);
                                }
                                cache = cacheToDelete;
                                registerCache(currentFileName, cache);
                                File file = getFileStreamPath(cacheKey);
                                String binPath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean result)
                                        {
                                            // nothing to do
                                        }
                                    });
                                    deleteTask.execute(binPath);
                                }
                                markNotFound(AudioCacheService.this, cacheKey);
                                if ((cacheKey != null) && (cacheKey.length() > 0) && (cacheRegistry != null))
                                {
                                    cacheRegistry.remove(cacheKey);
                                }
                                merged = true;
                            }
                        }
                        // Bumping lastChangeTime makes the next save-if-changed write the merged
                        // map to the current file.
                        if (merged)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheKey);
                        }
                    }
                    else if (cacheKey.equals(currentFileName))
                    {
                        // The loaded map is now registered, so switchCache takes its existing-map
                        // branch. The placeholder map made by the first switchCache, holding
                        // anything downloaded while loading, is merged into the loaded map, which
                        // becomes current.
                        switchCache(cacheKey, true);
                        if (cacheKey.equals(queuedFileName))
                        {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheKey);
                        loadingFileName = "";
                    }
                    else if (cacheKey.equals(loadingFileName))
                    {
                        // The user switched files while this load was in flight: the map is
                        // registered, and a later load of this name is no longer blocked.
                        loadingFileName = "";
                    }
                }
            }
            else if (AUDIO_CACHE_LOADER_BROADCAST_CANCELLED.equals(action))
            {
                // Only the load in flight is reported. A merge-and-delete load never sets
                // loadingFileName, so its cancellation is ignored unless it happens to share that
                // name.
                String cacheKey = intent.getStringExtra(EXTRA_FILENAME);
                if ((cacheKey != null) && (cacheKey.equals(loadingFileName)))
                {
                    broadcastCancelled(cacheKey);
                    loadingFileName = "";
                }
            }
            else if (AUDIO_CACHE_LOADER_BROADCAST_FILE_NOT_FOUND.equals(action))
            {
                // For a merge-and-delete load, a missing file is marked not found so loadAndMerge
                // never asks for it again. A plain load in flight gets a generic error and frees
                // the name.
                String cacheKey = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, cacheKey);
                }
                else if ((cacheKey != null) && (cacheKey.equals(loadingFileName)))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if (AUDIO_CACHE_LOADER_BROADCAST_ERROR.equals(action))
            {
                // Errors of merge-and-delete loads are dropped without a marker, so a later
                // loadAndMerge retries that file.
                String cacheKey = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete)
                {
                    if ((cacheKey != null) && (cacheKey.equals(loadingFileName)))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Any outcome of the save in flight, whether saved, cancelled or error, clears savingFileName
     * and then starts a queued load, so the load never overlaps that save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (AUDIO_CACHE_SAVER_BROADCAST_SAVED.equals(action))
            {
                String cacheKey = intent.getStringExtra(EXTRA_FILENAME);
                // Results whose name is not the save in flight are ignored. lastSaveTime moves
                // only on SAVED, and only to the time the save started, so a cancelled or failed
                // save, or a change made while it was written, leaves the changes flagged as
                // unsaved.
                if ((cacheKey != null) && (cacheKey.equals(savingFileName)))
                {
                    lastSaveTime = savingStartTime;
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, cacheKey);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (AUDIO_CACHE_SAVER_BROADCAST_CANCELLED.equals(action))
            {
                String cacheKey = intent.getStringExtra(EXTRA_FILENAME);
                if ((cacheKey != null) && (cacheKey.equals(savingFileName)))
                {
                    broadcastCancelled(cacheKey);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if (AUDIO_CACHE_SAVER_BROADCAST_ERROR.equals(action))
            {
                String cacheKey = intent.getStringExtra(EXTRA_FILENAME);
                if ((cacheKey != null) && (cacheKey.equals(savingFileName)))
                {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // onCurrent is true when the request was tagged with the file still current. A result
            // for another file still updates the current map if that map also holds the URI.
            String audioCacheFileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean onCurrent = (audioCacheFileName != null) && (audioCacheFileName.equals(currentFileName));

            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((onCurrent) || (cache.contains(fromUri)))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setState(fromUri, CacheItem.ItemState.DOWNLOADING);
                        // A download reported here joins the pending set even if it was not
                        // enqueued by this instance, so its end result is counted; the counter is
                        // clamped at zero for that case.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();

                        downloadingIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);

                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if (FILE_DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((onCurrent) || (cache.contains(fromUri)))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.ItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay)
                        {
                            // A cancelled PendingIntent throws CanceledException, which is
                            // ignored, so the download still completes normally.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce)
                                {
                                }
                            }
                        }
                        // Computed before the URI leaves the pending set, since isPendingDownload
                        // would return false afterwards.
                        boolean counted = onCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (counted)
                        {
                            activeDownloads--;
                            // Only at zero is the current map persisted and the notification
                            // removed; stopForeground(true) also clears the notification.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                persistCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!onCurrent)
                    {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ((audioCacheFileName != null) && (!audioCacheFileName.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && (toPath != null) && (!toPath.isEmpty()))
                        {
                            Intent downloadedIntent = new Intent(AUDIO_CACHE_UPDATER_ACTION_SET_DOWNLOADED, null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                downloadedIntent.putExtras(intent.getExtras());
                            }
                            // When this map held the URI, autoplay was already sent above.
                            if (cache.contains(fromUri))
                            {
                                downloadedIntent.removeExtra(EXTRA_AUTOPLAY);
                            }
                            // The updater gets the owning cache file, the URI as KEY and the local
                            // path as PATH, on top of the copied downloader extras.
                            downloadedIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                            downloadedIntent.putExtra(EXTRA_KEY, fromUri);
                            downloadedIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                        }
                    }
                }
            }
            else if (FILE_DOWNLOADER_BROADCAST_PROGRESS.equals(action))
            {
                // Progress only updates the shared notification. The item's map entry and the
                // pending set are left as they are.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((onCurrent) || (cache.contains(fromUri)))
                    {
                        long maxBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        long receivedBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String fileName = "";
                        if (toPath != null)
                        {
                            // The notification shows the last path segment: '/' is tried first,
                            // then '\\'. "/data/files/x.mp3" shows "x.mp3", and a path with
                            // neither separator is shown whole.
                            int slashIndex = toPath.lastIndexOf('/');
                            if (slashIndex < 0)
                            {
                                slashIndex = toPath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0)
                            {
                                fileName = toPath.substring(slashIndex + 1);
                            }
                            else
                            {
                                fileName = toPath;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)maxBytes, (int)receivedBytes, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place instead of a second one appearing.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if (FILE_DOWNLOADER_BROADCAST_CANCELLED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((onCurrent) || (cache.contains(fromUri)))
                    {
                        // The URI leaves the pending set and the counter only when counted;
                        // otherwise just the state changes.
                        cache.setState(fromUri, CacheItem.ItemState.CANCELLED);

                        boolean counted = onCurrent || isPendingDownload(fromUri);
                        if (counted)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                persistCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if (FILE_DOWNLOADER_BROADCAST_ERROR.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((onCurrent) || (cache.contains(fromUri)))
                    {
                        cache.setState(fromUri, CacheItem.ItemState.ERROR);

                        // A non-empty message from the downloader is forwarded with the URI;
                        // otherwise a generic error without a URI is sent.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            broadcastErrorMessage(fromUri, errorMessage);
                        }
                        else
                        {
                            broadcastError();
                        }

                        boolean counted = onCurrent || isPendingDownload(fromUri);
                        if (counted)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                persistCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished after their file stopped being
     * current. A pending download is released from the set and the counter here; others are only
     * re-broadcast on SAVED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (AUDIO_CACHE_UPDATER_BROADCAST_SAVED.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    String toPath = intent.getStringExtra(EXTRA_PATH);
                    // AUTOPLAY survives here only when the current map did not hold the URI,
                    // because the downloader receiver removes it otherwise after playing it
                    // itself; so each download plays at most once.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce)
                            {
                            }
                        }
                    }

                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast in both branches; only a pending download also
                        // releases its count.
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            persistCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if (AUDIO_CACHE_UPDATER_BROADCAST_CANCELLED.equals(action))
            {
                // Cancelled and failed updates send no broadcast of their own; they only release a
                // pending download so the notification can end.
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            persistCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (AUDIO_CACHE_UPDATER_BROADCAST_ERROR.equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            persistCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
