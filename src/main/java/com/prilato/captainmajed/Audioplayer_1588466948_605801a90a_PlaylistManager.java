/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. The current Playlist is kept in a
 * static field shared by every instance. A successful LOAD or EXPAND replaces it, and SAVE writes
 * it to a file. Every status change goes through setStatus, which also commits it to private
 * SharedPreferences, so the static helpers can check progress from any ContextWrapper. Cancel
 * requests arrive through onStartCommand on the main thread, and the worker sees them through the
 * volatile fields.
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

public class Audioplayer_1588466948_605801a90a_PlaylistManager extends IntentService
{
    /**
     * Static, so the playlist outlives this service instance, which is destroyed once its queue is
     * empty. It is read and written only through getPlaylist and setPlaylist.
     */
    private static Playlist playlist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;

    /**
     * Holds the loader and expander of the most recent operation. They stay in these fields so
     * onStartCommand and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by ACTION_CANCEL and never reset. Every later LOAD or EXPAND this instance handles is
     * therefore reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audioplayer_1588466948_605801a90a_PlaylistManager()
    {
        super( "Audioplayer_1588466948_605801a90a_PlaylistManager" );
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast from this service goes through this LocalBroadcastManager, so only
        // receivers in the same process see them.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // During SAVING the loader is the one created by savePlaylist, so it is not marked
        // cancelled and the write can finish.
        if( status != PlaylistStatus.SAVING )
            if( loader != null && ( loader.isPending() || loader.isRunning() ) )
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if( expander != null && ( expander.isPending() || expander.isRunning() ) )
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Handled here, not in onHandleIntent, because queued intents run one after another, so a
        // queued cancel would only run after the current job ends.
        if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;

            if( loader != null )
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if( expander != null )
                expander.cancel();

            // The intent is still passed to super and queued there, and onHandleIntent does
            // nothing for ACTION_CANCEL.
            stopSelf();
        }

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();

            if( ACTION_LOAD.equals( action ) )
            {
                // LOADING is committed before any work, so isLoadingOrExpanding reports true while
                // the file is read.
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day when the extra is absent. A value of zero or less turns off
                // the age check in loadPlaylist.
                final long maxAgeInMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

                // A null or empty name fails at once. The error broadcast carries a filename extra
                // only when the name is not null.
                if( filename == null || "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return ;
                }

                final Playlist playlistFromFile = loadPlaylist( filename, maxAgeInMillisecs );

                // Checked after loading because a cancel can arrive on the main thread while
                // loadPlaylist runs. A cancelled load is reported even if a playlist was read, and
                // the shared playlist is left unchanged.
                if( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                    return ;
                }

                if( playlistFromFile != null )
                {
                    if( playlistFromFile != null )
                    {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                        playlistLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The shared playlist is replaced before the broadcast is sent, so
                        // receivers calling getPlaylist see the new one.
                        setPlaylist( playlistFromFile );
                        playlistLoadedIntent.putExtra( EXTRA_FILENAME, filename );
                        playlistLoadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlistFromFile.id );
                        broadcaster.sendBroadcast( playlistLoadedIntent );
                    }
                }
                else
                {
                    // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
                    notLoadedIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcaster.sendBroadcast( notLoadedIntent );
                }
            }
            else if( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );

                // EXPAND works on the playlist already in the static field. Without one it ends
                // with ERROR_EXPANDING and no filename or id extras.
                final Playlist templatePlaylist = getPlaylist();

                if( templatePlaylist == null )
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return ;
                }

                // Copied now so every later error broadcast can name the template.
                final String templatePlaylistId = templatePlaylist.id;

                // A missing extra gives resource id 0. getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                final int descrsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                final String saveToFile = intent.getStringExtra( EXTRA_FILENAME );
                // A missing filename gives null, which passes this test. With the boolean extra
                // true, savePlaylist then rejects the null and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals( saveToFile )
                        && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                Playlist expandedPlaylist = null;

                if( cancelled )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, templatePlaylist.id );
                    return ;
                }
                else if( templatePlaylist != null )
                {
                    final Resources resources = getResources();

                    if( resources != null )
                    {
                        // Stored in the field before the long addTracks call, so a cancel request
                        // can reach it.
                        expander = new Playlist.PlaylistExpander( templatePlaylist.id, templatePlaylist.title );

                        if( expander != null )
                        {
                            final String[] files = resources.getStringArray( filesResId );
                            final String[] titles = resources.getStringArray( titlesResId );
                            final String[] descrs = resources.getStringArray( descrsResId );
                            final String[] trackTypes = resources.getStringArray( trackTypesResId );

                            // Author, artwork, description and category are copied from the
                            // template. Id and title were given to the constructor, and the tracks
                            // come from the four resource arrays.
                            expander.author = templatePlaylist.author;
                            expander.artwork = templatePlaylist.artwork;
                            expander.description = templatePlaylist.description;
                            expander.category = templatePlaylist.category;

                            expandedPlaylist = expander.addTracks( files, titles, descrs, trackTypes ).build();
                        }
                    }
                }

                // Cancellation takes priority over a built playlist. A cancel that lands during
                // addTracks throws away the result and keeps the template as the shared playlist.
                if( cancelled || ( expander != null && expander.isCancelled() ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, templatePlaylistId );
                }
                else if( expandedPlaylist != null )
                {
                    // EXPANDED is set before AudioService is told. AudioService receives the
                    // template, not the expanded playlist.
                    setStatus( PlaylistStatus.EXPANDED );

                    AudioService.onPlaylistExpanded( templatePlaylist );

                    if( expandedPlaylist != null )
                    {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        playlistExpandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        setPlaylist( expandedPlaylist );
                        playlistExpandedIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                        broadcaster.sendBroadcast( playlistExpandedIntent );
                    }

                    // Saving runs on the same worker thread right after the broadcast and moves
                    // the status on to SAVED or ERROR_SAVING.
                    if( saveAfterExpanding )
                        savePlaylist( expandedPlaylist, saveToFile );
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, templatePlaylistId );
                }
            }
            else if( ACTION_SAVE.equals( action ) )
            {
                setStatus( PlaylistStatus.SAVING );

                // SAVE writes whatever playlist is shared at the time and does not check the
                // cancelled flag. If no playlist is set, savePlaylist reports ERROR_SAVING.
                final Playlist newPlaylist = getPlaylist();
                final String saveToFile = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( newPlaylist, saveToFile );
            }
            else if( ACTION_CANCEL.equals( action ) )
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    static void setPlaylist( Playlist newPlaylist )
    {
        Audioplayer_1588466948_605801a90a_PlaylistManager.playlist = newPlaylist;
    }

    static Playlist getPlaylist()
    {
        return Audioplayer_1588466948_605801a90a_PlaylistManager.playlist;
    }

    /**
     * Returns a playlist only when the file loads without being cancelled or failing and is young
     * enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled
     * load leaves the status at LOADING.
     */
    private Playlist loadPlaylist( String filename, long maxAgeInMillisecs )
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if( loader == null )
            return null;

