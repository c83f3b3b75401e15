/*
 * Activity for one fixed playlist. The constructor passes Audioplayer the resource ids for the
 * playlist name and its four parallel arrays (files, titles, descriptions, track types). The
 * overrides tie the base class to this playlist's own classes: playlist state, load intents and
 * the action prefix are delegated to Audioplayer_1588466949_41b76383a1_PlaylistManager. A
 * listener, callback or runnable that writes back into this activity is created for each track.
 */
package com.prilato.captainmajed;

import android.content.Intent;

public class Audioplayer_1588466949_41b76383a1 extends Audioplayer {

    public Audioplayer_1588466949_41b76383a1() {
        super(R.string.playlist_41b76383a1, R.array.files_41b76383a1, R.array.titles_41b76383a1,
                R.array.descriptions_41b76383a1, R.array.track_types_41b76383a1);
    }

    @Override Playlist getCurrentPlaylist() { return Audioplayer_1588466949_41b76383a1_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1588466949_41b76383a1_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override Intent createLoadIntent(String filename) { return Audioplayer_1588466949_41b76383a1_PlaylistManager.createLoadIntent(this, filename); }
    @Override String getActionPrefix() { return Audioplayer_1588466949_41b76383a1_PlaylistManager.getActionPrefix(); }
    @Override Loader.CallbackListener createLoadListener(AudioItem item) { return new Audioplayer_1588466949_41b76383a1_LoadListener(this, item); }
    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audioplayer_1588466949_41b76383a1_TrackInfoCallback(this, item); }
    @Override Runnable createItemInfoRunnable(AudioItem item) { return new Audioplayer_1588466949_41b76383a1_TrackInfoRunnable(this, item); }
    @Override Runnable createInfoErrorRunnable() { return new Audioplayer_1588466949_41b76383a1_TrackInfoErrorRunnable(this); }
}
