/*
 * Activity tied to one playlist, whose constructor hands Audioplayer this playlist's name string
 * and its files, titles, descriptions and track-types arrays. Playlist get and set, load intents
 * and the action prefix are delegated to static methods of
 * Audioplayer_1588466948_4a92f1f181_PlaylistManager. The remaining overrides build this player's
 * load, track-info and error callbacks.
 */
package com.prilato.captainmajed;

import android.content.Intent;

public class Audioplayer_1588466948_4a92f1f181 extends Audioplayer {

    public Audioplayer_1588466948_4a92f1f181() {
        super(R.string.playlist_4a92f1f181, R.array.files_4a92f1f181, R.array.titles_4a92f1f181,
                R.array.descriptions_4a92f1f181, R.array.track_types_4a92f1f181);
    }

    @Override Playlist getCurrentPlaylist() { return Audioplayer_1588466948_4a92f1f181_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1588466948_4a92f1f181_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override Intent createLoadIntent(String filename) { return Audioplayer_1588466948_4a92f1f181_PlaylistManager.createLoadIntent(this, filename); }
    @Override String getActionPrefix() { return Audioplayer_1588466948_4a92f1f181_PlaylistManager.getActionPrefix(); }
    /**
     * A fresh listener is made on each call, so every load keeps its own item and this activity as
     * owner.
     */
    @Override Loader.CallbackListener createLoadListener(AudioItem item) { return new Audioplayer_1588466948_4a92f1f181_LoadListener(this, item); }
    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audioplayer_1588466948_4a92f1f181_TrackInfoCallback(this, item); }
    @Override Runnable createItemInfoRunnable(AudioItem item) { return new Audioplayer_1588466948_4a92f1f181_TrackInfoRunnable(this, item); }
    @Override Runnable createInfoErrorRunnable() { return new Audioplayer_1588466948_4a92f1f181_TrackInfoErrorRunnable(this); }
}
