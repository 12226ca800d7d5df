/*
 * Fixed answers to two cache policy questions; neither reads stored settings or state.
 */
package cm.stRock;

/**
 * The app's download cache settings: downloaded tracks are kept, and nothing is downloaded
 * unasked.
 */
public final class CacheSettings {
    public static boolean isKeepCachedEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
