package cm.stRock;

final class Audioplayer_1588936452_712d2af737$17 implements TrackInfoTask.Listener {

	final Audio545685 owner;
	final AudioItem item;

	Audioplayer_1588936452_712d2af737$17(Audio545685 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(String title, String artist, String album, String year) {
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null tag still opens the dialog, with its field set to an empty string instead of
		// null.
		this.owner.trackInfoArtist = artist != null ? artist : "";
		this.owner.trackInfoAlbum = album != null ? album : "";
		this.owner.trackInfoYear = year != null ? year : "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		// showingTrackInfo is set before showDialog(2) so the dialog reads complete fields.
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);
	}
}
