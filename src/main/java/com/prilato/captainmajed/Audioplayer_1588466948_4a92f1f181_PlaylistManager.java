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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1588466948_4a92f1f181_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this loader
	 * or builder while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander builder;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	/**
	 * Shared by every instance of the service. LOAD and EXPAND replace it, and SAVE and EXPAND
	 * read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Kept in step with SharedPreferences by setStatus, so the static readers see the same value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	static void setCurrentPlaylist(Playlist inCurrentPlaylist) {
		currentPlaylist = inCurrentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While SAVING, the loader is left alone so the write in progress can finish. A pending or
	 * running builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while LOAD
	 * or EXPAND is still busy on the worker thread. The CANCEL intent is still queued, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public Audioplayer_1588466948_4a92f1f181_PlaylistManager() {
		super("Audioplayer_1588466948_4a92f1f181_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms, one day. createLoadIntent passes 0
				// instead, which accepts any age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null filename broadcasts ACTION_ERROR without EXTRA_FILENAME, because
				// broadcastError skips null extras.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loading returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((this.builder != null) && this.builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null playlist leaves status at NOT_FOUND, STALE or ERROR_LOADING.
						// Receivers get that name in EXTRA_STATUS.
						if (playlist == null) {
							final Intent outIntent = new Intent();
							outIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outIntent.putExtra(EXTRA_STATUS, status.name());
							outIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(outIntent);
						} else {
							if (playlist != null) {
								final Intent outIntent = new Intent();
								outIntent.setAction(ACTION_PLAYLIST_LOADED);
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								Audioplayer_1588466948_4a92f1f181_PlaylistManager.currentPlaylist = playlist;
								outIntent.putExtra(EXTRA_FILENAME, filename);
								outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(outIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a current playlist from LOAD or setCurrentPlaylist. Without one it
				// reports ERROR_EXPANDING with no extras.
				final Playlist raw = Audioplayer_1588466948_4a92f1f181_PlaylistManager.currentPlaylist;
				if (raw != null) {
					final String playlistId = raw.id;
					// All four array ids must be supplied. The default 0 is not a valid resource
					// id, and getStringArray throws Resources.NotFoundException for it. The arrays
					// are matched by index.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = 
						(!("".equals(saveAfterExpandingFilename)) && 
						 intent.getBooleanExtra(
						 Audioplayer_1588466948_4a92f1f181_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, raw.id);
						return;
					} else {
						if (raw != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before building so a cancel can reach it
								// mid-build.
								this.builder = 
									new Playlist.PlaylistExpander(raw.id, raw.title);
								if (this.builder != null) {
									final String[] files =
										resources.getStringArray(filesResId);
									final String[] titles = 
										resources.getStringArray(titlesResId);
									final String[] descriptions = 
										resources.getStringArray(descriptionsResId);
									final String[] trackTypes = 
										resources.getStringArray(trackTypesResId);
									this.builder.description = raw.description;
									this.builder.artwork = raw.artwork;
									this.builder.author = raw.author;
									this.builder.category = raw.category;
									expanded = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled build is reported as cancelled, whatever expanded holds.
					if (cancelled || ((this.builder != null) && this.builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before currentPlaylist changes, and it receives
							// the raw playlist.
							AudioService.onPlaylistExpanded(raw);
							if (expanded != null) {
								final Intent outIntent = new Intent();
								outIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								outIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(outIntent);
							}
							// Saving comes after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
							if (saveAfterExpanding) {
								savePlaylist(expanded, saveAfterExpandingFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				final Playlist raw = Audioplayer_1588466948_4a92f1f181_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(raw, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand(...).
			}
		}
	}

	/**
	 * Returns null when the file is missing, reading fails, the loader is cancelled or
	 * interrupted, or the playlist is stale. Status is set for each outcome except cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist outPlaylist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so load time does not count toward age.
				final long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if ((loader.isCancelled()) || (loader.isFailed())) {
					// cancelled or interrupted...
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, maxAgeMillis 86,400,000 with a file saved 25 hours ago gives
					// 90,000,000, which is STALE. A timestamp in the future gives a negative age
					// and is also STALE, unless maxAgeMillis is zero or less.
					final long decanter = currentTimeMillis - loader.timestamp;
					if ((maxAgeMillis <= 0) || ((decanter >= 0) && (decanter <= maxAgeMillis))) {
						outPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(outPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch, since FileNotFoundException is a subclass of
				// it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return outPlaylist;
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success. Any failed precondition or IOException ends in
	 * ERROR_SAVING, with ACTION_ERROR carrying the filename.
	 */
	private void savePlaylist(Playlist raw, String filename) {
		if ((raw != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(raw);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error report below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Every status change is written to storage, so other components can read it through
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus statusCode) {
		status = statusCode;
		storeStatus(STATUS, statusCode);
	}

	private void storeStatus(String key, PlaylistStatus statusCode) {
		final SharedPreferences preferences = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, statusCode.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name is no longer a PlaylistStatus constant, so renaming constants breaks stored
	 * values.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus outStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS)) {
			outStatus = 
				PlaylistStatus.valueOf(
				preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return outStatus;
	}

	/**
	 * This reads the last stored status, which outlives the service. A process that ends
	 * mid-expand leaves EXPANDING in storage.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent =
			new Intent(ACTION_LOAD, null, context, Audioplayer_1588466948_4a92f1f181_PlaylistManager.class);
		intent.putExtra(Audioplayer_1588466948_4a92f1f181_PlaylistManager.EXTRA_FILENAME, filename);
		// The cast makes it a long extra. getLongExtra does not read an int extra and would fall
		// back to the one-day default.
		intent.putExtra(Audioplayer_1588466948_4a92f1f181_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	private void broadcastSaved(String filename) {
		final Intent outIntent = new Intent();
		outIntent.setAction(ACTION_PLAYLIST_SAVED);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(outIntent);
	}

	/**
	 * EXTRA_STATUS carries whatever status was last set, so callers call setStatus first.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent outIntent = new Intent();
		outIntent.setAction(ACTION_ERROR);
		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			outIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(outIntent);
	}


	/**
	 * This is the SharedPreferences file name. Changing it loses the stored status.
	 */
	private static final String PREFS_NAME = "com.prilato.captainmajed.Audioplayer_1588466948_4a92f1f181.PlaylistManager";
	
	public static String getActionPrefix() {
		return "com.prilato.captainmajed.Audioplayer_1588466948_4a92f1f181.PlaylistManager.";
	}

	/**
	 * The preference key under which the status name is stored.
	 */
	private static final String STATUS = "STATUS";



	// Actions

	/**
	 * Prefix for PlaylistManager actions.
	 */
	public static final String PREFIX = getActionPrefix();

	/**
	 * Action to load a saved playlist.
	 * Broadcasts {@link Audioplayer_1588466948_4a92f1f181_PlaylistManager#ACTION_PLAYLIST_LOADED}
	 * with extra {@link Audioplayer_1588466948_4a92f1f181_PlaylistManager#EXTRA_PLAYLIST_ID} on completion,
	 * {@link Audioplayer_1588466948_4a92f1f181_PlaylistManager#ACTION_PLAYLIST_NOT_LOADED} if no playlist
	 * was loaded, or {@link Audioplayer_1588466948_4a92f1f181_PlaylistManager#ACTION_ERROR} on error
	 * or cancellation.
	 * This action may take some time to complete.
	 *
	 * @see IntentService
	 */
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";

	/**
	 * Action to save the current playlist to persistent storage.
	 * Broadcasts {@link Audioplayer_1588466948_4a92f1f181_PlaylistManager#ACTION_PLAYLIST_SAVED}
	 * on completion or {@link Audioplayer_1588466948_4a92f1f181_PlaylistManager#ACTION_ERROR} if saving
	 * fails for any reason.
	 * This action may take some time to complete.
	 *
	 * @see IntentService
	 */
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/**
	 * Action to populate a raw playlist and return a complete populated playlist.
	 * Broadcasts {@link Audioplayer_1588466948_4a92f1f181_PlaylistManager#ACTION_PLAYLIST_EXPANDED}
	 * on completion or {@link Audioplayer_1588466948_4a92f1f181_PlaylistManager#ACTION_ERROR} if
	 * expanding fails for any reason.
	 * This action may take some time to complete.
	 *
	 * @see IntentService
	 */
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/**
	 * Action to cancel the current operation.
	 * The cancelled operation broadcasts {@link Audioplayer_1588466948_4a92f1f181_PlaylistManager#ACTION_ERROR},
	 * with {@link Audioplayer_1588466948_4a92f1f181_PlaylistManager#EXTRA_STATUS} value
	 * {@link PlaylistStatus#CANCELLED_EXPANDING} or {@link PlaylistStatus#CANCELLED_LOADING}.
	 *
	 * @see IntentService
	 */
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * Action broadcast by the PlaylistManager when a playlist has been loaded.
	 */
	static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Action broadcast by the PlaylistManager when a playlist could not be loaded.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action broadcast by the PlaylistManager when a playlist has been expanded.
	 */
	static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action broadcast by the PlaylistManager when a playlist has been saved.
	 */
	static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Action broadcast by the PlaylistManager if an error occurs while loading, expanding or saving a Playlist.
	 * @see PlaylistStatus
	 */
	static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";


	// Primary intent extras

	/**
	 * A string array resource identifier of track files, with entries corresponding to
	 * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.prilato.captainmajed.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An array resource identifier used with {@link #EXTRA_FILES_RES_ID},
	 * {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.prilato.captainmajed.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An array resource identifier, used with {@link #EXTRA_FILES_RES_ID},
	 * {@link #EXTRA_TITLES_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilato.captainmajed.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An array resource identifier, used with {@link #EXTRA_FILES_RES_ID},
	 * {@link #EXTRA_TITLES_RES_ID} and {@link #EXTRA_DESCRIPTIONS_RES_ID}.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilato.captainmajed.PlaylistManager.extra.TRACK_TYPES_RES_ID";


	/**
	 * A status message describing error conditions or state transitions.
	 * @see PlaylistStatus
	 */
	static final String EXTRA_STATUS = "com.prilato.captainmajed.PlaylistManager.extra.STATUS";

	/**
	 * The ID of the playlist.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.prilato.captainmajed.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The filename of the playlist to load or save.
	 */
	static final String EXTRA_FILENAME = "com.prilato.captainmajed.PlaylistManager.extra.FILENAME";

	/**
	 * The maximum age in milliseconds of a saved playlist that is still loaded;
	 * zero or less accepts any age.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.prilato.captainmajed.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A flag determining if the playlist should be saved after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.captainmajed.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
