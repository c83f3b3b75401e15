/*
 * Shows dialog 2 using only what the captured AudioItem holds, without any TrackInfo. Dialog 3 is
 * closed and the countdown restarted. The activity's info fields are then set from the track's
 * title and description, with the others blanked.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466949_41b76383a1_TrackInfoRunnable implements Runnable {
	private final Audioplayer_1588466949_41b76383a1 outer;
	private final AudioItem item;

	 Audioplayer_1588466949_41b76383a1_TrackInfoRunnable(final Audioplayer_1588466949_41b76383a1 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Stopped and started again at once, so the countdown restarts before the fields are
		// filled, unlike the callback, which restarts it afterwards.
		this.outer.stopCountdown();
		this.outer.startCountdown();
		// The same fields as in the track-info callback are set, but only the title and playlist
		// name are filled; artist, album, genre and comment are blank.
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;
		this.outer.updateViewVisibility();
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
