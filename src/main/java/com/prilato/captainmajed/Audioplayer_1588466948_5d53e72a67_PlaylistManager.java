/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome as a local broadcast. The latest playlist lives in a static
 * field that load and expand write and that other classes read and set through the static
 * accessors. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so the static readStatus, isLoading and isSaving helpers can report progress from
 * any ContextWrapper. A cancel intent is handled in onStartCommand on the main thread, which flags
 * the running loader or expander. The worker then checks those flags after loading or expanding
 * and reports a CANCELLED status. Expanding builds on whatever playlist is current, so a load or
 * setCurrentPlaylist must come first, and an expand can chain into a save.
 */
package com.prilato.captainmajed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * worker thread and reports the results through local broadcasts.
 */
public class Audioplayer_1588466948_5d53e72a67_PlaylistManager extends IntentService {

    /**
     * Broadcast actions share this prefix as well as request actions, and getActionPrefix exposes
     * it so receivers can build matching filters; the extras use the separate EXTRA_PREFIX below.
     */
    private static final String ACTION_PREFIX =
            "com.prilato.captainmajed.Audioplayer_1588466948_5d53e72a67.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX =
            "com.prilato.captainmajed.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String PREFS_NAME =
            "com.prilato.captainmajed.Audioplayer_1588466948_5d53e72a67.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The worker thread assigns these, while onStartCommand and onDestroy read and cancel them
     * from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not cleared anywhere here, so once set it makes every later
     * load or expand in this service instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance and is shared with other classes; load and
     * expand replace it before broadcasting, so receivers can fetch it at once.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist plist) {
        currentPlaylist = plist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Starts as UNKNOWN in every new instance, while the persisted copy keeps the last value from
     * earlier instances.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    public Audioplayer_1588466948_5d53e72a67_PlaylistManager() {
        super("Audioplayer_1588466948_5d53e72a67_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so the manager exists before the
        // first broadcast is sent.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is running, this.loader holds the saving loader from savePlaylist, so the
     * SAVING check keeps a save from being marked cancelled; the expander is cancelled whatever
     * the status.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
     * worker is busy with an earlier request; the cancel intent is still passed on and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives a one-day limit, but createLoadIntent always sends 0,
                // which turns the age check off in loadPlaylist.
                final long maxAge
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist plist = loadPlaylist(filename, maxAge);
                    // loadPlaylist returns null for a cancelled load and leaves the status at
                    // LOADING, so this check is what turns it into CANCELLED_LOADING.
                    if (cancelled ||
                            ((this.loader != null) &&
                                    this.loader.isCancelled()) ||
                            ((this.expander != null) &&
                                    this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        // A non-null result means loadPlaylist found the file fresh and has
                        // already set the status to FRESH.
                        if (plist != null) {
                            if (plist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast goes out, so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                setCurrentPlaylist(plist);
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        plist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Receivers tell the failure reasons apart only through the
                            // EXTRA_STATUS string.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // An empty or null filename never reaches the loader; with null, the error
                    // broadcast carries no filename extra.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    // An absent extra leaves 0, which is not a valid resource id, and
                    // getStringArray then throws Resources.NotFoundException that is not caught
                    // here, so callers must supply all four ids.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still calls savePlaylist, which rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename)) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                    // The cancel flag is checked before any resources are read, so a pending
                    // cancel skips building entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist takes the base playlist's id and title, and
                            // the fields below copy its other metadata, so receivers see the same
                            // id before and after expanding.
                            this.expander =
                                    new Playlist.PlaylistExpander(basePlaylist.id,
                                            basePlaylist.title);
                            if (this.expander != null) {
                                final String[] filenames =
                                        res.getStringArray(filesResId);
                                final String[] titles =
                                        res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);
                                this.expander.author = basePlaylist.author;
                                this.expander.artwork = basePlaylist.artwork;
                                this.expander.description = basePlaylist.description;
                                this.expander.category = basePlaylist.category;
                                expandedPlaylist =
                                        this.expander.addTracks(filenames,
                                                titles,
                                                descriptions,
                                                trackTypes).build();
                            }
                        }
                    }

                    // Success needs both the service-wide flag and the expander's own flag to be
                    // clear; a null result with no cancellation counts as ERROR_EXPANDING.
                    if (!this.cancelled && ((this.expander == null) ||
                            !this.expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the base playlist, not the expanded one,
                            // and this happens before the expanded playlist becomes current.
                            AudioService.onPlaylistExpanded(basePlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs on the same worker thread after the EXPANDED
                            // broadcast, so the status moves on to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, basePlaylistId);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither filename nor
                    // playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename is rejected inside savePlaylist
                // with ERROR_SAVING.
                final Playlist basePlaylist = getCurrentPlaylist();
                this.savePlaylist(basePlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns a playlist only when the file loads and passes the age check; every other path
     * returns null with the reason left in status, except cancellation, which leaves the status
     * untouched.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Taken before load runs, so the time the load itself takes does not count toward
                // the file's age.
                final long loadTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() &&
                        !this.loader.isFailed()) {
                    // A positive maxAge rejects files saved longer ago than maxAge or in the future
                    final long byteLoadTime = loadTime - loader.timestamp;
                    // For example, with maxAge 86,400,000 (one day), a file stamped three hours
                    // earlier gives 10,800,000 and is FRESH. A file stamped two days earlier gives
                    // 172,800,000, and one stamped in the future gives a negative value; both are
                    // STALE. With maxAge 0 any timestamp is accepted.
                    if ((maxAge <= 0) ||
                            ((byteLoadTime >= 0) &&
                                    (byteLoadTime <= maxAge))) {
                        playlist = loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else if (byteLoadTime < 0) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioex) {
                ioex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces this.loader with a loader wrapping the playlist, which onDestroy then sees. Null
     * playlist, null filename or empty filename all skip saving and end in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        boolean error = false;
        if ((playlist == null) ||
                (filename == null) ||
                "".equals(filename)) {
            error = true;
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // Reached only when save returns without throwing; an IOException skips both
                    // SAVED and the saved broadcast.
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (final IOException ioex) {
                    ioex.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field is written first and the preferences second, so broadcasts built right after use
     * the new value, and commit writes it synchronously so readStatus sees it once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(PREFS_KEY_STATUS, status);
    }

    private void persistStatus(final String key,
                               final PlaylistStatus value) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key,
                        value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
     * for a name that is not a PlaylistStatus constant, so only persistStatus should write this
     * key.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if ((prefs != null) &&
                prefs.contains(PREFS_KEY_STATUS)) {
            final String statusName =
                    prefs.getString(PREFS_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both helpers report true
     * during an expand.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A max age of 0 disables the staleness check, so any saved file that loads without error is
     * accepted as FRESH.
     */
    static Intent createLoadIntent(final Context context,
                                   final String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audioplayer_1588466948_5d53e72a67_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,
                filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name is always attached; the filename and playlist id are attached only
     * when non-null, so receivers must allow for either extra being absent.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
                this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
