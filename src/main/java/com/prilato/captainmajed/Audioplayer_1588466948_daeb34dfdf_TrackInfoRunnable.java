/*
 * Shows dialog 2 from the captured AudioItem alone, with no TrackInfo involved: dialog 3 is closed
 * and the countdown restarted, then the info fields are set from the track's title and
 * description.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466948_daeb34dfdf_TrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1588466948_daeb34dfdf outer;
  final AudioItem track;

  Audioplayer_1588466948_daeb34dfdf_TrackInfoRunnable(Audioplayer_1588466948_daeb34dfdf activity, AudioItem track)
  {
    this.outer = activity;
    this.track = track;
  }

  @Override
  public final void run()
  {
    // This fallback shows dialog 2 with only the track title and path.
    this.outer.removeDialog(3);
    // Stopped and started again at once, so the countdown restarts before the fields are filled,
    // unlike the callback, which restarts it after.
    this.outer.stopCountdown();
    this.outer.startCountdown();
    this.outer.infoTitle = this.track.title;
    // These fields are cleared so that no values from a previously shown track remain.
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.track.description;
    this.outer.updateViewVisibility();
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
