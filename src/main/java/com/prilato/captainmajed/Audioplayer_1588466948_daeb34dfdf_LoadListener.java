/*
 * Adapter that a Loader reports to for one track. It forwards the finished result, together with
 * the track it was made for, to the activity's onAudioLoaded. It keeps the message of a failed
 * download or a missing connection in the activity's errorMessage.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466948_daeb34dfdf_LoadListener
  implements Loader.CallbackListener
{
  final Audioplayer_1588466948_daeb34dfdf outer;
  final AudioItem track;

  Audioplayer_1588466948_daeb34dfdf_LoadListener(Audioplayer_1588466948_daeb34dfdf activity, AudioItem track)
  {
    this.outer = activity;
    this.track = track;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    // The load result is passed to the activity together with the captured track.
    this.outer.onAudioLoaded(this.track, result);
  }

  /**
   * Loader calls this before onLoaded, so onAudioLoaded can already read the message; in Loader,
   * -1 means the download failed and -3 means there was no connection.
   */
  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 record the message; all other codes are ignored.
    if ((code == -3) || (code == -1))
      this.outer.errorMessage = message;
  }
}
