/*
 * Runs playlist work on a background worker: loading a saved playlist file, expanding the current
 * playlist with tracks from string-array resources, and saving it back to a file. Each request
 * arrives as an Intent action and ends with a local broadcast. Every step records its
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can poll
 * the status through the static helpers. The loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE work on whatever LOAD or EXPAND stored last. CANCEL is caught in
 * onStartCommand, so it can interrupt work already running on the worker.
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

/**
 * An {@link IntentService} subclass for loading and manipulating playlists.
 */
public class Audio545687_PlaylistManager extends IntentService {

	/**
	 * Also names the shared preferences file that holds the status.
	 */
	private static final String NAME = "cm.stRock.Audio545687.PlaylistManager";
	private static final String ACTION_PREFIX = NAME + ".action.";
	// extras use a prefix without the "Audio545687" part
	private static final String EXTRA_PREFIX = "cm.stRock.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = NAME + ".broadcast.";
	private static final String LOAD = ACTION_PREFIX + "LOAD";
	private static final String CANCEL = ACTION_PREFIX + "CANCEL";
	private static final String EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String SAVE = ACTION_PREFIX + "SAVE";
	private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	/**
	 * Preference key, not an extra, under which the status name is stored.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance; callers read it through getCurrentPlaylist
	 * after a loaded or expanded broadcast.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Mirrors the last value written by setStatus; sendErrorBroadcast and the not-loaded broadcast
	 * copy its name into the intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load or save; volatile so a cancel from the main thread sees the current
	 * instance.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder builder;

	private LocalBroadcastManager broadcastManager;

	public Audio545687_PlaylistManager() {
		super("Audio545687_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts are local to the app; this must be set before any send.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader's state is left alone; otherwise a load or save in progress is
		// marked cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isStarted() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent anIntent, int flags, int startId) {
		String action = null;
		if (anIntent != null) {
			action = anIntent.getAction();
			if (CANCEL.equals(action)) {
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
		return super.onStartCommand(anIntent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent anIntent) {
		if (anIntent != null) {
			final String action = anIntent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = anIntent.getStringExtra(FILENAME);
				// Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an
				// int before widening.
				long maxAge = anIntent.getLongExtra(MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				// A missing or empty name ends with an ERROR broadcast carrying ERROR_LOADING; a
				// null name adds no FILENAME extra.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.sendErrorBroadcast(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the read returns, so a cancel raised during the read is reported
				// as CANCELLED_LOADING rather than as a result.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.sendErrorBroadcast(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so a receiver that calls getCurrentPlaylist sees
						// the new playlist.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(FILENAME, filename);
						broadcast.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(STATUS_EXTRA, status.name());
					broadcast.putExtra(FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}
			if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier LOAD or EXPAND; without one it
				// reports ERROR_EXPANDING with no ids.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendErrorBroadcast(null, null);
					return;
				}

				String currentPlaylistId = playlist.id;
				int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
				// Resource ids come from the extras and default to 0 when absent.
				filesResId = anIntent.getIntExtra(FILES_RES_ID, 0);
				titlesResId = anIntent.getIntExtra(TITLES_RES_ID, 0);
				descriptionsResId = anIntent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = anIntent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				filename = anIntent.getStringExtra(FILENAME);
				// An empty name turns saving off; with a null name the flag follows the extra, and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && anIntent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendErrorBroadcast(null, playlist.id);
				} else {
					Resources resources = getResources();
					if (resources != null) {
						String [] files;
						String [] titles;
						String [] descriptions;
						String [] trackTypes;

						// The new builder keeps the id and name, and the lines below copy the
						// other metadata, so only the track list changes.
						builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (builder != null) {
							files = resources.getStringArray(filesResId );
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							builder.description = playlist.description;
							builder.image = playlist.image;
							builder.author = playlist.author;
							builder.genre = playlist.genre;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, because a cancel can arrive from the main thread while
				// tracks are being added.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.sendErrorBroadcast(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then the stored playlist is replaced and
					// receivers are notified.
					AudioService.playlistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs on the same worker thread, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (this.status != PlaylistStatus.CANCELLED_EXPANDING) {
					// A cancel reported before building is not followed by an error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.sendErrorBroadcast(null, currentPlaylistId );
				}
				return;
			}
			if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty or missing name ends as ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), anIntent.getStringExtra(FILENAME));
				return;
			}
			if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	// load playlist from file; a positive max age marks an older file as stale
	private Playlist loadPlaylist(String filename, long ifNotModifiedWithinMillis) {
		Playlist indexPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from the start of the request.
				// Example: max age 60,000 ms and a timestamp 90,000 ms old gives STALE; an age
				// below zero means the timestamp lies in the future and is also STALE.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				long fileAgeMillis;
				// If the loader was cancelled without failing, the status stays LOADING and null
				// is returned; the caller then reports the cancel.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					fileAgeMillis = now - loader.timestamp;
					if (ifNotModifiedWithinMillis > 0
							&& (fileAgeMillis < 0
								|| fileAgeMillis > ifNotModifiedWithinMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						indexPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(indexPlaylist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return indexPlaylist;
	}

	/**
	 * Wraps the playlist in a new loader that replaces the shared field, so a later cancel targets
	 * this write. Every path that does not reach SAVED falls through to the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader == null) {
					return;
				}
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					this.sendSavedBroadcast(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus aStatus) {
		// The field is set first so the next broadcast carries the new name; the preference copy
		// serves readers outside this instance.
		this.status = aStatus;
		putStatus(STATUS, aStatus);
	}

	private void putStatus(String propertyName, PlaylistStatus aStatus) {
		SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(propertyName, aStatus.name());
				// commit writes synchronously, so the stored status is updated before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * for a stored name that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				statusResult = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusResult;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the preference once, so both comparisons use the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// a max age of 0 accepts the saved playlist whatever its age
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit component, so only this service receives the action.
		Intent loadIntent = new Intent(LOAD, null, context,
				Audio545687_PlaylistManager.class);

		loadIntent.putExtra(FILENAME, filename);
		// A zero max age turns off the staleness test in loadPlaylist.
		loadIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Carries the current status name, so callers must call setStatus before this. The two ids are
	 * added only when not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcast.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Actions and broadcasts start with this prefix. Extras do not, because they use EXTRA_PREFIX.
	 */
	public static String getActionPrefix() {
		// Both ACTION_PREFIX and BROADCAST_PREFIX begin with this string.
		return NAME + '.';
	}
}
