/*
 * Activity for one playlist: the constructor passes Audioplayer the resource IDs of the playlist
 * name and of the files, titles, descriptions and track-types arrays. Playlist state, load intents
 * and the action prefix are delegated to static methods of
 * Audioplayer_1588466948_605801a90a_PlaylistManager. Each factory override returns a new per-call
 * callback owned by this activity.
 */
package com.prilato.captainmajed;

import android.content.Intent;

public class Audioplayer_1588466948_605801a90a extends Audioplayer {

    public Audioplayer_1588466948_605801a90a() {
        super(R.string.playlist_605801a90a, R.array.files_605801a90a, R.array.titles_605801a90a,
                R.array.descriptions_605801a90a, R.array.track_types_605801a90a);
    }

    /**
     * The manager's accessors are getPlaylist and setPlaylist; the overrides keep Audioplayer's
     * getCurrentPlaylist and setCurrentPlaylist names.
     */
    @Override Playlist getCurrentPlaylist() { return Audioplayer_1588466948_605801a90a_PlaylistManager.getPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1588466948_605801a90a_PlaylistManager.setPlaylist(playlist); }
    @Override Intent createLoadIntent(String filename) { return Audioplayer_1588466948_605801a90a_PlaylistManager.createLoadIntent(this, filename); }
    @Override String getActionPrefix() { return Audioplayer_1588466948_605801a90a_PlaylistManager.getActionPrefix(); }
    @Override Loader.CallbackListener createLoadListener(AudioItem item) { return new Audioplayer_1588466948_605801a90a_LoadListener(this, item); }
    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audioplayer_1588466948_605801a90a_TrackInfoCallback(this, item); }
    @Override Runnable createItemInfoRunnable(AudioItem item) { return new Audioplayer_1588466948_605801a90a_TrackInfoRunnable(this, item); }
    @Override Runnable createInfoErrorRunnable() { return new Audioplayer_1588466948_605801a90a_TrackInfoErrorRunnable(this); }
}
