package cm.stRock;

final class Audioplayer_1588936452_712d2af737$18 implements Runnable {
	
	final Audio545685 this$0;
	final AudioItem item;

	Audioplayer_1588936452_712d2af737$18(Audio545685 activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.metadataTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
