package cm.stRock;

final class AudioLoadListenerAlt implements RemoteInfoTask.Listener {
    final Audio545687 outer;
    final AudioItem item;

    AudioLoadListenerAlt(Audio545687 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata m) {
        outer.showTrackInfo(item, m);
    }

    /**
     * Only error codes -3 and -1 store the url in lastBadHtml; any other code leaves the previous
     * value in place.
     */
    @Override
    public final void onFailure(String url, int error) {
        switch (error) {
            case -3:
                outer.lastBadHtml = url;
                break;
            case -1:
                outer.lastBadHtml = url;
                break;
            default:
        }
    }
}
