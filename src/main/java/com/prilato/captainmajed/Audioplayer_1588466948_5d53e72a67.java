/*
 * Activity for a single playlist: the constructor supplies Audioplayer with this playlist's name
 * and its files, titles, descriptions and track-types array resources. The current playlist, load
 * intents and the action prefix all go through static methods of
 * Audioplayer_1588466948_5d53e72a67_PlaylistManager. The factory overrides return the matching
 * per-item callbacks.
 */
package com.prilato.captainmajed;

import android.content.Intent;

public class Audioplayer_1588466948_5d53e72a67 extends Audioplayer {

    public Audioplayer_1588466948_5d53e72a67() {
        super(R.string.playlist_5d53e72a67, R.array.files_5d53e72a67, R.array.titles_5d53e72a67,
                R.array.descriptions_5d53e72a67, R.array.track_types_5d53e72a67);
    }

    @Override Playlist getCurrentPlaylist() { return Audioplayer_1588466948_5d53e72a67_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1588466948_5d53e72a67_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override Intent createLoadIntent(String filename) { return Audioplayer_1588466948_5d53e72a67_PlaylistManager.createLoadIntent(this, filename); }
    @Override String getActionPrefix() { return Audioplayer_1588466948_5d53e72a67_PlaylistManager.getActionPrefix(); }
    @Override Loader.CallbackListener createLoadListener(AudioItem item) { return new Audioplayer_1588466948_5d53e72a67_LoadListener(this, item); }
    /**
     * Each call gives a new callback bound to this activity and the given item.
     */
    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audioplayer_1588466948_5d53e72a67_TrackInfoCallback(this, item); }
    @Override Runnable createItemInfoRunnable(AudioItem item) { return new Audioplayer_1588466948_5d53e72a67_TrackInfoRunnable(this, item); }
    @Override Runnable createInfoErrorRunnable() { return new Audioplayer_1588466948_5d53e72a67_TrackInfoErrorRunnable(this); }
}
