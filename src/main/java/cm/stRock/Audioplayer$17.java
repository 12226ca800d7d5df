/*
 * Receives a track's tags, closes dialog 3 and clears the owner's pending task and item. It then
 * fills the owner's track-info fields from the item and the tags, scrolls back to the top and
 * shows dialog 2.
 */
package cm.stRock;

final class Audioplayer$17 implements TrackInfoTask.Listener {
    final Audio545685 owner;
    final AudioItem item;

    Audioplayer$17(Audio545685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(String title, String artist, String album, String year) {
        owner.removeDialog(3);
        owner.metadataTask = null;

        owner.trackInfoTitle = item.title;

        // A null tag blanks its field, so tags left over from an earlier track are not kept.
        owner.trackInfoArtist = artist != null ? artist : "";
        owner.trackInfoAlbum = album != null ? album : "";
        owner.trackInfoYear = year != null ? year : "";
        // Shoutcast text is always blanked here, since only artist, album and year come from the
        // callback.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.pendingTrackInfoItem = null;

        owner.showDialog(2);
    }
}
