/*
 * Item-only path to info dialog 2, with no TrackInfo involved. It restarts the countdown, fills
 * title and description from the AudioItem and clears the rest. It then updates visibility, sets
 * trackInfoReady and shows the dialog.
 */
package com.prilato.captainmajed;

/**
 * Fills the info fields from the item alone, with artist, album, genre and comment left empty, then
 * shows dialog 2.
 */
final class Audioplayer_1588466948_5d53e72a67_TrackInfoRunnable implements Runnable {
	final Audioplayer_1588466948_5d53e72a67 owner;
	final AudioItem item;

	Audioplayer_1588466948_5d53e72a67_TrackInfoRunnable(
			Audioplayer_1588466948_5d53e72a67 inAudioplayer_1588466948_5d53e72a67,
			AudioItem internalItem) {
		owner = inAudioplayer_1588466948_5d53e72a67;
		item = internalItem;
	}
	/**
	 * startCountdown runs before the fields are filled here, while in the track-info callback it
	 * runs after trackInfoReady is set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopCountdown();
		owner.startCountdown();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateViewVisibility();
		// Set after updateViewVisibility and before showDialog(2), the same order as in the
		// callback.
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
