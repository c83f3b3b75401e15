/*
 * Completion callback for one AudioItem's track-info request. It closes dialog 3, pauses the
 * countdown and fills the info fields from the item and, when present, the TrackInfo. It then
 * refreshes visibility, sets trackInfoReady, restarts the countdown and opens dialog 2.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466948_d616cc67eb_TrackInfoCallback implements TrackInfoCallback {
  final Audioplayer_1588466948_d616cc67eb outer;
  final AudioItem item;

  Audioplayer_1588466948_d616cc67eb_TrackInfoCallback(Audioplayer_1588466948_d616cc67eb activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    // Paused while the fields change and restarted only after the flag is set.
    this.outer.stopCountdown();
    this.outer.infoTitle = this.item.title;
    // Without track info, artist, album and genre are blanked. Title and location always come from
    // the item.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    // infoComment is emptied on both paths; TrackInfo has no part in it.
    this.outer.infoComment = "";
    this.outer.infoDescription = this.item.description;
    this.outer.updateViewVisibility();
    // The flag is set before showDialog(2) so the dialog sees the info fields already filled in.
    this.outer.trackInfoReady = true;
    this.outer.startCountdown();
    this.outer.showDialog(2);
  }
}
