/*
 * Runnable that opens info dialog 2 for an AudioItem using only what the item carries, with no
 * metadata lookup; artist, album, genre and comment are always empty strings.
 */
package com.prilato.captainmajed;

/**
 * Shows the info dialog with the track's own title and description only.
 */
final class Audioplayer_1588466947_e53accd423_TrackInfoRunnable implements Runnable
{
    final Audioplayer_1588466947_e53accd423 outer;
    final AudioItem item;

    Audioplayer_1588466947_e53accd423_TrackInfoRunnable(Audioplayer_1588466947_e53accd423 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This gives the same fields as null metadata in the metadata callback, but startCountdown
        // runs before the fields are set.
        outer.removeDialog(3);
        outer.stopCountdown();
        outer.startCountdown();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        // Called only after all six info fields have been assigned.
        outer.updateViewVisibility();

        // trackInfoReady is set after the fields and before showDialog(2), the same order as in
        // the metadata callback.
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
