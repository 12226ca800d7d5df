package cm.stRock;

final class Audioplayer_1588936186_6a0d7bd78e$18 implements Runnable {
	
	final Audioplayer_1588936186_6a0d7bd78e this$0;
	final AudioItem item;

	Audioplayer_1588936186_6a0d7bd78e$18(Audioplayer_1588936186_6a0d7bd78e activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1588936186_6a0d7bd78e.access$4500(this.this$0);
		Audioplayer_1588936186_6a0d7bd78e.access$4700(this.this$0);
		this.this$0.infoTitle = item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoSource = item.source;
		Audioplayer_1588936186_6a0d7bd78e.access$4300(this.this$0);
		this.this$0.infoReady = true;
		this.this$0.showDialog(2);
	}
}
