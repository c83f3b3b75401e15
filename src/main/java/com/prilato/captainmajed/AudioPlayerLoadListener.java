/*
 * Forwards the loader's callbacks for one AudioItem to the player. A result goes to onAudioLoaded
 * together with the item. Some errors store their message in the player's errorMessage field.
 */
package com.prilato.captainmajed;

final class AudioPlayerLoadListener implements Loader.CallbackListener
{
    AudioPlayerLoadListener( Audioplayer_1588466948_8e8f693658 player, AudioItem item )
    {
        this.audioPlayer = player;
        this.item = item;
    }

    @Override
    public final void onLoaded( LoadResult result )
    {
        // The item saved by the constructor is passed along, so the player gets both the result
        // and the item it belongs to.
        audioPlayer.onAudioLoaded( item, result);
    }

    @Override
    public final void onError( String message, int errorCode )
    {
        // Only codes -3 and -1 record the message. Other codes are ignored.
        if( errorCode == -3 || errorCode == -1 )
            audioPlayer.errorMessage = message;
    }

    private final Audioplayer_1588466948_8e8f693658 audioPlayer;
    private final AudioItem item;
}
