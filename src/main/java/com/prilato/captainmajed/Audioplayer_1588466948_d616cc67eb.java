/*
 * Activity bound to one playlist: the constructor hands Audioplayer the resource IDs of the
 * playlist name and of the files, titles, descriptions and track-types arrays. The overrides
 * delegate playlist state, load intents and the action prefix to static methods of
 * Audioplayer_1588466948_d616cc67eb_PlaylistManager. They also create this player's own load,
 * track-info and error callbacks.
 */
package com.prilato.captainmajed;

import android.content.Intent;

public class Audioplayer_1588466948_d616cc67eb extends Audioplayer {

    public Audioplayer_1588466948_d616cc67eb() {
        super(R.string.playlist_d616cc67eb, R.array.files_d616cc67eb, R.array.titles_d616cc67eb,
                R.array.descriptions_d616cc67eb, R.array.track_types_d616cc67eb);
    }

    /**
     * The manager's accessors are named getPlaylist and setPlaylist, while the overrides keep
     * Audioplayer's getCurrentPlaylist and setCurrentPlaylist names.
     */
    @Override Playlist getCurrentPlaylist() { return Audioplayer_1588466948_d616cc67eb_PlaylistManager.getPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1588466948_d616cc67eb_PlaylistManager.setPlaylist(playlist); }
    @Override Intent createLoadIntent(String filename) { return Audioplayer_1588466948_d616cc67eb_PlaylistManager.createLoadIntent(this, filename); }
    @Override String getActionPrefix() { return Audioplayer_1588466948_d616cc67eb_PlaylistManager.getActionPrefix(); }
    @Override Loader.CallbackListener createLoadListener(AudioItem item) { return new Audioplayer_1588466948_d616cc67eb_LoadListener(this, item); }
    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audioplayer_1588466948_d616cc67eb_TrackInfoCallback(this, item); }
    @Override Runnable createItemInfoRunnable(AudioItem item) { return new Audioplayer_1588466948_d616cc67eb_TrackInfoRunnable(this, item); }
    @Override Runnable createInfoErrorRunnable() { return new Audioplayer_1588466948_d616cc67eb_TrackInfoErrorRunnable(this); }
}
