/*
 * Activity for one playlist, whose constructor gives Audioplayer this playlist's name string and
 * its files, titles, descriptions and track-types arrays. Playlist state, load intents and the
 * action prefix come from static methods of Audioplayer_1588466948_8e8f693658_PlaylistManager. The
 * callbacks are built from AudioPlayerLoadListener, AudioPlayerTrackInfoCallback,
 * AudioPlayerTrackInfoRunnable and AudioPlayerTrackInfoErrorRunnable, each given this activity
 * and, where needed, the item.
 */
package com.prilato.captainmajed;

import android.content.Intent;

public class Audioplayer_1588466948_8e8f693658 extends Audioplayer {

    public Audioplayer_1588466948_8e8f693658() {
        super(R.string.playlist_8e8f693658, R.array.files_8e8f693658, R.array.titles_8e8f693658,
                R.array.descriptions_8e8f693658, R.array.track_types_8e8f693658);
    }

    @Override Playlist getCurrentPlaylist() { return Audioplayer_1588466948_8e8f693658_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1588466948_8e8f693658_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override Intent createLoadIntent(String filename) { return Audioplayer_1588466948_8e8f693658_PlaylistManager.createLoadIntent(this, filename); }
    @Override String getActionPrefix() { return Audioplayer_1588466948_8e8f693658_PlaylistManager.getActionPrefix(); }
    @Override Loader.CallbackListener createLoadListener(AudioItem item) { return new AudioPlayerLoadListener(this, item); }
    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new AudioPlayerTrackInfoCallback(this, item); }
    @Override Runnable createItemInfoRunnable(AudioItem item) { return new AudioPlayerTrackInfoRunnable(this, item); }
    @Override Runnable createInfoErrorRunnable() { return new AudioPlayerTrackInfoErrorRunnable(this); }
}
