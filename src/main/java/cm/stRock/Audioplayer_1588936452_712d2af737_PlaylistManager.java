/*
 * Runs playlist jobs in the background: loading a saved playlist, expanding the current playlist
 * with tracks from string-array resources, and saving it. LOAD, EXPAND and SAVE intents run one at
 * a time on the IntentService worker thread through onHandleIntent. CANCEL is caught in
 * onStartCommand on the main thread and sets the volatile flags that the worker checks. Each step
 * records its status in SharedPreferences, so other components can query it through the static
 * read helpers. Results go out as local broadcasts, and successful loads and expands also replace
 * the static current playlist.
 */
package cm.stRock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588936452_712d2af737_PlaylistManager extends IntentService {
    /**
     * Kept in memory so broadcastNotLoaded and broadcastError can put it in their STATUS extra,
     * and so onDestroy and the end of EXPAND can test it. setStatus also writes it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Save this locally and use it to broadcast
    private LocalBroadcastManager broadcastManager;

    // Keep references to loaders, in case we wished to abort them
    // Make sure they're visible from all threads
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A new loader is made for each load or save, and a new expander for each expand.
     * onStartCommand and onDestroy reach these from the main thread while the worker replaces
     * them, which is why they are volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // Set flag, just in case we wished to explicitly check for cancellation
    private volatile boolean cancelled;

    // Static handle to "global" playlist, which we'll update as we load or expand them 
    private static Playlist currentPlaylist;
    /**
     * Only broadcastLoaded and broadcastExpanded in this class set it. EXPAND and SAVE read it, so
     * one of those must have run before.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Asynchronicity constructor and callbacks
    public Audioplayer_1588936452_712d2af737_PlaylistManager() {
        super("Audioplayer_1588936452_712d2af737_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it has to be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is left alone so the write can finish. A running load or expand is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs at once on the main thread, while
        // onHandleIntent would queue the cancel behind the job it is meant to stop. The intent
        // still goes to super and later reaches the empty CANCEL branch.
        if (intent != null && (Audioplayer_1588936452_712d2af737_PlaylistManager.getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation for any
            // loader or expander still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Intent handling
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Audioplayer_1588936452_712d2af737_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours. This default applies only when the extra is missing;
                // createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra("cm.stRock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // A null filename gives an error broadcast with no FILENAME extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel can come in at any time during the load, so all three signals are
                    // checked afterwards. A playlist that loadPlaylist already passed to
                    // AudioService is then not broadcast.
                    if (! cancelled &&
                        (loader == null || ! loader.isCancelled()) &&
                        (expander == null || ! expander.isCancelled()))
                    {
                        // A null result means stale, not found or failed. The STATUS extra set by
                        // loadPlaylist tells receivers which one.
                        if (playlist != null)
                            broadcastLoaded(filename, playlist);
                        else
                            broadcastNotLoaded(filename);
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ((Audioplayer_1588936452_712d2af737_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = Audioplayer_1588936452_712d2af737_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String originalPlaylistId = originalPlaylist.id;
                    // All four ids are passed to getStringArray below, so the caller has to send
                    // each of them.
                    final int filesResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME");
                    // If the filename is null, shouldSave can still be true. savePlaylist then
                    // rejects it and broadcasts ERROR_SAVING.
                    final boolean shouldSave = ! "".equals(filename) &&
                        intent.getBooleanExtra("cm.stRock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    final Playlist playlist;
                    // This branch sets CANCELLED_EXPANDING, so the last branch below skips a
                    // second error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        playlist = null;
                    } else if (originalPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder is stored in the field before it builds, so CANCEL or
                            // onDestroy can call cancel on it while addTracks and build are
                            // running.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descrResId);
                                final String[] types = resources.getStringArray(typesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                // Carry the original playlist's attributes over to the expanded one
                                builder.description = originalPlaylist.description;
                                builder.image = originalPlaylist.image;
                                builder.author = originalPlaylist.author;
                                builder.genre = originalPlaylist.genre;
                                playlist = builder.addTracks(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    
                    // Cancellation wins even when build returned a playlist, so the playlist is
                    // dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // The audio service and the broadcast both get the expanded playlist.
                            AudioService.playlistExpanded(playlist);
                            broadcastExpanded(playlist);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or ERROR. savePlaylist also overwrites the status.
                        if (shouldSave)
                            savePlaylist(playlist, filename);
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // A cancel reported before building is not followed by an error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
            } else if ((Audioplayer_1588936452_712d2af737_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME");
                final Playlist playlist = Audioplayer_1588936452_712d2af737_PlaylistManager.getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if ((Audioplayer_1588936452_712d2af737_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // nothing to do here, cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the read succeeds and is fresh enough; in every other case it
     * returns null with the status already set. `now` is taken before the read, so time spent
     * reading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    long diff = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms old, diff is
                    // greater than maxAge, so the result is STALE and null. A future timestamp
                    // gives a negative diff and is also stale. A maxAge of 0 turns this check off.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService gets the playlist here. The static current playlist is set
                        // later, in broadcastLoaded.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path that does not reach a successful write ends with ERROR_SAVING and an error
     * broadcast. That includes a null playlist, a null or empty filename, and an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced with a loader wrapping the playlist. Any earlier load loader
            // is no longer reachable for cancellation.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (! saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so a component calling readStatus right after sees the new
        // value.
        putStatus("STATUS", newStatus);
    }
    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences("cm.stRock.Audioplayer_1588936452_712d2af737.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN until some status has been stored. The stored string is a constant name
     * written by putStatus, and valueOf turns it back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("cm.stRock.Audioplayer_1588936452_712d2af737.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * A MAX_AGE of 0 skips the staleness check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audioplayer_1588936452_712d2af737_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audioplayer_1588936452_712d2af737_PlaylistManager.class);
        intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("cm.stRock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The static current playlist is set before sending, so receivers can fetch it with
     * getCurrentPlaylist. The intent carries only the id.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1588936452_712d2af737_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1588936452_712d2af737_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("cm.stRock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1588936452_712d2af737_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1588936452_712d2af737_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cm.stRock.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1588936452_712d2af737_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast for the same reason as in broadcastLoaded.
        Audioplayer_1588936452_712d2af737_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("cm.stRock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Either identifier may be null, and then it is left out of the intent. STATUS is always
     * included.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audioplayer_1588936452_712d2af737_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cm.stRock.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("cm.stRock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must add
     * the same suffixes.
     */
    public static String getActionPrefix() {
        return "cm.stRock.Audioplayer_1588936452_712d2af737.PlaylistManager.";
    }
}
