/*
 * Runnable used when track details fail: it closes the waiting dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.prilato.captainmajed;

import android.widget.Toast;

final class Audioplayer_1588466949_41b76383a1_TrackInfoErrorRunnable implements Runnable {
	private final Audioplayer_1588466949_41b76383a1 outer;

	 Audioplayer_1588466949_41b76383a1_TrackInfoErrorRunnable(final Audioplayer_1588466949_41b76383a1 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a toast is shown. The info fields and showTrackInfo are left
		// unchanged.
		outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
