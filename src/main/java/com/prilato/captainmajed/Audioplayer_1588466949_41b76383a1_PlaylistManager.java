/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome by local broadcast. The last loaded or expanded playlist sits
 * in a static field: EXPAND builds from it and SAVE writes it, so a LOAD or an earlier EXPAND must
 * come first. Each status change goes both to a volatile field and to private shared preferences,
 * which the static query helpers read from other components. CANCEL is caught in onStartCommand on
 * the main thread, which flags the running loader or expander; the worker's checks after loading
 * or expanding then report the cancellation.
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

public class Audioplayer_1588466949_41b76383a1_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread through setStatus and read by onDestroy on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * The worker thread sets the loader and expander, and the main thread cancels them in
     * onStartCommand and onDestroy; volatile lets each thread see the other's writes.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears the flag. Once CANCEL arrives, any later LOAD or EXPAND that
     * this same instance handles reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives the service instance, which stops once its queue drains.
     * This is how a LOAD result reaches a later EXPAND or SAVE.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist (Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist () { return currentPlaylist; }

    public Audioplayer_1588466949_41b76383a1_PlaylistManager() {
        super("Audioplayer_1588466949_41b76383a1_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, the loader wraps the playlist being written (see savePlaylist), so its
        // state is left alone. Only a pending or running load is marked cancelled, while an active
        // expander is cancelled in either case.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes
            // effect while an earlier intent is still being worked on instead of waiting its turn
            // in the queue.
            if ("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to super so it is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age defaults to one day. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.prilato.captainmajed.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing FILENAME extra arrives as null, and both null and empty names end in
                // ERROR_LOADING without any loading.
                if (fileName == null || "".equals(fileName)) {
                    // No filename was given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(fileName, maxAge);
                // This runs whatever loadPlaylist returned, so a cancel that lands mid-load
                // replaces a status such as FRESH with CANCELLED_LOADING, and no loaded broadcast
                // is sent.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        // Announce the loaded playlist.
                        Intent outputIntent = new Intent();
                        outputIntent.setAction("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast so that receivers
                        // calling getCurrentPlaylist already see it.
                        Audioplayer_1588466949_41b76383a1_PlaylistManager.setCurrentPlaylist(playlist);
                        outputIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", fileName);
                        outputIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(outputIntent);
                    }
                }
                else {
                    // No playlist has been read.
                    Intent outputIntent = new Intent();
                    outputIntent.setAction("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status at this point is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. Receivers tell those cases apart through this extra.
                    outputIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.STATUS", this.status.name());
                    outputIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(outputIntent);
                }
            }
            else if ("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand a playlist into tracks.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist parentPlaylist = Audioplayer_1588466949_41b76383a1_PlaylistManager.getCurrentPlaylist();
                if (parentPlaylist == null) {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String parentPlaylistId = parentPlaylist.id;
                // Expand playlist.
                final int filesResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a name that is not empty. A null name passes this
                // test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
                final boolean shouldSavePlaylist = !("".equals(fileName)) && intent.getBooleanExtra("com.prilato.captainmajed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // This early check stops before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylist.id);
                    return;
                }
                else if (parentPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander goes into the field before addTracks and build run, so a
                        // CANCEL on the main thread can reach it mid-expansion.
                        this.expander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.title);
                        if (this.expander != null) {
                            // Each array id must be supplied. The extras default to 0, which names
                            // no resource, so getStringArray would throw
                            // Resources.NotFoundException, which is not caught here.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.expander;
                            // The expanded playlist keeps the parent's description, author, artwork
                            // and category.
                            expander.description = parentPlaylist.description;
                            expander.author = parentPlaylist.author;
                            expander.artwork = parentPlaylist.artwork;
                            expander.category = parentPlaylist.category;
                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                    return;
                }
                if (playlist != null) {
                    // Announce the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the parent playlist, not the expanded one.
                    AudioService.onPlaylistExpanded(parentPlaylist);
                    if (playlist != null) {
                        Intent outputIntent = new Intent();
                        outputIntent.setAction("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the parent as the current one, so a
                        // following SAVE writes it and a following EXPAND starts from it.
                        Audioplayer_1588466949_41b76383a1_PlaylistManager.setCurrentPlaylist(playlist);
                        outputIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(outputIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers hear of the
                    // expansion first and then get PLAYLIST_SAVED or an ERROR broadcast.
                    if (shouldSavePlaylist)
                        this.savePlaylist(playlist, fileName);
                }
                else {
                    // No playlist has been generated.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parentPlaylistId);
                }
            }
            else if ("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.action.SAVE".equals(action)) {
                // Save a playlist.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing or empty file name falls through in
                // savePlaylist to ERROR_SAVING.
                this.savePlaylist(Audioplayer_1588466949_41b76383a1_PlaylistManager.getCurrentPlaylist(), fileName);
            }
            else if ("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeded and the file is fresh; every other case
     * returns null with its status set. A failure sets ERROR_LOADING, a stale file STALE, a
     * missing file NOT_FOUND and any other IOException ERROR_LOADING. A cancel leaves the status
     * at LOADING, and the caller then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward its age.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.loader.isCancelled() || this.loader.isFailed())
                    return playlist;
                long lastModified = loader.timestamp;
                long ageMilliseconds = currentTime - lastModified;
                // Take a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                // currentTime: the age exceeds the limit, so the status becomes STALE and null is
                // returned. A negative age, meaning a timestamp in the future, also counts as
                // stale, and a limit of zero or less skips the check entirely.
                if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so onDestroy, seeing SAVING, leaves this loader's
            // state untouched.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on a null playlist, a null or empty name, or an IOException during save. Only a
        // successful save returns before this point.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is updated first, then the preference. commit writes before it returns, so
     * getStatus called elsewhere right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences pref = this.getSharedPreferences("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored. The value stays in preferences after the
     * service stops, so it gives the last status reached, not whether work is running now.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            return PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return defaultValue;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 skips loadPlaylist's age check, so any file that loads successfully
     * counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.action.LOAD", null, context, Audioplayer_1588466949_41b76383a1_PlaylistManager.class);
        intent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String fileName) {
        Intent outputIntent = new Intent();
        outputIntent.setAction("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.broadcast.PLAYLIST_SAVED");
        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outputIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(outputIntent);
    }

    /**
     * STATUS is always included, while file name and playlist id are added only when non-null.
     * LOAD errors therefore carry the file name, and EXPAND errors carry the parent id.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            errorIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            errorIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Every action and broadcast name above starts with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.prilato.captainmajed.Audioplayer_1588466949_41b76383a1.PlaylistManager.";
    }
}
