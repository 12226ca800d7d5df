/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the player bar, rows and menus in step with the service. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio545685_PlaylistManager, which is started by intents and answers through local broadcasts.
 * onStart binds the service and registers three local receivers, and onStop undoes both, so
 * callbacks arrive only between those two calls. Most UI choices hinge on isPlayingThisPlaylist.
 * Context-menu actions set ringtones after permission round trips, share text, show track details
 * in managed dialogs and forward downloads to AudioCacheService.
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
import android.support.v4.view.MenuItemCompat;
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
 * An activity showing a list of songs for playback.
 */
public class Audio545685 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {
    private static boolean debugEnabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the current theme
     * matches "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Name of the file the playlist manager reads, writes and expands into. Load, save, expand and
     * the reload intent of the download-and-play action all pass this same name, so changing it
     * here moves them together.
     */
    private static final String FILENAME_PLAYLIST = "Audio545685_playlist.json";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the request codes 1 to 3, which the ringtone, notification and alarm
     * storage-permission requests use.
     */
    private static final int REQUEST_WRITE_SETTINGS_APP_SETTINGS = 50;

    // UI elements
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row, and by the "go to current track" menu item to scroll.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained in onCreate and needed before onStart, which registers its three receivers through
     * it, so they hear only broadcasts sent with LocalBroadcastManager inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Play and pause are looked up lazily and kept; updatePlayPauseButtons looks them up again
     * while still null and keeps one of the pair visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Cached seek bar; onStop sets it to null, and updatePlayerUi finds it again on every call, so
     * a view from before the stop is not reused.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view; onStop and playTrackAt set it to null, which also makes the next
     * updatePlayerUi replace the title with the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * -1 means not looked up yet; onCreate fills it from AppTitle.getTitleId, and both share
     * actions use it for the fallback "listening to" text.
     */
    int appTitleId = -1;

    // Menus
    private MenuItem refreshMenuItem;           // refresh button
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once it has the item. Saved and restored with the
     * instance.
     */
    private boolean refreshInProgress;          // when to start refresh animation
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from the same
     * expandable test that sets playlistExpandable.
     */
    private boolean needRefreshAction;          // whether the refresh action is shown

    // Pending permission request
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest, holds the track position and the request type (1
     * ringtone, 2 notification, 3 alarm) across the permission dialog or the settings screen. -1
     * in either means nothing is pending; the dialog, permission-result and settings-result paths
     * reset both to -1.
     */
    private int pendingPermissionTrack = -1;

    // Colors
    private int toolbarColor;
    /**
     * Tint for play, pause, previous, next, the title and both time texts; replaced by
     * applyToolbarColors, which onCreate calls with -1 and onToolbarSwatchReady calls again with a
     * palette colour.
     */
    private int primaryTint = 0xDFFFFFFF;
    /**
     * Dimmer tint for the shuffle and repeat indicators while their mode is off; derived from
     * primaryTint through the toolbar theme, or equal to it when no toolbar theme is set.
     */
    private int secondaryTint = 0xDFFFFFFF;

    // Blink timer
    private boolean timerToggle = false;

    // Audio service
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected; onServiceDisconnected and onStop leave it as it
     * is and only onDestroy clears it, so code reading it checks for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * True only after cacheServiceConnection has connected. When audioCacheService is null, the
     * cache actions start AudioCacheService with an intent instead of calling it.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop so a background pass over the playlist does not keep running
     * after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Dropped together with the cache service binding when it disconnects.
     */
    private CacheHandle trackInfoDialogState;

    // Handler
    private final Handler uiHandler = new Handler();

    // Menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * All these flags start true and nothing here changes them; onCreateItemContextMenu and
     * onContextItemSelected both test them, so clearing one both hides its menu entry and ignores
     * it if chosen.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item stays on the toolbar with an icon; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean shareActionVisible = true;

    // Current track
    private Playlist playlist;

