package cm.stRock;

final class AudioPrepareListener implements TrackInfoListener {
    final Audio545685 outer;
    final AudioItem item;

    AudioPrepareListener(Audio545685 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audio545685.access$4500(outer);

        outer.trackInfoTitle = item.title;

        // A null info blanks artist, album and year, so every track field is overwritten before
        // showDialog(2) and nothing from a previous item remains.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio545685.access$4300(outer);
        outer.showingTrackInfo = true;
        Audio545685.access$4700(outer);
        outer.showDialog(2);
    }
}
