package com.prilato.captainmajed;

final class Audioplayer_1588466948_daeb34dfdf_TrackInfoRunnable
  implements Runnable
{
  final Audioplayer_1588466948_daeb34dfdf this$0;
  final AudioItem val$track;

  Audioplayer_1588466948_daeb34dfdf_TrackInfoRunnable(Audioplayer_1588466948_daeb34dfdf activity, AudioItem track)
  {
    this.this$0 = activity;
    this.val$track = track;
  }

  @Override
  public final void run()
  {
    // This fallback shows dialog 2 with only the track title and path.
    this.this$0.removeDialog(3);
    Audioplayer_1588466948_daeb34dfdf.access$4500(this.this$0);
    Audioplayer_1588466948_daeb34dfdf.access$4700(this.this$0);
    this.this$0.infoTitle = this.val$track.title;
    // These fields are cleared so that no values from a previously shown track remain.
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$track.description;
    Audioplayer_1588466948_daeb34dfdf.access$4300(this.this$0);
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
