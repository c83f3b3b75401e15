/*
 * Opens info dialog 2 from the item alone. Dialog 3 is closed, the countdown restarted and title
 * and description copied from the item, while the other info fields are emptied. Visibility is
 * then updated, and trackInfoReady is set just before the dialog is shown.
 */
package com.prilato.captainmajed;

    /**
     * Fallback that shows only the item's title and subtitle.
     */
    final class Audioplayer_1588466948_4a92f1f181_TrackInfoRunnable implements Runnable {
        final Audioplayer_1588466948_4a92f1f181 activity;
        final AudioItem item;

        Audioplayer_1588466948_4a92f1f181_TrackInfoRunnable(final Audioplayer_1588466948_4a92f1f181 owner, final AudioItem pAudioItem) {
            super();
            activity = owner;
            item = pAudioItem;
        }

		@Override
		public final void run() {
			activity.removeDialog(3);
			// Restarted before the fields change, the reverse of the metadata callback's order.
			activity.stopCountdown();
			activity.startCountdown();
			activity.infoTitle = item.title;
			// Cleared so values left over from an earlier item do not appear with this one.
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
			activity.infoComment = "";
			activity.infoDescription = item.description;
			activity.updateViewVisibility();
			activity.trackInfoReady = true;
			activity.showDialog(2);
		}
    }
