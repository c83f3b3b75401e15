/*
 * Passes the outcome of one track's Loader back to the activity. The result goes with the track to
 * onAudioLoaded, and an error message with code -1 or -3 lands in errorMessage first.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466949_41b76383a1_LoadListener implements Loader.CallbackListener {
	private final Audioplayer_1588466949_41b76383a1 outer;
	private final AudioItem item;
	 Audioplayer_1588466949_41b76383a1_LoadListener(final Audioplayer_1588466949_41b76383a1 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Loader calls this once per load, after any onError; a failed load arrives here with a null
	 * path.
	 */
	@Override
	public final void onLoaded(LoadResult result) {
		this.outer.onAudioLoaded(this.item, result);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 record the message. Any other code is dropped, and errorMessage keeps
		// its earlier value.
		if (errorCode == -3 || errorCode == -1) {
			this.outer.errorMessage = message;
		}
	}
}
