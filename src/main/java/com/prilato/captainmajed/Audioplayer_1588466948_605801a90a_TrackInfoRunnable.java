package com.prilato.captainmajed;

final class Audioplayer_1588466948_605801a90a_TrackInfoRunnable
        implements Runnable {

    final Audioplayer_1588466948_605801a90a this$0;
    final AudioItem item;

    Audioplayer_1588466948_605801a90a_TrackInfoRunnable(final Audioplayer_1588466948_605801a90a this$0,
                                 final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the track-info callback when no info is available. Here prepareTrackDialog
        // runs before the dialog fields are filled and trackInfoReady is set.
        this.this$0.removeDialog(3);
        Audioplayer_1588466948_605801a90a.access$4500(this.this$0);
        Audioplayer_1588466948_605801a90a.access$4700(this.this$0);
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.item.description;
        Audioplayer_1588466948_605801a90a.access$4300(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
