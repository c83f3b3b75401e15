/*
 * Failure path for a track-info request: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using the activity as the toast's context.
 */
package com.prilato.captainmajed;

import android.widget.Toast;

final class Audioplayer_1588466948_605801a90a_TrackInfoErrorRunnable
        implements Runnable {

    final Audioplayer_1588466948_605801a90a outer;

    Audioplayer_1588466948_605801a90a_TrackInfoErrorRunnable(final Audioplayer_1588466948_605801a90a outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 2 is not shown here, and trackInfoReady is left unchanged.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
