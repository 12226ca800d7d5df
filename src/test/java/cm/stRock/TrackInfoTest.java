/*
 * Covers the metadata tasks. ExtractInfoTask and AssetInfoTask read tags through
 * MediaMetadataRetriever, fed by Robolectric's shadow. RemoteInfoTask reads a stream server's
 * status page. The listeners only append to lists, and each test waits with Broadcasts.until for
 * the entry it needs before checking it. Stream tests run against the ShoutcastServer stub or a
 * plain local HTTP server, both on free ports.
 */
package cm.stRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final List<String[]> tags = new ArrayList<>();
    private final TrackInfoTask.Listener tagListener = (title, artist, album, year) ->
            tags.add(new String[] { title, artist, album, year });
    /**
     * Holds StreamMetadata objects and Integer error codes side by side, in the order they arrive.
     */
    private final List<Object> heard = new ArrayList<>();
    private final RemoteInfoTask.Listener streamListener = new RemoteInfoTask.Listener() {
        @Override
        public void onMetadata(StreamMetadata m) {
            heard.add(m);
        }

        @Override
        public void onFailure(String url, int error) {
            heard.add(error);
        }
    };

    /**
     * The tags the device's decoder would find in the source.
     */
    private static void tag(DataSource source, String title, String artist, String album) {
        // The shadow answers only for a source equal to the one registered, so these values must
        // match what the task hands to the retriever. No year is registered, so it comes back
        // null.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    }

    @Test
    public void extractInfoTaskReadsTheTagsOfAUri() {
        tag(DataSource.toDataSource("http://localhost/song.mp3", new HashMap<>()), "Song", "Band", "Album");
        new ExtractInfoTask(tagListener).execute("http://localhost/song.mp3");
        Broadcasts.until(() -> !tags.isEmpty());
        assertEquals("Song", tags.get(0)[0]);
        assertEquals("Band", tags.get(0)[1]);
        assertEquals("Album", tags.get(0)[2]);
        assertNull(tags.get(0)[3]);
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfAnAsset() throws Exception {
        final AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.wav");
        tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), "Tone", "Nobody", "Tests");
        new AssetInfoTask(tagListener).execute(afd);
        Broadcasts.until(() -> !tags.isEmpty());
        assertEquals("Tone", tags.get(0)[0]);
        assertEquals("Tests", tags.get(0)[2]);
    }

    private void lookUp(String url) {
        heard.clear();
        new RemoteInfoTask(streamListener).execute(url);
        // A failure adds its error code and then metadata, as the failure test shows, so waiting
        // for metadata as the last entry covers both outcomes.
        Broadcasts.until(() -> !heard.isEmpty() && heard.get(heard.size() - 1) instanceof StreamMetadata);
    }

    @Test
    public void remoteInfoTaskReadsTheStreamServersStatus() throws Exception {
        // Port 0 picks a free port; the stub allows 32 listeners, reports 64 as its bitrate, and
        // reports the given title.
        final ShoutcastServer server = new ShoutcastServer(0, 32, 64, "Artist - Song, live").start();
        try {
            final String url = "http://localhost:" + server.getPort() + "/";
            try (InputStream listener = new URL(url).openStream()) {
                // Reading some bytes ensures the stream request has been counted as a listener
                // before the status page is fetched.
                listener.read(new byte[64]);
                lookUp(url);
            }
            final StreamMetadata status = (StreamMetadata) heard.get(0);
            assertEquals(1, status.currentListeners);
            assertEquals(1, status.streamStatus);
            assertEquals(32, status.maxListeners);
            assertEquals(64, status.bitrate);
            // The comma in the title survives because the title is the last field of the status
            // line.
            assertEquals("Artist - Song, live", status.getSongTitle());

            // The listener left: the counts follow, the peak stays.
            Broadcasts.until(() -> {
                lookUp(url);
                return ((StreamMetadata) heard.get(0)).currentListeners == 0;
            });
            assertEquals(1, ((StreamMetadata) heard.get(0)).peakListeners);
            // The stub's address set never shrinks, so one unique listener remains.
            assertEquals(1, ((StreamMetadata) heard.get(0)).uniqueListeners);
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void remoteInfoTaskFailuresEndInEmptyMetadata() throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            final byte[] body = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final int free;
        // The port is taken and released at once, so nothing listens there during the third
        // lookup.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        try {
            // The test expects "/7.html" to be read although the url names "/stream". A page
            // without the comma list gives -3.
            lookUp("http://localhost:" + server.getAddress().getPort() + "/stream");
            assertEquals(List.of(-3, StreamMetadata.empty()), heard);
            server.removeContext("/7.html");
            lookUp("http://localhost:" + server.getAddress().getPort() + "/stream");
            // With the context removed the server answers 404, which gives -1; a refused
            // connection gives -2.
            assertEquals(List.of(-1, StreamMetadata.empty()), heard);
            lookUp("http://localhost:" + free + "/stream");
            assertEquals(List.of(-2, StreamMetadata.empty()), heard);
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void statusPageParseRules() {
        // Seven fields: current, status, peak, max, unique, bitrate, title. Everything after the
        // sixth comma is the title.
        final StreamMetadata metadata = StreamMetadata.parse("3,1,9,100,2,128,A, B, and C");
        assertEquals(3, metadata.currentListeners);
        assertEquals(9, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("A, B, and C", metadata.getSongTitle());
        // An empty title is allowed; six fields, or a field that is not a number, give null.
        assertEquals("", StreamMetadata.parse("0,0,0,0,0,0,").getSongTitle());
        assertNull(StreamMetadata.parse("3,1,9,100,2,128"));
        assertNull(StreamMetadata.parse("3,1,x,100,2,128,Song"));
        assertEquals("", StreamMetadata.empty().getSongTitle());
        assertSame(StreamMetadata.empty(), StreamMetadata.empty());
    }
}