        try
        {
            // The clock is read before load, so age is measured from the moment loading began.
            // With the one-day default of 86,400,000 ms, a timestamp 2 hours old gives age
            // 7,200,000 and is accepted. A timestamp 25 hours old gives 90,000,000 and STALE.
            final long tNow = System.currentTimeMillis();
            loader.load( this, filename );

            if( !loader.isCancelled() && !loader.isFailed() )
            {
                final long age = tNow - loader.timestamp;

                // A negative age, meaning a timestamp later than tNow, counts as STALE unless the
                // maximum age is zero or less.
                if( maxAgeInMillisecs <= 0 || ( age >= 0 && age <= maxAgeInMillisecs ) )
                {
                    result = loader.getPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                    // AudioService is told about the playlist before the caller checks for
                    // cancellation.
                    AudioService.onPlaylistLoaded( result );
                }
                else
                {
                    setStatus( PlaylistStatus.STALE );
                }
            }
            else if( loader.isFailed() )
                setStatus( PlaylistStatus.ERROR_LOADING );
        }
        catch( FileNotFoundException exc )
        {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass of IOException.
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch( IOException exc )
        {
            exc.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return result;
    }

    /**
     * Saves only a non-null playlist to a non-empty target. Any other input, or an IOException
     * from save, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist( Playlist playlistToSave, String targetFile )
    {
        if( playlistToSave != null && targetFile != null && !"".equals( targetFile ) )
        {
            setStatus( PlaylistStatus.SAVING );
            // Replacing the loader field means onDestroy, which sees status SAVING, leaves this
            // loader alone.
            loader = new Playlist.PlaylistLoader( playlistToSave );

            if( loader == null )
                return ;

            try
            {
                loader.save( this, targetFile );
                setStatus( PlaylistStatus.SAVED );
                broadcastSaved( targetFile );
                // Returning here skips the error path below.
                return;
            }
            catch( IOException exc )
            {
                exc.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( targetFile, null );
    }

    private void setStatus( PlaylistStatus newStatus )
    {
        // The in-memory field and the stored value are updated together, so the static helpers and
        // this instance see the same status.
        status = newStatus;
        persistStatus( STATUS_KEY, newStatus );
    }

    private void persistStatus( String key, PlaylistStatus statusToPersist )
    {
        SharedPreferences settings = getSharedPreferences( PREFERENCES_FILE, MODE_PRIVATE );

        if( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();

            if( editor != null )
            {
                editor.putString( key, statusToPersist.name() );
                // commit() writes synchronously on the calling thread, so the stored status is
                // current before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key was never written. Otherwise it parses the enum name that
     * persistStatus stored.
     */
    static PlaylistStatus readStatus( ContextWrapper wrapper )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences( PREFERENCES_FILE, MODE_PRIVATE );

        if( settings != null && settings.contains( STATUS_KEY ) )
        {
            result = PlaylistStatus.valueOf( settings.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
        }

        return result;
    }

    /**
     * Reads the stored value rather than the field, so callers need only a ContextWrapper, not
     * this service instance.
     */
    static boolean isExpanding( ContextWrapper wrapper )
    {
        final PlaylistStatus status = readStatus( wrapper );
        return ( status == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper wrapper )
    {
        final PlaylistStatus status = readStatus( wrapper );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper wrapper )
    {
        final PlaylistStatus status = readStatus( wrapper );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    static Intent createLoadIntent( Context context, String filename )
    {
        Intent result = new Intent( ACTION_LOAD, null, context, Audioplayer_1588466948_605801a90a_PlaylistManager.class );
        result.putExtra( EXTRA_FILENAME, filename );
        // A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp.
        result.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return result;
    }

    private void broadcastSaved( String filename )
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
        savedIntent.putExtra( EXTRA_FILENAME, filename );
        broadcaster.sendBroadcast( savedIntent );
    }

    private void broadcastError( String filename, String playlistId )
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction( BROADCAST_ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // status.name() is read when the broadcast is sent, so every caller sets the status before
        // calling this.
        errorIntent.putExtra( EXTRA_STATUS, status.name() );

        if( filename != null )
            errorIntent.putExtra( EXTRA_FILENAME, filename );

        if( playlistId != null )
            errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        broadcaster.sendBroadcast( errorIntent );
    }

    /**
     * These initializers call static methods declared below. That is valid during class
     * initialization, because methods do not depend on field order.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action and broadcast names.
     */
    public static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";

    /**
     * persistStatus and readStatus must use this file and STATUS_KEY together, or readStatus falls
     * back to UNKNOWN.
     */
    public static final String PREFERENCES_FILE = "com.prilato.captainmajed.Audioplayer_1588466948_605801a90a.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    public static String getActionPrefix()
    {
        return "com.prilato.captainmajed.Audioplayer_1588466948_605801a90a.PlaylistManager.";
    }

    private static String getExtraPrefix()
    {
        return "com.prilato.captainmajed.PlaylistManager.extra.";
    }
}
