package com.prilato.captainmajed;

final class Audioplayer_1588466948_605801a90a$17
        implements TrackInfoCallback {

    final Audioplayer_1588466948_605801a90a this$0;
    final AudioItem item;

    Audioplayer_1588466948_605801a90a$17(final Audioplayer_1588466948_605801a90a this$0,
                                 final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and
        // year blank, not null.
        this.this$0.removeDialog(3);
        Audioplayer_1588466948_605801a90a.clearTrackState(this.this$0);
        this.this$0.dialogTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.dialogArtist = trackInfo.artist;
            this.this$0.dialogAlbum = trackInfo.album;
            this.this$0.dialogYear = trackInfo.year;
        } else {
            this.this$0.dialogArtist = "";
            this.this$0.dialogAlbum = "";
            this.this$0.dialogYear = "";
        }
        this.this$0.dialogComment = "";
        this.this$0.dialogDetails = this.item.details;
        Audioplayer_1588466948_605801a90a.refreshTrackViews(this.this$0);
        // The dialog fields and trackInfoReady are all set before prepareTrackDialog runs.
        this.this$0.trackInfoReady = true;
        Audioplayer_1588466948_605801a90a.prepareTrackDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
