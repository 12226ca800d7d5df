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
        outer.activeTask = null;
        // Unlike AudioPrepareListenerAlt, the pending item is cleared here before the track fields
        // are assigned. Artist, album and year are always blanked.
        outer.pendingItem = null;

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
