/*
 * Gives a tag reader its source. http and https strings use the overload that takes request
 * headers, passing an empty header map; anything else is opened as a local path.
 */
package cm.stRock;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track by its uri: a remote URL or a local path.
 */
public class ExtractInfoTask extends TagInfoTask<String> {
    public ExtractInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        }
        else {
            retriever.setDataSource(uri);
        }
    }
}
