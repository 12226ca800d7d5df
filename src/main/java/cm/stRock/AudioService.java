/*
 * A started and bound Service that owns one MediaPlayer at a time for the current playlist.
 * onStartCommand turns the play, pause, stop, previous and next actions into playTrack, resume,
 * pause and stop. playTrack builds a new player and prepares it asynchronously, and onPrepared
 * seeks and starts it. Every state change goes through setState, which mirrors the state into the
 * playlist and sends a local broadcast. A static running reference lets the playlist managers swap
 * in a reloaded playlist on the main thread without binding.
 */
package cm.stRock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist with MediaPlayer, told what to do by the actions the screens
 * start it with, and reports its state through local broadcasts.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    public enum PlayerState { Playing, Preparing, Paused, Stopped }

    private static final String ACTION_START = "cm.stRock.audio.action.START";
    private static final String ACTION_PLAY = "cm.stRock.audio.action.PLAY";
    private static final String ACTION_PAUSE = "cm.stRock.audio.action.PAUSE";
    private static final String ACTION_STOP = "cm.stRock.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "cm.stRock.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "cm.stRock.audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy, so the static takeNewPlaylist can reach the live
     * instance. It is volatile because worker threads read it.
     */
    private static volatile AudioService running;

    /**
     * Where the next track starts, in milliseconds.
     */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. Position, duration, seeking and
     * resume all check it before touching the player.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean autoResume;
    /**
     * The last position per track uri. It is saved when a track is left or stopped, removed when
     * the track plays to its end, and read only with auto-resume on.
     */
    private final Map<String, Integer> leftPositions = new HashMap<>();
    private AudioIntentReceiver noisyReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        unregisterNoisyReceiver();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // Without an index extra, the playlist's current index is used, or -1 when there is no
            // playlist; playTrack ignores -1.
            final int index = intent.getIntExtra("cm.stRock.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : -1);
            // When paused on the very track asked for, playback resumes in place instead of
            // rebuilding the player.
            if (state == PlayerState.Paused && playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                resume();
            }
            else {
                playTrack(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_START.equals(action)) {
            // The extra is an ordinal of PlayerType; if it is missing, the first constant is used.
            playerType = PlayerType.values()[intent.getIntExtra("cm.stRock.extra.PLAYER_TYPE", 0)];
        }

        // With START_NOT_STICKY the system does not restart a killed service with a null intent,
        // though the null check above still covers one.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * With auto-resume on, a track starts where it was last left instead of at startPosition.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.trackType.isLiveStream();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The position in milliseconds, or -1 while no track is ready.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The duration in milliseconds, or -1 while no track is ready.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            final Intent intent = broadcast("cm.stRock.broadcast.POSITION_CHANGED");
            intent.putExtra("cm.stRock.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
        else {
            // Before preparation the seek is only stored. onPrepared applies it unless auto-resume
            // finds a remembered position for the track.
            startPosition = position;
        }
    }

    /**
     * An index the playlist does not hold changes nothing.
     */
    private void playTrack(int index) {
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }

        // The old track's position is saved before its player is released, because releasePlayer
        // clears prepared and the position could no longer be read.
        rememberPosition();
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;

        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final AssetFileDescriptor afd = getAssets().openFd(item.assetPath(playlist.assetFolder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
        }
        catch (IOException | RuntimeException e) {
            // A bad source ends as a stopped player and an ERROR broadcast carrying the exception
            // text or, failing that, the uri.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }

        setNowPlayingText(item.title);
        broadcastManager.sendBroadcast(broadcast("cm.stRock.broadcast.TRACK_CHANGED"));
        // prepareAsync returns at once; onPrepared or onError follows later.
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Example: with auto-resume on and 42000 remembered for this uri, playback starts at 42000
        // ms even if startPosition is 5000. Without a remembered value, startPosition is used.
        final Integer left = autoResume && currentItem != null ? leftPositions.get(currentItem.uri) : null;
        final int start = left != null ? left : startPosition;
        if (start > 0) {
            mediaPlayer.seekTo(start);
        }
        // startPosition is used up here, so the next track starts at 0 unless it is set again.
        startPosition = 0;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (currentItem != null) {
            // A finished track forgets its position, so auto-resume starts it from the beginning
            // next time.
            leftPositions.remove(currentItem.uri);
        }
        // COMPLETED lets the playlist decide whether to advance; when it does not, playback stops.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.error_unable_to_play_track, currentItem != null ? currentItem.title : "", what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlayerState.Stopped);
        final Intent intent = broadcast("cm.stRock.broadcast.ERROR");
        intent.putExtra("cm.stRock.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void resume() {
        if (!prepared) {
            return;
        }
        player.start();
        registerNoisyReceiver();
        // While playing, the service runs in the foreground with the ongoing notification. pause
        // keeps the notification with stopForeground(false), while releasePlayer removes it.
        startForeground(NOTIFICATION_ID, buildNotification());
        setState(PlayerState.Playing);
    }

    private void pause() {
        if (state != PlayerState.Playing) {
            return;
        }
        player.pause();
        unregisterNoisyReceiver();
        stopForeground(false);
        setState(PlayerState.Paused);
    }

    private void stop() {
        // When already stopped with no player there is nothing to do, and no duplicate
        // STATE_CHANGED broadcast is sent.
        if (state == PlayerState.Stopped && player == null) {
            return;
        }
        rememberPosition();
        releasePlayer();
        startPosition = 0;
        setState(PlayerState.Stopped);
    }

    private void rememberPosition() {
        if (prepared && currentItem != null) {
            leftPositions.put(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        unregisterNoisyReceiver();
        stopForeground(true);
    }

    private void registerNoisyReceiver() {
        // The null check registers the receiver only once. Unregistering clears the field, so both
        // methods may be called repeatedly.
        if (noisyReceiver == null) {
            noisyReceiver = new AudioIntentReceiver();
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
    }

    private void unregisterNoisyReceiver() {
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
            noisyReceiver = null;
        }
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            // The playlist carries the state too, so a playlist handed over by takeNewPlaylist
            // keeps it.
            playlist.playerState = state;
        }
        final Intent intent = broadcast("cm.stRock.broadcast.STATE_CHANGED");
        intent.putExtra("cm.stRock.extra.STATE", state.name());
        // PLAYER_TYPE travels as the ordinal that ACTION_START reads back.
        intent.putExtra("cm.stRock.extra.PLAYER_TYPE", playerType.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        final Intent intent = broadcast("cm.stRock.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("cm.stRock.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Tapping the notification reopens the screen that owns the playlist.
     */
    private Notification buildNotification() {
        // Channels exist only from Android O on; creating one that already exists just updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        final Intent screen = new Intent(Intent.ACTION_MAIN);
        // sourceId names the activity class to open. Without one, the launcher entry of this
        // package is used.
        if (playlist != null && playlist.sourceId != null) {
            screen.setComponent(new ComponentName(this, playlist.sourceId));
        }
        else {
            screen.setPackage(getPackageName());
            screen.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        screen.putExtra("fromNotification", true);
        // NEW_TASK is needed to start an activity from outside an activity context. SINGLE_TOP
        // reuses the screen when it is already on top.
        screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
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
     * empty playlist has nothing to take.
     */
    private static void takeNewPlaylist(final Playlist newPlaylist) {
        final AudioService service = running;
        if (service == null || newPlaylist == null || newPlaylist.size() == 0) {
            return;
        }
        // The swap is posted to the main looper so it runs on the same thread as onStartCommand
        // and the player callbacks that use these fields.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Playlist current = service.playlist;
                // The checks run again inside the post because the service's playlist may have
                // changed by then. The same object needs no swap.
                if (current == null || !current.isSamePlaylist(newPlaylist) || current == newPlaylist) {
                    return;
                }
                // Example: the service plays item X, which sits at index 5 of the reloaded list,
                // so the new list's current index becomes 5. If X is not found, the new list keeps
                // its own index.
                final AudioItem item = service.currentItem != null ? service.currentItem : current.getCurrentItem();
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
