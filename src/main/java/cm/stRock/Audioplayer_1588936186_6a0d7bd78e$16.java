package cm.stRock;

/**
 * Only codes -3 and -1 record the message; every other code is ignored. The fall-through into
 * default just breaks.
 */
final class Audioplayer_1588936186_6a0d7bd78e$16 implements TrackDownloadTask.Listener {
	
	final Audioplayer_1588936186_6a0d7bd78e this$0;
	final AudioItem val$item;

	Audioplayer_1588936186_6a0d7bd78e$16(Audioplayer_1588936186_6a0d7bd78e activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onInfo(StreamMetadata metadata) {
		Audioplayer_1588936186_6a0d7bd78e.access$2900(this.this$0, this.val$item, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		// Codes -3 and -1 store the message; all other codes leave lastErrorMessage unchanged.
		switch(code) {
		case -3:
		case -1:
			this.this$0.lastErrorMessage = message;
		default:
			break;
		}
	}
}
