/*
 * Runnable for a failed track-info request that closes dialog 3 and reports the failure by toast;
 * no info field, flag or countdown is touched, so dialog 2 is not opened.
 */
package com.prilato.captainmajed;

import android.widget.Toast;

final class Audioplayer_1588466947_f77ea47a96_TrackInfoErrorRunnable
        implements Runnable {
    final Audioplayer_1588466947_f77ea47a96 owner;

    Audioplayer_1588466947_f77ea47a96_TrackInfoErrorRunnable(
            Audioplayer_1588466947_f77ea47a96 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a long toast is shown in place of the track info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
