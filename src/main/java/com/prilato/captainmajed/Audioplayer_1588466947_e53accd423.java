/*
 * A concrete screen that ties Audioplayer to one playlist's resources and to its own
 * PlaylistManager and callback classes. The public constructor supplies this screen's ids; the
 * package constructor lets a subclass pass other ids while keeping these callbacks. Each create
 * method builds a new object that holds this activity and the item, so every tap or long press
 * gets its own callback.
 */
package com.prilato.captainmajed;

import android.content.Intent;

public class Audioplayer_1588466947_e53accd423 extends Audioplayer {

    public Audioplayer_1588466947_e53accd423() {
        this(R.string.playlist_e53accd423, R.array.files_e53accd423, R.array.titles_e53accd423,
                R.array.descriptions_e53accd423, R.array.track_types_e53accd423);
    }

    /**
     * Used by Audioplayer_1588466944_5a3fddd88f to supply its own ids.
     */
    Audioplayer_1588466947_e53accd423(int titleId, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        super(titleId, filesId, titlesId, descriptionsId, trackTypesId);
    }

    @Override Playlist getCurrentPlaylist() { return Audioplayer_1588466947_e53accd423_PlaylistManager.getLoadedPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1588466947_e53accd423_PlaylistManager.setLoadedPlaylist(playlist); }
    @Override Intent createLoadIntent(String filename) { return Audioplayer_1588466947_e53accd423_PlaylistManager.createLoadIntent(this, filename); }
    @Override String getActionPrefix() { return Audioplayer_1588466947_e53accd423_PlaylistManager.getActionPrefix(); }
    @Override Loader.CallbackListener createLoadListener(AudioItem item) { return new Audioplayer_1588466947_e53accd423_LoadListener(this, item); }
    @Override TrackInfoCallback createTrackInfoCallback(AudioItem item) { return new Audioplayer_1588466947_e53accd423_TrackInfoCallback(this, item); }
    @Override Runnable createItemInfoRunnable(AudioItem item) { return new Audioplayer_1588466947_e53accd423_TrackInfoRunnable(this, item); }
    @Override Runnable createInfoErrorRunnable() { return new Audioplayer_1588466947_e53accd423_TrackInfoErrorRunnable(this); }
}
