package cm.stRock;

final class Audioplayer_1588936452_712d2af737$17 implements TrackInfoTask.Listener {

	final Audio545685 this$0;
	final AudioItem val$item;

	Audioplayer_1588936452_712d2af737$17(Audio545685 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(String title, String artist, String album, String year) {
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null tag still opens the dialog, with its field set to an empty string instead of
		// null.
		this.this$0.trackInfoArtist = artist != null ? artist : "";
		this.this$0.trackInfoAlbum = album != null ? album : "";
		this.this$0.trackInfoYear = year != null ? year : "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// showingTrackInfo is set before showDialog(2) so the dialog reads complete fields.
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
