package com.prilato.captainmajed;

    /**
     * Holds the activity and the item whose track info was requested.
     */
    final class Audioplayer_1588466948_4a92f1f181_TrackInfoCallback implements TrackInfoCallback {
        final Audioplayer_1588466948_4a92f1f181 activity;

        final AudioItem val$item;

        Audioplayer_1588466948_4a92f1f181_TrackInfoCallback(final Audioplayer_1588466948_4a92f1f181 owner, final AudioItem pAudioItem) {
            super();
            activity = owner;
            val$item = pAudioItem;
        }

		@Override
		public final void onTrackInfo(final TrackInfo pTrackInfo) {
            activity.removeDialog(3);
            Audioplayer_1588466948_4a92f1f181.access$4500(activity);
            activity.infoTitle = val$item.title;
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
            activity.infoComment = "";
            activity.infoDescription = val$item.description;
            Audioplayer_1588466948_4a92f1f181.access$4300(activity);
            // Every field is set before infoLoaded and before dialog 2 is shown.
            activity.trackInfoReady = true;
            Audioplayer_1588466948_4a92f1f181.access$4700(activity);
            activity.showDialog(2);
        }
    }
