package cm.stRock;

final class AudioPrepareListenerAlt implements TrackInfoTask.Listener {
    final Audio545687 outer;
    final AudioItem item;

    AudioPrepareListenerAlt(Audio545687 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        outer.removeDialog(3);
        outer.activeTask = null;

        outer.trackInfoTitle = item.title;

        // A null tag blanks its field, so every track field is overwritten before showDialog(2)
        // and nothing from a previous item remains.
        outer.trackInfoArtist = artist != null ? artist : "";
        outer.trackInfoAlbum = album != null ? album : "";
        outer.trackInfoYear = year != null ? year : "";

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
