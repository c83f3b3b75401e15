/*
 * Receives fetched TrackInfo for one AudioItem and turns it into the activity's info dialog. It
 * closes dialog 3, halts the countdown, writes title and description from the item and artist,
 * album and genre from the TrackInfo, and refreshes visibility. It then restarts the countdown and
 * shows dialog 2.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466947_f77ea47a96_TrackInfoCallback
        implements TrackInfoCallback {
    final Audioplayer_1588466947_f77ea47a96 owner;
    final AudioItem item;

    Audioplayer_1588466947_f77ea47a96_TrackInfoCallback(
            Audioplayer_1588466947_f77ea47a96 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(
            TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        // Stopped here and started again only after every field and trackInfoReady are set, so the
        // restart always follows the filled-in info.
        owner.stopCountdown();

        owner.infoTitle = item.title;
        // With no TrackInfo, the fields are set to empty strings so they never keep the previous
        // track's values.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // The comment is always cleared, whether or not TrackInfo is present.
        owner.infoComment = "";
        owner.infoDescription = item.description;

        owner.updateViewVisibility();

        // Set before showDialog so the dialog is built in track-info mode.
        owner.trackInfoReady = true;
        owner.startCountdown();
        owner.showDialog(2);
    }
}
