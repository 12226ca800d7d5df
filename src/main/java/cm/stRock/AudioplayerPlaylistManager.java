/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a saved file through
 * Playlist.PlaylistLoader and accepts it only if it is recent enough. EXPAND rebuilds the current
 * playlist from four string-array resources with Playlist.PlaylistBuilder and can then save the
 * result, and SAVE writes the current playlist. The static currentPlaylist is shared with callers
 * and is replaced after a successful load or expand. Each status change is also written to private
 * shared preferences, so getStatus and its helpers can report progress from any ContextWrapper.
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

public class AudioplayerPlaylistManager
  extends IntentService
{
  /**
   * Shared across instances and with callers through the static accessors; onHandleIntent replaces
   * it after a successful load or expand.
   */
  private static Playlist currentPlaylist;

  /**
   * onStartCommand and onDestroy read and cancel this on the main thread while the worker thread
   * may be replacing it, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Set by a CANCEL intent and never reset, so later LOAD and EXPAND requests handled by this
   * instance also end as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;

  /**
   * In-memory copy of the last status; setStatus also persists it. It is read by onDestroy and
   * copied into broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The name only labels the worker thread that IntentService creates.
   */
  public AudioplayerPlaylistManager() { super("Audioplayer_1588935993_62c708b256_PlaylistManager"); }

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

    // Broadcasts go through LocalBroadcastManager, so only receivers in this app's process see
    // them.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left to finish writing. Otherwise a loader that is
    // still loading or saving is stopped by setting its state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    // A builder is cancelled even if it has only been started and is not yet running.
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isStarted())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
    // at once instead of waiting behind queued work.
    if ((intent != null) && ("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Stopping the service leads to onDestroy, which repeats the cancel checks.
      stopSelf();
    }

    // The CANCEL intent is still passed on to the queue; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();

      if ("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME");
        // Without the extra the maximum age is 86400000 ms, which is 24 hours; createLoadIntent
        // passes 0 instead.
        long maxAgeMillis = intent.getLongExtra("cm.stRock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        // A null name sends the error broadcast without a FILENAME extra, while an empty name
        // sends it with the empty string.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // This is checked after loadPlaylist returns, so a cancel turns the result into
          // CANCELLED_LOADING even when loadPlaylist has already passed a fresh playlist to
          // AudioService. A builder left cancelled by an earlier EXPAND has the same effect.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else
          {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // The playlist is stored before the broadcast is sent, so a receiver that calls
              // getCurrentPlaylist sees the new one.
              currentPlaylist = playlist;

              broadcast.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", fileName);
              broadcast.putExtra("cm.stRock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

              this.broadcaster.sendBroadcast(broadcast);
            }
            else {
              Intent broadcast = new Intent();
              broadcast.setAction("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // The status lets receivers tell STALE from NOT_FOUND or ERROR_LOADING, as set by
              // loadPlaylist.
              broadcast.putExtra("cm.stRock.PlaylistManager.extra.STATUS", this.status.name());
              broadcast.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", fileName);

              this.broadcaster.sendBroadcast(broadcast);
            }
          }
        }
      } else if ("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // The static is read once so that the whole request works on one playlist.
        Playlist current = currentPlaylist;
        Playlist expanded;
        if (current != null) {
          String playlistId = current.id;
          expanded = null;

          int filesResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFileName = intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME");
          // An empty name turns saving off. A null name passes this test, but savePlaylist then
          // rejects it: status goes from EXPANDED to ERROR_SAVING and an error broadcast without
          // extras follows the PLAYLIST_EXPANDED broadcast.
          boolean saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra("cm.stRock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          // A cancel that comes before building skips the builder, so expanded stays null.
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, current.id);
          } else {
            Resources resources = current != null ? getResources() : null;

            if (resources != null) {
              // A new builder replaces the previous one, so a CANCEL from onStartCommand reaches
              // the build now running.
              this.expander = new Playlist.PlaylistBuilder(current.id, current.name);

              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // Only the playlist-level fields are copied; the tracks come from the four
                // resource arrays.
                this.expander.description = current.description;
                this.expander.author = current.author;
                this.expander.image = current.image;
                this.expander.genre = current.genre;

                expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // A cancelled builder is reported as cancelled even when build returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);

            broadcastError(null, playlistId);
          } else {
            if (expanded != null) {
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService receives the expanded playlist before currentPlaylist is replaced.
              AudioService.playlistExpanded(expanded);

              Intent broadcast = new Intent();
              broadcast.setAction("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // This replaces the loaded playlist only after AudioService has been given the
              // expanded one, and before the broadcast goes out.
              currentPlaylist = expanded;

              broadcast.putExtra("cm.stRock.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

              this.broadcaster.sendBroadcast(broadcast);

              // Saving happens after the PLAYLIST_EXPANDED broadcast, so a PLAYLIST_SAVED or error
              // broadcast follows as a separate message.
              if (saveAfterExpanding) {
                savePlaylist(expanded, saveFileName);
              }
            }
            // A cancel reported before building is not followed by an error.
            else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);

              broadcastError(null, playlistId);
            }
          }
        }
        else
        {
          // With no current playlist, the error broadcast carries only the status.
          setStatus(PlaylistStatus.ERROR_EXPANDING);

          broadcastError(null, null);
        }
      } else if ("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVING also stops onDestroy from cancelling the write. A null currentPlaylist ends in
        // ERROR_SAVING inside savePlaylist.
        setStatus(PlaylistStatus.SAVING);

        String fileName = intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
      }
      else if ("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand()
      }
    }
  }

  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // A new loader replaces any earlier one, so cancel and onDestroy act on this read.
    this.loader = new Playlist.PlaylistLoader();

    Playlist playlist = null;

    if (this.loader != null)
      try
      {
        // The time is taken before reading, so the time spent reading does not count toward the
        // age.
        long now = System.currentTimeMillis();
        this.loader.read(this, fileName);

        // If the loader was cancelled or failed without throwing, null is returned. A cancel leaves
        // the status as the caller set it, and a failure sets ERROR_LOADING.
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
          // For example, a file stamped 3600000 ms before now passes the 86400000 ms default. A
          // stamp in the future gives a negative age and is STALE unless the maximum age is 0 or
          // less.
          long age = now - this.loader.timestamp;

          // a non-positive maximum age accepts any saved playlist
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
            playlist = this.loader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist here, before onHandleIntent decides whether the load
            // counts as cancelled.
            AudioService.playlistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }

        } else if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }

      }
      catch (FileNotFoundException notFound)
      {
        // A missing file is kept apart from other read errors so receivers can treat it as
        // "nothing saved yet".
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    return playlist;
  }

  /**
   * A null playlist, a null or empty name, or an IOException each end in ERROR_SAVING with an
   * error broadcast. Success sets SAVED and sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    boolean saved = false;

    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistStatus.SAVING);

      // SAVING is set first, so onDestroy leaves this loader to finish.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.write(this, fileName);

        setStatus(PlaylistStatus.SAVED);

        saved = true;

        broadcastSaved(fileName);
      }
      catch (IOException ioException) {
        ioException.printStackTrace();
      }

    }

    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(fileName, null);
    }
  }

  /**
   * The status is kept in memory for this instance and in preferences for other components.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    persistStatus("STATUS", newStatus);
  }

  private void persistStatus(String key, PlaylistStatus value)
  {
    // getStatus reads the same file name, so the two must stay identical.
    SharedPreferences preferences = getSharedPreferences("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(key, value.name());
        // commit, unlike apply, writes on the calling thread and returns only when done, so
        // getStatus sees the new value once setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * This returns UNKNOWN if no status was ever stored. Enum.valueOf throws
   * IllegalArgumentException if the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(name);
    }

    return result;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    // This reads the persisted status, so it reflects the last setStatus call even after the
    // service has stopped.
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    // True while a LOAD or EXPAND has begun but has not set its final status.
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    // EXPAND counts here because it may save its result when it finishes.
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  /**
   * A maximum age of 0 means any saved playlist is accepted, however old.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager" + ".action.LOAD", null, context, AudioplayerPlaylistManager.class);

    intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", fileName);

    intent.putExtra("cm.stRock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();

    intent.setAction("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", fileName);

    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * The status name is always included; FILENAME and PLAYLIST_ID are added only when they are not
   * null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();

    intent.setAction("cm.stRock.Audioplayer_1588935993_62c708b256.PlaylistManager" + ".broadcast.ERROR");

    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("cm.stRock.PlaylistManager.extra.STATUS", this.status.name());

    if (fileName != null) {
      intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("cm.stRock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }

  /**
   * This is the prefix that each action and broadcast name in this class starts with, so callers
   * can build or match those names.
   */
  public static String getActionPrefix() { return "cm.stRock.Audioplayer" + "_1588935993_62c708b256" + ".PlaylistManager" + "."; }
}
