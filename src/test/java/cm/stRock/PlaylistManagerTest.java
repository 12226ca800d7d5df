/*
 * Drives the playlist manager services by delivering intents straight to them. Results are checked
 * through the broadcasts they send, the static current playlist and the status helpers. send
 * builds each intent from name/value pairs and reuses one service controller per test. writeSaved
 * prepares a saved file with a chosen timestamp, and servePls starts an HTTP server on port 8000
 * that holds its .pls reply until the test releases it, so a step can be observed while it is
 * under way. The last two tests repeat expand, cancel, save and load across every manager class by
 * reflection, each under its own action prefix.
 */
package cm.stRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + name and broadcasts PREFIX + "broadcast." + name, while
     * extras use EXTRA + name.
     */
    private static final String PREFIX = "cm.stRock.Audio545685.PlaylistManager.";
    private static final String EXTRA = "cm.stRock.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Listens only for these five broadcasts; tests clear its received list between steps so each
     * await sees only the next reply.
     */
    private final Broadcasts broadcasts = new Broadcasts(context, PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
            PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
    /**
     * Created on the first send and reused afterwards, so every send in a test reaches the same
     * service instance; setting it to null makes the next send build a fresh one.
     */
    private ServiceController<Audio545685_PlaylistManager> controller;
    private HttpServer server;
    private int startId;

    @After
    public void stopServer() {
        if (server != null) {
            // Port 8000 is fixed, so a server left running would make the next test's
            // HttpServer.create fail to bind.
            server.stop(0);
        }
    }

    /**
     * extras alternate name and value, and an odd count throws ArrayIndexOutOfBoundsException. For
     * example, send("LOAD", "FILENAME", "f.json", "MAX_AGE_MILLISECS", DAY) puts a String extra
     * and a long extra.
     */
    private void send(String action, Object... extras) {
        final Intent intent = new Intent(PREFIX + "action." + action, null, context, Audio545685_PlaylistManager.class);
        for (int i = 0; i < extras.length; i += 2) {
            final Object value = extras[i + 1];
            // The value's boxed type picks the putExtra overload, so a max age must be passed as a
            // long such as 0L rather than the int 0; any other value, null included, is cast to
            // String.
            if (value instanceof Long) {
                intent.putExtra(EXTRA + extras[i], (Long) value);
            }
            else if (value instanceof Integer) {
                intent.putExtra(EXTRA + extras[i], (Integer) value);
            }
            else if (value instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) value);
            }
            else {
                intent.putExtra(EXTRA + extras[i], (String) value);
            }
        }
        if (controller == null) {
            controller = Robolectric.buildService(Audio545685_PlaylistManager.class, intent).create();
        }
        // Each command gets a new start id, counting from 1 across the whole test.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    static Playlist playlist(String id, String... uris) {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "List " + id);
        final String[] titles = new String[uris.length];
        final String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Title " + i;
            types[i] = uris[i].startsWith("http") ? "url" : "asset";
        }
        return builder.addTracks(uris, titles, titles, types).build();
    }

    private void writeSaved(String filename, long timestamp) throws Exception {
        // The loader writes the normal file first; it is then read back and rewritten with only
        // its timestamp replaced, which lets a test choose the saved playlist's age.
        new Playlist.PlaylistLoader(playlist("saved", "a.wav", "http://localhost/b.mp3")).write(context, filename);
        final String json = new String(java.nio.file.Files.readAllBytes(context.getFileStreamPath(filename).toPath()), "UTF-8");
        try (FileOutputStream out = context.openFileOutput(filename, 0)) {
            out.write(new org.json.JSONObject(json).put("timestamp", timestamp).toString().getBytes("UTF-8"));
        }
    }

    /**
     * Serves the .pls of the shipped arrays on port 8000, answering once the test lets it.
     */
    private void servePls(String pls, CountDownLatch requested, CountDownLatch answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/listen.pls", exchange -> {
            // requested is counted down before the wait, so the test knows the fetch is in flight
            // while the reply is still held.
            requested.countDown();
            try {
                // The handler waits at most ten seconds and then answers anyway, so a test that
                // never releases the latch does not hang the server.
                answer.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            final byte[] body = pls.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * Expands the shipped Audio545687 arrays over a base playlist of the given id, saving after.
     */
    private void expand(String baseId, String filename) {
        // The base playlist carries only an id, with a null title and no tracks.
        Audio545685_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(baseId, null).build());
        send("EXPAND", "FILES_RES_ID", R.array.Audio545687_track_files, "TITLES_RES_ID", R.array.Audio545687_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio545687_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio545687_track_types,
                "FILENAME", filename, "SAVE_AFTER_EXPANDING", true);
    }

    private String notLoadedStatus(String filename, long maxAge) {
        send("LOAD", "FILENAME", filename, "MAX_AGE_MILLISECS", maxAge);
        // Waits for the PLAYLIST_NOT_LOADED broadcast and returns its STATUS extra.
        return broadcasts.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadMakesAFreshSavedPlaylistCurrent() throws Exception {
        // The file is two hours old against a one-day limit, so it loads as FRESH.
        writeSaved("fresh.json", System.currentTimeMillis() - 7200000L);
        send("LOAD", "FILENAME", "fresh.json", "MAX_AGE_MILLISECS", DAY);

        final Intent loaded = broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist current = Audio545685_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, current.size());
        assertEquals("http://localhost/b.mp3", current.getItem(1).uri);
        assertEquals(PlaylistStatus.FRESH, Audio545685_PlaylistManager.getStatus(context));
    }

    @Test
    public void loadRejectsStaleFutureMissingAndUnreadableFiles() throws Exception {
        writeSaved("old.json", System.currentTimeMillis() - 2 * DAY);
        // Two days old is past the one-day limit, so the file is STALE.
        assertEquals("STALE", notLoadedStatus("old.json", DAY));
        broadcasts.received.clear();
        writeSaved("future.json", System.currentTimeMillis() + DAY);
        // A timestamp a day in the future is also reported as STALE.
        assertEquals("STALE", notLoadedStatus("future.json", DAY));
        broadcasts.received.clear();
        assertEquals("NOT_FOUND", notLoadedStatus("missing.json", DAY));
        broadcasts.received.clear();
        try (OutputStream out = context.openFileOutput("broken.json", 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", notLoadedStatus("broken.json", DAY));

        // A max age of 0 accepts any age.
        send("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 0L);
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED");

        broadcasts.received.clear();
        // An empty filename is reported on the ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        send("LOAD", "FILENAME", "");
        assertEquals("ERROR_LOADING", broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSaves() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        // A one-entry .pls pointing back at localhost:8000; its Title1 becomes the added track's
        // title.
        servePls("[playlist]\nNumberOfEntries=1\nFile1=http://localhost:8000/\nTitle1=Local Radio\n", requested, answer);

        expand("Audio545687/playlist_0", "expanded.json");
        // Waiting for the request, while the reply is still held, ensures the status checks below
        // run during the expansion.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The status helpers read the step under way.
        assertTrue(Audio545685_PlaylistManager.isExpanding(context));
        assertTrue(Audio545685_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(Audio545685_PlaylistManager.isSavingOrExpanding(context));
        answer.countDown();

        assertEquals("Audio545687/playlist_0",
                broadcasts.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist expanded = Audio545685_PlaylistManager.getCurrentPlaylist();
        // Two tracks result: track2.wav from the shipped arrays first, then the .pls entry, which
        // is typed as a live stream.
        assertEquals(2, expanded.size());
        assertEquals("track2.wav", expanded.getItem(0).uri);
        assertEquals("http://localhost:8000/", expanded.getItem(1).uri);
        assertEquals("Local Radio", expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).trackType.isLiveStream());

        // SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow the expansion, and
        // afterwards the status is SAVED with no step under way.
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, Audio545685_PlaylistManager.getStatus(context));
        assertFalse(Audio545685_PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(context.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void anUnreachablePlaylistIsAnExpansionErrorAndNothingIsSaved() throws Exception {
        // Nothing listens on port 8000.
        expand("Audio545687/playlist_0", "unreachable.json");

        final Intent error = broadcasts.await(PREFIX + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio545687/playlist_0", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio545685_PlaylistManager.getStatus(context));
        // The failed expansion leaves no file behind.
        assertFalse(context.getFileStreamPath("unreachable.json").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndReportsErrors() throws Exception {
        Audio545685_PlaylistManager.setCurrentPlaylist(playlist("kept", "one.wav"));
        send("SAVE", "FILENAME", "kept.json");
        assertEquals("kept.json", broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(context, "kept.json");
        assertEquals("one.wav", loader.toPlaylist(context).getItem(0).uri);

        broadcasts.received.clear();
        // A SAVE without a FILENAME extra fails with ERROR_SAVING; so does one with no current
        // playlist, which also writes no file.
        send("SAVE");
        assertEquals("ERROR_SAVING", broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        broadcasts.received.clear();
        Audio545685_PlaylistManager.setCurrentPlaylist(null);
        send("SAVE", "FILENAME", "none.json");
        assertEquals("ERROR_SAVING", broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(context.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelWinsOverALoadAndAnExpansion() throws Exception {
        writeSaved("fresh.json", System.currentTimeMillis());
        // A cancel delivered before the load makes that load report CANCELLED_LOADING on the ERROR
        // broadcast.
        send("CANCEL");
        send("LOAD", "FILENAME", "fresh.json", "MAX_AGE_MILLISECS", DAY);
        assertEquals("CANCELLED_LOADING", broadcasts.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        // An expansion under way: the server holds the .pls until the cancel has been sent.
        controller = null;
        // A new service instance takes the expansion, so the earlier cancel has no bearing on it.
        broadcasts.received.clear();
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch answer = new CountDownLatch(1);
        // This .pls has no header or count, only a File1 entry.
        servePls("File1=http://localhost:8000/\n", requested, answer);
        expand("base", "x.json");
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel is sent while the server still holds the reply, and only then is the reply
        // released.
        send("CANCEL");
        answer.countDown();
        final Intent error = broadcasts.await(PREFIX + "broadcast.ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("base", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The cancelled expansion saves nothing.
        assertFalse(context.getFileStreamPath("x.json").exists());
    }

    @Test
    public void everyManagerHandsTheExpandedPlaylistToThePlayerAndTellsAnEarlyCancelOnce() throws Exception {
        // The player instance is taken from the binder's serviceRef, the same object that the
        // managers' expansions are checked against.
        final AudioService player = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent())).serviceRef.get();
        final Class<?>[] managers = { Audio545685_PlaylistManager.class, Audio545687_PlaylistManager.class, AudioplayerPlaylistManager.class,
                Audioplayer_1588936186_6a0d7bd78e_PlaylistManager.class, Audioplayer_1588936452_712d2af737_PlaylistManager.class };
        for (Class<?> manager : managers) {
            // Every manager exposes its own action prefix through a static getActionPrefix, so its
            // intents and broadcasts are built from that prefix.
            final String prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
            final Broadcasts heard = new Broadcasts(context, prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
            final Playlist base = playlist("base", "track1.wav");
            player.setPlaylist(base);
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, base);
            // The intent has no component; it reaches the manager only through the controller's
            // startCommand. Every manager expands the Audio545685 arrays.
            final Intent expand = new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio545685_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio545685_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio545685_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio545685_track_types);
            @SuppressWarnings("unchecked")
            ServiceController<?> service = Robolectric.buildService((Class<android.app.Service>) manager).create();
            service.withIntent(expand).startCommand(0, 1);
            heard.await(prefix + "broadcast.PLAYLIST_EXPANDED");
            ShadowLooper.idleMainLooper();
            // The player's playlist goes from the one base track to three tracks, showing that the
            // expanded playlist was handed to it.
            assertEquals(manager.getSimpleName(), 3, player.getPlaylist().size());

            // A cancel that comes before the expansion starts is its only report; a save follows it.
            heard.received.clear();
            @SuppressWarnings("unchecked")
            final ServiceController<?> cancelled = Robolectric.buildService((Class<android.app.Service>) manager).create();
            // On a fresh service, the cancel, expand and save get start ids 1, 2 and 3.
            cancelled.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, 1);
            cancelled.withIntent(expand).startCommand(0, 2);
            cancelled.withIntent(new Intent(prefix + "action.SAVE")).startCommand(0, 3);
            final List<String> statuses = new ArrayList<>();
            // Rebuilds the status list from every ERROR broadcast until ERROR_SAVING appears. The
            // exact assertion then proves the cancelled expansion was reported just once and
            // before the save.
            Broadcasts.until(() -> {
                statuses.clear();
                heard.received.forEach(error -> statuses.add(error.getStringExtra(EXTRA + "STATUS")));
                return statuses.contains("ERROR_SAVING");
            });
            assertEquals(manager.getSimpleName(), Arrays.asList("CANCELLED_EXPANDING", "ERROR_SAVING"), statuses);
        }
    }

    @Test
    public void theOtherManagersSaveAndLoadUnderTheirOwnPrefixes() throws Exception {
        // Audio545685_PlaylistManager is left out because the tests above already cover it under
        // PREFIX.
        final Class<?>[] managers = { Audio545687_PlaylistManager.class, AudioplayerPlaylistManager.class,
                Audioplayer_1588936186_6a0d7bd78e_PlaylistManager.class, Audioplayer_1588936452_712d2af737_PlaylistManager.class };
        for (Class<?> manager : managers) {
            final String prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
            // The playlist's id is the manager's prefix, so the loaded id can be compared against
            // it.
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist(prefix, "x.wav"));
            final Broadcasts heard = new Broadcasts(context, prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
            @SuppressWarnings("unchecked")
            final ServiceController<?> service = Robolectric.buildService((Class<android.app.Service>) manager).create();
            // Each manager saves under its own simple class name, so no two share a file.
            service.withIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", manager.getSimpleName()))
                    .startCommand(0, 1);
            heard.await(prefix + "broadcast.PLAYLIST_SAVED");
            // Clearing the current playlist means the one found after LOAD must have come from the
            // file.
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Playlist) null);
            service.withIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", manager.getSimpleName()))
                    .startCommand(0, 2);
            assertEquals(prefix, heard.await(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            final Playlist loaded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertNotNull(loaded);
            assertEquals("x.wav", loaded.getItem(0).uri);
        }
    }
}
