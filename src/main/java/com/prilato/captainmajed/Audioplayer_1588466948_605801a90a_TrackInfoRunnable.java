/*
 * Runnable that opens info dialog 2 for an AudioItem from the item's own title and description,
 * emptying artist, album, genre and comment so no earlier track's values remain.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466948_605801a90a_TrackInfoRunnable
        implements Runnable {

    final Audioplayer_1588466948_605801a90a outer;
    final AudioItem item;

    Audioplayer_1588466948_605801a90a_TrackInfoRunnable(final Audioplayer_1588466948_605801a90a outer,
                                 final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the track-info callback when no info is available. Here startCountdown
        // runs before the dialog fields are filled and trackInfoReady is set.
        this.outer.removeDialog(3);
        this.outer.stopCountdown();
        this.outer.startCountdown();
        // item is final, so the title always comes from the item given at construction.
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        // Called after all six fields are assigned, as in the callback.
        this.outer.updateViewVisibility();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
