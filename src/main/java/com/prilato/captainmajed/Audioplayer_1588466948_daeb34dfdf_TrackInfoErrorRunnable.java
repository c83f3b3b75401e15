package com.prilato.captainmajed;

import android.widget.Toast;

final class Audioplayer_1588466948_daeb34dfdf_TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1588466948_daeb34dfdf this$0;

  Audioplayer_1588466948_daeb34dfdf_TrackInfoErrorRunnable(Audioplayer_1588466948_daeb34dfdf activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed, then a toast with duration 1 (Toast.LENGTH_LONG) is shown.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
