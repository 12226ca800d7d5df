package cm.stRock;

final class Audioplayer$16 implements RemoteInfoTask.Listener {
    final Audio545685 owner;
    final AudioItem myPlayer;

    Audioplayer$16(Audio545685 owner, AudioItem myPlayer) {
        this.owner = owner;
        this.myPlayer = myPlayer;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        owner.showTrackInfo(myPlayer, metadata);
    }

    @Override
    public final void onFailure(String message, int code) {
        // Only status codes -3 and -1 store the message. Every other code is dropped without
        // effect.
        if ((code == -3) || (code == -1)) {
            owner.lastBadHtml = message;
        }
    }
}
