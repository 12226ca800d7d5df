/*
 * Reads a track's tags in the background: a subclass supplies only setDataSource for its kind of
 * source, doInBackground fills a four-slot array, and onPostExecute passes that array to the
 * Listener on the main thread.
 */
package cm.stRock;

import android.media.MediaMetadataRetriever;

/**
 * Reads the title, artist, album and year tags of a track with MediaMetadataRetriever.
 */
abstract class TagInfoTask<Params> extends TrackInfoTask<Params, String[]> {
    private final Listener listener;

    TagInfoTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the track.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws Exception;

    /**
     * SafeVarargs is allowed only on a method that cannot be overridden, so this method has to be
     * final.
     */
    @SafeVarargs
    @Override
    protected final String[] doInBackground(Params... sources) {
        // Slots 0 to 3 hold the title, artist, album and year; a slot stays null when its tag is
        // missing or reading stops early.
        final String[] tags = new String[4];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If setDataSource throws, all four slots stay null, but the listener is still called.
            setDataSource(retriever, sources[0]);
            tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                // Release has its own try, so a failure there cannot lose the tags already read.
                retriever.release();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tags;
    }

    @Override
    protected final void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
