/*
 * Robolectric tests of file downloading and the audio cache: FileDownloader, AudioCacheService
 * with its loader, saver and updater services, and AudioCacheMap merging. A local HttpServer on a
 * free port serves three paths: /song.mp3 returns a 3 MiB body, /page returns a short HTML body,
 * and /slow.mp3 sends just over half its body, then waits on a latch. Robolectric records the
 * services the app starts instead of running them, so runNextStarted takes the next one, hands it
 * to Host.handle, and idles the looper. Tests call runNextStarted once for each start they expect,
 * in order. The static cache registry is cleared and the local broadcasts are recorded before
 * every test.
 */
package cm.stRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Action prefixes for FileDownloader broadcasts (D) and AudioCache broadcasts (C); X is the
     * shared prefix of extras.
     */
    private static final String D = "cm.stRock.FileDownloader.broadcast.";
    private static final String C = "cm.stRock.AudioCache.broadcast.";
    private static final String X = "cm.stRock.extra.";
    /**
     * 3 × 1024 × 1024 = 3,145,728 zero bytes, large enough that progress is reported before the
     * end.
     */
    private static final byte[] SONG = new byte[3 * 1024 * 1024];

    private final Application context = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(context, D + "DOWNLOADING", D + "PROGRESS", D + "DOWNLOADED",
            D + "CANCELLED", D + "ERROR", C + "DOWNLOADED", C + "DELETED", C + "ERROR", C + "SAVED", C + "LOADED",
            C + "STATUS_CHANGE", C + "ALREADY_IN_CACHE");
    /**
     * slowRequested opens once /slow.mp3 has sent its first part; slowRelease lets the rest be
     * sent, or the handler gives up after ten seconds.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // External storage is reported as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry of maps is static: a test starts from none.
        for (String name : new String[] { "one.dat", "two.dat", "Audio545685_cache.dat" }) {
            AudioCacheService.registerCache(name, null);
        }
        // Port 0 lets the system pick a free port; base is built after start from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is what the client reports as TOTAL_BYTES, as the first test
            // asserts.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // 4 is the byte length of "<p/>".
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes("UTF-8"));
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            final OutputStream out = exchange.getResponseBody();
            // SONG.length / 2 + 1024 = 1,573,888 bytes go out first; the remaining 1,571,840 bytes
            // bring the total to 3,145,728.
            out.write(SONG, 0, SONG.length / 2 + 1024);
            out.flush();
            slowRequested.countDown();
            try {
                // If the client cancels and closes the connection, the second write throws; the
                // exception is ignored and the exchange is still closed.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(SONG, SONG.length / 2 + 1024, SONG.length / 2 - 1024);
            }
            catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs the next service the app started, as the system would.
     */
    private void runNextStarted() throws Exception {
        final Intent intent = shadowOf(context).getNextStartedService();
        assertNotNull("no service was started", intent);
        @SuppressWarnings("unchecked")
        final Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
        Host.handle(type, intent);
        ShadowLooper.idleMainLooper();
    }

    private Intent download(String path, String to) {
        // TO_PATH may name a file or a folder; the first test uses both.
        return new Intent(context, FileDownloader.class).putExtra(X + "FROM_URI", base + path).putExtra(X + "TO_PATH", to);
    }

    @Test
    public void fileDownloaderFetchesIntoAFileOrAFolder() throws Exception {
        final File folder = new File(context.getCacheDir(), "music");
        folder.mkdirs();
        // Given a folder, the downloader names the file after the uri's last segment, song.mp3.
        Host.handle(FileDownloader.class, download("/song.mp3", folder.getPath()));
        broadcasts.await(D + "DOWNLOADING");
        final Intent progress = broadcasts.await(D + "PROGRESS");
        assertEquals(SONG.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        final Intent done = broadcasts.await(D + "DOWNLOADED");
        final File file = new File(folder, "song.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertEquals(SONG.length, file.length());

        // With OVERWRITE off an existing file is kept and no request is made.
        Files.write(file.toPath(), new byte[] { 1 });
        broadcasts.received.clear();
        // With OVERWRITE false the 1-byte file stays as it is, yet DOWNLOADED is still broadcast.
        Host.handle(FileDownloader.class, download("/song.mp3", file.getPath()).putExtra(X + "OVERWRITE", false));
        broadcasts.await(D + "DOWNLOADED");
        assertEquals(1, file.length());
    }

    @Test
    public void fileDownloaderReportsRefusedTypesAndHttpErrors() throws Exception {
        final File target = new File(context.getCacheDir(), "page.mp3");
        final ArrayList<String> refused = new ArrayList<>(List.of("text/html"));
        // text/html is listed as unacceptable; /page answers with that type, so the download ends
        // in ERROR naming the type, and no target file is left.
        Host.handle(FileDownloader.class, download("/page", target.getPath()).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", refused));
        assertTrue(broadcasts.await(D + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(target.exists());

        broadcasts.received.clear();
        // No context is registered for /nothing.mp3, so HttpServer answers 404, which the error
        // message reports.
        Host.handle(FileDownloader.class, download("/nothing.mp3", target.getPath()));
        assertTrue(broadcasts.await(D + "ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertFalse(target.exists());
    }

    @Test
    public void cancelMatchesTheRunningUriAndLeavesNoFile() throws Exception {
        final File target = new File(context.getCacheDir(), "slow.mp3");
        // The download carries timestamp 1000; cancels are compared against it and the uri.
        final Intent intent = download("/slow.mp3", target.getPath()).putExtra(X + "TIMESTAMP", 1000L);
        // Started through a controller rather than Host.handle, so further commands can reach the
        // same service while the download is still running.
        final ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create();
        controller.startCommand(0, 1);
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // The short sleep lets the client start reading the first half before cancels are sent.
        Thread.sleep(200);

        // An older cancel, or one for another uri, changes nothing.
        final Intent cancel = new Intent("cm.stRock.FileDownloader.action.CANCEL");
        // Timestamp 900 is older than the download's 1000, and the second cancel names a different
        // uri, so neither may cancel it.
        controller.withIntent(new Intent(cancel).putExtra(X + "FROM_URI", base + "/slow.mp3").putExtra(X + "TIMESTAMP", 900L)).startCommand(0, 2);
        controller.withIntent(new Intent(cancel).putExtra(X + "FROM_URI", base + "/other.mp3")).startCommand(0, 3);
        ShadowLooper.idleMainLooper();
        assertTrue(broadcasts.received.stream().noneMatch(i -> (D + "CANCELLED").equals(i.getAction())));

        // The uri and timestamp both match, so this one cancels; releasing the server unblocks its
        // pending write.
        controller.withIntent(new Intent(cancel).putExtra(X + "FROM_URI", base + "/slow.mp3").putExtra(X + "TIMESTAMP", 1000L)).startCommand(0, 4);
        slowRelease.countDown();
        assertEquals(base + "/slow.mp3", broadcasts.await(D + "CANCELLED").getStringExtra(X + "FROM_URI"));
        // Waits until a second CANCELLED has arrived; neither DOWNLOADED nor ERROR may follow, and
        // neither the target file nor its ".part" file may be left.
        Broadcasts.until(() -> broadcasts.received.stream().filter(i -> (D + "CANCELLED").equals(i.getAction())).count() == 2);
        assertTrue(broadcasts.received.stream().noneMatch(i -> (D + "DOWNLOADED").equals(i.getAction())
                || (D + "ERROR").equals(i.getAction())));
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());

        // A cancel with no extras at all cancels whatever runs.
        broadcasts.received.clear();
        controller.withIntent(new Intent(cancel)).startCommand(0, 5);
        broadcasts.await(D + "CANCELLED");
    }

    private AudioCacheService cacheService() {
        // The same binder pattern as in AudioServiceTest gives direct access to the service
        // object.
        return (AudioCacheService) ((ServiceBinder<?>) Robolectric.buildService(AudioCacheService.class).create().get()
                .onBind(new Intent())).serviceRef.get();
    }

    @Test
    public void downloadQueuesFetchesCachesAndAutoplays() throws Exception {
        final AudioCacheService service = cacheService();
        service.switchCache("Audio545685_cache.dat");
        // switchCache starts a loader service, which must run before downloads are queued.
        runNextStarted();
        final String uri = base + "/song.mp3";
        // An immutable pending intent to AudioService's PLAY action; with AUTOPLAY set, it is sent
        // when the download finishes.
        final PendingIntent play = PendingIntent.getService(context, 1,
                new Intent("cm.stRock.audio.action.PLAY", null, context, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent("cm.stRock.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        // The item is QUEUED as soon as the command is handled, and a foreground notification is
        // up while downloads are pending.
        assertSame(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Runs the FileDownloader the service started for the queued uri.
        runNextStarted();
        assertEquals(service.getFilePath(uri), broadcasts.await(C + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(service.isCached(uri));
        assertSame(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
        assertEquals(SONG.length, new File(service.getFilePath(uri)).length());
        // Order of starts after the download: first the autoplay PLAY, then the saver, asserted
        // below.
        assertEquals("cm.stRock.audio.action.PLAY", shadowOf(context).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The last download ending saves the changed map.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        // A cached file whose file is there is not fetched again.
        assertTrue(service.enqueueDownload(uri));
        // Re-queueing a uri whose file exists returns true, marks it READY and starts no
        // downloader.
        assertSame(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertNull(shadowOf(context).getNextStartedService());
    }

    /**
     * A cache service that has downloaded the uri.
     */
    private AudioCacheService cacheServiceHolding(String uri) throws Exception {
        final AudioCacheService service = cacheService();
        // Queues the download and runs the downloader it started, so the uri is cached when this
        // returns.
        service.enqueueDownload(uri);
        runNextStarted();
        return service;
    }

    @Test
    public void aDownloadOfACachedFileLeavesNoNotification() throws Exception {
        final String uri = base + "/song.mp3";
        final AudioCacheService service = cacheServiceHolding(uri);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A DOWNLOAD for a cached uri answers with ALREADY_IN_CACHE and its path, and leaves
        // neither a foreground state nor a posted notification.
        service.onStartCommand(new Intent("cm.stRock.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(service.getFilePath(uri), broadcasts.await(C + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        final String uri = base + "/song.mp3";
        final AudioCacheService service = cacheServiceHolding(uri);
        final String path = service.getFilePath(uri);

        service.onStartCommand(new Intent("cm.stRock.AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(path, broadcasts.await(C + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));

        // A path that cannot be deleted, here a folder that is not empty, ends in ERROR.
        service.setPinned(uri, true);
        new File(path, "inside").mkdirs();
        // deleteCachedFile returns true even though the delete will fail; the failure arrives only
        // as an ERROR broadcast whose message is unable_to_delete_file formatted with the path.
        assertTrue(service.deleteCachedFile(uri));
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.unable_to_delete_file, path),
                broadcasts.await(C + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void saveLoadSwitchAndMergeGoThroughTheirServices() throws Exception {
        final AudioCacheService service = cacheService();
        service.switchCache("one.dat");
        runNextStarted();   // the loader finds no file yet
        // Progress 4200 and the pin are recorded in one.dat's map, to be checked after the save
        // and merge.
        service.setProgress("http://a/1.mp3", 4200);
        service.setPinned("http://a/1.mp3", true);

        // Switching saves the current map first; its load waits behind nothing.
        service.switchCache("two.dat");
        // The first start is the saver of one.dat, the next one is the loader of two.dat.
        runNextStarted();
        assertEquals("one.dat", broadcasts.await(C + "SAVED").getStringExtra(X + "FILENAME"));
        runNextStarted();
        // two.dat starts as a fresh map, so the uri tracked in one.dat is absent here.
        assertFalse(service.isTracked("http://a/1.mp3"));
        // Setting the state of an untracked uri adds it and broadcasts STATUS_CHANGE with the
        // state's name.
        service.setState("http://b/2.mp3", CacheItem.CacheState.PAUSED);
        assertEquals("PAUSED", broadcasts.await(C + "STATUS_CHANGE").getStringExtra(X + "STATUS"));

        // Merging folds one.dat into the current map and deletes the file.
        AudioCacheService.registerCache("one.dat", null);
        service.mergeAndDeleteCache("one.dat");
        runNextStarted();
        assertEquals("one.dat", broadcasts.await(C + "LOADED").getStringExtra(X + "FILENAME"));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isTracked("http://a/1.mp3"));
        // The progress of 4200 survives the save, the load and the merge.
        assertEquals(4200, service.getCacheItem("http://a/1.mp3").playPosition);
        assertTrue(service.isTracked("http://b/2.mp3"));
        // The file is deleted asynchronously, so the test waits for it to disappear; afterwards
        // the registry has no entry for it.
        Broadcasts.until(() -> !context.getFileStreamPath("one.dat").exists());
        assertNull(AudioCacheService.getCacheFor("one.dat"));

        // A later merge of the same file starts nothing.
        service.mergeAndDeleteCache("one.dat");
        assertNull(shadowOf(context).getNextStartedService());

        // SAVE_CACHE and LOAD_CACHE of the current file.
        broadcasts.received.clear();
        service.onStartCommand(new Intent("cm.stRock.AudioCache.action.SAVE_CACHE"), 0, 3);
        runNextStarted();
        assertEquals("two.dat", broadcasts.await(C + "SAVED").getStringExtra(X + "FILENAME"));
        // Reads two.dat straight from disk to confirm the saved map includes the merged entry.
        final AudioCacheMap read = AudioCacheMap.read(context, "two.dat");
        assertTrue(read.isCached("http://a/1.mp3"));
        service.onStartCommand(new Intent("cm.stRock.AudioCache.action.LOAD_CACHE"), 0, 4);
        runNextStarted();
        assertEquals("two.dat", broadcasts.await(C + "LOADED").getStringExtra(X + "FILENAME"));
    }

    @Test
    public void aSaveUnderWayIsNotStartedTwice() throws Exception {
        final AudioCacheService service = cacheService();
        service.switchCache("one.dat");
        runNextStarted();
        // Changing a state gives ONLY_IF_CHANGED saves something to write.
        service.setState("http://a/1.mp3", CacheItem.CacheState.STOPPED);
        final Intent save = new Intent("cm.stRock.AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 2);
        // Two identical saves sent back to back start only one saver, and only one SAVED is
        // broadcast.
        service.onStartCommand(save, 0, 3);
        runNextStarted();
        assertNull(shadowOf(context).getNextStartedService());
        assertEquals(1, broadcasts.received.stream().filter(i -> (C + "SAVED").equals(i.getAction())).count());

        // Once saved, nothing has changed, and ONLY_IF_CHANGED starts no saver.
        service.onStartCommand(save, 0, 4);
        assertNull(shadowOf(context).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        final AudioCacheService service = cacheService();
        service.switchCache("one.dat");
        runNextStarted();
        final String uri = base + "/song.mp3";
        service.enqueueDownload(uri);
        // The downloader intent is taken before switching caches and run only after the switch;
        // the starts caused by the switch are cleared so the next started service is what the
        // finished download starts.
        final Intent fetch = shadowOf(context).getNextStartedService();
        AudioCacheService.registerCache("two.dat", null);
        service.switchCache("two.dat");
        shadowOf(context).clearStartedServices();

        // Because one.dat is no longer the current cache, the finished download starts an
        // AudioCacheUpdater instead of changing the current map.
        Host.handle(FileDownloader.class, fetch);
        ShadowLooper.idleMainLooper();
        final Intent update = shadowOf(context).getNextStartedService();
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        // one.dat is unregistered before the updater runs; the updater's result is then read back
        // from the file on disk.
        AudioCacheService.registerCache("one.dat", null);
        Host.handle(AudioCacheUpdater.class, update);
        ShadowLooper.idleMainLooper();
        assertEquals(uri, broadcasts.await(C + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
        final AudioCacheMap one = AudioCacheMap.read(context, "one.dat");
        assertTrue(one.isCached(uri));
        assertSame(CacheItem.CacheState.DOWNLOADED, one.getState(uri));
        // The recorded file name is the last segment of the downloader's TO_PATH.
        assertEquals(new File(fetch.getStringExtra(X + "TO_PATH")).getName(), one.getFileName(uri));
    }

    @Test
    public void mergeTakesTheOtherMapsEntries() {
        final AudioCacheMap kept = new AudioCacheMap(10, null);
        kept.setProgress("a", 1);
        kept.setProgress("b", 2);
        final AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setProgress("b", 20);
        newer.setCached("c", true);
        // Entries only in kept stay, shared keys take newer's values ("b" becomes 20), and new
        // keys are added; an unknown key yields the single CacheItem.empty() instance.
        kept.merge(newer);
        assertEquals(1, kept.getItem("a").playPosition);
        assertEquals(20, kept.getItem("b").playPosition);
        assertTrue(kept.isCached("c"));
        assertSame(CacheItem.empty(), kept.getItem("d"));
    }
}
