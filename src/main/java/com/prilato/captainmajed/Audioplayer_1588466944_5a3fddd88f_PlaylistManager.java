/*
 * Runs playlist loading, expansion from string-array resources, and saving one request at a time
 * on an IntentService worker thread, and reports each outcome through LocalBroadcastManager
 * broadcasts. A load fills the static current playlist, an expand builds a larger playlist from it
 * and replaces it, and a save writes it to a file, so expand and save rely on an earlier load or
 * expand in the same process. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, which static helpers read back. Cancel intents are acted on in
 * onStartCommand on the main thread, so they can reach a loader or expander that is already busy
 * on the worker.
 */
package com.prilato.captainmajed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides methods to load, save, and expand playlists asynchronously.
 *
 * This class is built on an {@link IntentService} driven by Intents.
 * Use {@link #createLoadIntent} to get an Intent which can then be started,
 * or craft your own. All actions are prefixed with the result
 * of {@link #getActionPrefix()}.
 *
 * <p>The single, most recently loaded or expanded {@link Playlist} is held by this class.
 * To obtain a reference to it, use {@link #getCurrentPlaylist}.
 *
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audioplayer_1588466944_5a3fddd88f_PlaylistManager extends IntentService {

    /**
     * Creates a new {@code PlaylistManager} IntentService.
     */
    public Audioplayer_1588466944_5a3fddd88f_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1588466944_5a3fddd88f_PlaylistManager");
    }

    /**
     * Extra keys use this shorter prefix, so they do not begin with getActionPrefix(); only the
     * action and broadcast strings do.
     */
    private static final String EXTRA_PREFIX = "com.prilato.captainmajed.PlaylistManager.extra.";
    private static final String FULL_ACTION_PREFIX =
        "com.prilato.captainmajed.Audioplayer_1588466944_5a3fddd88f.PlaylistManager.";
    /**
     * Private preferences file holding the last status under the key "STATUS", written by
     * writeStatus and read by readStatus.
     */
    private static final String PREFERENCES_NAME =
        "com.prilato.captainmajed.Audioplayer_1588466944_5a3fddd88f.PlaylistManager";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID" ;
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID" ;
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID" ;
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID" ;
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING" ;
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME" ;
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID" ;
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Read as a long in milliseconds; when the extra is absent the load falls back to one day, and
     * 0 turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String ACTION_LOAD = FULL_ACTION_PREFIX + "action.LOAD" ;
    private static final String ACTION_EXPAND = FULL_ACTION_PREFIX + "action.EXPAND" ;
    private static final String ACTION_SAVE = FULL_ACTION_PREFIX + "action.SAVE" ;
    private static final String ACTION_CANCEL = FULL_ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = FULL_ACTION_PREFIX + "broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

    /**
     * Written on the worker thread but read on the main thread in onStartCommand and onDestroy,
     * hence volatile. The loader field holds the loading loader during a load and the saving
     * loader during a save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a cancel intent and checked by the worker after each long step.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status that setStatus also persists; sendErrorBroadcast reads it to
     * fill the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Pointer to the most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist is shared by every instance of the service in the process and
     * outlives a destroyed service.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is fetched here because every send happens later, in onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop the loader if it is busy, unless a save is in progress.

        if (status != PlaylistStatus.SAVING
         && loader != null
         && (loader.isPending() || loader.isRunning()))
        {
            // The loader is cancelled by setting its state directly. The SAVING check matters
            // because savePlaylist reuses the loader field, and this keeps a running save from
            // being cut short.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Stop the expander if it is busy.

        if (expander != null
            && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onHandleIntent handles intents one by one behind earlier ones, while this method runs at
        // once on the main thread, so a cancel must act here to reach work already in progress.
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which repeats the busy checks on the loader and
            // expander.
            stopSelf();
        }

        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends the load with ERROR_LOADING; when the filename
                // is null the error broadcast carries no filename extra.
                if (filename== null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancelled while loading: the loaded playlist is obsolete.

                    if (cancelled
                        || (loader != null
                            && loader.isCancelled())
                        || (expander != null
                            && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sending, so receivers that
                            // call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, for example STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local so the rest of the expansion works on
                // one playlist even if the field is replaced meanwhile.
                final Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    final String playlistId = current.id;
                    // Each id defaults to 0 when its extra is absent, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Save the expansion if requested.
                    final boolean save =
                        (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    final Playlist expandedPlaylist;
                    // A cancel that came before any work returns early, without creating an
                    // expander or touching currentPlaylist.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before tracks are added, so
                            // onDestroy and a cancel intent can reach it while addTracks and build
                            // run; the title, id and other metadata are copied from the current
                            // playlist.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = current.description;
                                playlistExpander.author = current.author;
                                playlistExpander.artwork = current.artwork;
                                playlistExpander.category = current.category;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Checked again because a cancel can land while addTracks and build are
                    // running; a cancelled expansion leaves currentPlaylist unchanged.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(current);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in the load path, so receivers
                            // find the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get that
                        // broadcast before any SAVED or save-error broadcast.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none loaded, savePlaylist sets
                // ERROR_SAVING.
                final Playlist current = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(current, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param filename name of the file without extension
     * @param maxAgeMillis maximum age of the saved playlist, or 0 for no limit
     * @return loaded playlist or {@code null} if error
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading, and the loader's timestamp is compared
                // against it after load returns.
                final long timeBeforeLoading = System.currentTimeMillis();
                loader.load(this, filename);

                // A load that was cancelled without throwing leaves status at LOADING and returns
                // null; one that failed without throwing sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a timestamp two hours earlier gives 7,200,000 ms, which is FRESH
                    // under the one-day default of 86,400,000 and STALE under a limit of
                    // 3,600,000. A timestamp later than the start time gives a negative value and
                    // is STALE, while maxAgeMillis 0 skips the check entirely.
                    long timeSpentLoading = timeBeforeLoading - loader.timestamp;
                    if (maxAgeMillis > 0l
                        && (timeSpentLoading < 0l || timeSpentLoading > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this FRESH branch builds a playlist; a STALE load returns null even
                        // though the file was read.
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Saves a playlist to the given file.
     *
     * @param playlist the playlist to save
     * @param filename filename (no extension)
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Rejects a missing playlist or a null or empty filename before any loader is created,
        // sending an error broadcast with the filename if there is one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in the shared field; the SAVING status set just above is
            // what makes onDestroy leave it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here, so the volatile field and the stored preference
     * always change together.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    /**
     * Writes a status under the given name.
     *
     * @param name name of the stored value
     * @param value status to store
     */
    private void writeStatus(final String name, final PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor bundleEditor = settings.edit();
            if (bundleEditor != null) {
                bundleEditor.putString(name, value.name());
                // commit writes synchronously, so a readStatus call in another component sees the
                // new value as soon as setStatus returns; it runs on the worker thread, not the
                // main thread.
                bundleEditor.commit();
            }
        }
    }

    /**
     * Reads the most recent status as stored in SharedPreferences.
     *
     * @param context context to read SharedPreferences from
     * @return most recent status or UNKNOWN is none found
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Stays UNKNOWN when the preferences file or the "STATUS" key is absent.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        if (settings != null) {
            final String name = "STATUS";
            if (settings.contains(name)) {
                // writeStatus stores enum names, which valueOf maps back to the constant.
                result = PlaylistStatus.valueOf(settings.getString(name, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Reads the persisted status, so callers outside the service can ask without binding to it.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True only for the stored LOADING or EXPANDING status; any finished or failed state returns
     * false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only for the stored SAVING or EXPANDING status.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an {@link Intent} from which the {@code Service} can be started for loading.
     *
     * @param context parent context for the intent
     * @param filename name of the file without extension
     * @return the intent
     */
    static Intent createLoadIntent(final Context context,
        final String filename)
    {
        // An explicit intent aimed at this class, carrying the load action and no data URI.
        final Intent intent = new Intent(ACTION_LOAD,
            null,
            context,
            Audioplayer_1588466944_5a3fddd88f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so loads started from this
        // intent are never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra carries the reason, and the filename and playlist id extras are left out
     * when null, so receivers must not count on either being present.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Gets prefix of all {@code PlaylistManager} intent actions and broadcasts.
     *
     * @return prefix of all {@code PlaylistManager} intent actions and broadcasts.
     */
    public static String getActionPrefix() {
        // The prefix begins every action and broadcast string here, so receivers can match any of
        // them with it.
        return FULL_ACTION_PREFIX;
    }
}
