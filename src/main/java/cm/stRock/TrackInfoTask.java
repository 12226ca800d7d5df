/*
 * Gives every track lookup one AsyncTask base type with no progress values, so a caller can hold,
 * run or cancel any of them through this type.
 */
package cm.stRock;

import android.os.AsyncTask;

/**
 * The base of the background lookups of a track's information, so a screen can hold and cancel
 * whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Told on the main thread what a track's tags hold; a tag that could not be read is null.
     */
    public interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }
}
