/*
 * A mutable, serializable record keyed by a string that never changes, with one shared placeholder
 * for absent entries.
 */
package cm.stRock;

import java.io.Serializable;

/**
 * The cache's record of one track: its downloaded file, whether it is kept, its download or play
 * state, and where playback was left.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() call returns this same instance, so its public fields are shared by all
     * callers that receive it.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    public final String key;
    public String fileName;
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    public int playPosition;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
