/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage as a local
 * broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each broadcast copies the
 * request intent's extras and then sets FROM_URI. A CANCEL intent is handled on the main thread in
 * onStartCommand, before it is queued. It sets the shared cancelled flag and the flag on the
 * current ProgressReporter. onProgress hands that flag back to Downloader. The fromUri and
 * timestamp fields hold the running download's values, so a cancel can be matched against them.
 */
package cm.stRock;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Written on the main thread by cancel and onDestroy, and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    ProgressReporter listener;
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("cm.stRock.FileDownloader.action.CANCEL")) {
                final String cancelUri = intent.getStringExtra("cm.stRock.extra.FROM_URI");
                final long intentTimestamp = intent.getLongExtra("cm.stRock.extra.TIMESTAMP", 0);
                // A missing stamp on either side matches. Otherwise the cancel must be no older
                // than the download: a cancel stamped 90 leaves a download stamped 100 running.
                final boolean concurrent = (intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp);
                // A null URI cancels whatever is running. An empty URI never matches anything.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && concurrent)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;

                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still queued here, which is why onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // CANCEL is acted on in onStartCommand; queued here it names no download.
        if ("cm.stRock.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("cm.stRock.extra.FROM_URI");
        timestamp = intent.getLongExtra("cm.stRock.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("cm.stRock.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("cm.stRock.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("cm.stRock.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("cm.stRock.extra.OVERWRITE", true);

        // With a null fromUri, the ERROR broadcast carries a null FROM_URI.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        final File saveFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // This check runs after downloadFile returns. A download stopped part way therefore
        // reports CANCELLED rather than DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Broadcast successful download
        if (saveFile != null)
            broadcastDownloaded(fromUri, saveFile.getAbsolutePath(), intent);
    }

    /**
     * The target is resolved first: a directory gets a file name guessed from the URI. When
     * overwrite is false and the file exists, that file is returned without any download, so the
     * caller broadcasts DOWNLOADED for it. An IOException broadcasts ERROR and returns null. The
     * IllegalArgumentException escapes with no broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File saveFile = null;

        if (fromUri != null && toPath != null) {
            saveFile = new File(toPath);
            if (saveFile.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    saveFile = new File(saveFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            if (!overwrite) {
                if (saveFile.exists()) {
                    return saveFile;
                }
            }

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock optimizeHighPerfWifilock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (optimizeHighPerfWifilock != null) {
                    // With reference counting off, the single release in finally undoes the
                    // acquire.
                    optimizeHighPerfWifilock.setReferenceCounted(false);
                    try {
                        optimizeHighPerfWifilock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        uoe.printStackTrace();
                    }
                }

                String saveFilePath = saveFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("cm.stRock.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The original extras are copied first, so the FROM_URI and TO_PATH set after them
                // win. TO_PATH becomes the resolved absolute path.
                if (originalIntent != null)
                    intent.putExtras(originalIntent);
                intent.putExtra("cm.stRock.extra.FROM_URI", fromUri);
                intent.putExtra("cm.stRock.extra.TO_PATH", saveFilePath);
                broadcastManager.sendBroadcast(intent);

                // The reporter is kept in a field so that onStartCommand and onDestroy can flag it
                // while Downloader runs.
                listener = new ProgressReporter(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, saveFile, acceptHeader, unacceptableMimeTypes, listener);
                return saveFile;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError(fromUri, ioe.getMessage() != null ? ioe.getMessage() : null, originalIntent);
            } finally {
                if (optimizeHighPerfWifilock != null && optimizeHighPerfWifilock.isHeld()) {
                    optimizeHighPerfWifilock.release();
                }
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("cm.stRock.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("cm.stRock.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("cm.stRock.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("cm.stRock.extra.FROM_URI", fromUri);
        intent.putExtra("cm.stRock.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("cm.stRock.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent);
        intent.putExtra("cm.stRock.extra.FROM_URI", fromUri);
        intent.putExtra("cm.stRock.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Downloader callback for one download. Downloader supplies totalBytes through setTotalBytes,
     * and getChunkSize is derived from it.
     */
    final class ProgressReporter implements Downloader.DownloadListener {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For a 100 MiB total this gives 5 MiB. For a 10 MiB total, or an unknown total of 0, the
         * 2 MiB floor applies.
         */
        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // A cancel that came before this reporter was made is the service's.
            if (FileDownloader.this.cancelled)
                cancelled = true;
            // Once cancelled, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("cm.stRock.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent);
                intent.putExtra("cm.stRock.extra.FROM_URI", fromUri);
                intent.putExtra("cm.stRock.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("cm.stRock.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // The returned value is the cancellation state passed back to Downloader on every
            // call.
            return cancelled;
        }
    }
}
