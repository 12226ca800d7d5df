package cm.stRock;

/**
 * Fills the same info fields as the thumbnail callback, but never with thumbnails, then shows
 * dialog 2.
 */
final class Audioplayer$18 implements Runnable {
    final Audioplayer owner;
    final AudioItem myPlayer;

    Audioplayer$18(Audioplayer owner, AudioItem myPlayer) {
        this.owner = owner;
        this.myPlayer = myPlayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audioplayer.access$4500(owner);

        Audioplayer.access$4700(owner);

        owner.infoTitle = myPlayer.title;
        // All three thumbnail paths are always blanked on this path.
        owner.infoSmallThumbnail = "";
        owner.infoMediumThumbnail = "";
        owner.infoLargeThumbnail = "";
        owner.infoSubtitle = "";
        owner.infoDescription = myPlayer.description;

        Audioplayer.access$4300(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
