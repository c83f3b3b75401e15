/*
 * Runs when track info cannot be obtained, closing dialog 3 and showing the
 * unable_to_get_track_info string as a long toast with the activity as context.
 */
package com.prilato.captainmajed;

import android.widget.Toast;

    /**
     * Failure path: dismisses dialog 3 and tells the user with a toast. No fields change.
     */
    final class Audioplayer_1588466948_4a92f1f181_TrackInfoErrorRunnable implements Runnable {
        final Audioplayer_1588466948_4a92f1f181 activity;

        Audioplayer_1588466948_4a92f1f181_TrackInfoErrorRunnable(final Audioplayer_1588466948_4a92f1f181 owner) {
            super();
            activity = owner;
        }

		@Override
		public final void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
    }
