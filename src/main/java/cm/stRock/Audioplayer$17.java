package cm.stRock;

final class Audioplayer$17 implements ThumbnailPathsCallback {
    final Audioplayer owner;
    final AudioItem myPlayer;

    Audioplayer$17(Audioplayer owner, AudioItem myPlayer) {
        this.owner = owner;
        this.myPlayer = myPlayer;
    }

    @Override
    public final void onThumbnailPaths(AudioItemCategoryThumbnailPaths paths) {
        // Dialog 3 is removed before dialog 2 is shown with the fields gathered below.
        owner.removeDialog(3);
        Audioplayer.access$4500(owner);

        owner.infoTitle = myPlayer.title;

        // A null result blanks all three paths, so thumbnails left over from an earlier track are
        // not kept.
        if (paths != null) {
            owner.infoSmallThumbnail = paths.smallPath;
            owner.infoMediumThumbnail = paths.mediumPath;
            owner.infoLargeThumbnail = paths.largePath;
        } else {
            owner.infoSmallThumbnail = "";
            owner.infoMediumThumbnail = "";
            owner.infoLargeThumbnail = "";
        }
        owner.infoSubtitle = "";
        owner.infoDescription = myPlayer.description;

        Audioplayer.access$4300(owner);

        // The flag is set before showDialog(2) runs, not after it.
        owner.showingTrackInfo = true;

        Audioplayer.access$4700(owner);

        owner.showDialog(2);
    }
}