    // Loading/reloading
    private boolean retainedForConfigChange;
    /**
     * Whether the resource arrays describe a playlist that the manager must load or expand; it
     * decides the reload in onRestart and the save in onStop. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both a playlist and the service are present; onCreate
     * clears it, and every auto-play path clears it after use.
     */
    private boolean pendingPlaylistAutoPlay;
    /**
     * Vertical scroll of the track-info dialog, saved and restored so the description stays where
     * the user left it across recreation.
     */
    int trackInfoScrollY;
    /**
     * Display rotation read in onCreate; stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    // Track to play once the playlist is ready
    private int autoPlayTrack = -1;

    // Toast message
    private Toast messageToast = null;

    // Get Track Info
    AudioItem pendingTrackInfoItem;
    /**
     * True while the track-info dialog (id 2) is up; its OK button and its cancel both clear it.
     * It is saved, so onCreate can tell a dialog was open and pass a zero max age to the playlist
     * load.
     */
    boolean showingTrackInfo;
    /**
     * Custom view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    /**
     * Background task reading the selected track's details; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and nulled when its result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by hasNewText against a stream's uri; saved and restored under the key
     * "LastBad7Html". Declared volatile so a write made on another thread is seen on the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle, stored even when no title view was found; saved so a
     * recreated activity shows the same text, and compared with the no_track string to decide
     * whether to replace it.
     */
    private String statusText;
    /**
     * Detail fields shown by dialog 2. showTrackInfo fills them for streams and the track-info
     * listener in onPrepareDialog fills them for files; all are saved in instance state so a
     * recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * On connect it takes the service, refreshes the player bar, then reconciles playlists: if the
     * service already holds a non-empty playlist that isSamePlaylist with this one, the activity
     * adopts the service's instance; otherwise the activity's playlist is handed to the service. A
     * pending auto-play is then started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder; serviceRef.get() can give null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the reconciliation below, so it compares the activity's own playlist
            // with the service's.
            updatePlayerUi();

            // A track paused on this playlist makes the current time blink; stopTimeBlink ends it
            // when play resumes or stops.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressTimer != null) {
                    progressTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Adopting the service's object means the adapter, the activity and the
                    // service share one current index and player state, so row highlights follow
                    // what the service plays.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;

                        // Zeroes the start position and turns auto-resume off, the same pair
                        // playTrackAt sets before a play request.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it takes the activity's.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit AutoPlayTrack from the launching intent wins over
                // pendingPlaylistAutoPlay; both are cleared so neither fires again from
                // refreshPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;

                    pendingPlaylistAutoPlay = false;
                }
                else if (pendingPlaylistAutoPlay) {
                    playTrackAt(0);

                    pendingPlaylistAutoPlay = false;
                }
            }

            // Redrawn last, once the service is known, because getShuffleMode and getRepeatMode
            // can fall back to the service's modes.
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same ServiceBinder pattern as the audio connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switches the cache service to "audio_cache.dat" first, then calls
            // mergeAndDeleteCache with this activity's own cache file name.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio545685_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Drops the dialog cache handle together with the binding.
            cacheServiceBound = false;
            trackInfoDialogState = null;
        }
    };

    /**
     * Each tick flips timerToggle and shows or hides the current-time text, so the time blinks
     * while paused; a tick does nothing while the view has not been found.
     */
    private BlinkTimer progressTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (timerToggle) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        timerToggle = !timerToggle;
                    }
                }
            });

    /**
     * Polls the service position and updates the seek bar and current time. It reschedules itself
     * one second later only while the service is playing, so the loop ends on its own after pause
     * or stop; updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Update progress bar
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    // -1 from getCurrentPosition means no position; the text then shows 0:00, and
                    // the bar receives -1, which SeekBar keeps within its 0-to-max range.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reports a reachable parent only when themeChecker matches the current theme against
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.matches(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545685_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Restores dialog, title and menu state, reads the auto-play extra, then picks the playlist
     * source: if the manager is already loading or expanding, the activity waits for its
     * broadcast; if the arrays are expandable, it asks the manager to load the saved file;
     * otherwise it builds the playlist from the resource arrays at once. Finally it sets the
     * volume stream, the ad, the rotation and the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545685_activity_title);

        // Runs before any saved title is restored, because setTrackTitle looks up the title view
        // inside the controls the ViewStub inflates.
        initializeControls();

        if (appTitleId == -1) {
            appTitleId = AppTitle.getTitleId(this);
        }

        // True when a track-info request was in progress at save time; together with
        // showingTrackInfo it forces a zero max age on the load below.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                haveTrackInfo = true;
            }

            // Restore track info fields
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status text back into the player bar.
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only AutoPlayTrack requests an auto-play from onCreate; the whole-list flag starts
        // false.
        pendingPlaylistAutoPlay = false;

        // A load or expand is already under way, so no new request is sent; the answer arrives
        // through PlaylistManagerReceiver.
        if (Audio545685_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start the expandable test is made here; after recreation the saved flags
            // are kept instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio545685_track_types,
                                R.array.Audio545685_track_files);
            }

            // Only an expand shows the refresh spinner; a plain load does not.
            if (Audio545685_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // Manager is not loading or expanding; is the playlist internally expandable?
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio545685_track_types,
                            R.array.Audio545685_track_files);
            if (playlistExpandable) {
                // Yes, load from manager
                needRefreshAction = true;

                // Max age handed to the manager: one day is 1 * 24 * 60 * 60 * 1000 = 86,400,000
                // ms, but 0 is passed when a track-info dialog was showing or pending.
                final long maxAgeMillis = showingTrackInfo || haveTrackInfo
                        ? 0L
                        : 1 * 24 * 60 * 60 * 1000L;     // 1 day
                loadPlaylistWithMaxAge(maxAgeMillis);
            }
            else {
                // No, use internal data
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio545685/playlist_0";
                final Playlist.PlaylistBuilder loadedBuilder = builder.loadTracks(this,
                        R.array.Audio545685_track_files,
                        R.array.Audio545685_track_titles,
                        R.array.Audio545685_track_descriptions,
                        R.array.Audio545685_track_types);
                loadedBuilder.fileMode = Playlist.FileMode.AUTOMATIC;
                // Modes come from saved preferences through getShuffleMode and getRepeatMode, so
                // the user's last choice applies to the new list.
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.sourceId = getClass().getName();
                playlist = loadedBuilder.build();

                // Creates the adapter; while the service is not bound yet, refreshPlaylistAdapter
                // skips auto-play and onServiceConnected performs it instead.
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // layout ad
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);

        // remember the current display rotation
        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay may return null here, in which case the rotation stays -1.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means take the primary colour from the toolbar theme; onToolbarSwatchReady may later
        // pass a palette colour.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the music controls from their ViewStub, wires the six control buttons to onClick
     * and sets up the track list with a LinearLayoutManager. Called from onCreate after the layout
     * is in place.
     */
    private void initializeControls() {
        // Set up music controls
        final ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        // A ViewStub removes itself from the hierarchy when it inflates, so a later lookup finds
        // null and inflation is skipped.
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id set in its own layout.
            music_controls.setInflatedId(View.NO_ID);

            if (music_controls.inflate() == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        // Buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        final ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Layout the list of tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // full layout pass on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Picks the primary tint (-1 reads the toolbar theme's primary text colour, anything else is
     * used as given), derives the secondary tint from the toolbar theme, then tints the player
     * controls: transport buttons and texts get the primary tint, the shuffle and repeat
     * indicators the secondary one.
     */
    private void applyToolbarColors(int _primaryToolbarColor) {
        if (_primaryToolbarColor == -1) {
            // Use color from theme
            final int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar_theme attribute, primaryTint keeps its previous value.
            if (toolbarThemeId != 0) {
                primaryTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeContext(this, toolbarThemeId));
            }
        }
        else {
            // Use color from palette
            primaryTint = _primaryToolbarColor;
        }

        // Both tints are equal when no toolbar theme exists.
        secondaryTint = primaryTint;

        // compute a secondary tint color
        final int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarThemeId), primaryTint);
        }

        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryTint);
        }

        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryTint);
        }

        final ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start dim here; updateShuffleButton and updateRepeatButton switch
        // them to the primary tint when a mode is on.
        final ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryTint);
        }
    }

    /**
     * Palette callback: a toolbarColor other than -1 is stored and painted behind the music
     * controls, and primaryColor goes to applyToolbarColors, where -1 again means the theme
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // apply to window chrome
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            final LinearLayout viewHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (viewHolder != null) {
                viewHolder.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    /**
     * Lower-cases the activity type "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds AudioService with the START action, registers the three local
     * receivers, then refreshes the player bar. Each step checks its flag or field first, so a
     * repeated onStart neither binds nor registers twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind audio service so we can control playing audio
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again; onStop clears it.
            serviceBinding = true;
            final Intent audioServiceIntent = new Intent("cm.stRock.audio.action.START",
                    null, this, AudioService.class);
            audioServiceIntent.putExtra("cm.stRock.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // audioServiceConnection.
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register service callback listener
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless the service is on this playlist.
            final IntentFilter intentFilter = new IntentFilter("cm.stRock.broadcast.STATE_CHANGED");
            intentFilter.addAction("cm.stRock.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("cm.stRock.broadcast.POSITION_CHANGED");
            intentFilter.addAction("cm.stRock.broadcast.TRACK_CHANGED");
            intentFilter.addAction("cm.stRock.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register ringtone service callback listener
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService, reported to the user as toasts.
            final IntentFilter intentFilter = new IntentFilter("cm.stRock.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("cm.stRock.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register manager callback listener so it can load playlist
        if (playlistManagerReceiver == null) {
            // Answers from the playlist manager for the load, save and expand requests this
            // activity sends.
            final IntentFilter intentFilter = new IntentFilter("cm.stRock.Audio545685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("cm.stRock.Audio545685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("cm.stRock.Audio545685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("cm.stRock.Audio545685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("cm.stRock.Audio545685.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the current state at once; audioService may still hold the instance from before
        // the last stop, otherwise the bar is reset until the connection arrives.
        updatePlayerUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed from its source: an
     * EXPANDED status re-expands from the resource arrays, and a SAVED status reloads the saved
     * file with a one-day max age. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload the playlist if its age exceeds our limit.
        if (playlistExpandable) {
            // Ad state is reset only on this path, when an expandable playlist returns to the
            // front.
            AdHelper.reset();

            final PlaylistStatus status =
                    Audio545685_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Playlist is fully expanded so re-expand it
                expandPlaylist();
            }
            else {
                if (status == PlaylistStatus.SAVED) {
                    // Playlist is saved, but may be too old, so reload it
                    final long playlistMaxAge = 1 * 24 * 60 * 60 * 1000L;     // 1 day
                    loadPlaylistWithMaxAge(playlistMaxAge);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the first visible row and the player state to preferences each time the activity
     * leaves the front, so refreshPlaylistAdapter can scroll back to that row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance when the activity
        // is rebuilt for a configuration change.
        retainedForConfigChange = false;
    }

    /**
     * Shows the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // layout ad
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the cache sync task, unbinds the audio service, unregisters the three receivers,
     * drops cached views and stops the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio545685_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop cache synchronization task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service, also while a binding has not connected yet
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so the next lookups find fresh views; a null trackTitleView also makes
        // updatePlayerUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshInProgress, so no deferred spinner is left waiting for the menu.
        stopRefreshAnimation();
    }

    /**
     * Cancels the track-info task with interruption and drops the pending item and the service
     * reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being rebuilt for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match those read in onCreate, including the spelling "LastBad7Html".
     * The scroll offset is written only while dialog 2 shows with its view present; onCreate reads
     * it with a default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll view inside dialog 2's custom view.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save track info fields
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save action bar
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The playlist
     * settings (id, file mode, modes, source id) go through the manager's shared slot via
     * setCurrentPlaylist, the array ids and file name go as intent extras, and
     * SAVE_AFTER_EXPANDING asks it to store the result. PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status comes back and stops the spinner started here.
     */
    private void expandPlaylist() {
        // Expand the playlist using the PlaylistManager
        final Intent intent = new Intent("cm.stRock.Audio545685.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio545685_PlaylistManager.class);

        // Hand the playlist configuration (id and modes) to the manager
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the built-in playlist in onCreate.
        builder.id = "Audio545685/playlist_0";
        builder.fileMode = Playlist.FileMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.sourceId = getClass().getName();
        Audio545685_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("cm.stRock.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545685_track_files);
        intent.putExtra("cm.stRock.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545685_track_titles);
        intent.putExtra("cm.stRock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545685_track_descriptions);
        intent.putExtra("cm.stRock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545685_track_types);
        intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("cm.stRock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or hands the current playlist to the existing one, then
     * scrolls to the saved row. If the service is bound it consumes a pending auto-play,
     * AutoPlayTrack first, otherwise track 0 for pendingPlaylistAutoPlay; either way the request
     * is cleared, even when nothing was started.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity fills the first three arguments; it implements both adapter
                // callback interfaces.
                recyclerView.setAdapter(new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio545685)
                );
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll list to saved position
            restoreListPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Plays only when the service is stopped, or paused on a different playlist.
                    // For example, with the service paused on this playlist and AutoPlayTrack 3,
                    // nothing starts and the paused track keeps its place, while the request is
                    // still dropped below.
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    pendingPlaylistAutoPlay = false;

                } else if (pendingPlaylistAutoPlay) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrackAt(0);
                    }

                    pendingPlaylistAutoPlay = false;
                }
            }
        }
    }

    /**
     * Row tap handler called by the adapter; a negative position, such as RecyclerView.NO_POSITION
     * (-1), is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // This is the actual handler that plays an item when the user clicks on it
        playTrackAt(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position as current in the playlist, gets its item from the adapter and, when both
     * the item and the service exist, hands the whole playlist to the service and sends its play
     * action with TRACK_INDEX. Without a service only the current index changes.
     */
    private void playTrackAt(int position) {
        // Set new current track in playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // recyclerView is set in initializeControls, so it is present once onCreate has run.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null
                ? adapter.getItem(position)
                : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Start position zero and auto-resume off before the play request, as in
            // onServiceConnected.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // The service supplies its own play action name, and the intent targets the service's
            // class.
            final Intent audioIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Audio545685.this,
                    audioService.getClass());
            audioIntent.putExtra("cm.stRock.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Forces the next updatePlayerUi to show the new now-playing text.
            trackTitleView = null;

            // When not bound yet, the same intent is used to bind, and onServiceConnected then
            // refreshes the player bar; otherwise the bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat live in this named file, unlike the list position, which uses
        // getPreferences.
        return this.getSharedPreferences("cm.stRock.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, redraws the repeat indicator,
     * stores the mode's enum name under REPEAT_MODE and shows toastMessage when it is non-empty;
     * the options menu passes null, so it shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        // Save player mode for next time
        final SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            final SharedPreferences.Editor playerPrefsEdit = playerPrefs.edit();
            if (playerPrefsEdit != null) {
                playerPrefsEdit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next read of the preferences sees the new
                // mode.
                playerPrefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist, shuffling it when the mode is SHUFFLE,
     * then to the service's playlist; stores the name under PLAYLIST_MODE and shows an optional
     * toast, as setRepeatMode does.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service copy is shuffled again only when there is no activity playlist or
            // sharesOrderWith reports that it does not share the activity playlist's order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !currentPlaylist.sharesOrderWith(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleButton(shuffleMode);

        // Save player mode for next time
        final SharedPreferences playerPrefs = getPlayerPreferences();
        if (playerPrefs != null) {
            final SharedPreferences.Editor playerPrefsEdit = playerPrefs.edit();
            if (playerPrefsEdit != null) {
                playerPrefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                playerPrefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Preference first, then the playlist's mode, then the service's, then OFF. loadRepeatMode
     * returns null only when no preferences object is given, and its stored default is OFF, so on
     * a first run this yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                }
                else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same fallback order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Reads REPEAT_MODE with OFF's name as the default; Enum.valueOf throws
     * IllegalArgumentException when the stored text is not a constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences playerPrefs = getPlayerPreferences();
        return playerPrefs != null
                ? Playlist.RepeatMode.valueOf(
                playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL's name as the default; as in loadRepeatMode, a stored
     * name that is not a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences playerPrefs = getPlayerPreferences();
        return playerPrefs != null
                ? Playlist.ShuffleMode.valueOf(playerPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row stored by saveListPosition; getPreferences gives a file private to this
     * activity, and the row defaults to 0.
     */
    private void restoreListPosition() {
        final SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state name and current index,
     * in this activity's preferences. Nothing is stored before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // RecyclerView reports NO_POSITION when no row is fully visible, such as with an
            // empty list or a row taller than the list. That is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            final SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                final SharedPreferences.Editor stateEditor = state.edit();
                if (stateEditor != null) {
                    stateEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        stateEditor.putString("playerState", playlist.playerState.name());
                        stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    stateEditor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu and adjusts two items: share is pinned to the toolbar with its
     * icon or removed, and refresh is kept only when needRefreshAction holds. A spinner asked for
     * before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove share action if setting says it's not visible
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Need a refresh item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Picks up a refresh animation requested while the item did not exist yet.
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        }
        else {
            // No need for a refresh so get rid of any left over in the menu
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to a base-class overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries that match the current modes each time the menu opens: SEQUENTIAL
     * maps to "off" and any other shuffle mode to "on"; ONE_TRACK and ALL_TRACKS map to their own
     * entries and anything else to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            final SubMenu modeMenu = modeMenuItem.getSubMenu();
            if (modeMenu != null) {
                final MenuItem modeItem = modeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu modeMenu = repeatMenuItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectionId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                final MenuItem modeItem = modeMenu.findItem(selectionId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave result false, as do repeat choices when there is no playlist, so the
     * base class also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.goto_current_track:
                result = true;
                // isPlayingThisPlaylist ensures audioService is non-null before hasCurrentTrack is
                // called.
                if (isPlayingThisPlaylist() && audioService.hasCurrentTrack()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.stop:
                result = true;
                // Stop sends the service's stop action; without a service nothing happens.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Audio545685.this,
                            audioService.getClass()));
                }
                break;
            case R.id.refresh:
                result = true;
                // Stored first so the list can scroll back to the same row once the expanded
                // playlist arrives through refreshPlaylistAdapter.
                saveListPosition();     // do this before expandPlaylist
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                result = true;

                // Share text: with a current service track, the now-playing title wrapped in
                // listening_to, then the track URL for URL items; otherwise the playlist's current
                // item through buildListeningText; otherwise the app title. For now-playing text T
                // on a URL item with uri U, the text is listening_to(T), a space, then U.
                String listeningString = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningString = getString(R.string.listening_to, trackTitle);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (listeningString.length() > 0) {
                            listeningString += " ";
                        }

                        listeningString += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningString = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningString.length() == 0) {
                    listeningString = getString(R.string.listening_to,
                            AppTitle.getTitle(this, appTitleId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningString);
                startActivity(sendIntent);
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service exists, the activity has a playlist and isSamePlaylist matches
     * the service's; it says nothing about whether audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group id carries the action (6 details, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the row position, which onContextItemSelected reads back. Nothing is
     * added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                // Menu title.
                menu.setHeaderTitle(audioItem.title);

                // Get track info item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a telephony-capable device; see isPhone.
            if (ringtoneMenuEnabled && isPhone()) {
                // Set ringtone..
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                // Set notification sound
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                // Set alarm sound
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                // Share
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the group as the action and the item id as the row position. Each action case returns
     * true, even when its guard skipped the work; unknown groups and position -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The actual handler for when the user presses a context item
        final int position = item.getItemId();
        if (position == -1) {
            // No item
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            case 1:
                // Select as ringtone
                if (ringtoneMenuEnabled) {
                    // Cases 1 to 3 first need write access to system settings; when it is missing
                    // the user is sent to the settings screen and the request resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setAudioTypeWithPermission(1, position);
                    }
                    else {
                        // Request permission to write system settings
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                // Select as notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioTypeWithPermission(2, position);
                    }
                    else {
                        // Request permission to write system settings
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                // Select as alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioTypeWithPermission(3, position);
                    }
                    else {
                        // Request permission to write system settings
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // Share
                if (shareMenuEnabled) {
                    // Share text for the chosen row, falling back to the app title; a missing
                    // playlist or item is reported by toast and nothing is sent.
                    Intent intent = null;

                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppTitle.getTitle(this, appTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Get track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Saved in instance state, so a recreated progress dialog can restart the
                        // lookup.
                        pendingTrackInfoItem = audioItem;

                        // The dialog starts the background task that reads the track info.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play item
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    // Live streams and items that are not downloadable are skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the platform does not treat the play and load intents as one matching
                        // PendingIntent.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;

                        final Intent playIntent = new Intent("cm.stRock.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("cm.stRock.extra.TRACK_INDEX", position);
                        playIntent.putExtra("cm.stRock.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("cm.stRock.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("cm.stRock.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545685_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("cm.stRock.extra.TITLE", title);
                        }

                        // A reload request for the saved playlist file, wrapped as a PendingIntent
                        // inside the play intent.
                        final Intent loadIntent = Audio545685_PlaylistManager.createLoadIntent(this,
                                FILENAME_PLAYLIST);
                        playIntent.putExtra("cm.stRock.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Play intent to run once the download is done, created with flags 0.
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise
                            // AudioCacheService is started with the URI, autoplay on and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("cm.stRock.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("cm.stRock.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("cm.stRock.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("cm.stRock.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download item
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Queues a plain download without autoplay, directly or through a started
                        // service intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("cm.stRock.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("cm.stRock.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("cm.stRock.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Needs a bound cache service; otherwise nothing is cancelled.
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Play track
                playTrackAt(position);

                eventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Resume track
                playTrackAt(position);

                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause current track
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind act on the service only when the row is the current
                    // index of the playlist the service holds.
                    final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio545685.this,
                                audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop current track
                if (audioService != null && playlist != null) {
                    final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio545685.this,
                                audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Rewind track
                if (audioService != null && playlist != null) {
                    boolean dataSetChanged = false;

                    final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    // For the current track the service seeks to 0 and the cached progress is
                    // zeroed; for any other row only the cached progress is zeroed. The rows
                    // redraw when either happened.
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }

                        dataSetChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);

                        dataSetChanged = true;
                    }

                    if (dataSetChanged) {
                        final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached item
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            final Intent serviceIntent = new Intent("cm.stRock.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("cm.stRock.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
        }

        return true;
    }

    private void setAudioTypeWithPermission(final int requestType, final int position) {
        // Records the request for the later steps, then checks storage permission. Granted: types
        // 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, setRingtone runs and
        // the pending pair is cleared. Not granted: the permission is requested with the type as
        // request code, after a rationale dialog when the platform asks for one, and
        // onRequestPermissionsResult continues.
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = position;

        // Check for storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Prompt the user with a sensible message
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest is read at click time; it still
                                        // holds requestType unless another path reset it
                                        // meanwhile.
                                        ActivityCompat.requestPermissions(Audio545685.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel and any other button drop the pending request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);

                // Once the user approves (or denies) the permission request,
                // onRequestPermissionsResult will be called.
            }
        }
        else {
            // We already have permission.
            switch (requestType) {
                case 1:
                    // Set ringtone.
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // Set notification sound
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // Set alarm sound
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; backing out of
     * the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the types set in setAudioTypeWithPermission; on a grant the stored
     * track is set as that sound. A cancelled request delivers empty arrays and does nothing. The
     * pending pair is cleared for every code, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:     // set ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:     // set notification sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:     // set alarm sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:    // not for this activity
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // cleanup
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the pending pair and asks the user whether to open the system screen that lets this
     * app write settings; OK opens it for this package and onActivityResult resumes, while Cancel
     * or backing out clears the pair.
     */
    private void requestWriteSettings(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Approved, try it.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:cm.stRock"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_APP_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Not approved, clean up
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) write-settings access is not checked at run time, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Called with stream metadata. It clears the task and the pending item at once, then on the UI
     * thread closes the progress dialog, fills the detail fields and opens dialog 2. Artist, album
     * and year are blanked for streams.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata info) {
        metadataTask = null;

        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            // Posted through uiHandler, created with the activity, so the dialog calls run on the
            // UI thread.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Close progress dialog
                    removeDialog(3);

                    // Populate track info string
                    if (info != null && info != StreamMetadata.empty()) {
                        // With a song title, the title is the item title, a blank line, then the
                        // song title; for example "Radio X" and "Song" give "Radio X\n\nSong",
                        // since the line separator is "\n" on Android.
                        final String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title
                                    + newLine + newLine
                                    + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Status reads online when streamStatus is non-zero; the listener, peak,
                        // maximum and bitrate lines follow, one per line.
                        trackInfoShoutcast = getString(info.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners)
                                + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // Without metadata only the item title is shown and the stream section
                        // stays empty.
                        trackInfoTitle = audioItem.title;

                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // onPrepareDialog(2) fills dialog 2 from the fields set above.
                    showDialog(2);

                    hasNewText(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when uri is non-null and differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri qualifies.
     */
    private boolean hasNewText(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Id 2 inflates the details view and keeps it in trackInfoView; its OK button and cancel clear
     * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel stops the lookup
     * task and removes the dialog, so the next showDialog(3) builds a new one and runs
     * onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)       // custom view
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                final ProgressDialog pdialog = (ProgressDialog) dialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a task exists; cancel(true) may interrupt its background
                        // thread.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, and also when the framework restores managed dialogs after
     * recreation. For id 2 it fills the title and shows each optional section (artist, album,
     * year, stream, description) with its heading and divider only when its text is non-empty. For
     * id 3 it starts the lookup for pendingTrackInfoItem, or closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View view;

                // An empty title shows the track_has_no_title string.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, once the description has
                        // height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams get a remote lookup when hasNewText holds, otherwise empty metadata
                // right away, which shows the dialog with the title and description only.
                if (audioItem.trackType.isLiveStream()) {
                    if (hasNewText(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        RemoteInfoTask metaTask = new RemoteInfoTask(new AudioLoadListener(this, audioItem));
                        metadataTask = metaTask;
                        metaTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else {
                    // Files: the listener below fills the detail fields when the task reports,
                    // falling back to the item title when the read title is empty.
                    pendingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(String title, String artist, String album, String year) {
                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            // Close progress dialog
                            removeDialog(3);

                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(2);
                        }
                    };

                    // Assets are read through an AssetFileDescriptor; any other uri goes to
                    // ExtractInfoTask as a string.
                    if (audioItem.isAsset()) {
                        AssetInfoTask metaTask = new AssetInfoTask(listener);
                        metadataTask = metaTask;
                        try {
                            String proxy = audioItem.uri;
                            String assetFolder = playlist.assetFolder;
                            // The asset path is the uri, prefixed by the playlist's asset folder
                            // and "/" when a folder is set; for example folder "audio" and uri
                            // "a.mp3" give "audio/a.mp3".
                            String assetPath = assetFolder == null || assetFolder.equals("")
                                    ? proxy
                                    : assetFolder + "/" + proxy;

                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            metaTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ioex) {
                            ioex.printStackTrace();

                            // close the dialog
                            metadataTask = null;
                            // The fallback shows the dialog with empty metadata, which also closes
                            // the progress dialog.
                            pendingTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        ExtractInfoTask metaTask = new ExtractInfoTask(listener);
                        metadataTask = metaTask;
                        metaTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no pending item the progress dialog is closed after this prepare call
                // returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Return from the write-settings screen: if writing is now allowed and a request is pending,
     * it moves on to the storage-permission step; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_APP_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setAudioTypeWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                // Cleanup
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when there is no TelephonyManager or its phone type is anything but PHONE_TYPE_NONE; a
     * device without a phone radio reports NONE and gets false.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks external storage, the playlist and the position, then hands the item, the asset
     * folder and the sound type to SetRingtoneService; each failed check shows a toast naming the
     * problem. The outcome comes back through SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        AudioItem audioItem = null;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    // Live streams cannot be set as any sound, and without phone support only the
                    // ringtone type is refused; notification and alarm sounds still go ahead.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio545685.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("cm.stRock.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("cm.stRock.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("cm.stRock.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to label strings; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String ringtoneTypeLabel = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeLabel;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Builds the share text: the title, then a parenthesised list of the non-empty artist, album
     * and year joined by ", ", then the uri for URL items; with no title, just the uri. The result
     * is wrapped in listening_to. For title "Song", artist "A", no album and year "1999", the
     * inner text is "Song (A, 1999)".
     */
    private String buildListeningText(AudioItem item) {
        String tweet = "";

        if (item != null) {
            final String trackDisplayTitle = item.title;
            if (trackDisplayTitle != null && trackDisplayTitle.length() > 0) {
                final String trackArtist = item.artist;
                final String trackAlbum = item.album;
                final String trackYear = item.year;
                final boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                final boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                final boolean hasYear = trackYear != null && trackYear.length() > 0;

                tweet = trackDisplayTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    tweet += " (";
                    if (hasArtist) {
                        tweet += trackArtist;
                        if (hasAlbum) {
                            tweet += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            tweet += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        tweet += trackAlbum;
                        if (hasYear) {
                            tweet += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        tweet += trackYear;
                    }
                    tweet += ")";
                }

                if (item.isUrl()) {
                    if (tweet.length() > 0) {
                        tweet = tweet + " ";
                    }
                    tweet = tweet + item.uri;
                }
            }
            else {
                final String trackProxy = item.uri;
                if (trackProxy != null && trackProxy.length() > 0) {
                    tweet = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, tweet);
    }

    /**
     * Play sends the play action for the playlist's current index (0 without a playlist); previous
     * and next go to the service when it holds this playlist and otherwise only move the local
     * current index; the shuffle indicator toggles, and the repeat indicator cycles OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the index in the intent is applied.
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio545685.this, audioService.getClass());
                    intent.putExtra("cm.stRock.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("cm.stRock.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio545685.this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio545685.this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // Currently playing or paused --> skip to previous item
                    startService(new Intent(audioService.getPreviousAction(), null, Audio545685.this,
                            audioService.getClass()));
                }
                else {
                    // Not playing --> step back one track
                    if (playlist != null) {
                        // Redrawing the rows moves the highlight to the new current index.
                        playlist.movePrevious();
                        final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Currently playing or paused --> skip to next item
                    startService(new Intent(audioService.getNextAction(), null, Audio545685.this,
                            audioService.getClass()));
                }
                else {
                    // Not playing --> advance track
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the refresh item present, its action view becomes an indeterminate progress layout;
     * otherwise refreshInProgress remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            // Deferred until the refresh menu item is ready
            refreshInProgress = true;
        }
    }

    /**
     * Removes the progress view and forgets any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Redraws the player bar from the service. When the service holds this playlist, the bar is
     * enabled, sized to the duration and set to the position, the title is refreshed if needed,
     * the poll loop restarts while playing and a seek listener is installed. Otherwise the bar is
     * disabled and zeroed, play is shown, the title becomes no_track, blinking stops and the rows
     * redraw.
     */
    private void updatePlayerUi() {
        // Looked up afresh on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                // Update progress bar display (leave progress timer to handle updates)
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced when the view was dropped or the text is unset or the
                    // no_track placeholder, so a title already set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 shows as 0:00.
                    final int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Restarts the one-second poll of progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the time text follows the drag whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });

                // isPlayingThisPlaylist is checked again inside, so pause shows only for a playing
                // service on this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Reset progress bar display and stop progress timer
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Redrawn so the rows reflect the reset state.
                final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file within the given max age; it answers
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand from the
     * arrays instead.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        final Intent intent = new Intent("cm.stRock.Audio545685.PlaylistManager.action.LOAD",
                null, this, Audio545685_PlaylistManager.class);
        intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        intent.putExtra("cm.stRock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts the current playlist in the manager's shared slot, then starts the SAVE request naming
     * the playlist file; the slot is set before the service is started.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("cm.stRock.Audio545685.PlaylistManager.action.SAVE",
                null, this, Audio545685_PlaylistManager.class);
        intent.putExtra("cm.stRock.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Audio545685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play and pause swap: pause is visible only when isPlaying is true and the service holds this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Toggle play/pause buttons
        final boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and gives it the primary tint; SEQUENTIAL and any other mode
     * reset the shuffle icon with the secondary tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton shuffleButtonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButtonView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButtonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButtonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButtonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon in the
     * primary tint, and ALL_TRACKS the plain icon in the primary tint, so it differs from OFF only
     * by colour.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView repeatButtonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButtonView != null) {
            switch (mode) {
                case OFF:
                    repeatButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButtonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButtonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButtonView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButtonView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButtonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButtonView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast so rapid toggles replace its text instead of queueing new toasts; null or
     * empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (messageToast == null) {
                messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (messageToast != null) {
                messageToast.setText(message);
                messageToast.show();
            }
        }
    }

    /**
     * Finds the view once and skips the update while the view does not exist; setCurrentTimeText
     * and setTrackTitle follow the same pattern.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so it is saved and restored with the instance.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Runs only when both the timer and the view exist; the view is made visible because the timer
     * may stop during its hidden phase.
     */
    private void stopTimeBlink() {
        if (progressTimer != null && currentTimeView != null) {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes with the preference-first fallback and redraws both indicators.
     */
    private void updateModeButtons() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    // and player state when it is playing a matching playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers pass the playlist field, so the matches(playlist) test below
        // compares the service's playlist against newPlaylist itself. When that test fails and
        // isSamePlaylist(newPlaylist) is false as well, the method returns early and the service
        // keeps the playlist it already has.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept if it points at the item the service
                    // reports as current; otherwise that item is searched in the new playlist,
                    // first as an item and then by uri, giving -1 when absent.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An invalid index, such as -1, leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's player state, so its rows show the
                // service's state.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service exists and newPlaylist is non-null, also when the
            // service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty body, so nothing runs on this hook, the base behaviour included.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Background pass that reconciles each playlist item with its cache entry, reading the owner's
     * fields from the worker thread. It returns whether any entry changed, and onPostExecute then
     * redraws the rows unless the task was cancelled. The loops stop early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio545685 owner;

        @Override
        protected final Boolean doInBackground(Object[] args) {
            boolean doRefresh = false;

            Playlist currentPlaylist = owner.playlist;
            // Nothing to do without a playlist or a cache service; false means no redraw.
            if (currentPlaylist == null || owner.audioCacheService == null) {
                // nothing to do
                return false;

            }
            else {
                // Read once per run, so the whole pass uses the same settings.
                final boolean keepCached = CacheSettings.isKeepCachedEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    final boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // When the service holds another playlist, AudioItem.empty() is used, so
                    // isSameItem finds no current row.
                    final AudioItem currentAudioItem = isServicePlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int nAudioItems = owner.playlist.size();
                    for (int nAudioItem = 0; nAudioItem < nAudioItems && !isCancelled(); nAudioItem++) {
                        AudioItem itemAtPosition = owner.playlist.getItem(nAudioItem);

                        if (itemAtPosition != null) {
                            String historyKey = itemAtPosition.uri;
                            boolean isCurrentItem = itemAtPosition.isSameItem(currentAudioItem);

                            // Update the state from any existing cache entry
                            if (owner.audioCacheService.isTracked(historyKey)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(historyKey);

                                // A pinned entry stays pinned only while keepCached is on and its
                                // downloaded file exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    final boolean fileExists = keepCached &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    // Keep pinned only if keepCached is set and the downloaded file exists.
                                    if (!fileExists) {
                                        owner.audioCacheService.setPinned(historyKey, false);
                                        doRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is pinned when keepCached is on
                                    // and its file exists, else reset to NONE; both outcomes count
                                    // as a change.
                                    final boolean fileExists = keepCached &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        // keep it pinned so download is retained
                                        owner.audioCacheService.setPinned(historyKey, true);
                                    }
                                    else {
                                        // don't care about it any more.
                                        owner.audioCacheService.setState(historyKey, CacheItem.CacheState.NONE);
                                    }

                                    doRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Process cached files
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // With auto-download on, a QUEUED entry for a downloadable
                                    // non-stream item is sent to the download queue.
                                    if (itemAtPosition.isDownloadable() && !itemAtPosition.trackType.isLiveStream()) {
                                        // Add cached file to download queue
                                        owner.audioCacheService.enqueueDownload(itemAtPosition.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isServicePlaylist || !isCurrentItem)) {
                                    // The item is no longer playing -> set it to STOPPED
                                    owner.audioCacheService.setState(historyKey, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item is set to STOPPED.
                                    doRefresh = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // depending on isStreaming, or PAUSED while paused; these always count
                            // as a change.
                            if (isServicePlaylist && isCurrentItem) {
                                // Reflect the audio service state in the cache
                                if (owner.audioService.isPlaying()) {
                                    doRefresh = true;

                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(historyKey, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setState(historyKey, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    doRefresh = true;

                                    owner.audioCacheService.setState(historyKey, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the pinned and downloaded rules run; playing
                    // states are left alone.
                    int nAudioItems = owner.playlist.size();
                    for (int nAudioItem = 0; nAudioItem < nAudioItems && !isCancelled(); nAudioItem++) {
                        AudioItem itemAtPosition = owner.playlist.getItem(nAudioItem);

                        if (itemAtPosition != null) {
                            String historyKey = itemAtPosition.uri;

                            // Update the state from any existing cache entry
                            if (owner.audioCacheService.isTracked(historyKey)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getCacheItem(historyKey);

                                if (cacheItem.pinned) {
                                    final boolean fileExists = keepCached &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    // Keep pinned only if keepCached is set and the downloaded file exists.
                                    if (!fileExists) {
                                        owner.audioCacheService.setPinned(historyKey, false);

                                        doRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = keepCached &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileExists) {
                                        // keep it pinned so download is retained
                                        owner.audioCacheService.setPinned(historyKey, true);
                                    }
                                    else {
                                        // don't care about it any more.
                                        owner.audioCacheService.setState(historyKey, CacheItem.CacheState.NONE);
                                    }

                                    doRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return doRefresh;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Rows are redrawn only after a finished pass that changed something.
            if (!isCancelled() && changed) {
                // Notify adapter if one or more items changed state
                if (owner.recyclerView != null) {
                    final RecyclerView.Adapter recyclerViewAdapter = owner.recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Loaded or expanded: the new playlist replaces the activity's, keeps the current shuffle and
     * repeat modes, is synced to the service and shown, and a loaded one is also saved. Not loaded
     * triggers an expand from the resource arrays. An ERROR carrying ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("cm.stRock.Audio545685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // holds the old one, so the new list is handed over only then.
                boolean needCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap, so getRepeatMode and getShuffleMode still see
                // the old playlist if they fall back past preferences.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the loaded playlist
                Playlist playlist =
                        Audio545685_PlaylistManager.getCurrentPlaylist();
                // The local playlist shadows the field, hence Audio545685.this.playlist below.
                if (playlist != null) {
                    // Set new playlist and modes
                    Audio545685.this.playlist = playlist;
                    Audio545685.this.playlist.repeatMode = repeatMode;
                    Audio545685.this.playlist.shuffleMode = shuffleMode;

                    // Syncing first copies the service's current track and state onto the new
                    // object before the adapter shows it.
                    syncServicePlaylist(Audio545685.this.playlist);
                    // May consume a pending auto-play now that a playlist exists.
                    refreshPlaylistAdapter();

                    updateModeButtons();

                    // Writes the loaded playlist back through the manager.
                    savePlaylist();

                    if (needCurrent) {
                        audioService.setPlaylist(Audio545685.this.playlist);

                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // Blinking resumes when the service sits paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressTimer != null) {
                            progressTimer.start();
                        }
                    }
                }
            }
            else if ("cm.stRock.Audio545685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("cm.stRock.Audio545685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needCurrent = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the expanded playlist
                Playlist playlist =
                        Audio545685_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // Set new playlist and modes
                    Audio545685.this.playlist = playlist;
                    Audio545685.this.playlist.repeatMode = repeatMode;
                    Audio545685.this.playlist.shuffleMode = shuffleMode;

                    // Same steps as for a loaded playlist but without a save, since expandPlaylist
                    // already asked the manager to save after expanding.
                    syncServicePlaylist(Audio545685.this.playlist);
                    refreshPlaylistAdapter();

                    updateModeButtons();

                    if (needCurrent) {
                        audioService.setPlaylist(Audio545685.this.playlist);

                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("cm.stRock.Audio545685.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("cm.stRock.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra holds a PlaylistStatus name; valueOf throws on any other
                    // text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Tells the user which sound was set, or that setting it failed, naming the track and the
     * sound type.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The user is told which sound was set, or that it could not be.
            final AudioItem audioItem = intent.getParcelableExtra("cm.stRock.SetRingtoneService.AUDIO_ITEM");
            // Without the type extra the label falls back to TYPE_RINGTONE.
            final String typeLabel = getRingtoneTypeLabel(intent.getIntExtra("cm.stRock.SetRingtoneService.RINGTONE_TYPE",
                    RingtoneManager.TYPE_RINGTONE));
            final String title = audioItem != null ? audioItem.title : "";
            if ("cm.stRock.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio545685.this, getString(R.string.ringtone_set, title, typeLabel), Toast.LENGTH_LONG).show();
            }
            else if ("cm.stRock.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio545685.this, getString(R.string.unable_to_set_ringtone, title, typeLabel), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the player bar, but only while the service holds this
     * playlist; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // We are not currently playing anything in this playlist so just
                // ignore broadcasts from the service.
                return;
            }

            if ("cm.stRock.broadcast.STATE_CHANGED".equals(action)) {
                // Player state has changed so set UI state
                String stateText = intent.getStringExtra("cm.stRock.extra.STATE");
                intent.getIntExtra("cm.stRock.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlayerState name; valueOf throws otherwise.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    case Playing:
                        // Playing: full refresh, pause shown and blinking stopped.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        break;
                    // Preparing: title from the service, pause shown, progress and time reset to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Paused: play shown and the current time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressTimer != null) {
                            progressTimer.start();
                        }

                        break;
                    // Stopped: progress and time are zeroed, play shown and blinking stopped; the
                    // title is blanked unless it already shows no_track.
                    case Stopped:
                        // Playlist has run out of tracks
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
            else if ("cm.stRock.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and time to SEEK_POSITION; ignored while the bar is not found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("cm.stRock.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("cm.stRock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("cm.stRock.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Avoid writing over the last played title in the ui
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("cm.stRock.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title line.
                String message = intent.getStringExtra("cm.stRock.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
