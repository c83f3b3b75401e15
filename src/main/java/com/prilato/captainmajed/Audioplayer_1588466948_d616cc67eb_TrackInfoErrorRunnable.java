/*
 * Track-info failure handler that closes dialog 3 and shows the unable_to_get_track_info toast;
 * the info fields, trackInfoReady and the countdown are left untouched.
 */
package com.prilato.captainmajed;

import android.widget.Toast;

final class Audioplayer_1588466948_d616cc67eb_TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1588466948_d616cc67eb outer;

  Audioplayer_1588466948_d616cc67eb_TrackInfoErrorRunnable(Audioplayer_1588466948_d616cc67eb activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
