package cm.stRock;

final class Audioplayer_1588936452_712d2af737$17 implements TrackInfoListener {

	final Audioplayer_1588936452_712d2af737 this$0;
	final AudioItem val$item;

	Audioplayer_1588936452_712d2af737$17(Audioplayer_1588936452_712d2af737 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onLoaded(TrackInfo info) {
		this.this$0.removeDialog(3);
		Audioplayer_1588936452_712d2af737.access$4500(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		// A null info still opens the dialog, with artist, album and genre set to empty strings
		// instead of null.
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoGenre = info.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoSource = this.val$item.source;
		Audioplayer_1588936452_712d2af737.access$4300(this.this$0);
		// infoReady is set before showDialog(2) so the dialog reads complete fields.
		this.this$0.infoReady = true;
		Audioplayer_1588936452_712d2af737.access$4700(this.this$0);
		this.this$0.showDialog(2);
	}
}
