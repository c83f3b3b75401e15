/*
 * Each instance is tied to one activity and one AudioItem. onLoaded hands both the item and the
 * LoadResult to onAudioLoaded, and onError writes to errorMessage only for two codes.
 */
package com.prilato.captainmajed;

/**
 * Forwards load results to the owner and records the message for some load errors.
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
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 record the message. Every other error is dropped here.
		if ((errorCode == -3) || (errorCode == -1)) {
			// This overwrites any message stored by an earlier load.
			owner.errorMessage = message;
		}
	}
}
