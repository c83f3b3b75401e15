package com.prilato.captainmajed;

/**
 * Fills the info fields from the item alone, with artist, album, year and comment left empty, then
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
	 * access$4700 runs before the fields are filled here, while in $17 it runs after infoReady is
	 * set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1588466948_5d53e72a67.access$4500(owner);
		Audioplayer_1588466948_5d53e72a67.access$4700(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1588466948_5d53e72a67.access$4300(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
