/*
 * Loads, expands and saves a playlist on an IntentService worker thread. The current playlist sits
 * in a static field that callers and AudioService read. Every request records a PlaylistStatus in
 * a volatile field and in a private SharedPreferences file, so static helpers can read the state
 * from any context. Each outcome is reported by a local broadcast whose action shares one prefix.
 * A CANCEL intent is handled on the main thread in onStartCommand, where it flags the active
 * loader or expander, and the worker then reports a cancelled result. EXPAND needs a playlist
 * already present in the static field, and it can be followed by a save.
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

public class Audioplayer_1588466947_e53accd423_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives any one service instance. A successful LOAD or EXPAND
     * replaces it, while EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both loading and saving, so onDestroy checks status to avoid marking a
     * running save as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after one CANCEL, later LOAD and EXPAND requests handled by the
     * same instance report a cancelled outcome.
     */
    private volatile boolean cancelled;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Audioplayer_1588466947_e53accd423_PlaylistManager() {
        super("Audioplayer_1588466947_e53accd423_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that belongs to a save, shown by status SAVING, is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Runs on the main thread before super queues the intent, so the flags reach a loader
            // or expander that the worker is busy with. The CANCEL intent is still queued, and
            // onHandleIntent ignores it.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms) when the extra is absent. createLoadIntent
                // passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.prilato.captainmajed.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once, without touching the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading, because a CANCEL can flag these objects mid-load. Any of
                // the three flags wins even when a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so a receiver calling
                        // getLoadedPlaylist sees the new playlist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.PLAYLIST_ID",
                                (playlist.id));
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix()
                            + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME",
                            filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot, so a concurrent setLoadedPlaylist cannot change which playlist is
                // expanded.
                final Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String oldPlaylistId = oldPlaylist.id;
                // The four resource ids default to 0 when the extra is absent, so callers supply
                // every one of them.
                int filesResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME");
                // An empty filename turns the save off. A null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.prilato.captainmajed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist newPlaylist;

                // An early exit, so no resources are read once CANCEL has arrived.
                if (cancelled) {
                    newPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;

                } else if (oldPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the four copied fields of the one it replaces.
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.artwork = oldPlaylist.artwork;
                            expander.category = oldPlaylist.category;
                            // The four resource arrays go to addTracks together, and build returns
                            // the expanded playlist.
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                } else {
                    newPlaylist = null;
                }

                // Checked again after building, because CANCEL may have arrived while the tracks
                // were added.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);

                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist, before the static field is replaced.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.PLAYLIST_ID",
                                (newPlaylist.id));
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Runs after the EXPANDED broadcast. The save then overwrites EXPANDED with
                    // SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds. If it is null, the result is ERROR_SAVING
                // and an error broadcast.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when it loaded and is fresh enough. Otherwise it returns null and
     * leaves the reason in status. Example: with maxAgeMillis 86,400,000 and a timestamp 7,200,000
     * ms old the playlist is FRESH. With a timestamp 100,000,000 ms old, or one in the future
     * (negative age), it is STALE unless maxAgeMillis is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Read before load, so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled, not failed, loader leaves status at LOADING. The caller then sees
                // the cancel flag and sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long loadedAgeMillis = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || loadedAgeMillis >= 0 && loadedAgeMillis <= maxAgeMillis) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only on the fresh path. Stale, missing or failed
                        // loads notify nothing.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader held in the shared field, so onDestroy can see it. A null
     * playlist, a null or empty filename, or an IOException from save all end in ERROR_SAVING and
     * an error broadcast. Only the success path returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the stored status, so it works whether or not the service is running. Returns UNKNOWN
     * when nothing is stored. The stored string has to be a PlaylistStatus name for valueOf to
     * succeed.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.prilato.captainmajed.Audioplayer_1588466947_e53accd423.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // Writes to preferences as well, so the static getters in other components see each
        // transition.
        putStatus("STATUS", playlistStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.prilato.captainmajed.Audioplayer_1588466947_e53accd423.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());

                // commit writes synchronously, so the new status is stored before the worker
                // reaches its next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, so it reports a request made in any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = getStatus(contextWrapper) == PlaylistStatus.EXPANDING;

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        boolean isLoadingOrExpanding = playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        boolean isSavingOrExpanding = playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;

        return isSavingOrExpanding;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1588466947_e53accd423_PlaylistManager.class);
        intent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Sent only after save returned without an exception.
     */
    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix()
                + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current status field, so callers set the failing status before calling. A null
     * filename or id leaves that extra out; for example, the EXPAND errors send no filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix()
                + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            broadcastIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME",
                    filename);

        if (playlistId != null)
            broadcastIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Both the request actions and the broadcast actions are built from this prefix, so senders
     * and receivers must use it too.
     */
    public static String getActionPrefix() {
        return "com.prilato.captainmajed.Audioplayer_1588466947_e53accd423.PlaylistManager.";
    }
}
