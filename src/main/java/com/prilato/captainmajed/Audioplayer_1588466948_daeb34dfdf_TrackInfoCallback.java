/*
 * Fills the activity's track-info fields when details for the captured track arrive, then shows
 * them. The waiting dialog 3 is closed and the countdown stopped. The title and description come
 * from the track, and artist, album and genre come from the TrackInfo when there is one. After
 * updateViewVisibility and trackInfoReady, the countdown restarts and dialog 2 opens.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466948_daeb34dfdf_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1588466948_daeb34dfdf outer;
  final AudioItem track;

  Audioplayer_1588466948_daeb34dfdf_TrackInfoCallback(Audioplayer_1588466948_daeb34dfdf activity, AudioItem track)
  {
    this.outer = activity;
    this.track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.stopCountdown();
    this.outer.infoTitle = this.track.title;
    // A null info leaves artist, album and genre empty, so only the title and path are filled.
    if (info != null)
    {
      this.outer.infoArtist = info.artist;
      this.outer.infoAlbum = info.album;
      this.outer.infoGenre = info.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // The comment is always cleared, whether or not info is present.
    this.outer.infoComment = "";
    this.outer.infoDescription = this.track.description;
    this.outer.updateViewVisibility();
    // The flag is set before dialog 2 is shown.
    this.outer.trackInfoReady = true;
    // Restarted only after all fields are filled, whereas the fallback runnable restarts it before
    // filling them.
    this.outer.startCountdown();
    this.outer.showDialog(2);
  }
}
