/*
 * Removes dialog 3 and shows a long toast, with the player as its Context, saying that track info
 * could not be obtained.
 */
package com.prilato.captainmajed;

import android.widget.Toast;

final class AudioPlayerTrackInfoErrorRunnable implements Runnable
{
    AudioPlayerTrackInfoErrorRunnable( Audioplayer_1588466948_8e8f693658 audioPlayer )
    {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public final void run()
    {
        audioPlayer.removeDialog( 3 );
        Toast.makeText( audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

    final Audioplayer_1588466948_8e8f693658 audioPlayer;
}
