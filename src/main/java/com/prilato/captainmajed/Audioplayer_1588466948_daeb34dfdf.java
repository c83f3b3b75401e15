/*
 * Binds the Audioplayer base class to one fixed playlist. The constructor hands the base class the
 * resource ids of the playlist's name and of four parallel arrays: files, titles, descriptions and
 * track types. Each override either forwards to the matching static method of
 * Audioplayer_1588466948_daeb34dfdf_PlaylistManager or builds a per-track helper holding this
 * activity. Those helpers later write their results straight back into this activity's fields and
 * dialogs.
 */
package com.prilato.captainmajed;

import android.content.Intent;

public class Audioplayer_1588466948_daeb34dfdf extends Audioplayer {

    public Audioplayer_1588466948_daeb34dfdf() {
        super(R.string.playlist_daeb34dfdf, R.array.files_daeb34dfdf, R.array.titles_daeb34dfdf,
                R.array.descriptions_daeb34dfdf, R.array.track_types_daeb34dfdf);
    }

    @Override Playlist getCurrentPlaylist() { return Audioplayer_1588466948_daeb34dfdf_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1588466948_daeb34dfdf_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override Intent createLoadIntent(String filename) { return Audioplayer_1588466948_daeb34dfdf_PlaylistManager.createLoadIntent(this, filename); }
    @Override String getActionPrefix() { return Audioplayer_1588466948_daeb34dfdf_PlaylistManager.getActionPrefix(); }
    @Override Loader.CallbackListener createLoadListener(AudioItem item) { return new Audioplayer_1588466948_daeb34dfdf_LoadListener(this, item); }
    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audioplayer_1588466948_daeb34dfdf_TrackInfoCallback(this, item); }
    @Override Runnable createItemInfoRunnable(AudioItem item) { return new Audioplayer_1588466948_daeb34dfdf_TrackInfoRunnable(this, item); }
    @Override Runnable createInfoErrorRunnable() { return new Audioplayer_1588466948_daeb34dfdf_TrackInfoErrorRunnable(this); }
}
