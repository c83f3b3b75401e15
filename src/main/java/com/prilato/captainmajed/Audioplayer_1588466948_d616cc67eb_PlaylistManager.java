/*
 * Runs playlist jobs (load from file, expand from string-array resources, save to file) one
 * request at a time on a worker thread, and reports each outcome as a local broadcast. Finished
 * playlists go into one static field that other components read and write through setPlaylist and
 * getPlaylist. Each step of progress is kept both in a volatile field and in private
 * SharedPreferences, so other components can poll it with getStatus and its helpers. A CANCEL
 * request is handled on the main thread as soon as it arrives, by flagging the loader or expander
 * the worker is using.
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

public class Audioplayer_1588466948_d616cc67eb_PlaylistManager extends IntentService
{
  /**
   * Set from the main thread in onStartCommand and read by the worker thread in onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader used by the current load, or by the current save, since savePlaylist replaces
   * it too.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander playlistBuilder;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so the playlist outlives this service instance and is shared with other code in the
   * package.
   */
  private static Playlist playlist;
  /**
   * Read by broadcastError and by the not-loaded broadcast, so it must be set before either one is
   * sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  static void setPlaylist(Playlist newPlaylist)
  {
    playlist = newPlaylist;
  }

  static Playlist getPlaylist()
  {
    return playlist;
  }

  public Audioplayer_1588466948_d616cc67eb_PlaylistManager()
  {
    super("Audioplayer_1588466948_d616cc67eb_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, playlistFile is the loader that is writing the file, so it is left alone and
    // the save can finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning())))
      this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

    if ((this.playlistBuilder != null) && ((this.playlistBuilder.isPending()) || (this.playlistBuilder.isRunning())))
      this.playlistBuilder.cancel();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread, while queued intents wait for the worker; checking
    // here lets a CANCEL take effect during a running job instead of after it.
    if ((intent != null) && ("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

      if (this.playlistBuilder != null)
        this.playlistBuilder.cancel();

      stopSelf();
    }
    // The CANCEL intent is still queued, so it later reaches the empty CANCEL branch in
    // onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      String fileName;
      if ("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        fileName = intent.getStringExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME");
        // Defaults to one day
        long maxAge = intent.getLongExtra("com.prilato.captainmajed.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A missing or empty name fails early with ERROR_LOADING, before any loader is created.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist loaded = loadPlaylist(fileName, maxAge);
        // Cancellation wins over any result: even a loaded playlist is dropped if the flag was set
        // while loadPlaylist ran.
        if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
        if (loaded == null)
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }
        if (loaded != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Published to the static field only on success; a failed load keeps the previous
          // playlist.
          playlist = loaded;
          loadedIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
      }
      else if ("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on whatever playlist the last load, expand or setPlaylist left in the
        // static field.
        Playlist current = playlist;
        if (current == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = current.id;
        // Each resource id defaults to 0 when the extra is absent; getStringArray then fails to
        // find that id.
        int filesResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.prilato.captainmajed.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        fileName = intent.getStringExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // A null file name passes this test because only the empty string is excluded;
        // savePlaylist then rejects it with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.prilato.captainmajed.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expanded = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Metadata is copied from the current playlist below, so the expanded playlist keeps
            // the same id, title, author, artwork, description and category.
            this.playlistBuilder = new Playlist.PlaylistExpander(current.id, current.title);
            if (this.playlistBuilder != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.playlistBuilder.author = current.author;
              this.playlistBuilder.artwork = current.artwork;
              this.playlistBuilder.description = current.description;
              this.playlistBuilder.category = current.category;
              expanded = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked again after the build, because a CANCEL may arrive while the expander runs.
        if ((this.cancelled) || ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // Called before the static field is replaced, so AudioService receives the playlist as
          // it was before expansion.
          AudioService.onPlaylistExpanded(current);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            playlist = expanded;
            expandedIntent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          // The expanded broadcast is sent before saving, so listeners get PLAYLIST_EXPANDED
          // before PLAYLIST_SAVED or an error.
          if (saveAfterExpanding)
            savePlaylist(expanded, fileName);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if ("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        fileName = intent.getStringExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME");
        // Saves the static playlist as it stands; if it is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(playlist, fileName);
      }
      else if ("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when it loads without cancel or failure and passes the age check;
   * otherwise it returns null and leaves the reason in status. Cancellation leaves the status at
   * LOADING, and the caller catches that case.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.playlistFile = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistFile;
    Playlist result = null;
    if (loader != null)
    {
      try
      {
        // Time is taken before load, so the age is measured from when loading began. For example,
        // with maxAge 86,400,000 (one day) and a file timestamp two hours old, age is 7,200,000,
        // which is within range, so the result is FRESH.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, fileName);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.isFailed()))
        {
          long age = now - this.playlistFile.timestamp;
          // A maxAge of zero or less turns off the age check. A timestamp later than now gives a
          // negative age, which is treated as STALE.
          if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
          {
            result = this.playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (this.playlistFile.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist toSave, String fileName)
  {
    // Checked before any status change, so an invalid request goes straight from the caller's
    // status to ERROR_SAVING.
    if ((toSave == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing playlistFile makes onDestroy and CANCEL act on this save's loader, not on an
    // earlier load.
    this.playlistFile = new Playlist.PlaylistLoader(toSave);
    if (this.playlistFile == null)
      return;
    try
    {
      this.playlistFile.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(fileName);
      // The early return skips the error path below, which is reached only when save throws.
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Keeps the in-memory field and the persisted copy in step; every status change in this class
   * goes through here.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so a getStatus call made right after this one sees the new
        // value.
        editor.commit();
      }
    }
  }

  /**
   * Reads the persisted copy, so it works from any component without a reference to the service.
   * It gives UNKNOWN when nothing was ever stored, and valueOf throws IllegalArgumentException if
   * the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * Each of these helpers reads the persisted status once and compares it with fixed values.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.action.LOAD", null, context, Audioplayer_1588466948_d616cc67eb_PlaylistManager.class);
    intent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 disables the age check in loadPlaylist, so a file of any age is accepted.
    intent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Sends the current status name, with the file name and playlist id only when they are non-null;
   * callers pass null for whichever does not apply.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.prilato.captainmajed.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * Every action and broadcast string in this class starts with this value, so receivers can build
   * or match them from it.
   */
  public static String getActionPrefix()
  {
    return "com.prilato.captainmajed.Audioplayer_1588466948_d616cc67eb.PlaylistManager.";
  }
}
