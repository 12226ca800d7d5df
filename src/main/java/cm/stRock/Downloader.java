/*
 * Downloads one HTTP resource to a file. It checks the status and content type before reading
 * anything, then streams the body through an 8 KB buffer into a .part file. It tells the listener
 * the byte counts, and the listener's answer can stop the copy. The file is renamed into place
 * only when the copy was not stopped.
 */
package cm.stRock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a listener that can stop it.
 */
public final class Downloader {
    public interface DownloadListener {
        /**
         * How many bytes pass between two onProgress calls.
         */
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * The body goes to a temporary file beside the target, which takes its place only when the
     * whole body has arrived; a refused MIME type, an HTTP error or a stop leaves no file.
     */
    public static void download(String from, File file, String accept, Collection<String> unacceptableMimeTypes,
                                DownloadListener listener) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        // The partial name is the target path with .part added, so song.mp3 is written as
        // song.mp3.part in the same folder.
        final File partial = new File(file.getPath() + ".part");
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // point.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and case is ignored, so "Audio/MPEG; charset=x"
                // is compared as audio/mpeg.
                final String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + from);
                    }
                }
            }
            // When the server sends no length, the value is -1, and it goes to the listener
            // unchanged.
            listener.setTotalBytes(connection.getContentLengthLong());

            final File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                final byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // A report is due once at least one chunk has arrived since the last one; with
                    // a 65536-byte chunk and full 8192-byte reads, every eighth read reports.
                    if (done - reported >= listener.getChunkSize()) {
                        stopped = listener.onProgress(done);
                        reported = done;
                    }
                }
                // A tail smaller than a chunk still gets one last report, so the listener's final
                // count equals the bytes written unless it stopped early.
                if (!stopped && done != reported) {
                    stopped = listener.onProgress(done);
                }
            }
            if (!stopped && !partial.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        }
        finally {
            // This runs on every path: after a good rename the partial no longer exists, and after
            // an error or a stop it removes what was left.
            partial.delete();
            connection.disconnect();
        }
    }
}
