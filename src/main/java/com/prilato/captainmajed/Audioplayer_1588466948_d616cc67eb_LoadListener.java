/*
 * Listener for one AudioItem's load. A successful LoadResult goes to the activity's onAudioLoaded
 * together with the item, and an error updates errorMessage only for two specific codes.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466948_d616cc67eb_LoadListener implements Loader.CallbackListener {
  final Audioplayer_1588466948_d616cc67eb outer;
  final AudioItem item;

  Audioplayer_1588466948_d616cc67eb_LoadListener(Audioplayer_1588466948_d616cc67eb activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    // Passes the item fixed at construction.
    this.outer.onAudioLoaded(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep their message in errorMessage; any other error code is dropped
    // here.
    if ((code == -3) || (code == -1))
      this.outer.errorMessage = message;
  }
}
