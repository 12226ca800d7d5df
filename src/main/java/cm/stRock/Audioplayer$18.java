package cm.stRock;

/**
 * Fills the same info fields as the tag callback, but never with tags, then shows dialog 2.
 */
final class Audioplayer$18 implements Runnable {
    final Audio545685 owner;
    final AudioItem item;

    Audioplayer$18(Audio545685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.metadataTask = null;

        owner.pendingTrackInfoItem = null;

        owner.trackInfoTitle = item.title;
        // Artist, album and year are always blanked on this path.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
