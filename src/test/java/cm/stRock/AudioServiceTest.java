/*
 * Robolectric tests of AudioService, driven by start commands. send() builds an intent with an
 * action and an optional track index, delivers it through the service controller, and idles the
 * main looper so posted work and broadcasts complete before asserting. Local broadcasts are
 * collected by a Broadcasts receiver, and states() reads the STATE extras from them in order.
 * Before each test the service is created, bound, and given a three-track playlist of two assets
 * and one url, while ShadowMediaPlayer reports 5000 ms for every source. Because of that fixed
 * length, play(ms) moves the looper clock and playback forward by exactly that time,
 * deterministically.
 */
package cm.stRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String STATE = "cm.stRock.broadcast.STATE_CHANGED";
    private static final String TRACK = "cm.stRock.broadcast.TRACK_CHANGED";

    private final Application context = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(context, STATE, TRACK, "cm.stRock.broadcast.NOW_PLAYING_TEXT_CHANGED",
            "cm.stRock.broadcast.POSITION_CHANGED", "cm.stRock.broadcast.ERROR");
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void startService() {
        // The device's decoder would report each track's length: five seconds here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        // onBind returns a ServiceBinder whose serviceRef yields the service itself, so tests call
        // its methods directly.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "List");
        // This source id is the class that the foreground notification is asserted to reopen.
        builder.sourceId = "cm.stRock.Audio545685";
        // Four parallel arrays, one entry per track: uris, titles, an empty third value, and the
        // kinds "asset" or "url"; index 2 is the url track.
        playlist = builder.addTracks(new String[] { "track1.wav", "track2.wav", "http://localhost/c.mp3" },
                new String[] { "One", "Two", "Three" }, new String[] { "", "", "" },
                new String[] { "asset", "asset", "url" }).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        final Intent intent = new Intent(action);
        // Integer.MIN_VALUE means "no index": pause and stop get no TRACK_INDEX extra at all
        // rather than some special value.
        if (index != Integer.MIN_VALUE) {
            intent.putExtra("cm.stRock.extra.TRACK_INDEX", index);
        }
        // Flags 0 and start id 1; start ids are not checked by these tests.
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    private List<String> states() {
        final List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            // Only STATE_CHANGED broadcasts count; other broadcast types are skipped.
            if (STATE.equals(intent.getAction())) {
                states.add(intent.getStringExtra("cm.stRock.extra.STATE"));
            }
        }
        return states;
    }

    private static void play(long millis) {
        // Advances the main looper clock, which moves the shadow player's position and fires any
        // track end due in that span.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsTheTrackAtTheIndexWithItsTitle() {
        // Set before PLAY so playback begins at 1500 ms; no time passes, so the position is still
        // 1500.
        service.startPosition = 1500;
        send(service.getPlayAction(), 1);

        // A fresh track goes through exactly Preparing and then Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Two", broadcasts.await("cm.stRock.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("cm.stRock.extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(5000, service.getDuration());
        assertEquals(1500, service.getCurrentPosition());
    }

    @Test
    public void pauseResumeAndStop() {
        send(service.getPlayAction(), 0);
        play(1000);
        // Paused after 1000 ms of play; the next 1000 ms pass without the position moving, so it
        // stays at 1000.
        send(service.getPauseAction(), Integer.MIN_VALUE);
        assertTrue(service.isPaused());
        play(1000);
        assertEquals(1000, service.getCurrentPosition());

        broadcasts.received.clear();
        // PLAY on the already current paused track resumes it: only "Playing" is broadcast, with
        // no Preparing, and the position is kept.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Playing"), states());
        assertEquals(1000, service.getCurrentPosition());

        send(service.getStopAction(), Integer.MIN_VALUE);
        assertTrue(service.isStopped());
        // A stopped service reports -1; PLAY afterwards starts the track again from 0.
        assertEquals(-1, service.getCurrentPosition());
        send(service.getPlayAction(), 0);
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheModes() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), Integer.MIN_VALUE);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        send(service.getPreviousAction(), Integer.MIN_VALUE);
        assertEquals("track1.wav", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.received.clear();
        // 5100 ms passes the 5000 ms end; with ONE_TRACK repeat, track1 starts over, stays
        // playing, and TRACK_CHANGED is sent.
        play(5100);
        assertEquals("track1.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertNotNull(broadcasts.await(TRACK));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track, index 2, wraps around to index 0,
        // track1.wav.
        send(service.getPlayAction(), 2);
        play(5100);
        assertEquals("track1.wav", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, the end of the last track stops the service and leaves the index at 2.
        send(service.getPlayAction(), 2);
        play(5100);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        // Shuffle plays the playlist's order.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        final List<String> heard = new ArrayList<>();
        // Setting the index to -1 and then moving next lands on the first track of the shuffled
        // order.
        playlist.setCurrentIndex(-1);
        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
        send(service.getPlayAction(), playlist.getCurrentIndex());
        // Three track ends of 5100 ms each walk the shuffled order; with repeat still OFF the
        // third end stops the service, and all three uris have been heard in some order.
        for (int i = 0; i < 3; i++) {
            heard.add(service.getCurrentItem().uri);
            play(5100);
        }
        assertTrue(service.isStopped());
        assertTrue(heard.containsAll(List.of("track1.wav", "track2.wav", "http://localhost/c.mp3")));
    }

    @Test
    public void seekReportsThePositionAndAnInvalidIndexChangesNothing() {
        // Index 7 is past the three tracks, so nothing is broadcast and no track becomes current.
        send(service.getPlayAction(), 7);
        assertTrue(broadcasts.received.isEmpty());
        assertFalse(service.hasCurrentTrack());

        send(service.getPlayAction(), 0);
        // seekTo moves the position at once and reports it in a POSITION_CHANGED broadcast.
        service.seekTo(3000);
        assertEquals(3000, broadcasts.await("cm.stRock.broadcast.POSITION_CHANGED")
                .getIntExtra("cm.stRock.extra.SEEK_POSITION", 0));
        assertEquals(3000, service.getCurrentPosition());
    }

    @Test
    public void aPlayerErrorEndsInAnErrorMessage() {
        final ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(5000, 0);
        broken.scheduleErrorAtOffset(500, 1, -1004);
        // The failing media info is registered only for the url track, so the asset tracks keep
        // the normal 5000 ms info; the error is scheduled at 500 ms, inside the 1000 ms that
        // play() then runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/c.mp3"), broken);
        send(service.getPlayAction(), 2);
        play(1000);

        final String message = broadcasts.await("cm.stRock.broadcast.ERROR").getStringExtra("cm.stRock.extra.ERROR_MESSAGE");
        // The failing track's title appears in the error message, which doubles as the assertion's
        // failure text.
        assertTrue(message, message.contains("Three"));
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationReopensThePlaylistsScreen() {
        send(service.getPlayAction(), 0);
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent targets the playlist's source id class and carries
        // fromNotification=true.
        final Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("cm.stRock.Audio545685", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        send(service.getStopAction(), Integer.MIN_VALUE);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aLoadedPlaylistReplacesTheSameOneKeepingTheTrack() {
        send(service.getPlayAction(), 1);
        // A loaded playlist with another id, "q", leaves the playing playlist "p" in place.
        final Playlist other = PlaylistManagerTest.playlist("q", "track1.wav");
        AudioService.playlistLoaded(other);
        ShadowLooper.idleMainLooper();
        assertSame(playlist, service.getPlaylist());

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "List");
        // Same id "p" as the playing playlist, so it replaces it; track2.wav, which was playing,
        // is at index 1 here and stays current with its Playing state.
        final Playlist expanded = builder.addTracks(new String[] { "http://localhost/c.mp3", "track2.wav" },
                new String[] { "Three", "Two" }, new String[] { "", "" }, new String[] { "url", "asset" }).build();
        AudioService.playlistExpanded(expanded);
        ShadowLooper.idleMainLooper();
        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
        assertSame(AudioService.PlayerState.Playing, expanded.playerState);
    }

    @Test
    public void becomingNoisyPausesThePlayer() {
        send(service.getPlayAction(), 0);
        // A system broadcast, not a local one; the service answers by starting itself with its
        // pause action, which the test then delivers by hand.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        final Intent pause = shadowOf(context).getNextStartedService();
        assertEquals(service.getPauseAction(), pause.getAction());
        controller.withIntent(pause).startCommand(0, 2);
        assertTrue(service.isPaused());
    }
}
