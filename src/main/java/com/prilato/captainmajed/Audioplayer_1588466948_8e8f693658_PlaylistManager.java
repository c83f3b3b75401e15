/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A cancel request is handled on
 * the main thread before it is queued. It flags the current loader and expander so the worker can
 * stop early. Progress is kept in a volatile field and mirrored to private SharedPreferences, so
 * the static status queries can read it from any component. The static currentPlaylist is replaced
 * whenever a load or expansion succeeds, and expand and save act on whatever it holds, so a load
 * or setCurrentPlaylist call must come before them.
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
 * <p>
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in a background thread.
 * 
 */
public class Audioplayer_1588466948_8e8f693658_PlaylistManager extends IntentService {
    // Actions
    public static String getActionPrefix() {
        // Every action string is this prefix plus a suffix, so senders and onHandleIntent must
        // build names from the same prefix or no branch will match.
        return "com.prilato.captainmajed.Audioplayer_1588466948_8e8f693658.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Acted on only in onStartCommand; the same intent is still queued afterwards, but
     * onHandleIntent has no branch for it, so nothing more happens.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Parameters
    private static final String EXTRA_FILENAME = "com.prilato.captainmajed.PlaylistManager.extra.FILENAME";
    /**
     * The four resource-id extras default to 0 when absent and are passed straight to
     * getStringArray, so an expand request must carry real string-array ids.
     */
    private static final String EXTRA_FILES_RES_ID = "com.prilato.captainmajed.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.prilato.captainmajed.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilato.captainmajed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilato.captainmajed.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * When absent, a load allows one day; createLoadIntent sends 0, which turns the staleness
     * check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.prilato.captainmajed.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.captainmajed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Status
    private static final String EXTRA_STATUS = "com.prilato.captainmajed.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.prilato.captainmajed.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_KEY = "STATUS";

    private static final String EVENT_PREFIX = "com.prilato.captainmajed.Audioplayer_1588466948_8e8f693658.PlaylistManager.broadcast.";
    private static final String EVENT_ERROR = EVENT_PREFIX + "ERROR";
    private static final String EVENT_PLAYLIST_EXPANDED = EVENT_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EVENT_PLAYLIST_LOADED = EVENT_PREFIX + "PLAYLIST_LOADED";
    private static final String EVENT_PLAYLIST_NOT_LOADED = EVENT_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String EVENT_PLAYLIST_SAVED = EVENT_PREFIX + "PLAYLIST_SAVED";

    /**
     * Static, so it outlives a service instance and is shared with other classes in the package;
     * the loaded and expanded broadcast helpers overwrite it just before sending.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread; each load and each save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    private static final String PREFERENCES = "com.prilato.captainmajed.Audioplayer_1588466948_8e8f693658.PlaylistManager";
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set on the main thread by a cancel request and checked by the load and expand branches after
     * their long steps.
     */
    private volatile boolean cancelled;


    public Audioplayer_1588466948_8e8f693658_PlaylistManager() {
        super("Audioplayer_1588466948_8e8f693658_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but a save is left to finish so the file is not cut
        // short.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent reaches the worker queue, so a cancel takes effect
        // even while another intent is still being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, maxAge is one day in milliseconds, 86,400,000.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAge);

                // The cancel flags are checked after loading because a cancel can arrive on the
                // main thread while load() is running.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    broadcastPlaylistNotLoaded(filename);
                    return;
                }

                // Besides notifying receivers, this makes the loaded playlist the current one.
                if (playlist != null)
                    broadcastPlaylistLoaded(filename, playlist);
            
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the shared current playlist, so it fails with
                // ERROR_EXPANDING and no id unless a load or setCurrentPlaylist came first.
                Playlist playlist = Audioplayer_1588466948_8e8f693658_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag true the save
                    // still runs, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expanded;
                    if (cancelled) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field rather than a local so a cancel or onDestroy on
                            // the main thread can reach it while the tracks are being built.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // The source playlist's description, author, artwork and category are
                                // carried over so the expanded copy keeps them.
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.category = playlist.category;

                                expanded = expander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            } else expanded = null;
                        } else expanded = null;
                    } else expanded = null;

                    // Checked again after build() because cancellation can land while the arrays
                    // are being turned into tracks.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the source playlist, while receivers get the
                        // expanded copy, which also becomes the current playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null)
                            broadcastPlaylistExpanded(expanded);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    
                    // Saving comes after the expanded broadcast, so status goes EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (save)
                        savePlaylist(expanded, filename);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none is set, savePlaylist records
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(Audioplayer_1588466948_8e8f693658_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is neither failed nor cancelled, and is fresh
     * enough; every other outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore == null)
            return null;

        try {
            // The clock is read before load() so the time spent reading the file does not count
            // toward the playlist's age.
            final long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                // A timestamp in the future also counts as stale. Example: with maxAge 86,400,000
                // and a file saved 90,000,000 ms ago, the difference exceeds maxAge, so STALE is
                // set and null is returned.
                if (maxAge > 0 && (now - playlistStore.timestamp < 0 || now
                        - playlistStore.timestamp > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistStore.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a loader stored in playlistStore, so a cancel request can mark it while
     * onDestroy leaves it alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null)
            return;

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each transition is written to memory and to preferences, so the static queries see the same
     * value the worker just set.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS_KEY, this.status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, status.name());
                // commit() writes synchronously, so by the time setStatus returns, a getStatus
                // call in this process returns the new value.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; the stored string is turned back
     * into an enum by name, so it must be a name saveStatus wrote.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True only while the worker is inside a load or an expansion, as last recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 means the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588466948_8e8f693658_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intented = new Intent();
        intented.setAction(EVENT_PLAYLIST_LOADED);
        intented.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending so any receiver that calls getCurrentPlaylist
        // gets the playlist named in the event.
        currentPlaylist = playlist;
        intented.putExtra(EXTRA_FILENAME, filename);
        intented.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intented);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intented = new Intent();
        intented.setAction(EVENT_PLAYLIST_NOT_LOADED);
        intented.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a stale file from a missing or unreadable one.
        intented.putExtra(EXTRA_STATUS, status.name());
        intented.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intented);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intented = new Intent();
        intented.setAction(EVENT_PLAYLIST_EXPANDED);
        intented.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intented.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(intented);
    }

    private void broadcastSaved(String filename) {
        Intent intented = new Intent();
        intented.setAction(EVENT_PLAYLIST_SAVED);
        intented.addCategory(Intent.CATEGORY_DEFAULT);
        intented.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intented);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intented = new Intent();
        intented.setAction(EVENT_ERROR);
        intented.addCategory(Intent.CATEGORY_DEFAULT);
        // The status always goes in; the filename and playlist id are added only when known, so
        // receivers must allow for either being absent.
        intented.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intented.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intented.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intented);
    }
}
