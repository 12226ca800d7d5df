/*
 * Shows an audio playlist in a RecyclerView with a transport bar and drives a bound AudioService
 * through start intents, following its state through local broadcasts. The playlist is built at
 * once from resource arrays or, when expandable, loaded or expanded by Audio545687_PlaylistManager
 * and returned through PlaylistManagerReceiver, then matched to the service by
 * syncServicePlaylist. onStart binds the service and registers three receivers, and onStop undoes
 * both, so the two must stay paired. Lifecycle methods, the service connection and the receivers
 * share playlist, audioService, autoPlayTrack and playPending. Row context menus add ringtone
 * setting behind permission checks, track info dialogs and cache actions.
 */
package cm.stRock;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself to PlaylistAdapter three times: as the row tap listener
 * (onItemClick), as the context menu builder (onCreateItemContextMenu) and as the context. It is
 * also the click listener for every transport button wired in onCreate.
 */
public class Audio545687 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Built once in the static block. isParentReachable asks it whether this activity matches the
	 * "material" theme check.
	 */
	private static AndromoActivity.ThemeChecker parentChecker;
	private static boolean fallbackFlag;
	/**
	 * Lowercases "Audio" and appends "_event", so the result is "audio_event". It is rebuilt on
	 * each call rather than stored.
	 */
	private static String getEventKey()
	{
		String prefix = "Audio".toLowerCase();
		return prefix + "_event";
	}

	/**
	 * serviceBound turns true only in onServiceConnected. bindingInProgress is raised before each
	 * bindService call so that onStart does not bind a second time while a connection is pending.
	 * onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * A running cache reconciliation task. onStop cancels it and drops the reference.
	 */
	private PlaylistCacheSyncTask cacheTask;
	/**
	 * The activity's own playlist. It can be replaced by the service's instance in
	 * onServiceConnected when both name the same playlist, or by the manager's loaded or expanded
	 * instance in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private CacheHandle cacheHandle;

	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
	 * and a new connection it still points at the service from the earlier binding. Almost every
	 * use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection. When it is null, the cache actions in onContextItemSelected
	 * fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * refreshItem is the menu item whose action view becomes a spinner. needRefresh decides
	 * whether the refresh item survives onCreateOptionsMenu. startProgressWhenReady remembers a
	 * spinner request made before the menu existed.
	 */
	private MenuItem refreshItem;
	private boolean needRefresh;
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist comes from the manager service rather than from fixed resource
	 * arrays. It decides whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;

	private Toast statusToast = null;
	/**
	 * Flipped by blinkTimer on every tick, so the current time view alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * The track info dialog's contents and scroll offset. onSaveInstanceState stores them and
	 * onCreate reads them back, so the dialog can be rebuilt after a configuration change.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * The item whose info dialog 3 is fetching. It is saved as a parcelable, and a non-null value
	 * after restore marks hadDialog in onCreate.
	 */
	AudioItem pendingItem;
	TrackInfoTask activeTask;
	/**
	 * Compared against an item URI by hasNewHtml. It is volatile because it is read and written
	 * from different threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Set when the activity is retaining state for a configuration change, and reset in onPause.
	 */
	private boolean configChanging;
	/**
	 * When true, refreshPlaylistView or onServiceConnected starts track 0 once both the playlist
	 * and the service exist. onCreate resets it to false.
	 */
	private boolean playPending;
	/**
	 * Mirrors the title text last set through setTrackTitle. It is saved and restored, and
	 * refreshPlayerUi compares it with the "no track" string to decide whether to overwrite the
	 * title.
	 */
	private String statusText;

	/**
	 * -1 means not yet resolved; onCreate reads it from AppTitle once.
	 */
	int appTitleId;
	private int primaryColor;
	private int secondaryColor;
	/**
	 * The context menu group (1, 2 or 3) and the playlist index that wait across the settings and
	 * storage permission dialogs. -1 in either means no request is pending, and every path that
	 * ends a request resets both.
	 */
	private int permissionRequestCode;
	private int permissionRequestTarget;
	private int toolbarColor;
	private int displayRotation;

	/**
	 * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed once, by
	 * refreshPlaylistView or by onServiceConnected.
	 */
	private int autoPlayTrack;

	/**
	 * All five menu switches start true in the constructor. onCreateItemContextMenu and
	 * onContextItemSelected check them before offering or acting on each entry.
	 */
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareActionEnabled;
	private boolean shareMenuEnabled;
	private boolean ringtoneMenuEnabled;

	private PlayerType playerType;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
	 * and the track info error paths use it to reach the UI thread.
	 */
	private final Handler uiHandler;

	static
	{
		parentChecker = new AndromoActivity.ThemeChecker();
		fallbackFlag = true;
	}

	/**
	 * Sets the sentinels the rest of the code tests for: -1 for the title id, the permission
	 * request, the display rotation and auto-play. The two colours are placeholders until
	 * applyToolbarColors replaces them from the theme.
	 */
	public Audio545687()
	{
		appTitleId = -1;
		permissionRequestCode = -1;
		permissionRequestTarget = -1;
		playerType = PlayerType.STREAM;
		primaryColor = 0xDFFFFFFF;
		secondaryColor = 0xDFFFFFFF;
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareActionEnabled = true;
		uiHandler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Audio545687.parentChecker.matches(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio545687_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// The local broadcast manager must exist before onStart registers receivers with it, so it
		// is fetched right after super.onCreate.
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio545687_activity_title);
		// The transport bar is a ViewStub inflated here. NO_ID leaves the inflated root's own id
		// in place, so the later findViewById calls for the buttons and for music_controls find
		// views in the inflated layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			final View v = musicControls.inflate();
			if (v == null) musicControls.setVisibility(View.GONE);
		}
		// Each button is looked up only if not already cached and gets this activity as click
		// listener. onClick tells them apart by view id.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The constructor sets this to -1, so the app title id is read once here.
		if (appTitleId == -1)
			appTitleId = AppTitle.getTitleId(this);
		// Becomes true when the saved state held a pending track-info fetch, which, like an open
		// info dialog, makes the playlist load below use a zero max age.
		boolean hadDialog = false;
		// Restores exactly the keys written in onSaveInstanceState. A restored status text goes
		// straight to the title view so it survives a rotation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			hadDialog = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent. A value of 0 or more makes that track start once the
			// playlist and the service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playPending = false;
		// When the manager is already loading or expanding, no new request is sent; its result
		// arrives later through PlaylistManagerReceiver.
		if (!Audio545687_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio545687_track_types, R.array.Audio545687_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// 86400000 ms is 24 hours, so a cached playlist up to a day old may be used. 0 is
				// passed when restoring an open or pending info dialog.
				requestPlaylistLoad(showingTrackInfo || hadDialog ? 0L : 86400000L); // Try the cache if not configuration change
			}
			else
			{
				// The fixed playlist is built from four parallel resource arrays, with shuffle and
				// repeat modes taken from saved preferences, and is shown at once.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio545687/playlist_1";
				final Playlist.PlaylistBuilder trackBuilder = builder.loadTracks(this, R.array.Audio545687_track_files,
						R.array.Audio545687_track_titles, R.array.Audio545687_track_descriptions,
						R.array.Audio545687_track_types);
				trackBuilder.fileMode = Playlist.FileMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.sourceId = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the expandable flag and the need for a refresh item are both taken
			// from the resource arrays. After a restore the saved values are kept.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio545687_track_types, R.array.Audio545687_track_files);
			if (Audio545687_PlaylistManager.isExpanding(this)) startRefreshSpinner();
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
		// -1 selects the theme's toolbar text colour, not a palette colour.
		applyToolbarColors(-1);
	}

	/**
	 * A vibrant value of -1 means "use the toolbar theme's primary text colour". Any other value
	 * is used as the primary colour directly. The secondary colour is derived from the primary one
	 * when a toolbar theme exists. Play, pause, title, times, previous and next are tinted with
	 * the primary colour, and the shuffle and repeat indicators with the secondary one. With -1
	 * and no toolbar theme, primaryColor keeps its earlier value.
	 */
	private void applyToolbarColors(int vibrant)
	{
		if (vibrant == -1)
		{
			final int toolbarStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0)
			{
				final Context toolbarContext = ThemeUtils.getThemeContext(this, toolbarStyle);
				primaryColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
			}
		}
		else
		{
			primaryColor = vibrant;
		}
		secondaryColor = primaryColor;
		final int toolbarStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarStyle != 0)
		{
			final Context toolbarContext = ThemeUtils.getThemeContext(this, toolbarStyle);
			secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarContext, primaryColor);
		}
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) titleText.setTextColor(primaryColor);
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(primaryColor);
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) totalTime.setTextColor(primaryColor);
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int vibrantColor)
	{
		// -1 means no swatch. The bar's background then stays as it is, but the text and icon
		// colours are still reapplied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onStart()
	{
		// The player type is read from preferences on each start, before the bind.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			// BIND_AUTO_CREATE creates the service if needed. The result arrives asynchronously in
			// playerConnection.onServiceConnected, which sets audioService.
			final Intent startIntent = new Intent("cm.stRock.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("cm.stRock.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so each start and stop pair registers and removes it once.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("cm.stRock.broadcast.STATE_CHANGED");
			filter.addAction("cm.stRock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cm.stRock.broadcast.POSITION_CHANGED");
			filter.addAction("cm.stRock.broadcast.TRACK_CHANGED");
			filter.addAction("cm.stRock.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("cm.stRock.SetRingtoneService.RINGTONE_SET");
			filter.addAction("cm.stRock.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("cm.stRock.Audio545687.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("cm.stRock.Audio545687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("cm.stRock.Audio545687.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("cm.stRock.Audio545687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("cm.stRock.Audio545687.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, filter);
		}
		// This runs before the new binding completes. With no service yet, it shows the idle "no
		// track" state. On a restart it uses the audioService left from the earlier binding.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-backed playlists are refreshed. An EXPANDED status triggers a fresh
		// expansion, SAVED triggers a load that accepts a copy up to 24 hours old, and any other
		// status does nothing.
		if (playlistExpandable)
		{
			AdHelper.reset();
			final PlaylistStatus status = Audio545687_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED) requestPlaylistLoad(86400000L);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the scroll position and the playlist's player state in this activity's own
		// preferences, so restoreListPosition can return to the same rows.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding, in
		// which case another save request is not sent.
		if (playlistExpandable && !Audio545687_PlaylistManager.isSavingOrExpanding(this))
			requestPlaylistSave();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindingInProgress)
		{
			// Both flags are checked because a bind that has not connected yet must still be
			// unbound.
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title view and seek bar are dropped, so the next refreshPlayerUi looks them
		// up again. With seekBar null, progressUpdater stops rescheduling itself.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any running track info task before the activity goes, so its listener is not
		// left holding a pending item.
		if (activeTask != null)
		{
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle state)
	{
		// The keys must match the ones onCreate reads. The info dialog's scroll offset is read
		// from the live scroll view, so the restored dialog reopens at the same place.
		super.onSaveInstanceState(state);
		if (pendingItem != null) state.putParcelable("GettingTrackInfo", pendingItem);
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A playlist with only its id, file mode, shuffle and repeat modes and source set is handed to
	 * the manager. The EXPAND intent carries the four resource array ids and the file name. The
	 * manager saves after expanding and reports PLAYLIST_EXPANDED or an ERROR broadcast. The
	 * spinner starts, or is deferred until the menu exists.
	 */
	private void expandPlaylist()
	{
		final Intent expandIntent = new Intent("cm.stRock.Audio545687.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio545687_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio545687/playlist_1";
		builder.fileMode = Playlist.FileMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.sourceId = this.getClass().getName();
		Audio545687_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("cm.stRock.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545687_track_files);
		expandIntent.putExtra("cm.stRock.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545687_track_titles);
		expandIntent.putExtra("cm.stRock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545687_track_descriptions);
		expandIntent.putExtra("cm.stRock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545687_track_types);
		expandIntent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", "Audio545687_playlist.json");
		expandIntent.putExtra("cm.stRock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * The first call creates the adapter; later calls only swap its playlist. After restoring the
	 * scroll position, a pending auto-play is resolved. It plays when the service is stopped, or
	 * paused on a different playlist. Example: autoPlayTrack 3 with the service paused on this
	 * same playlist plays nothing, yet autoPlayTrack is still reset to -1. With no service yet,
	 * nothing is consumed and onServiceConnected handles it.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio545687);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (playPending)
			{
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			else return;
			playPending = false;
		}
	}

	@Override
	public final void onItemClick(final int index)
	{
		// Negative indexes, such as a row with no adapter position, are ignored.
		if (index < 0) return;
		playTrack(index);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index first, then looks the item up through the adapter. It
	 * does nothing more when the row is missing or the service is unbound. The service gets this
	 * playlist, starts at position 0 with auto-resume off, and receives the play action with the
	 * index. Nulling titleView makes refreshPlayerUi rewrite the title with the new track.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) item = adapter.getItem(index);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("cm.stRock.extra.TRACK_INDEX", index);
			startService(startIntent);
			titleView = null;
			// Binds again if the connection was lost, so the UI catches up in onServiceConnected.
			// Otherwise the UI is refreshed at once.
			if (!serviceBound)
			{
				bindingInProgress = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else refreshPlayerUi();
		}
	}

	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("cm.stRock.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator and stores the enum
	 * name under REPEAT_MODE. The toast appears only for a non-empty confirmation text, so menu
	 * choices, which pass null, stay silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String confirmationText)
	{
		if (audioService != null) audioService.setRepeatMode(newMode);
		if (playlist != null) playlist.repeatMode = newMode;
		updateRepeatButton(newMode);
		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if (confirmationText != null && confirmationText.length() > 0) showToast(confirmationText);
	}

	/**
	 * The activity's playlist is reshuffled when shuffle is turned on. The service's playlist is
	 * shuffled too, unless sharesOrderWith reports it already shares the activity playlist's
	 * order, which avoids shuffling the same order twice. The mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newMode, final String confirmationText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean needShuffle = true;
				if (playlist != null) needShuffle = !audioServicePlaylist.sharesOrderWith(playlist);
				if (needShuffle) audioServicePlaylist.shuffle();
			}
		}
		updateShuffleButton(newMode);
		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if (confirmationText != null && confirmationText.length() > 0) showToast(confirmationText);
	}

	/**
	 * loadRepeatMode falls back to OFF when no value is stored, so the fallbacks here run only
	 * when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null)
		{
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null)
		{
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * A stored string that is not a RepeatMode name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return mode;
	}

	/**
	 * Reads the same preferences file as setShuffleMode writes. SEQUENTIAL is the default, and an
	 * unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return mode;
	}

	private void restoreListPosition()
	{
		// Uses this activity's private preferences, not the shared audio file. With nothing saved,
		// the list scrolls to row 0.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final int i = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(i);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager == null) return;
		// Records the first fully visible row rather than a partly visible one, so restoring does
		// not cut off the top row.
		int i = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION means no row is completely visible, so position 0 is stored instead.
		if (i == RecyclerView.NO_POSITION) i = 0;
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putInt("listIndex", i);
				if (playlist != null)
				{
					// The player state and current track are stored only when a playlist exists.
					prefsEditor.putString("playerState", playlist.playerState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item always shows in the action bar with its own icon;
		// otherwise it is removed from the menu.
		if (shareActionEnabled)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);
		// The refresh item is kept only for manager-backed playlists. A spinner requested before
		// the menu existed is started now that refreshItem is known.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Checks the submenu entry matching the current mode. Any shuffle mode other than
		// SEQUENTIAL checks the "on" entry.
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				final Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem item = null;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) item = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				else item = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}
		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				// Starts from repeat_mode_off, so an unmatched mode still checks the "off" entry.
				final Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				final MenuItem item = repeatSubMenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean stopFurtherProcessing = false;
		switch (item.getItemId())
		{
			// Scrolls only when the service is playing this playlist and has a current track.
			// Otherwise it shows a message instead.
			case R.id.goto_current_track:
			{
				if (isPlayingCurrentPlaylist() && audioService.hasCurrentTrack()) layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				stopFurtherProcessing = true;
				break;
			}
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				stopFurtherProcessing = true;
				break;
			}
			// Without a playlist the repeat entries are not marked handled and fall through to the
			// base class.
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					stopFurtherProcessing = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					stopFurtherProcessing = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					stopFurtherProcessing = true;
				}
				break;
			}
			// While the service has a track, the share text is "listening to" its now-playing
			// text, followed by the item's URI for remote items. The text is skipped when it
			// equals the "no track" string. Without a service track, it is built from the
			// playlist's current item.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					final String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(this.getString(R.string.no_track)))
						message = this.getString(R.string.listening_to, currentTrack);
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl())
					{
						if (message.length() > 0) message += " ";
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					message = buildNowPlayingText(playlist.getCurrentItem());
				// When no track text could be built, the share text falls back to "listening to"
				// the app title.
				if (message.length() == 0)
				{
					final String appTitle = AppTitle.getTitle(this, appTitleId);
					message = this.getString(R.string.listening_to, appTitle);
				}
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				stopFurtherProcessing = true;
				break;
			}
			// The shuffle entries leave stopFurtherProcessing false, so the base class also sees
			// the selection after the mode changes.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				stopFurtherProcessing = true;
				break;
			}
		}
		if (!stopFurtherProcessing) return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * True only when a service is bound and its playlist is the same playlist as the activity's.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the playlist index, which onContextItemSelected reads back as the
	 * position. Track info is offered only for a resolvable item, and ringtone only on devices
	 * with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneMenuEnabled && isCellularPhone())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the playlist index; -1 marks an entry that is not row-specific, which
		// goes to the base class.
		final int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);
		final int groupId = item.getGroupId();
		boolean isHandled = false;
		Intent intent = null;
		switch (groupId)
		{
			// Groups 1, 2 and 3 are ringtone, notification and alarm. checkStoragePermission maps
			// them to their RingtoneManager types.
			case 1:
			{
				// Ringtone, notification and alarm follow the same path. Without the
				// write-settings permission, the settings screen is requested first, and
				// onActivityResult resumes with the storage check.
				if (!ringtoneMenuEnabled) break;
				if (canWriteSettings())
				{
					checkStoragePermission(1, position);
					break;
				}
				requestWriteSettings(1, position);
				break;
			}
			case 2:
			{
				if (!notificationMenuEnabled) break;
				if (canWriteSettings())
				{
					checkStoragePermission(2, position);
					break;
				}
				requestWriteSettings(2, position);
				break;
			}
			case 3:
			{
				if (!alarmMenuEnabled) break;
				if (canWriteSettings())
				{
					checkStoragePermission(3, position);
					break;
				}
				requestWriteSettings(3, position);
				break;
			}
			// Shares the selected row rather than the playing track, falling back to "listening
			// to" the app title when the built text is empty.
			case 4:
			{
				if (!shareMenuEnabled) break;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String message = buildNowPlayingText(audioItem);
						if (message.length() == 0)
						{
							final String appTitle = AppTitle.getTitle(this, appTitleId);
							message = this.getString(R.string.listening_to, appTitle);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null) startActivity(intent);
				break;
			}
			// For a downloadable, non-live item, the track is downloaded and then played. A play
			// intent for AudioService carries the index, playlist id, manager prefix, title and a
			// PendingIntent that can reload the playlist file. Each PendingIntent gets a fresh
			// request code from RequestCodes.next(), so they do not replace one another. The bound
			// cache service starts the download directly; otherwise a DOWNLOAD intent with
			// AUTOPLAY true is sent.
			case 11:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						final int actionId = RequestCodes.next();
						final Playlist autoCacheList = playlist;
						final String title = audioItem.title;
						final Intent audioIntent = new Intent("cm.stRock.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("cm.stRock.extra.TRACK_INDEX", position);
						audioIntent.putExtra("cm.stRock.extra.PLAYER_TYPE", 0);
						if (autoCacheList != null) audioIntent.putExtra("cm.stRock.extra.PLAYLIST_ID", autoCacheList.id);
						audioIntent.putExtra("cm.stRock.extra.PLAYLIST_MANAGER_PREFIX", Audio545687_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) audioIntent.putExtra("cm.stRock.extra.TITLE", title);
						final Intent loadIntent = Audio545687_PlaylistManager.createLoadIntent(this, "Audio545687_playlist.json");
						final PendingIntent retryLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						audioIntent.putExtra("cm.stRock.extra.PLAYLIST_LOAD_INTENT", retryLoadIntent);
						final PendingIntent playIntent = PendingIntent.getService(this, actionId, audioIntent, 0);
						if (playIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true, playIntent);
							}
							else
							{
								final Intent urlIntent = new Intent("cm.stRock.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								urlIntent.putExtra("cm.stRock.extra.FROM_URI", audioItem.uri);
								urlIntent.putExtra("cm.stRock.extra.AUTOPLAY", true);
								urlIntent.putExtra("cm.stRock.extra.AUTOPLAY_INTENT", playIntent);
								startService(urlIntent);
							}
							getEventKey();
							getActivityTitleForAnalytics();
						}
						else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}
				}
				break;
			}
			// Queues the download without playing. Live streams and items that cannot be
			// downloaded are skipped.
			case 12:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.enqueueDownload(audioItem.uri);
						}
						else
						{
							final Intent urlIntent = new Intent("cm.stRock.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							urlIntent.putExtra("cm.stRock.extra.FROM_URI", audioItem.uri);
							urlIntent.putExtra("cm.stRock.extra.AUTOPLAY", false);
							startService(urlIntent);
						}
					}
					break;
				}
				break;
			}
			// Cancelling works only through a bound cache service; without one nothing is sent.
			case 13:
			{
				if (playlist != null)
				{
					if (cacheService != null)
					{
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
					}
					break;
				}
				break;
			}
			case 14:
			{
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			}
			case 15:
			{
				playTrack(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			}
			// Pauses only when this row is the current track of the playlist the service is
			// playing. Other rows are left alone.
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				break;
			}
			// For the playing row the service seeks to 0 and any cached progress is reset. For
			// other rows only the cached progress is reset, which needs the cache service. The
			// rows are redrawn only when something was reset.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setProgress(playlist.getItemUri(position), 0);
						isHandled = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(position), 0);
						isHandled = true;
					}
					if (isHandled)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					break;
				}
				break;
			}
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// unbound.
			case 19:
			{
				if (playlist == null) break;
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(audioItem.uri);
					}
					else
					{
						final Intent urlIntent = new Intent("cm.stRock.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						urlIntent.putExtra("cm.stRock.extra.FROM_URI", audioItem.uri);
						startService(urlIntent);
					}
					break;
				}
				break;
			}
			// Stores the item and opens progress dialog 3. onPrepareDialog for code 3 reads
			// pendingItem and starts the fetch.
			case 6:
			{
				if (playlist != null)
				{
					final AudioItem track = playlist.getItem(position);
					if (track != null)
					{
						pendingItem = track;
						showDialog(3);
					}
					break;
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Any group handled above reports true, even when a disabled menu switch made it do
		// nothing.
		return true;
	}

	/**
	 * The group and index are stored first because the rationale dialog and the permission result
	 * come back asynchronously and need them. When the permission is already held, the sound is
	 * set at once and the pending request is cleared.
	 */
	private void checkStoragePermission(final int requestCode, final int target)
	{
		permissionRequestCode = requestCode;
		permissionRequestTarget = target;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface di, final int option)
					{
						switch (option)
						{
							// Any other button clears the pending request.
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The stored group number is used as the permission request code,
								// so onRequestPermissionsResult can map 1, 2 or 3 back to a
								// ringtone type.
								ActivityCompat.requestPermissions(Audio545687.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio545687.this.permissionRequestCode);
								break;
							}
							default:
							{
								Audio545687.this.permissionRequestCode = -1;
								Audio545687.this.permissionRequestTarget = -1;
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								Audio545687.this.permissionRequestCode = -1;
								Audio545687.this.permissionRequestTarget = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface di)
					{
						Audio545687.this.permissionRequestCode = -1;
						Audio545687.this.permissionRequestTarget = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else
		{
			// The permission is already held: group 1 sets a ringtone, group 2 a notification
			// sound, group 3 an alarm sound.
			switch (requestCode)
			{
				case 1:
				{
					setRingtone(target, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtone(target, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtone(target, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			permissionRequestTarget = -1;
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument. Dismissing
	 * without a button goes to cancelListener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Uses the target stored by checkStoragePermission. The pending state is cleared after every
	 * result, whether granted, denied or unrelated.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// grantResults can be empty when the request is interrupted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionRequestTarget, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(permissionRequestTarget, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		permissionRequestTarget = -1;
	}

	/**
	 * The positive button opens the system write-settings screen for this package with request
	 * code 50. onActivityResult picks up the stored group and index from there. Any other outcome
	 * clears them.
	 */
	private void requestWriteSettings(final int requestCode, final int target)
	{
		permissionRequestCode = requestCode;
		permissionRequestTarget = target;
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:cm.stRock"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						permissionRequestCode = -1;
						permissionRequestTarget = -1;
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequestCode = -1;
						permissionRequestTarget = -1;
						break;
					}
				}
			}
		};
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), okListener, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionRequestTarget = -1;
			}
		});
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Called by the info fetch listeners, possibly off the UI thread, so the dialog work is posted
	 * to uiHandler. The task and pending item are cleared at once. The runnable closes progress
	 * dialog 3, fills the info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
	{
		activeTask = null;
		pendingItem = null;
		if (uiHandler == null) return;
		uiHandler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(3);
				// StreamMetadata.empty() is compared by reference, so only that shared instance
				// counts as "no metadata".
				if (metadata != null && metadata != StreamMetadata.empty()) {
					final String lineSep = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0) {
						// With a song title from the stream, the item title is followed by a blank
						// line and then the song title.
						trackInfoTitle = audioItem.title + lineSep + lineSep + metadata.getSongTitle();
					}
					else {
						trackInfoTitle = audioItem.title;
					}
					// The five metadata lines (status, listeners, peak, maximum, bitrate) are
					// joined with the platform line separator. A non-zero streamStatus selects the
					// "online" text.
					final String statusLine = Audio545687.this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
					final String listenersLine = Audio545687.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
					final String peakLine = Audio545687.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners);
					final String maxLine = Audio545687.this.getString(R.string.metadata_max_listeners, metadata.maxListeners);
					final String bitrateLine = Audio545687.this.getString(R.string.metadata_bitrate, metadata.bitrate);
					final StringBuilder sb = new StringBuilder();
					sb.append(statusLine).append(lineSep).append(listenersLine).append(lineSep).append(peakLine).append(lineSep).append(maxLine).append(lineSep).append(bitrateLine);
					trackInfoShoutcast = sb.toString();
				}
				else {
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are cleared, so onPrepareDialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				// A fresh info dialog starts at the top; only a restored one reuses the saved
				// offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				hasNewHtml(audioItem.uri);
			}
		});
	}

	/**
	 * False for a null URI or one equal to lastBadHtml. The code 3 branch then shows the dialog
	 * with empty metadata instead of fetching the URI again.
	 */
	private boolean hasNewHtml(final String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(final int code)
	{
		switch (code)
		{
			case 2:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
			case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch task and forgets the pending
				// item, so no info dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (activeTask == null) return;
						activeTask.cancel(true);
						activeTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				});
				return progressDialog;
			}
			default:
			{
				return super.onCreateDialog(code);
			}
		}
	}

	@Override
	protected void onPrepareDialog(final int code, final Dialog dialog)
	{
		super.onPrepareDialog(code, dialog);
		// Each section below is shown when its text is non-empty. Otherwise it is hidden
		// together with its heading and line (GONE), so empty fields leave no gap.
		if (code == 2 && showingTrackInfo && trackInfoView != null) {
			final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleTextView.setText(trackInfoTitle);
				}
				else {
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}
			final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            final View albumLineView = trackInfoView.findViewById(R.id.album_line);
			final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            final View yearLineView = trackInfoView.findViewById(R.id.year_line);
			final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout, when the description's height
					// is known and the saved offset can be reached.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post((Runnable) new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (code == 3) {
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (!audioItem.trackType.isLiveStream()) {
					pendingItem = audioItem;
					final AudioPrepareListenerAlt loadListener = new AudioPrepareListenerAlt(this, audioItem);
					if (audioItem.isAsset()) {
						activeTask = new AssetInfoTask(loadListener);
						try {
							// Example: asset folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
							// With no folder, the URI is used as the path alone.
							final String folderName = playlist.assetFolder;
							String filePath;
							if (folderName != null && !"".equals(folderName)) {
								filePath = folderName + "/" + audioItem.uri;
							}
							else {
								filePath = audioItem.uri;
							}
							((AssetInfoTask)activeTask).execute(new AssetFileDescriptor[] { this.getAssets().openFd(filePath) });
						}
						catch (IOException e) {
							e.printStackTrace();
							activeTask = null;
							pendingItem = null;
							if (uiHandler != null) uiHandler.post(new AudioRetryRunnableAlt(this, audioItem));
						}
					}
					else {
						activeTask = new ExtractInfoTask(loadListener);
						((ExtractInfoTask)activeTask).execute(new String[] { audioItem.uri });
					}
				}
				else {
					if (hasNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						final AudioLoadListenerAlt streamListener = new AudioLoadListenerAlt(this, audioItem);
						activeTask = new RemoteInfoTask(streamListener);
						((RemoteInfoTask)activeTask).execute(new String[] { audioItem.uri });
					}
					else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
			}
			else if (uiHandler != null) {
				uiHandler.post(new AudioTrackInfoErrorRunnableAlt(this));
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		// 50 is the request code used by requestWriteSettings. If the permission is now granted
		// and a request is still pending, the flow continues with the storage check. Otherwise the
		// pending request is dropped.
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				if (permissionRequestCode != -1 && permissionRequestTarget != -1)
					checkStoragePermission(permissionRequestCode, permissionRequestTarget);
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestTarget = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean isCellularPhone()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and, for ringtones, a telephony-capable device. Each failure shows its own message.
	 * On success, SetRingtoneService receives the item, asset folder and type, and reports back
	 * through SetRingtoneReceiver.
	 */
	private void setRingtone(final int index, final int type)
	{
		if (Audio545687.isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) item = playlist.getItem(index);
				if (item != null)
					if (item.trackType.isLiveStream())
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("cm.stRock.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("cm.stRock.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("cm.stRock.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return this.getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return this.getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return this.getString(R.string.alarm_sound);
			}
			default:
			{
				// Only the ringtone types passed from checkStoragePermission and
				// onRequestPermissionsResult are valid.
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
	 * three are empty. The result is wrapped in the "listening to" string, even when the message
	 * is empty.
	 */
	private String buildNowPlayingText(final AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String trackArtist = item.artist;
				final String trackAlbum = item.album;
				final String trackYear = item.year;
				final boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				final boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				final boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += trackArtist;
						if (hasAlbum) title += ", " + trackAlbum;
						if (hasYear) title += ", " + trackYear;
					}
					else if (hasAlbum)
					{
						title += trackAlbum;
						if (hasYear) title += ", " + trackYear;
					}
					else if (hasYear) title += trackYear;
					title += ")";
				}
				// Example: title "Aria", artist "Bach" and year "1724" give "Aria (Bach,
				// 1724)". For a remote item, a space and the path follow. With no title, the path
				// alone is used.
				message = item.isUrl() ? ((title.length() > 0) ? (title + " ") : title) + item.uri : title;
			}
			else if (item.uri != null && item.uri.length() > 0)
				message = item.uri;
		}
		return this.getString(R.string.listening_to, message);
	}

	@Override
	public void onClick(final View v)
	{
		if (v != null)
		{
			final int resId = v.getId();
			// Play sends the playlist's current index, or 0 without a playlist, and resumes from
			// the service's own position handling. Pause and stop just send their actions.
			if (resId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("cm.stRock.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("cm.stRock.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (resId == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (resId == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (resId == R.id.prev)
			{
				// While the service plays this playlist, previous and next go through the service.
				// Otherwise only the activity's current index moves and the rows are redrawn, with
				// no playback.
				if (isPlayingCurrentPlaylist())
				{
					final Intent commandIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(commandIntent);
				}
				else if (playlist != null)
				{
					playlist.movePrevious();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (resId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					final Intent commandIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(commandIntent);
				}
				else if (playlist != null)
				{
					playlist.moveNext(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (resId == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
			else if (resId == R.id.indicator_repeat)
			{
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Before the menu exists, the request is only recorded, and onCreateOptionsMenu starts the
	 * spinner once refreshItem is set.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// The service is reached through the binder's reference. A paused service on this
			// playlist restarts the time blink.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.PlayerState.Paused)
					if (blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null && audioService != null)
			{
				final Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given the activity's playlist.
				// When the service already plays the same playlist, the activity adopts the
				// service's instance, so both share the current index and state.
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(currentPlaylist);
					}
				}
				// A pending auto-play or play request is served now that the service exists, and
				// both are cleared.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playPending = false;
				}
				else if (playPending)
				{
					playTrack(0);
					playPending = false;
				}
			}
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			// Switches the service to the "audio_cache.dat" file and then calls
			// mergeAndDeleteCache with this activity's own cache file name.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio545687_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Clearing cacheBound and cacheHandle leaves cacheService set, so later actions still
			// use it.
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Each BlinkTimer tick flips the current time view between VISIBLE and INVISIBLE.
	 * stopTimeBlink stops it and leaves the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					// INVISIBLE keeps the view's space so the controls don't shift
					// while it blinks.
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once a second and reschedules itself only while the service is
	 * playing. It stops when playback stops or onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * The seek bar is looked up on every call. Without a service playing this playlist, the bar
	 * shows the idle state: disabled, zero times, "no track" title. Otherwise the maximum is set
	 * to the duration, the times are filled, and the progress loop starts if playing.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService == null || !isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(this.getString(R.string.no_track));
			stopTimeBlink();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.hasCurrentTrack())
		{
			seekBar.setMax(audioService.getDuration());
			// The title is rewritten only when the view was dropped or shows nothing or "no
			// track", so an error message set by a broadcast stays visible.
			if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());
			final int pos = audioService.getCurrentPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			final int duration = audioService.getDuration();
			if (duration != -1)
				setTotalTimeText(TimeFormatter.format(duration));
			else
				setTotalTimeText("0:00");
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
		else
		{
			seekBar.setProgress(0);
		}
		// The listener is set again on every refresh. Only user drags seek, and only when this
		// playlist is the one the service plays. Otherwise just the time label follows the thumb.
		seekBar.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener)new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				if (!fromUser) return;
				if (audioService == null) return;
				if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			}
			@Override
			public final void onStartTrackingTouch(final SeekBar seekBar) {}
			@Override
			public final void onStopTrackingTouch(final SeekBar seekBar) {}
		});
		setPlayPauseVisibility(audioService.isPlaying());
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver start an expansion.
	 */
	private void requestPlaylistLoad(final long maxAge)
	{
		final Intent loadIntent = new Intent("cm.stRock.Audio545687.PlaylistManager.action.LOAD", null, this, Audio545687_PlaylistManager.class);
		loadIntent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", "Audio545687_playlist.json");
		loadIntent.putExtra("cm.stRock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	private void requestPlaylistSave()
	{
		final Intent saveIntent = new Intent("cm.stRock.Audio545687.PlaylistManager.action.SAVE", null, this, Audio545687_PlaylistManager.class);
		saveIntent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", "Audio545687_playlist.json");
		// The playlist is handed to the manager before the SAVE intent, so the service saves this
		// instance.
		Audio545687_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void setPlayPauseVisibility(final boolean playing)
	{
		// Pause shows only when playing and the service is on this playlist. In every case exactly
		// one of the two buttons is visible.
		final boolean track = playing && isPlayingCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (track) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (track) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateShuffleButton(final Playlist.ShuffleMode mode)
	{
		// SHUFFLE keeps the current icon and only switches to the primary colour. Every other mode
		// resets the icon and uses the secondary colour.
		final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicatorShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatButton(final Playlist.RepeatMode repeatMode)
	{
		final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// The second setColorFilter replaces the first, so the primary colour is the one
				// that shows.
				case ALL_TRACKS:
				{
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicatorRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so quick repeated taps replace its text instead of queueing
			// several.
			if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * These setters look their view up once and cache it. The title setter stores statusText even
	 * when no view is found, so the text is still saved.
	 */
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void stopTimeBlink() {
		// Stops the blink only when the time view has been found, and leaves it visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCachedFileAvailable(final String fileName)
	{
		// True only when a cache service is bound, the name is non-empty, and the resolved file
		// exists on disk.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	// Carries the service's current track and state over to a newly loaded playlist and hands it to the service.
	private void syncServicePlaylist(final Playlist target)
	{
		if (audioService == null || target == null) return;
		final Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null)
		{
			Playlist.checkState();
			// The index is reconciled only when the service's playlist no longer matches the
			// activity's but is the same playlist as the target. The service's index is kept when
			// it points at the service's current item. Example: service index 2 holds item Y while
			// X is playing, and the target has X at 4, so the target's index becomes 4. If X is
			// not found, the search falls back to its URI.
			if (!currentPlaylist.matches(playlist))
			{
				// A service playing a different playlist keeps it; the target is not handed over.
				if (!currentPlaylist.isSamePlaylist(target)) return;
				int index = currentPlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
				{
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = target.indexOf(currentItem);
						if (index == -1)
						{
							index = target.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						index = -1;
					}
				}
				if (target.isValidIndex(index)) target.setCurrentIndex(index);
			}
			// The player state is copied even when no index was reconciled. The target then
			// replaces the service's playlist from position 0.
			target.playerState = audioService.getState();
		}
		audioService.setPlaylist(target);
		audioService.startPosition = 0;
	}

	/**
	 * Shows the result reported by SetRingtoneService. A missing type extra defaults to
	 * TYPE_RINGTONE, and any other unknown value makes getRingtoneTypeName throw.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final AudioItem item = intent.getParcelableExtra("cm.stRock.SetRingtoneService.AUDIO_ITEM");
			final String title = item != null ? item.title : "";
			final String typeName = getRingtoneTypeName(intent.getIntExtra("cm.stRock.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
			if ("cm.stRock.SetRingtoneService.RINGTONE_SET".equals(action)) {
				Toast.makeText(Audio545687.this, getString(R.string.ringtone_set, title, typeName), Toast.LENGTH_LONG).show();
			}
			else if ("cm.stRock.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio545687.this, getString(R.string.unable_to_set_ringtone, title, typeName), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Turns the manager's broadcasts into UI updates. LOADED and EXPANDED adopt the manager's
	 * playlist with the current modes, sync it into the service and redraw. NOT_LOADED starts an
	 * expansion. SAVED needs nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("cm.stRock.Audio545687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the
				// playlist the activity had before the load.
				boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio545687_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					// A freshly loaded playlist is saved straight back, so the manager's file
					// holds it together with the current modes.
					requestPlaylistSave();
					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
						if (blinkTimer != null) blinkTimer.start();
				}
			}
			else if ("cm.stRock.Audio545687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("cm.stRock.Audio545687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Audio545687_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
			}
			else if ("cm.stRock.Audio545687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if (!"cm.stRock.Audio545687.PlaylistManager.broadcast.ERROR".equals(action)) {
			}
			else {
				// A status name that is not a PlaylistStatus makes valueOf throw. Only
				// ERROR_EXPANDING changes the UI, by stopping the spinner.
				final String statusName = intent.getStringExtra("cm.stRock.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING: {
							return;
						}
						case ERROR_LOADING: {
							return;
						}
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 * STATE_CHANGED updates the buttons, time, blink and title for each state and then redraws the
	 * rows so their playing markers follow.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("cm.stRock.broadcast.STATE_CHANGED".equals(action))
			{
				final String playerState = intent.getStringExtra("cm.stRock.extra.STATE");
				intent.getIntExtra("cm.stRock.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw.
				switch (AudioService.PlayerState.valueOf(playerState))
				{
					case Playing: {
						refreshPlayerUi();
						setPlayPauseVisibility(true);
						stopTimeBlink();
						break;
					}
					case Stopped:
					{
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						setPlayPauseVisibility(false);
						stopTimeBlink();
						// On stop, a real track title is blanked, while a "no track" title is left
						// as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					case Paused:
					{
						setPlayPauseVisibility(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					}
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisibility(true);
						stopTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("cm.stRock.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped while no seek bar is cached.
				if (seekBar == null) return;
				final int seekPosition = intent.getIntExtra("cm.stRock.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else if ("cm.stRock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newText = intent.getStringExtra("cm.stRock.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". A non-empty text that arrives after a stop is
				// blanked if a title other than "no track" is already shown.
				if (newText == null || newText.length() == 0)
				{
					newText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							newText = "";
				}
				setTrackTitle(newText);
			}
			else if ("cm.stRock.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("cm.stRock.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("cm.stRock.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Runs through the playlist in the background and brings each tracked cache entry into line
	 * with the cache settings, the files on disk and the player state. It returns true if anything
	 * changed, so onPostExecute redraws the rows. The activity field must be set before execute,
	 * because doInBackground reads its fields without a null check.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask
	{
		Audio545687 activity;

		@Override
		protected final void onCancelled() {
			return;
		}

		@Override
		protected final void onPostExecute(final Object object) {
			final Boolean didUpdate = (Boolean) object;
			if (!isCancelled() && didUpdate) {
				if (activity.recyclerView == null) {
					return;
				}
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = activity.playlist;
			boolean didUpdate = false;
			if (playlist != null && activity.cacheService != null) {
				final boolean isCacheEnabled = CacheSettings.isKeepCachedEnabled();
				final boolean isAutoCacheEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// Only the service's current item can be active, and only when the service
					// plays this playlist. Otherwise AudioItem.empty() is used, which no row
					// should match.
					final boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem activeTrackItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						final String uri = item.uri;
						final boolean isActive = item.isSameItem(activeTrackItem);
						if (activity.cacheService.isTracked(uri)) {
							final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A pinned entry is unpinned when caching is off or its file is gone.
							// A downloaded entry is pinned when the file is present and caching is
							// on, and reset to NONE otherwise.
							if (cacheItem.pinned) {
								if (!(isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setPinned(uri, false);
									didUpdate = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setPinned(uri, true);
								}
								else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								didUpdate = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, queued entries for downloadable, non-live
							// items are queued with the service again.
							if (isAutoCacheEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.trackType.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isActive)) {
								activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
								didUpdate = true;
							}
						}
						if (!isPlaying || !isActive) {
							continue;
						}
						// The active row's cache state follows the player: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other player state leaves it
						// unchanged.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
							}
							else {
								activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
							}
						}
						else {
							if (!activity.audioService.isPaused()) {
								continue;
							}
							activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
						}
						didUpdate = true;
					}
				}
				else {
					// Without a service only the pinned and downloaded entries are reconciled;
					// player states are left alone.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						final String uri = item.uri;
						if (activity.cacheService.isTracked(uri)) {
							final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.pinned) {
								if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setPinned(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isCacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setPinned(uri, true);
								}
								else {
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							didUpdate = true;
						}
					}
				}
			}
			return didUpdate;
		}
	}
}
