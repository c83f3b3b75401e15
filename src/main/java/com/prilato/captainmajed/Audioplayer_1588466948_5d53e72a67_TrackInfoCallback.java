/*
 * Turns a finished track-info request into dialog 2 for one AudioItem. Artist, album and genre
 * come from the TrackInfo when one is given, and title and description come from the item in every
 * case.
 */
package com.prilato.captainmajed;

final class Audioplayer_1588466948_5d53e72a67_TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1588466948_5d53e72a67 owner;
	final AudioItem item;

	Audioplayer_1588466948_5d53e72a67_TrackInfoCallback(
			Audioplayer_1588466948_5d53e72a67 inAudioplayer_1588466948_5d53e72a67, 
			AudioItem internalItem) {
		owner = inAudioplayer_1588466948_5d53e72a67;
		item = internalItem;
	}

	/**
	 * Dialog 3 is removed before the info fields are filled. The fields are filled and trackInfoReady
	 * is set before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// Halted before the fields change and restarted only after trackInfoReady, so the
		// countdown restart always follows the filled-in fields.
		owner.stopCountdown();
		owner.infoTitle = item.title;
		// Without track info, artist, album and genre are empty strings, and the title and
		// description still come from the item.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		// Blank on both paths.
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateViewVisibility();
		owner.trackInfoReady = true;
		owner.startCountdown();
		owner.showDialog(2);
	}
}
