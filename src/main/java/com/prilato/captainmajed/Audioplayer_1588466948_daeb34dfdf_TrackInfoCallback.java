package com.prilato.captainmajed;

final class Audioplayer_1588466948_daeb34dfdf_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audioplayer_1588466948_daeb34dfdf this$0;
  final AudioItem val$track;

  Audioplayer_1588466948_daeb34dfdf_TrackInfoCallback(Audioplayer_1588466948_daeb34dfdf activity, AudioItem track)
  {
    this.this$0 = activity;
    this.val$track = track;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1588466948_daeb34dfdf.access$4500(this.this$0);
    this.this$0.infoTitle = this.val$track.title;
    // A null info leaves artist, album and genre empty, so only the title and path are filled.
    if (info != null)
    {
      this.this$0.infoArtist = info.artist;
      this.this$0.infoAlbum = info.album;
      this.this$0.infoGenre = info.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // The comment is always cleared, whether or not info is present.
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$track.description;
    Audioplayer_1588466948_daeb34dfdf.access$4300(this.this$0);
    // The flag is set before dialog 2 is shown.
    this.this$0.trackInfoReady = true;
    Audioplayer_1588466948_daeb34dfdf.access$4700(this.this$0);
    this.this$0.showDialog(2);
  }
}
