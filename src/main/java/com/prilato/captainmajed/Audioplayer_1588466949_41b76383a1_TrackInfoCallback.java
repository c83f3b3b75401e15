/*
 * Turns a TrackInfo for the captured track into the activity's dialog 2. It closes dialog 3 and
 * stops the countdown, then fills the title and description from the track and artist, album and
 * genre from info. It then updates view visibility, marks trackInfoReady and restarts the
 * countdown before showing the dialog.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466949_41b76383a1_TrackInfoCallback implements TrackInfoCallback {
	private final Audioplayer_1588466949_41b76383a1 outer;
	private final AudioItem item;

	 Audioplayer_1588466949_41b76383a1_TrackInfoCallback(final Audioplayer_1588466949_41b76383a1 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.stopCountdown();

		this.outer.infoTitle = this.item.title;
		if (info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoGenre = info.genre;
		}
		else {
			// These are blanked when no info arrives, so values left from a previous track are not
			// shown.
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		// Cleared even when info arrives, since only artist, album and genre are taken from it.
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;

		this.outer.updateViewVisibility();
		// This is set before showDialog(2) is called.
		this.outer.trackInfoReady = true;

		this.outer.startCountdown();
		this.outer.showDialog(2);
	}
}
