/*
 * Callback that fills the activity's info fields for one AudioItem once a track-info request
 * finishes. Title and description come from the item, and artist, album and genre come from the
 * TrackInfo or are blanked. It then updates visibility, sets trackInfoReady, restarts the
 * countdown and opens dialog 2.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466948_605801a90a_TrackInfoCallback
        implements TrackInfoCallback {

    final Audioplayer_1588466948_605801a90a outer;
    final AudioItem item;

    Audioplayer_1588466948_605801a90a_TrackInfoCallback(final Audioplayer_1588466948_605801a90a outer,
                                 final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // genre blank, not null.
        this.outer.removeDialog(3);
        this.outer.stopCountdown();
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        // Cleared on both paths; no TrackInfo field feeds it.
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        this.outer.updateViewVisibility();
        // The dialog fields and trackInfoReady are all set before startCountdown runs.
        this.outer.trackInfoReady = true;
        this.outer.startCountdown();
        // This is the last step, so the dialog opens with every field and the flag already set.
        this.outer.showDialog(2);
    }
}
