package cm.stRock;

/**
 * Only codes -3 and -1 record the url; every other code is ignored. The fall-through into
 * default just breaks.
 */
final class Audioplayer_1588936452_712d2af737$16 implements RemoteInfoTask.Listener {
	
	final Audio545685 owner;
	final AudioItem item;

	Audioplayer_1588936452_712d2af737$16(Audio545685 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onFailure(String url, int code) {
		// Codes -3 and -1 store the url; all other codes leave lastBadHtml unchanged.
		switch(code) {
		case -3:
		case -1:
			this.owner.lastBadHtml = url;
		default:
			break;
		}
	}
}
