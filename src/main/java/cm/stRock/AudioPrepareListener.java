package cm.stRock;

final class AudioPrepareListener implements TrackInfoTask.Listener {
    final Audio545685 outer;
    final AudioItem item;

    AudioPrepareListener(Audio545685 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        outer.removeDialog(3);
        outer.metadataTask = null;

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
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }
}
