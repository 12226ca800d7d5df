/*
 * Answers which player to use: streaming in every case, without reading the context or any
 * setting.
 */
package cm.stRock;

import android.content.Context;

public final class PodcastPreferences {
    /**
     * The app plays every track by streaming it.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
