package cm.stRock;

final class Audioplayer$16 implements RemoteInfoTask.Listener {
    final Audio545685 owner;
    final AudioItem item;

    Audioplayer$16(Audio545685 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only status codes -3 and -1 store the url. Every other code is dropped without
        // effect.
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = url;
        }
    }
}
