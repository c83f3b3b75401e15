/*
 * A second screen that keeps the other screen's callbacks and substitutes its own playlist
 * resources and PlaylistManager. Its ids pass through the parent's five-argument constructor, and
 * the four overrides send playlist storage, loading and broadcast prefixes to its own manager.
 */
package com.prilato.captainmajed;

import android.content.Intent;

/**
 * This screen has no callbacks of its own: it takes those of Audioplayer_1588466947_e53accd423,
 * which do the same, and its own playlist.
 */
public class Audioplayer_1588466944_5a3fddd88f extends Audioplayer_1588466947_e53accd423 {

    public Audioplayer_1588466944_5a3fddd88f() {
        super(R.string.playlist_5a3fddd88f, R.array.files_5a3fddd88f, R.array.titles_5a3fddd88f,
                R.array.descriptions_5a3fddd88f, R.array.track_types_5a3fddd88f);
    }

    /**
     * Reads its manager's current playlist, where the parent reads its manager's loaded one.
     */
    @Override Playlist getCurrentPlaylist() { return Audioplayer_1588466944_5a3fddd88f_PlaylistManager.getCurrentPlaylist(); }
    @Override void setCurrentPlaylist(Playlist playlist) { Audioplayer_1588466944_5a3fddd88f_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override Intent createLoadIntent(String filename) { return Audioplayer_1588466944_5a3fddd88f_PlaylistManager.createLoadIntent(this, filename); }
    @Override String getActionPrefix() { return Audioplayer_1588466944_5a3fddd88f_PlaylistManager.getActionPrefix(); }
}
