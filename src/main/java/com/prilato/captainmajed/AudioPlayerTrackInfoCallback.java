/*
 * Fills the player's track-info fields from a TrackInfo result. It first removes dialog 3 and
 * stops the countdown, then starts the countdown again and shows dialog 2.
 */
package com.prilato.captainmajed;

final class AudioPlayerTrackInfoCallback implements TrackInfoCallback
{
    AudioPlayerTrackInfoCallback( Audioplayer_1588466948_8e8f693658 audioPlayer, AudioItem item )
    {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        audioPlayer.removeDialog( 3 );

        audioPlayer.stopCountdown();

        // Title and description always come from the item, never from trackInfo.
        audioPlayer.infoTitle = item.title;

        // When trackInfo is null, artist, album and genre are set to empty so a previous track's
        // values are not shown.
        if( trackInfo != null )
        {
            audioPlayer.infoArtist = trackInfo.artist;
            audioPlayer.infoAlbum = trackInfo.album;
            audioPlayer.infoGenre = trackInfo.genre;
        }
        else
        {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoGenre = "";
        }

        audioPlayer.infoComment = "";
        audioPlayer.infoDescription = item.description;
        audioPlayer.updateViewVisibility();
        // The flag is set only after every info field and the view visibility are updated.
        audioPlayer.trackInfoReady = true;

        // The countdown stays stopped while the fields change and starts afresh only after they
        // are all in place.
        audioPlayer.startCountdown();

        audioPlayer.showDialog( 2 );
    }

    final Audioplayer_1588466948_8e8f693658 audioPlayer;
    final AudioItem item;
}
