/*
 * Failure handler for a track-info request, posted as a Runnable. Apart from closing dialog 3 and
 * showing the toast it changes nothing, so earlier info values and trackInfoReady stay as they
 * were.
 */
package com.prilato.captainmajed;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the info dialog.
 */
final class Audioplayer_1588466948_5d53e72a67_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1588466948_5d53e72a67 owner;

	Audioplayer_1588466948_5d53e72a67_TrackInfoErrorRunnable(
			Audioplayer_1588466948_5d53e72a67 inAudioplayer_1588466948_5d53e72a67) {
		owner = inAudioplayer_1588466948_5d53e72a67;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
