package cm.stRock;

final class Audioplayer$16 implements RemoteInfoTask.Listener {
    final Audioplayer owner;
    final AudioItem myPlayer;

    Audioplayer$16(Audioplayer owner, AudioItem myPlayer) {
        this.owner = owner;
        this.myPlayer = myPlayer;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audioplayer.access$2900(owner, myPlayer, metadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only status codes -3 and -1 store the message. Every other code is dropped without
        // effect.
        if ((code == -3) || (code == -1)) {
            owner.streamStatusMessage = message;
        }
    }
}
