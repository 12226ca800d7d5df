/*
 * Supplies TagInfoTask with an asset as the retriever's data source.
 */
package cm.stRock;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track shipped as an asset.
 */
public class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception {
        // Only the offset-and-length slice of the descriptor's file is the asset. The descriptor
        // is closed even when setDataSource throws.
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally {
            afd.close();
        }
    }
}
