/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. A load reads a file
 * through a Playlist.PlaylistLoader and rejects it when too old, an expand builds a larger
 * playlist from the current one plus four string-array resources, and a save writes a playlist
 * back through a loader. The resulting playlist lives in a static field shared across service
 * instances. Every status change is stored in private shared preferences so other components can
 * query it through the static helpers. Cancel requests are caught in onStartCommand on the main
 * thread, setting flags that the worker checks around its work.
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

import static com.prilato.captainmajed.PlaylistStatus.*;

public class Audioplayer_1588466947_f77ea47a96_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.prilato.captainmajed.Audioplayer_1588466947_f77ea47a96.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PreferencesFileName = "com.prilato.captainmajed.Audioplayer_1588466947_f77ea47a96.PlaylistManager";
    private final static String STATUS_KEY = "STATUS";
    private final static String EXTRA_PREFIX = "com.prilato.captainmajed.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Static so it outlives each service instance; replaced only by a successful load or expand,
     * or by setCurrentPlaylist, and read by save and expand.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value written to preferences; it is sent as the status extra in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) marks these tasks cancelled
     * while the worker thread creates and runs them.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by ACTION_CANCEL and never reset here, so once set, every later load or expand
     * handled by this instance reports a cancelled outcome.
     */
    private volatile boolean cancelled;

    public Audioplayer_1588466947_f77ea47a96_PlaylistManager() {
        super("Audioplayer_1588466947_f77ea47a96_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components in the package install the playlist that a later SAVE or EXPAND will
     * use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it, so broadcasts can only be sent
        // after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, loadTask holds the saving loader, so it is left alone; otherwise a
        // pending or running load is marked cancelled.
        if (status != SAVING) {
            if (loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
                loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the running work; the cancel intent is still passed on and
        // then ignored by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before any work so isLoadingOrExpanding answers true while the file is
                // read.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when absent; a value of 0, as createLoadIntent sends, turns
                // off the age check in loadPlaylist.
                final long expiration =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails without touching loadTask; the error broadcast
                // then carries no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist newPlaylist = loadPlaylist(filename, expiration);
                    // Checked after the load returns, so a cancel wins over a loaded playlist;
                    // expandTask is included because a cancelled expand left on this instance also
                    // counts.
                    if (cancelled
                            || (loadTask != null && loadTask.isCancelled())
                            || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so receivers that call getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status names the cause: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist newPlaylist = null;
                // Taken once so the playlist being expanded cannot change mid-run if
                // currentPlaylist is replaced.
                final Playlist oldPlaylist = currentPlaylist;
                String playlistId = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // Missing ids default to 0, which is not a valid resource, so getStringArray
                    // would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save; a null one keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            "".equals(filename)
                                    ? false
                                    : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Early check before any resources are read; returning here skips the outcome
                    // block below.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist == null) {
                        newPlaylist = null;
                    } else {
                        final Resources resources = this.getResources();
                        if (resources == null) {
                            newPlaylist = null;
                        } else {
                            // The expander starts from the old id and title and copies the
                            // descriptive fields, so the expanded playlist keeps the same identity
                            // with the four parallel arrays added as tracks.
                            expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expandTask == null) {
                                newPlaylist = null;
                            } else {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expandTask.description = oldPlaylist.description;
                                expandTask.artwork = oldPlaylist.artwork;
                                expandTask.author = oldPlaylist.author;
                                expandTask.category = oldPlaylist.category;
                                newPlaylist =
                                        expandTask
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // Second check after building, catching a cancel that arrived while tracks
                    // were added.
                    if (cancelled || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(EXPANDED);
                            // AudioService is told with the old playlist, before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (newPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            // The save sets its own SAVING, SAVED or ERROR_SAVING status and sends
                            // its own broadcast, so one expand intent can produce both an expanded
                            // and a saved broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No current playlist exists, so the error carries neither filename nor id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent is handled; a null one ends
                // as ERROR_SAVING.
                setStatus(SAVING);
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeded and passed the age check; otherwise returns
     * null with the status naming the cause (NOT_FOUND, STALE, ERROR_LOADING), or left at LOADING
     * when the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(final String filename, final long expiration) {
        Playlist newPlaylist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before reading so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loadTask.load(this, filename);
                // Ignore the result if the task was cancelled or failed:
                if (loadTask.isCancelled() || loadTask.isFailed()) {
                    newPlaylist = null;
                    if (loadTask.isFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                } else {
                    final long lastModified = (loadTask.timestamp);
                    // With the default expiration of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now gives elapsed 90,000,000, which exceeds it, so STALE; a timestamp
                    // 1,000 ms ahead gives elapsed -1,000, also STALE; an expiration of 0 accepts
                    // any age.
                    final long elapsed = now - lastModified;
                    // Check if file has expired (including if the file lastModified time is in the
                    // future):
                    if (expiration > 0 && (elapsed < 0 || elapsed > expiration)) {
                        newPlaylist = null;
                        setStatus(STALE);
                    } else {
                        newPlaylist = loadTask.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told before the caller stores the playlist as current.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (final FileNotFoundException e) {
                newPlaylist = null;
                setStatus(NOT_FOUND);
            } catch (final IOException ex) {
                newPlaylist = null;
                ex.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reuses the loadTask field for the saving loader, which is why onDestroy skips cancelling
     * loadTask while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask != null) {
                try {
                    loadTask.save(this, filename);
                    setStatus(SAVED);
                    broadcastSaved(filename);
                } catch (final IOException ex) {
                    ex.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Both copies are needed: the field feeds this instance's broadcasts, the preference feeds
     * readStatus in other components.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(STATUS_KEY, newStatus);
    }

    private void putStatus(final String key, final PlaylistStatus newStatus) {
        final SharedPreferences prefs =
                getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so a readStatus after setStatus returns sees the
                // new value; this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored strings come only from name(), and
     * valueOf throws IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus playlistStatus = UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PreferencesFileName, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                final String result =
                        prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(result);
            }
        }
        return playlistStatus;
    }

    static boolean isExpanding(final ContextWrapper context) {
        boolean ret;
        final PlaylistStatus status = readStatus(context);
        ret = status == EXPANDING;
        return ret;
    }

    /**
     * The answer is the last stored value, not whether a service is actually running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean ret;
        final PlaylistStatus status = readStatus(context);
        ret = (status == LOADING) || (status == EXPANDING);
        return ret;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean ret;
        final PlaylistStatus status = readStatus(context);
        ret = (status == SAVING) || (status == EXPANDING);
        return ret;
    }

    /**
     * The max age of 0 turns off the expiry check, so a load started this way accepts a file of
     * any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588466947_f77ea47a96_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reports a successful save with the filename written.
     */
    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status extra is read from the field at call time, so callers set the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
