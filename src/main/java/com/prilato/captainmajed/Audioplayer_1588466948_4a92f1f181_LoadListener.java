/*
 * Per-load listener that routes a successful LoadResult, together with the item the load was for,
 * to the activity's onAudioLoaded. It copies an error message to errorMessage only for the codes
 * checked in onError.
 */
package com.prilato.captainmajed;

    /**
     * Holds the activity and the item this load was started for.
     */
    final class Audioplayer_1588466948_4a92f1f181_LoadListener implements Loader.CallbackListener {
        final Audioplayer_1588466948_4a92f1f181 activity;
        final AudioItem item;

        Audioplayer_1588466948_4a92f1f181_LoadListener(final Audioplayer_1588466948_4a92f1f181 owner, final AudioItem pAudioItem) {
            super();
            activity = owner;
            item = pAudioItem;
        }

		@Override
		public final void onLoaded(final LoadResult result) {
			activity.onAudioLoaded(item, result);
		}

		@Override
		public final void onError(final String message, final int errorCode) {
			// The message is kept only for codes -3 and -1. Other codes are ignored.
			if (errorCode == -3 || errorCode == -1) {
				// A later accepted error overwrites any message stored earlier.
				activity.errorMessage = message;
			}
		}
    }
