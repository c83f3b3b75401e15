/*
 * Activity for one playlist: the constructor passes Audioplayer the resource IDs for the playlist
 * name and for the files, titles, descriptions and track-types arrays, and the overrides supply
 * this playlist's helpers. Reading and replacing the current playlist, building load intents and
 * getting the action prefix all go through static methods of
 * Audioplayer_1588466947_f77ea47a96_PlaylistManager. Each factory method builds a new listener,
 * callback or runnable on every call, handing it this activity and, where given, the AudioItem.
 */
package com.prilato.captainmajed;

import android.content.Intent;

public class Audioplayer_1588466947_f77ea47a96 extends Audioplayer {

    public Audioplayer_1588466947_f77ea47a96() {
        super(R.string.playlist_f77ea47a96, R.array.files_f77ea47a96, R.array.titles_f77ea47a96,
                R.array.descriptions_f77ea47a96, R.array.track_types_f77ea47a96);
    }

    @Override Playlist getCurrentPlaylist() { return Audioplayer_1588466947_f77ea47a96_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1588466947_f77ea47a96_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override Intent createLoadIntent(String filename) { return Audioplayer_1588466947_f77ea47a96_PlaylistManager.createLoadIntent(this, filename); }
    @Override String getActionPrefix() { return Audioplayer_1588466947_f77ea47a96_PlaylistManager.getActionPrefix(); }
    @Override Loader.CallbackListener createLoadListener(AudioItem item) { return new Audioplayer_1588466947_f77ea47a96_LoadListener(this, item); }
    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audioplayer_1588466947_f77ea47a96_TrackInfoCallback(this, item); }
    @Override Runnable createItemInfoRunnable(AudioItem item) { return new Audioplayer_1588466947_f77ea47a96_TrackInfoRunnable(this, item); }
    @Override Runnable createInfoErrorRunnable() { return new Audioplayer_1588466947_f77ea47a96_TrackInfoErrorRunnable(this); }
}
