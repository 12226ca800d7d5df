package cm.stRock;

final class AudioRetryRunnable implements Runnable {
    final Audio545685 outer;
    final AudioItem item;

    AudioRetryRunnable(Audio545685 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        // Unlike AudioPrepareListener, the pending item is cleared here before the track fields are
        // assigned.
        // Artist, album and year are always blanked.
        outer.pendingTrackInfoItem = null;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
