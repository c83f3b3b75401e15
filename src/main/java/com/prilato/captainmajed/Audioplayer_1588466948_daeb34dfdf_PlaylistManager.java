/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each result through local broadcasts. onHandleIntent dispatches on the intent action, delegates
 * to loadPlaylist or savePlaylist or builds an expanded playlist from string-array resources, and
 * ends with one of the broadcast methods. Each status change goes into a volatile field and into
 * private shared preferences, so other components can poll it through readStatus and its helpers
 * without holding the service. The static currentPlaylist is shared state: a successful load or
 * expansion replaces it, and expand and save read it. Cancel requests are caught in
 * onStartCommand, outside the worker thread, which is why the fields the worker reads are
 * volatile.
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

public class Audioplayer_1588466948_daeb34dfdf_PlaylistManager extends IntentService {
	/**
	 * Set by setCurrentPlaylist and by the loaded and expanded broadcasts; EXPAND builds from it
	 * and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Holds the last value passed to setStatus; error and not-loaded broadcasts copy its name, and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistExpander builder;
	private volatile Playlist.PlaylistLoader    loader;
	/**
	 * Set by a CANCEL intent and never cleared, so it stays true for every later request handled
	 * by this service instance.
	 */
	private volatile boolean                   cancelled;
	private          LocalBroadcastManager     broadcastManager;
	public Audioplayer_1588466948_daeb34dfdf_PlaylistManager() {
		super("Audioplayer_1588466948_daeb34dfdf_PlaylistManager");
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
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If it's still saving, don't cancel, just let it carry on and finish even if the service is stopped in between.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())){
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())){
			this.builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs while onHandleIntent may be busy on the worker, so cancelling
			// here flags the loader, builder and cancelled field at once instead of waiting in the
			// queue. The intent still goes to super and later reaches onHandleIntent, which
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; zero or less turns off the staleness check, as
				// createLoadIntent does.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && ! "".equals(filename)) {
					final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// When not cancelled, a null playlist still goes to broadcast, which reports
					// PLAYLIST_NOT_LOADED carrying the status loadPlaylist left, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					if (!this.cancelled && (this.loader == null || (!this.loader.isCancelled())) && (this.builder == null || (!this.builder.isCancelled()))) {
						this.broadcast(filename, playlist);
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Local copy, so the whole expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist currentPlaylist = Audioplayer_1588466948_daeb34dfdf_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;

					// Resource ids of string arrays, defaulting to 0 when absent; each array is
					// read with getStringArray and passed to addTracks in this order.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename         = intent.getStringExtra(EXTRA_FILENAME);
					// With a null filename "".equals returns false, so the flag can still be true;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding    = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);
						return;
					}
					else {
						if (currentPlaylist != null) {
							final Resources resources = this.getResources();
							if (resources != null) {
								// The expander keeps the current playlist's id and title; its
								// other metadata is copied below and the tracks come from the
								// resources.
								this.builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (this.builder != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									
									final Playlist.PlaylistExpander expander = this.builder;
									expander.description = currentPlaylist.description;
									expander.artwork = currentPlaylist.artwork;
									expander.category = currentPlaylist.category;
									expander.author = currentPlaylist.author;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked again after building because a CANCEL can arrive through
					// onStartCommand while addTracks or build is running.
					if (this.cancelled || (this.builder != null && this.builder.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylistId);
					}
					else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the playlist that was current before
							// expansion; broadcastPlaylistExpanded then replaces currentPlaylist
							// with the expanded one.
							AudioService.onPlaylistExpanded(currentPlaylist);
							this.broadcastPlaylistExpanded(playlist);
							// Saving comes after the expanded broadcast, so receivers see
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an ERROR carrying
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								this.savePlaylist(playlist, filename);
							}
						}
						else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, currentPlaylistId);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist reports failure itself, including when no playlist is current.
				this.savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the data is fresh
	 * enough; other paths return null with a status saying why, except a cancel, which leaves
	 * LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist  = null;
		if (this.loader != null) {
			try {
				// Taken before loading so time spent in load does not count toward the age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					// Give up on loading the playlist.
					if (this.loader.isFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					final long age = now - this.loader.timestamp;
					// Example: a max age of one day (86,400,000 ms) and a timestamp 90,000,000 ms
					// before now give an age above the limit, so STALE and null. A timestamp later
					// than now gives a negative age, which is also stale.
					final boolean stale = maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs);
					if (stale) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}catch (FileNotFoundException exception) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; success returns early after the saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with a saving loader is what onDestroy's SAVING check
			// leaves untouched.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// The field is set before the preferences write, so broadcasts sent after this call carry
		// the new status.
		this.writeStatus(STATUS_KEY, status);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus in another component right after
				// sees the new value; only one key is used, so only the latest status is kept.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf accepts only exact enum names, and writeStatus always stores status.name(),
			// so stored values round-trip; an absent key leaves UNKNOWN.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Max age 0 turns off the staleness check, so the file is used whatever its age.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588466948_daeb34dfdf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The long literal matters: getLongExtra returns its default when the extra was stored as
		// an int, which would bring back the one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void broadcast(final String playlistFilename, final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// A successful load replaces the shared playlist before receivers are notified.
			this.currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
		else {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, this.status.name());
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a cancel from a load, expand or save error; filename
		// and playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename  != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Actions and broadcasts share this prefix, and getActionPrefix exposes it to code outside the
	 * class.
	 */
	private static final String ACTION_PREFIX                   = "com.prilato.captainmajed.Audioplayer_1588466948_daeb34dfdf.PlaylistManager.";

	private static final String PREFS_NAME                     = "com.prilato.captainmajed.Audioplayer_1588466948_daeb34dfdf.PlaylistManager";

	private static final String SHARED_PREFIX                    = "com.prilato.captainmajed.PlaylistManager.";
	
	private static final String BROADCAST_PREFIX               = ACTION_PREFIX + "broadcast.";
	
	private static final String BROADCAST_ERROR                = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String ACTION_LOAD                    = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND                  = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE                    = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL                  = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * One key for every operation, so a save overwrites the status of an earlier load or
	 * expansion.
	 */
	private static final String STATUS_KEY                     = "STATUS";
	
	/**
	 * Extras use SHARED_PREFIX, not ACTION_PREFIX. Senders and receivers must use these exact
	 * keys.
	 */
	private static final String EXTRA_FILENAME                 = SHARED_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS        = SHARED_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS                   = SHARED_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID             = SHARED_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID            = SHARED_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID      = SHARED_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID       = SHARED_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING     = SHARED_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID              = SHARED_PREFIX + "extra.PLAYLIST_ID";
}
