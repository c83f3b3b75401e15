/*
 * Runnable for when track details can't be had: it closes dialog 3 and tells the user, leaving the
 * info fields, trackInfoReady and the countdown as they were.
 */
package com.prilato.captainmajed;

import android.widget.Toast;

final class Audioplayer_1588466948_daeb34dfdf_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1588466948_daeb34dfdf outer;

  Audioplayer_1588466948_daeb34dfdf_TrackInfoErrorRunnable(Audioplayer_1588466948_daeb34dfdf activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed, then a toast with duration 1 (Toast.LENGTH_LONG) is shown.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
