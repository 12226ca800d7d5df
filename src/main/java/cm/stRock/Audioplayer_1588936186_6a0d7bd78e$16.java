package cm.stRock;

/**
 * Only codes -3 and -1 record the message; every other code is ignored. The fall-through into
 * default just breaks.
 */
final class Audioplayer_1588936186_6a0d7bd78e$16 implements RemoteInfoTask.Listener {
	
	final Audio545685 this$0;
	final AudioItem val$item;

	Audioplayer_1588936186_6a0d7bd78e$16(Audio545685 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}

	@Override
	public final void onFailure(String message, int code) {
		// Codes -3 and -1 store the message; all other codes leave lastBadHtml unchanged.
		switch(code) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = message;
		default:
			break;
		}
	}
}
