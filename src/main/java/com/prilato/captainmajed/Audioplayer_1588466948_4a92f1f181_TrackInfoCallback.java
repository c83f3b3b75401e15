/*
 * Completion callback of a track-info request for one AudioItem. It closes dialog 3 and stops the
 * countdown, fills the six info fields from the item and the optional TrackInfo, and updates view
 * visibility. It then marks trackInfoReady, restarts the countdown and opens dialog 2.
 */
package com.prilato.captainmajed;

    /**
     * Holds the activity and the item whose track info was requested.
     */
    final class Audioplayer_1588466948_4a92f1f181_TrackInfoCallback implements TrackInfoCallback {
        final Audioplayer_1588466948_4a92f1f181 activity;

        final AudioItem item;

        Audioplayer_1588466948_4a92f1f181_TrackInfoCallback(final Audioplayer_1588466948_4a92f1f181 owner, final AudioItem pAudioItem) {
            super();
            activity = owner;
            item = pAudioItem;
        }

		@Override
		public final void onTrackInfo(final TrackInfo pTrackInfo) {
            activity.removeDialog(3);
            activity.stopCountdown();
            activity.infoTitle = item.title;
            // Without track info, artist, album and genre are cleared so values from an earlier
            // item are not shown.
            if (pTrackInfo != null) {
                activity.infoArtist = pTrackInfo.artist;
                activity.infoAlbum = pTrackInfo.album;
                activity.infoGenre = pTrackInfo.genre;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            // Comment is blanked on both paths; nothing here ever fills it from TrackInfo.
            activity.infoComment = "";
            activity.infoDescription = item.description;
            activity.updateViewVisibility();
            // Every field is set before trackInfoReady and before dialog 2 is shown.
            activity.trackInfoReady = true;
            // The countdown restarts only after the fields and flag are set, whereas the item-only
            // runnable restarts it first.
            activity.startCountdown();
            activity.showDialog(2);
        }
    }
