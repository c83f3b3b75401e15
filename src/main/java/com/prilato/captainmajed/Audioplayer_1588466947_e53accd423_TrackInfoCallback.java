/*
 * Callback for a track-info request. When metadata arrives for one AudioItem, it closes dialog 3
 * and copies the item's title and description into the activity's info fields, along with the
 * metadata's artist, album and genre. It then refreshes view visibility and opens dialog 2, having
 * stopped the countdown first and started it again.
 */
package com.prilato.captainmajed;

/**
 * Fills in the track info from the fetched metadata and shows the info dialog.
 */
final class Audioplayer_1588466947_e53accd423_TrackInfoCallback implements TrackInfoCallback
{
    final Audioplayer_1588466947_e53accd423 outer;
    /**
     * The item whose title and description are shown. It is final, so a later callback never picks
     * up a different track.
     */
    final AudioItem item;

    Audioplayer_1588466947_e53accd423_TrackInfoCallback(Audioplayer_1588466947_e53accd423 outer,
        AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metadata)
    {
        outer.removeDialog(3);

        outer.stopCountdown();

        outer.infoTitle = item.title;
        // Null metadata blanks artist, album and genre so values from an earlier track are not
        // shown.
        if (metadata != null) {
            outer.infoArtist = metadata.artist;
            outer.infoAlbum = metadata.album;
            outer.infoGenre = metadata.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;

        outer.updateViewVisibility();

        // This flag is set only after all fields are filled, and before showDialog(2).
        outer.trackInfoReady = true;

        outer.startCountdown();

        outer.showDialog(2);
    }
}
