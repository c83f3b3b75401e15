package com.prilato.captainmajed;

final class Audioplayer_1588466948_daeb34dfdf_LoadListener
  implements Loader.CallbackListener
{
  final Audioplayer_1588466948_daeb34dfdf this$0;
  final AudioItem val$track;

  Audioplayer_1588466948_daeb34dfdf_LoadListener(Audioplayer_1588466948_daeb34dfdf activity, AudioItem track)
  {
    this.this$0 = activity;
    this.val$track = track;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    // The load result is passed to the activity together with the captured track.
    Audioplayer_1588466948_daeb34dfdf.access$2900(this.this$0, this.val$track, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; all other codes are ignored.
    if ((code == -3) || (code == -1))
      this.this$0.errorMessage = message;
  }
}
