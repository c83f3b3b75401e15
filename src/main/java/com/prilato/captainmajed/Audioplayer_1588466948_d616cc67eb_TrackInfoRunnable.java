/*
 * Builds info dialog 2 from the AudioItem alone, with no TrackInfo. The countdown is restarted
 * first, then title and description are copied from the item, and artist, album, genre and comment
 * are set to empty strings.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466948_d616cc67eb_TrackInfoRunnable implements Runnable {
  final Audioplayer_1588466948_d616cc67eb outer;
  final AudioItem item;

  Audioplayer_1588466948_d616cc67eb_TrackInfoRunnable(Audioplayer_1588466948_d616cc67eb activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This shows the same info dialog as the track-info callback, but with only the title and
    // location filled in.
    this.outer.removeDialog(3);
    this.outer.stopCountdown();
    this.outer.startCountdown();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    this.outer.updateViewVisibility();
    // Set after the fields and the visibility update, just before showDialog(2).
    this.outer.trackInfoReady = true;
    this.outer.showDialog(2);
  }
}
