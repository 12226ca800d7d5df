/*
 * Background service that handles three kinds of request, one at a time, on the IntentService
 * worker thread: it loads a playlist from a file, expands the current playlist with tracks from
 * string-array resources, and saves a playlist to a file. Each outcome is announced through
 * LocalBroadcastManager. Progress is kept both in the volatile status field and in private
 * SharedPreferences, so other components can poll it through getStatus and the is... helpers. The
 * static currentPlaylist carries results between requests: a successful LOAD or EXPAND stores it,
 * and EXPAND and SAVE read it. A CANCEL intent is handled on the main thread in onStartCommand,
 * which flags the loader and builder the worker may be using and stops the service.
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

public class Audio545685_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance of the service in the process; EXPAND and SAVE work on whatever it
     * holds when they start.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile; LOAD checks
     * it after reading and EXPAND before building.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last value passed to setStatus; broadcasts report its name, and
     * onDestroy reads it to tell a save from a load.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each load or save replaces the loader, and each EXPAND replaces the builder; onStartCommand
     * and onDestroy, on the main thread, reach the worker's current objects through these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    public Audio545685_PlaylistManager()
    {
        super("Audio545685_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is writing, so it is not marked cancelled; a loader in
        // the middle of a load is.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isLoading() || loader.isSaving())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (builder != null && (builder.isStarted() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so CANCEL
            // reaches the job already running instead of waiting behind it.
            if ("cm.stRock.Audio545685.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if ("cm.stRock.Audio545685.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra, the default accepts a file up to 86400000 ms (one day)
                // old; a value of 0 turns the age check off.
                final long maxAge = intent.getLongExtra(
                    "cm.stRock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L
                );

                // A null or empty filename skips the read and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation takes priority over the result: the flag, the loader or the
                    // builder may have been cancelled from the main thread while the read ran.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (builder != null && builder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // Broadcast load result.

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("cm.stRock.Audio545685.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                "cm.stRock.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                            );

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Broadcast not loaded broadcast

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("cm.stRock.Audio545685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status tells NOT_FOUND, STALE and ERROR_LOADING apart.
                        broadcastIntent.putExtra("cm.stRock.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("cm.stRock.Audio545685.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so a setCurrentPlaylist call made elsewhere during building does not
                // change which playlist is expanded.
                final Playlist basePlaylist = currentPlaylist;
                Playlist playlist = null;
                String basePlaylistId = null;

                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    // Each resource ID defaults to 0 when its extra is missing; the four arrays
                    // are passed to addTracks together.
                    final int filesRes = intent.getIntExtra("cm.stRock.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes = intent.getIntExtra("cm.stRock.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrsRes = intent.getIntExtra("cm.stRock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes = intent.getIntExtra("cm.stRock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty;
                    // a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
                        "cm.stRock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                    );

                    // An earlier CANCEL stops the expansion before any resources are read;
                    // playlist stays null, and the final else-if sends no second error because
                    // status is already CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    }
                    else if (basePlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Kept in the field so CANCEL and onDestroy can stop addTracks or
                            // build while they run; the new playlist keeps the base playlist's id
                            // and name.
                            builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);

                            if (builder != null) {
                                final String[] locations = resources.getStringArray(filesRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descrs = resources.getStringArray(descrsRes);
                                final String[] types = resources.getStringArray(trackTypesRes);

                                // Metadata comes from the base playlist; only the track list comes
                                // from the resources.
                                builder.description = basePlaylist.description;
                                builder.image = basePlaylist.image;
                                builder.author = basePlaylist.author;
                                builder.genre = basePlaylist.genre;

                                playlist = builder.addTracks(
                                    locations, titles, descrs, types
                                ).build();
                            }
                        }
                    }

                    // A builder cancelled mid-build is reported as cancelled, whatever build
                    // returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("cm.stRock.Audio545685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                "cm.stRock.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                            );

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // its SAVED or ERROR broadcast always follows that one.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    // A cancel reported before building is not followed by an error.
                    else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("cm.stRock.Audio545685.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }
            else if ("cm.stRock.Audio545685.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the read is cancelled or fails, or the file is stale, missing or
     * unreadable. status records which, except for a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // now is taken before the read, so the time spent reading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                loader.read(this, filename);

                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled read returns null without setting a status; onHandleIntent then sees
                // the cancelled loader and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result; // null
                }

                if (maxAge > 0) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, spent
                    // is 90000000, over the limit, so the result is STALE; a timestamp later than
                    // now gives a negative spent and is also STALE.
                    final long spent = now - loader.timestamp;

                    if (spent < 0 || spent > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return result; // null
                    }
                }

                // Only a complete, fresh read reaches here; AudioService is told of the result
                // before onHandleIntent broadcasts it.
                result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.playlistLoaded(result);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Status becomes SAVING before the loader is replaced, so onDestroy, which checks
            // status first, does not cancel the write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the shared error path below, which every other outcome
                    // reaches.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored copy agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences sp = getSharedPreferences(
            "cm.stRock.Audio545685.PlaylistManager", MODE_PRIVATE
        );

        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the value stored by setStatus, so it works from any component without a reference to
     * the service; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = context.getSharedPreferences(
            "cm.stRock.Audio545685.PlaylistManager", MODE_PRIVATE
        );

        if (sp != null && sp.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }

        return result;
    }

    /**
     * These helpers read the stored status, which persists after the service stops, so they report
     * the last recorded state.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // A MAX_AGE of 0 turns off the age check in loadPlaylist, so any readable file is
        // accepted.
        Intent i = new Intent("cm.stRock.Audio545685.PlaylistManager.action.LOAD", null, context, Audio545685_PlaylistManager.class);
        i.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("cm.stRock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return i;
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("cm.stRock.Audio545685.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("cm.stRock.Audio545685.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed or was cancelled; the filename
        // and playlist id are added only when they are known.
        broadcastIntent.putExtra("cm.stRock.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("cm.stRock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix()
    {
        // Shared by every action and broadcast name in this class, but not by the extra keys.
        return "cm.stRock.Audio545685.PlaylistManager.";
    }
}
