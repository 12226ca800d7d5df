/*
 * Looks up a live stream's status page off the main thread: doInBackground fetches the page and
 * parses it with StreamMetadata.parse, and onPostExecute reports to the Listener. The url and
 * error fields carry the request and the kind of failure from the background step to the
 * main-thread step.
 */
package cm.stRock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page /7.html of a live stream's server.
 */
public class RemoteInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /**
     * Told on the main thread: onFailure first when the lookup failed, with -1 for a server that
     * has no status page, -3 for a page that does not parse and -2 for a network error; then
     * onMetadata, with StreamMetadata.empty() after a failure.
     */
    public interface Listener {
        void onMetadata(StreamMetadata m);

        void onFailure(String url, int error);
    }

    private final Listener listener;
    private String url;
    private int error;

    public RemoteInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            final URL stream = new URL(url);
            // Keeps the protocol, host and port but replaces the whole path, so a stream at /live
            // on port 8000 is asked for /7.html on port 8000.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            try {
                // SHOUTcast v1 answers a player's agent with the stream instead of the page.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any other status, such as 404, counts as no status page, code -1, and no body is
                // read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -1;
                    return null;
                }
                final ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    final byte[] buffer = new byte[4096];
                    // Stops at the end of the stream or once 64 KiB are held; the check comes
                    // before each write, so the last chunk can take the body up to 4096 bytes past
                    // that.
                    for (int n; (n = in.read(buffer)) != -1 && body.size() < 65536; ) {
                        body.write(buffer, 0, n);
                    }
                }
                // Tags are stripped first, so <body>3,1,5,100,4,128,Song</body> reaches the parser
                // as 3,1,5,100,4,128,Song.
                final StreamMetadata metadata = StreamMetadata.parse(body.toString("UTF-8").replaceAll("<[^>]*>", "").trim());
                if (metadata == null) {
                    error = -3;
                }
                return metadata;
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // Also reached for a malformed URL and for a timeout, since both are IOExceptions.
            error = -2;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null) {
            listener.onFailure(url, error);
            metadata = StreamMetadata.empty();
        }
        listener.onMetadata(metadata);
    }
}
