package cm.stRock;

final class AudioRetryRunnableAlt implements Runnable {
    final Audio545687 outer;
    final AudioItem item;

    AudioRetryRunnableAlt(Audio545687 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    public final void run() {
        outer.removeDialog(3);
        Audio545687.access$4500(outer);
        // Unlike AudioPrepareListenerAlt, access$4700 runs here before the track fields are
        // assigned. Artist, album and year are always blanked.
        Audio545687.access$4700(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio545687.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
