/*
 * Shows info dialog 2 for an AudioItem without any fetched metadata: title and description come
 * from the item, and the other four info fields are reset to empty strings.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466947_f77ea47a96_TrackInfoRunnable
        implements Runnable {
    final Audioplayer_1588466947_f77ea47a96 owner;
    final AudioItem item;

    Audioplayer_1588466947_f77ea47a96_TrackInfoRunnable(
            Audioplayer_1588466947_f77ea47a96 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Sets the same fields as a null TrackInfo, but calls startCountdown before they are set
        // rather than after.
        owner.removeDialog(3);
        // stopCountdown and startCountdown run back to back, which restarts the countdown before
        // any info field changes.
        owner.stopCountdown();
        owner.startCountdown();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;

        owner.updateViewVisibility();

        // Set before showDialog so the dialog is built in track-info mode.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
