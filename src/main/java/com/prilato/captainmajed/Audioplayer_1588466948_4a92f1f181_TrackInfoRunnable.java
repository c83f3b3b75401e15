package com.prilato.captainmajed;

    /**
     * Fallback that shows only the item's title and subtitle.
     */
    final class Audioplayer_1588466948_4a92f1f181_TrackInfoRunnable implements Runnable {
        final Audioplayer_1588466948_4a92f1f181 activity;
        final AudioItem val$item;

        Audioplayer_1588466948_4a92f1f181_TrackInfoRunnable(final Audioplayer_1588466948_4a92f1f181 owner, final AudioItem pAudioItem) {
            super();
            activity = owner;
            val$item = pAudioItem;
        }

		@Override
		public final void run() {
			activity.removeDialog(3);
			Audioplayer_1588466948_4a92f1f181.access$4500(activity);
			Audioplayer_1588466948_4a92f1f181.access$4700(activity);
			activity.infoTitle = val$item.title;
			// Cleared so values left over from an earlier item do not appear with this one.
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
			activity.infoComment = "";
			activity.infoDescription = val$item.description;
			Audioplayer_1588466948_4a92f1f181.access$4300(activity);
			activity.trackInfoReady = true;
			activity.showDialog(2);
		}
    }
