/*
 * Failure path for a track-info request, run as a Runnable against the activity: it only closes
 * dialog 3 and shows a long toast, leaving the info fields, trackInfoReady and the countdown as
 * they were.
 */
package com.prilato.captainmajed;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Audioplayer_1588466947_e53accd423_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1588466947_e53accd423 outer;

    Audioplayer_1588466947_e53accd423_TrackInfoErrorRunnable(Audioplayer_1588466947_e53accd423 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
