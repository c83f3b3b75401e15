package com.prilato.captainmajed;

final class Audioplayer_1588466948_605801a90a_TrackInfoCallback
        implements TrackInfoCallback {

    final Audioplayer_1588466948_605801a90a this$0;
    final AudioItem item;

    Audioplayer_1588466948_605801a90a_TrackInfoCallback(final Audioplayer_1588466948_605801a90a this$0,
                                 final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year blank, not null.
        this.this$0.removeDialog(3);
        Audioplayer_1588466948_605801a90a.access$4500(this.this$0);
        this.this$0.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.item.description;
        Audioplayer_1588466948_605801a90a.access$4300(this.this$0);
        // The dialog fields and trackInfoReady are all set before prepareTrackDialog runs.
        this.this$0.trackInfoReady = true;
        Audioplayer_1588466948_605801a90a.access$4700(this.this$0);
        this.this$0.showDialog(2);
    }
}
