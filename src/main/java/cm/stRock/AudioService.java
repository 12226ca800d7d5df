package cm.stRock;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {
    public enum PlayerState { Playing, Preparing, Paused, Stopped }

    private static volatile AudioService running;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Called by the playlist managers on their worker thread once a playlist is loaded.
     */
    static void playlistLoaded(Playlist playlist) {
        takeNewPlaylist(playlist);
    }

    /**
     * Called by the playlist managers on their worker thread once a playlist is expanded.
     */
    static void playlistExpanded(Playlist playlist) {
        takeNewPlaylist(playlist);
    }

    /**
     * A running service that holds the same playlist takes the new one, keeping its current item. An
     * empty playlist, such as the base of an expansion, has nothing to take.
     */
    private static void takeNewPlaylist(final Playlist newPlaylist) {
        final AudioService service = running;
        if (service == null || newPlaylist == null || newPlaylist.size() == 0) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Playlist current = service.playlist;
                if (current == null || !current.isSamePlaylist(newPlaylist) || current == newPlaylist) {
                    return;
                }
                final AudioItem item = current.getCurrentItem();
                final int index = item != null ? newPlaylist.indexOf(item) : -1;
                if (index != -1) {
                    newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = current.playerState;
                service.setPlaylist(newPlaylist);
            }
        });
    }
}
