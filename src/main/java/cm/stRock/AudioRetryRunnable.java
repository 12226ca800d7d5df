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
        Audio545685.access$4500(outer);
        // Unlike AudioPrepareListener, access$4700 runs here before the track fields are assigned.
        // Artist, album and year are always blanked.
        Audio545685.access$4700(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio545685.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
