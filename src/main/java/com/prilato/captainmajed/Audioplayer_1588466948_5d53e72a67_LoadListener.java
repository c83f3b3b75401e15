package com.prilato.captainmajed;

/**
 * Forwards load results to the owner and records the filename for some load errors.
 */
final class Audioplayer_1588466948_5d53e72a67_LoadListener implements Loader.CallbackListener {
	final Audioplayer_1588466948_5d53e72a67 owner;
	final AudioItem item;

	Audioplayer_1588466948_5d53e72a67_LoadListener(
			Audioplayer_1588466948_5d53e72a67 inAudioplayer_1588466948_5d53e72a67,
			AudioItem internalItem) {
		owner = inAudioplayer_1588466948_5d53e72a67;
		item = internalItem;
	}
	@Override
	public final void onLoaded(LoadResult result) {
		owner.onAudioLoaded(item, result);
	}
	@Override
	public final void onError(String filename, int responseCode) {
		// Only response codes -3 and -1 record the filename. Every other error is dropped here.
		if ((responseCode == -3) || (responseCode == -1)) {
			owner.errorMessage = filename;
		}
	}
}
