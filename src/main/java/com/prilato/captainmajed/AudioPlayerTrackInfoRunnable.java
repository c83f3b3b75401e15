/*
 * Fills the player's info fields for an item with no track metadata. Title and description come
 * from the item, and artist, album, genre and comment are cleared. Then trackInfoReady is set and
 * dialog 2 is shown.
 */
package com.prilato.captainmajed;

final class AudioPlayerTrackInfoRunnable implements Runnable
{
    AudioPlayerTrackInfoRunnable( Audioplayer_1588466948_8e8f693658 audioPlayer, AudioItem item )
    {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audioPlayer.removeDialog( 3 );

        // Stopping before starting restarts the countdown for this item. Here this happens before
        // the fields change, not after as in the TrackInfo callback.
        audioPlayer.stopCountdown();
        audioPlayer.startCountdown();

        audioPlayer.infoTitle = item.title;
        audioPlayer.infoArtist = "";
        audioPlayer.infoAlbum = "";
        audioPlayer.infoGenre = "";
        audioPlayer.infoComment = "";
        audioPlayer.infoDescription = item.description;
        audioPlayer.updateViewVisibility();
        audioPlayer.trackInfoReady = true;
        audioPlayer.showDialog( 2 );
    }

    final Audioplayer_1588466948_8e8f693658 audioPlayer;
    final AudioItem item;
}
