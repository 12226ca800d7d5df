/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a saved playlist with
 * Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the current playlist from four
 * string-array resources with Playlist.PlaylistBuilder, and SAVE writes the current playlist to a
 * file. Each step records a PlaylistStatus in mStatus and in private SharedPreferences, which the
 * static is* helpers read, and each outcome goes out as a local broadcast. The static
 * currentPlaylist carries results between operations, and CANCEL is acted on in onStartCommand on
 * the main thread.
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

public class Audioplayer_1588936186_6a0d7bd78e_PlaylistManager
  extends IntentService {
  /**
   * These are volatile because onStartCommand and onDestroy on the main thread read or write them
   * while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader mLoader;
  private volatile Playlist.PlaylistBuilder mExpander;
  /**
   * Only CANCEL sets this and nothing here clears it, so every later LOAD or EXPAND handled by the
   * same instance takes its cancelled path.
   */
  private volatile boolean mTerminated;
  private LocalBroadcastManager mLocalBroadcastManager;
  /**
   * Static, so it outlives one service instance and is reachable through setCurrentPlaylist and
   * getCurrentPlaylist; EXPAND and SAVE both fail when it is null.
   */
  private static Playlist currentPlaylist;
  
  public static String getActionPrefix() {
    return "cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.";
  }
  
  public Audioplayer_1588936186_6a0d7bd78e_PlaylistManager() {
    super("Audioplayer_1588936186_6a0d7bd78e_PlaylistManager");
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader in SAVING is left alone so a write under way is not marked cancelled; a running
    // load is flagged through its state field.
    if (this.mStatus != PlaylistStatus.SAVING && null != this.mLoader && (this.mLoader.isLoading() || this.mLoader.isSaving())) {
      this.mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (null != this.mExpander && (this.mExpander.isStarted() || this.mExpander.isRunning())) {
      this.mExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs as soon as the intent arrives, so CANCEL reaches the loader or expander the worker
    // is using now instead of waiting behind it in the queue.
    if (intent != null) {
      String action = intent.getAction();
      if ("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.action.CANCEL".equals(action)) {
        this.mTerminated = true;
        if (null != this.mLoader) {
          this.mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != this.mExpander) {
          this.mExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME");
        // The default is 86400000 ms, which is 24 hours; createLoadIntent sends 0, which turns the
        // age check in loadPlaylist off.
        long maxAgeMillis = intent.getLongExtra("cm.stRock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName != null && !"".equals(fileName)) {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation wins over a result: a playlist loadPlaylist returned as FRESH, already
          // passed to AudioService, is dropped as CANCELLED_LOADING. An expander cancelled by an
          // earlier EXPAND also counts, since mExpander is not reset.
          if (this.mTerminated || (null != this.mLoader && this.mLoader.isCancelled()) || (null != this.mExpander && this.mExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent loaded = new Intent();
              loaded.setAction("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loaded.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              loaded.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", fileName);
              loaded.putExtra("cm.stRock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.mLocalBroadcastManager.sendBroadcast(loaded);
            }
          } else {
            Intent notLoaded = new Intent();
            notLoaded.setAction("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            notLoaded.putExtra("cm.stRock.PlaylistManager.extra.STATUS", mStatus.name());
            notLoaded.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", fileName);
            this.mLocalBroadcastManager.sendBroadcast(notLoaded);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if ("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = currentPlaylist;
        if (current != null) {
          String playlistId = current.id;
          // Each resource id defaults to 0 when its extra is missing and goes unchanged to
          // getStringArray.
          int filesResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("cm.stRock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME");
          // An empty name turns saving off but a missing one does not: with no FILENAME extra and
          // the flag true, savePlaylist gets null and reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("cm.stRock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expanded = null;
          if (this.mTerminated) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            expanded = null;
          } else if (current != null) {
            Resources resources = getResources();
            if (null != resources) {
              // The builder is kept in mExpander so CANCEL and onDestroy can cancel it from the
              // main thread while addTracks and build run here.
              this.mExpander = new Playlist.PlaylistBuilder(current.id, current.name);
              if (null != this.mExpander) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.mExpander;
                // Only the tracks come from resources; id, name, description, author, genre and
                // image are copied from the current playlist.
                builder.description = current.description;
                builder.author = current.author;
                builder.genre = current.genre;
                builder.image = current.image;
                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
              } else {
                expanded = null;
              }
            } else {
              expanded = null;
            }
          } else {
            expanded = null;
          }
          // A builder cancelled during the build discards the outcome and reports
          // CANCELLED_EXPANDING with the id taken before building.
          if (null != this.mExpander && this.mExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before currentPlaylist is replaced and
            // PLAYLIST_EXPANDED is sent.
            AudioService.playlistExpanded(expanded);
            if (expanded != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              expandedIntent.putExtra("cm.stRock.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.mLocalBroadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving runs in this same worker call, after the broadcast, and moves the status on
            // to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expanded, fileName);
            }
          } else if (this.mStatus != PlaylistStatus.CANCELLED_EXPANDING) {
            // A cancel reported before building is not followed by an error.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes whatever currentPlaylist holds now; savePlaylist turns a null playlist or
        // name into ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("cm.stRock.PlaylistManager.extra.FILENAME"));
      } else if ("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Returns a playlist only when the read was neither cancelled nor failed and the file is not too
   * old; otherwise it returns null with the reason in mStatus, except that a cancelled read sets
   * no status and is caught by the caller.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.mLoader = new Playlist.PlaylistLoader();
    if (null != this.mLoader) {
      try {
        long now = System.currentTimeMillis();
        this.mLoader.read(this, fileName);
        if (!this.mLoader.isCancelled() && !this.mLoader.hasFailed()) {
          long age = now - this.mLoader.timestamp;
          // A future timestamp counts as stale too. With maxAgeMillis 86400000 and a file written
          // 25 hours ago, age is 90000000, above the limit, so the status is STALE and null is
          // returned; with 0 the check is skipped.
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = this.mLoader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(playlist);
          }
        } else if (this.mLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so its catch must come first for a
        // missing file to report NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Writes through a new PlaylistLoader, which also replaces mLoader so CANCEL and onDestroy see
   * the writer. Success gives SAVED and PLAYLIST_SAVED; a null playlist, a null or empty name, or
   * an IOException falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      this.mLoader = new Playlist.PlaylistLoader(playlist);
      if (null == this.mLoader) {
        return;
      }
      try {
        this.mLoader.write(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Each change updates the field used in broadcasts and the stored copy the static helpers read.
   */
  private void setStatus(PlaylistStatus status) {
    mStatus = status;
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String key, PlaylistStatus status) {
    // commit writes synchronously, so the status is stored before the worker moves on.
    SharedPreferences preferences = getSharedPreferences("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager", Context.MODE_PRIVATE);
    if (null != preferences) {
      SharedPreferences.Editor editor = preferences.edit();
      if (null != editor) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when nothing is stored yet; Enum.valueOf throws IllegalArgumentException for a
   * stored name that is not a constant.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager", Context.MODE_PRIVATE);
    if ((null != preferences) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * These read the last stored status, which stays in preferences after the service instance is
   * gone.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static Intent createLoadIntent(Context context, String fileName) {
    // The component is named explicitly, and a max age of 0 lets a playlist of any age load.
    Intent intent = new Intent("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.action.LOAD", null, context, Audioplayer_1588936186_6a0d7bd78e_PlaylistManager.class);
    intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("cm.stRock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", fileName);
    this.mLocalBroadcastManager.sendBroadcast(intent);
  }
  
  /**
   * STATUS carries mStatus at send time, telling receivers which operation failed; FILENAME and
   * PLAYLIST_ID are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("cm.stRock.Audioplayer_1588936186_6a0d7bd78e.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("cm.stRock.PlaylistManager.extra.STATUS", mStatus.name());
    if (null != fileName) {
      intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", fileName);
    }
    if (null != playlistId) {
      intent.putExtra("cm.stRock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.mLocalBroadcastManager.sendBroadcast(intent);
  }
}
