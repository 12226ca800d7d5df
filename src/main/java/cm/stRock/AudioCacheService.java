/*
 * Keeps an in-memory map of cached audio downloads, saves it to named files and reports every
 * change over local broadcasts. Callers start downloads, loads, saves and deletions through start
 * intents or the public methods. The work runs in FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater, and their result broadcasts come back to the four inner
 * receivers. Those receivers update the current map, the set of pending downloads and a counter
 * that keeps the service in the foreground while downloads run. Maps are also kept in a static
 * name-to-map registry that outlives the service, and a pair of change and save timestamps decides
 * when a save is due.
 */
package cm.stRock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheHandle, so clients that bind get item queries and changes through the public
 * methods below, each acting on the current map.
 */
public class AudioCacheService extends Service implements CacheHandle {
    /**
     * Capacity passed to every AudioCacheMap this class creates; getDefaultCapacity also returns
     * it.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * Static, so registered maps outlive any single service instance. registerCache creates it on
     * first use and getCacheFor reads it. Each name maps to at most one map.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Name of the file the current map belongs to, empty until switchCache or setCurrentCache
     * assigns one. Each download started here carries it, so its results can be matched back to
     * this cache.
     */
    private String currentName = "";

    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file a running AudioCacheSaver works on, or empty. Saver results for any other
     * name are ignored, and startSaving skips a repeat request for this same name.
     */
    private String savingName;
    /**
     * Plays the same role as savingName, for AudioCacheLoader runs.
     */
    private String loadingName;
    /**
     * A non-empty value is loaded once the running save ends, whether the save succeeded, was
     * cancelled or failed.
     */
    private String pendingLoadName = "";

    /**
     * Keys whose download result this service is still waiting for. Every removal that empties the
     * set puts null back, so null and empty mean the same.
     */
    private Set<String> pendingDownloads;

    // number of downloads keeping the service in the foreground
    private int foregroundCount;

    /**
     * lastChangeTime is set on every status change and after each load or merge; lastSaveTime is
     * set on each matching SAVED result. hasUnsavedChanges compares the two.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Optional second receiver of status changes; when it is null, only the broadcast is sent.
     */
    private CacheHandle.StatusListener listener;

    /**
     * The map calls this when it reports a file deletion: success becomes a DELETED broadcast with
     * the key and path, failure an ERROR broadcast with the formatted message and the key.
     */
    private AudioCacheMap.DeleteResultListener deleteCallback = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                    getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Starts as a fresh empty map with no file name; switchCache and the loader receiver later
     * swap in a registered one.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
    /**
     * Each state change marks the cache as changed, so the next flush saves it. It then sends
     * STATUS_CHANGE with the state's enum name and the key, and forwards the change to the
     * optional listener.
     */
    private CacheHandle.StatusListener statusListener = new CacheHandle.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("cm.stRock.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("cm.stRock.extra.STATUS", newState.name());
            intent.putExtra("cm.stRock.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, newState);
            }
        }
    };

    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on when its cache file name equals
     * currentName or the current map already holds its key. A DOWNLOADED result for another cache
     * file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFile = intent.getStringExtra("cm.stRock.extra.AUDIO_CACHE_FILENAME");
            // True only for downloads that carried the current file name; a null or different name
            // makes it false.
            boolean activeAudioCache = (audioFile != null && audioFile.equals(currentName));
            if ("cm.stRock.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("cm.stRock.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (activeAudioCache || cache.contains(from)) {
                        String to = intent.getStringExtra("cm.stRock.extra.TO_PATH");

                        cache.setState(from, CacheItem.CacheState.DOWNLOADING);
                        // Tracking it here too means a download started outside startDownload
                        // still counts as pending, but this path adds no foreground count.
                        trackDownload(from);

                        Intent resultIntent = new Intent();
                        resultIntent.setAction("cm.stRock.AudioCache.broadcast.DOWNLOADING");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        resultIntent.putExtra("cm.stRock.extra.FROM_URI", from);
                        resultIntent.putExtra("cm.stRock.extra.TO_PATH", to);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                }
            }

            if ("cm.stRock.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("cm.stRock.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (activeAudioCache || cache.contains(from)) {
                        String to = intent.getStringExtra("cm.stRock.extra.TO_PATH");

                        // Setting the cached flag is what lets a later startDownload skip this key
                        // while its file exists.
                        cache.setCached(from, true);
                        cache.setState(from, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay runs only when the downloader sends both AUTOPLAY and a
                        // PendingIntent; a cancelled PendingIntent is ignored silently.
                        if (intent.getBooleanExtra("cm.stRock.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("cm.stRock.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }

                        // Read before the key is removed from the pending set, because the removal
                        // would make isDownloadPending return false.
                        boolean tracked = activeAudioCache || isDownloadPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);

                        // Each finished tracked download releases one foreground count. Example:
                        // two downloads give a count of 2. The first DOWNLOADED leaves 1 and the
                        // notification stays; the second reaches 0, saves any changes and removes
                        // the notification. Resetting to 0 keeps extra results from driving the
                        // count below zero.
                        if (tracked && --foregroundCount <= 0) {
                            foregroundCount = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if (!activeAudioCache) {
                        // Runs whenever the download carried a different cache file name, even if
                        // the key was also handled above. It needs both that name and a target
                        // path.
                        String path = intent != null ? intent.getStringExtra("cm.stRock.extra.TO_PATH") : null;
                        String inactiveAudioCache = audioFile;
                        if (inactiveAudioCache != null && !inactiveAudioCache.isEmpty()
                            && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("cm.stRock.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are copied first, so the autoplay settings
                                // travel along; the three extras set next replace any copied
                                // values.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("cm.stRock.extra.AUDIO_CACHE_FILENAME", inactiveAudioCache);
                            updaterIntent.putExtra("cm.stRock.extra.KEY", from);
                            updaterIntent.putExtra("cm.stRock.extra.PATH", path);
                            // On Android O and later this starts the updater with
                            // startForegroundService, and on earlier versions with startService.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("cm.stRock.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("cm.stRock.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (activeAudioCache || cache.contains(from)) {
                        // Missing extras default to 0; a maximum of 0 removes the progress bar
                        // from the notification.
                        long progress = intent.getLongExtra("cm.stRock.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("cm.stRock.extra.TOTAL_BYTES", 0);

                        String to = intent.getStringExtra("cm.stRock.extra.TO_PATH");
                        // Only the last path segment is shown: "/a/b/song.mp3" gives "song.mp3". A
                        // backslash is tried only when there is no forward slash, and a path with
                        // neither is shown whole.
                        String fileName = "";
                        if (to != null) {
                            int index = to.lastIndexOf('/');
                            if (index < 0) {
                                index = to.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName = to.substring(index + 1);
                            } else {
                                fileName = to;
                            }
                        }

                        // Both byte counts are cast to int for the progress bar. Notifying with
                        // the foreground notification's id replaces its content in place.
                        Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("cm.stRock.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("cm.stRock.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (activeAudioCache || cache.contains(from)) {
                        // Unlike DOWNLOADED and ERROR, no result broadcast is sent from here. The
                        // pending entry and the foreground count are released only for a tracked
                        // key.
                        cache.setState(from, CacheItem.CacheState.CANCELLED);
                        boolean tracked = activeAudioCache || isDownloadPending(from);
                        if (tracked) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (tracked && --foregroundCount <= 0) {
                                foregroundCount = 0;
                                flushPendingSave();
                                stopForeground(true);
                            }

                        }
                    }
                }
            }
            if ("cm.stRock.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("cm.stRock.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (activeAudioCache || cache.contains(from)) {
                        // A non-empty ERROR_MESSAGE is sent along with the key; otherwise a
                        // generic ERROR with an empty FILE extra goes out.
                        cache.setState(from, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("cm.stRock.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(from, errorMessage);
                        } else {
                            broadcastError();
                        }

                        boolean tracked = activeAudioCache || isDownloadPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (tracked && --foregroundCount <= 0) {
                            foregroundCount = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result whose FILENAME equals savingName is acted on,
     * and each such result clears savingName and starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cm.stRock.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("cm.stRock.extra.FILENAME");
                if (file != null && file.equals(savingName) == true) {
                    // Setting the save time makes hasUnsavedChanges false until a later status
                    // change, load or merge.
                    lastSaveTime = System.currentTimeMillis();
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("cm.stRock.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("cm.stRock.extra.FILENAME", file);
                    localBroadcastManager.sendBroadcast(resultIntent);
                    savingName = "";
                    // The deferred load starts here, so it begins only after this save has ended.
                    if (pendingLoadName != null
                            && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("cm.stRock.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("cm.stRock.extra.FILENAME");
                if (file != null && file.equals(savingName) == true) {
                    broadcastCancelled(file);
                    savingName = "";
                    if (pendingLoadName != null
                            && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("cm.stRock.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("cm.stRock.extra.FILENAME");
                if (file != null && file.equals(savingName) == true) {
                    broadcastError();
                    savingName = "";
                    if (pendingLoadName != null
                            && pendingLoadName.length() > 0) {
                        startLoading(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results for two kinds of request, told apart by MERGE_AND_DELETE: a
     * plain load of the current file, and a merge-and-delete request from mergeAndDeleteCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cm.stRock.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("cm.stRock.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean doMergeAndDelete = intent.getBooleanExtra("cm.stRock.extra.MERGE_AND_DELETE", false);
                    if (doMergeAndDelete) {
                        boolean merged = false;
                        // A merge needs a named file other than the current one whose map is
                        // already in the registry. If there is none, nothing changes and no LOADED
                        // broadcast is sent.
                        if (file != null && file.length() > 0 && !file.equals(currentName)) {
                            AudioCacheMap otherCache = getCacheFor(file);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteListener = deleteCallback;
                                    otherCache.statusListener = statusListener;
                                    if (otherCache != cache && cache != null) {
                                        // The current entries are merged into the loaded map,
                                        // which then becomes current and is registered under
                                        // currentName. The combined data ends up under the current
                                        // file, and both listeners now report to this service.
                                        otherCache.merge(cache);
                                    }
                                    cache = otherCache;
                                    registerCache(currentName, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background and the
                                // result is ignored.
                                File audioFile = getFileStreamPath(file);
                                String filePath = audioFile.getAbsolutePath();
                                if (audioFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    fileDeleteTask.execute(filePath);
                                }

                                // The marker makes mergeAndDeleteCache skip this name from now on.
                                // Removing the registry entry stops getCacheFor from returning the
                                // merged map under the old name.
                                markNotFound(AudioCacheService.this, file);

                                if (file != null && file.length() > 0 && cachesByName != null) {
                                    cachesByName.remove(file);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // A merge counts as a change, so the next flush saves the combined
                            // map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentName)) {
                        // With merge set to true, entries of the current map are merged into a
                        // different registered map for this name before that map becomes current.
                        setCurrentCache(file, true);
                        if (file.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(file);
                        loadingName = "";
                    }
                }
                return;
            }
            // Loader cancel and error results are reported only when they match loadingName, which
            // is then cleared.
            if ("cm.stRock.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("cm.stRock.extra.FILENAME");
                if (file != null && file.equals(loadingName) == true) {
                    broadcastCancelled(file);
                    loadingName = "";
                }
                return;
            }
            if ("cm.stRock.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("cm.stRock.extra.FILENAME");
                boolean doMergeAndDelete = intent.getBooleanExtra("cm.stRock.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is only marked, so later merge requests for
                // it are skipped; nothing is broadcast.
                if (doMergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingName) == true) {
                        broadcastError();
                        loadingName = "";
                    }
                }
                return;
            }
            if ("cm.stRock.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("cm.stRock.extra.FILENAME");
                boolean doMergeAndDelete = intent.getBooleanExtra("cm.stRock.extra.MERGE_AND_DELETE", false);
                // Errors in a merge request are dropped without a broadcast. No marker is written,
                // so the merge can be requested again.
                if (!doMergeAndDelete) {
                    if (file != null && file.equals(loadingName) == true) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. Each
     * result for a pending key removes it from the pending set and releases one foreground count,
     * with a save and stopForeground once the count reaches 0.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cm.stRock.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("cm.stRock.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("cm.stRock.extra.PATH");
                    if (intent.getBooleanExtra("cm.stRock.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("cm.stRock.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a pending key also frees its
                    // pending entry and its foreground count.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (--foregroundCount <= 0) {
                            foregroundCount = 0;
                            flushPendingSave();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("cm.stRock.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("cm.stRock.extra.KEY");
                // Results for keys that are not pending here are ignored.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        flushPendingSave();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("cm.stRock.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("cm.stRock.extra.KEY");
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--foregroundCount <= 0) {
                        foregroundCount = 0;
                        flushPendingSave();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Sets up broadcasting and the notification channel, gives the current map this service's
     * status listener, and registers each receiver. The null checks keep a receiver from being
     * registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and this id must match the one in
        // getNotificationBuilder. The channel has low importance, is hidden on the lock screen and
        // shows no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer normally supplies a map; this replaces one that is null or is the
        // shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cm.stRock.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("cm.stRock.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("cm.stRock.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("cm.stRock.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("cm.stRock.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cm.stRock.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("cm.stRock.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("cm.stRock.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingName and loadingName start empty, so no saver or loader result can match
                // until a run starts.
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cm.stRock.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("cm.stRock.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("cm.stRock.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("cm.stRock.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cm.stRock.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("cm.stRock.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("cm.stRock.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }


    /**
     * The intent and its action must be non-null. START_NOT_STICKY means the system does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("cm.stRock.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("cm.stRock.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("cm.stRock.extra.FILENAME");
            // An empty FILENAME falls back to currentName. If both are empty, startSaving returns
            // without doing anything.
            if (file == null || file.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    file = currentName;
                }
            }
            // With ONLY_IF_CHANGED set to true, the save runs only when a change was recorded
            // after the last save.
            if (intent.getBooleanExtra("cm.stRock.extra.ONLY_IF_CHANGED", false) == false || hasUnsavedChanges()) {
                saveCache(file);
            }
        } else if (action.equals("cm.stRock.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("cm.stRock.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentName != null && currentName.length() > 0) {
                    file = currentName;
                }
            }
            // As with saving, an empty name with no current file makes startLoading return at
            // once.
            startLoading(file);
        } else if (action.equals("cm.stRock.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("cm.stRock.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("cm.stRock.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("cm.stRock.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("cm.stRock.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("cm.stRock.extra.AUTOPLAY_INTENT");
            // The result of startDownload is not used here.
            startDownload(from, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("cm.stRock.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("cm.stRock.extra.FROM_URI");
            deleteCachedFile(from);
        }
        return START_NOT_STICKY;
    }

    /**
     * Every call adds one to the count that the download result paths later release. Calling
     * startForeground again with the same id replaces the notification.
     */
    private void showDownloadNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);

    }

    /**
     * Saves the current map under currentName only when hasUnsavedChanges is true. It runs
     * whenever the foreground count drops to 0 and in onDestroy.
     */
    private void flushPendingSave() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentName, cache);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The map is registered under the name before the saver starts, so the registry holds it under
     * the name the saver receives. A repeat request for the name already saving is skipped. A
     * request for another name replaces savingName, so only the latest save's result is handled.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (filename.equals(savingName) == true) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        intent.putExtra("cm.stRock.extra.FILENAME", filename);
        savingName = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless that name is already loading, and clears
     * a matching pendingLoadName.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingName) == true) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("cm.stRock.extra.FILENAME", filename);
        loadingName = filename;
        startService(intent);
        if(filename.equals(pendingLoadName)) {
            pendingLoadName = "";
        }
    }

    /**
     * A null map removes the entry; an empty or null name is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cachesByName != null) {
                if (cache == null) {
                    cachesByName.remove(filename);
                } else {
                    cachesByName.put(filename, cache);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, a registry not yet created or a name that is not registered.
     */
    public static AudioCacheMap getCacheFor(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (cachesByName != null) {
                cache = cachesByName.get(filename);
            }
        }
        return cache;
    }

    /**
     * Asks the loader to merge the named file's map into the current one and delete the file; the
     * result arrives in AudioCacheLoaderReceiver. Names already marked not found and the current
     * name are skipped, and filename must be non-null.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (isMarkedNotFound(this, filename)) {
            return;
        }
        if (filename.equals(currentName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("cm.stRock.extra.FILENAME", filename);
        intent.putExtra("cm.stRock.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Registers the current map under its name before saving, so switching back later finds it in
     * the registry.
     */
    private void saveCurrent() {
        registerCache(currentName, cache);
        saveCache(currentName);
    }

    /**
     * When no map is registered for the name, a fresh map is registered and its file loaded; the
     * LOADED result later calls back here with merge set to true. An existing map takes over both
     * listeners, absorbs the current map's entries if merge is true, and becomes current.
     * currentName is set last in both cases.
     */
    private void setCurrentCache(String filename, boolean merge) {
        AudioCacheMap correspondingCache = getCacheFor(filename);
        if (correspondingCache == null) {
            cache = new AudioCacheMap(DEFAULT_CAPACITY, deleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoading(filename);
        } else {
            correspondingCache.deleteListener = deleteCallback;
            correspondingCache.statusListener = statusListener;
            if (merge && cache != null && correspondingCache != cache) {
                correspondingCache.merge(cache);
            }
            cache = correspondingCache;
        }
        currentName = filename;
    }

    /**
     * Handles four cases. The same name does nothing. From a named cache, the current map is saved
     * and the target taken without merging. From an unnamed cache, the target absorbs its entries.
     * With no map at all, the target is taken without merging. filename must be non-null.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentName)) {
                    return;
                }
                if (currentName != null && currentName.length() > 0) {
                    saveCurrent();
                } else {
                    setCurrentCache(filename, true);
                    return;
                }
            }
            setCurrentCache(filename, false);
        }
    }

    /**
     * Compares wall-clock times. Example: a change at 1000 ms after a save at 900 ms gives true,
     * and a SAVED result at 1200 ms then gives false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adding a key that is already present leaves the set unchanged.
     */
    private void trackDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    final boolean isDownloadPending(String from) {
        return pendingDownloads != null && from != null && pendingDownloads.contains(from);
    }

    /**
     * Built once and reused, so progress updates change only the text and the progress bar. The
     * channel id matches the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a download without overwrite or autoplay and returns the same result as
     * startDownload.
     */
    public final boolean enqueueDownload(String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * An already-pending key returns true at once, without adding to the foreground count a second
     * time. The notification is shown and counted only when a download is started.
     */
    public final boolean startDownload(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isDownloadPending(from)) {
            return true;
        }

        if (cache != null && from != null && from.length() > 0) {
            // Without overwrite, a cached key whose file still exists is reported as
            // ALREADY_IN_CACHE instead of being downloaded again. A cached key whose file is gone
            // is downloaded anew.
            if (!overwrite && cache.isCached(from)) {
                String to = cache.getFilePath(from);
                if (new File(to).exists()) {
                    cache.setState(from, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(from, to);
                    return true;
                }
            }

            // Returns false without changing any state when storage is not writable, the map is
            // null or the key is empty.
            if (StorageUtil.isWritable()) {
                cache.setState(from, CacheItem.CacheState.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                // A new local file name is assigned before the downloader starts, so TO_PATH
                // points at it.
                String tmpLocalFileName = cache.createLocalFileName(from);
                cache.setLocalFileName(from, tmpLocalFileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("cm.stRock.extra.FROM_URI", from);
                intent.putExtra("cm.stRock.extra.TO_PATH", cache.getFilePath(from));
                intent.putExtra("cm.stRock.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("cm.stRock.extra.AUTOPLAY", autoPlay);
                // Carrying the current file name lets the receivers later tell whether a result
                // belongs to the active cache.
                intent.putExtra("cm.stRock.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("cm.stRock.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("cm.stRock.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("cm.stRock.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for the downloader.
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("cm.stRock.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                // The count and the notification go up before the downloader starts. Tracking the
                // key afterwards makes a repeat call return at the pending check.
                Notification notification = getNotificationBuilder().setContentText("").build();
                showDownloadNotification(notification);
                startService(intent);
                trackDownload(from);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request, which carries the current file name
     * just as a download start does.
     */
    public final void cancelDownload(String from) {
        if(cache != null && from != null && from.length() > 0) {
            CacheItem.CacheState state = cache.getState(from);
            if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("cm.stRock.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("cm.stRock.extra.FROM_URI", from);
                cancelIntent.putExtra("cm.stRock.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("cm.stRock.extra.AUDIO_CACHE_FILENAME", currentName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true as soon as a cached key is found, before any background deletion finishes. It
     * returns false for a null map, an empty key, unwritable storage or a key that is not cached.
     * A missing file only clears the cached flag and resets the state to READY, with no DELETED
     * broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (StorageUtil.isWritable()) {
                    if (cache.isCached(fromUri)) {
                        final String path = cache.getFilePath(fromUri);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                // On success the item stays in the map, uncached and READY, and
                                // DELETED is sent; a failure sends an ERROR naming the path.
                                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            cache.setCached(fromUri, false);
                                            cache.setState(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                fileDeleteTask.execute(path);
                            } else {
                                cache.setCached(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This and the getters below return empty defaults when no map exists, as after onDestroy.
     */
    public final String getCachePath() {
        String cacheDir = "";
        if (cache != null) {
            cacheDir = cache.getDirectory();
        }
        return cacheDir;
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        boolean tracked = false;
        if (cache != null) {
            tracked = cache.contains(fromUri);
        }
        return tracked;
    }

    public final boolean isCached(String fromUri) {
        boolean isCached = false;
        if (cache != null) {
            isCached = cache.isCached(fromUri);
        }
        return isCached;
    }

    public final void setPinned(String fromUri, boolean pinned) {
        if (cache != null) {
            cache.setCached(fromUri, pinned);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    public final void setProgressAndState(String fromUri, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressAndState(fromUri, progress, state);
        }
    }

    public final String getFilePath(String fromUri) {
        String filePath = "";
        if (cache != null) {
            filePath = cache.getFilePath(fromUri);
        }
        return filePath;
    }

    public final String getFileName(String fromUri) {
        String fileName = "";
        if (cache != null) {
            fileName = cache.getFileName(fromUri);
        }
        return fileName;
    }

    /**
     * Receivers are unregistered first, so no results arrive during teardown. The pending save is
     * flushed while the map still exists, then its listeners are detached because the map may stay
     * in the static registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        flushPendingSave();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sends the same DOWNLOADED action the receivers use, whether the file came from the
     * downloader or from the updater.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("cm.stRock.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cm.stRock.extra.FROM_URI", from);
        intent.putExtra("cm.stRock.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("cm.stRock.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cm.stRock.extra.FROM_URI", from);
        intent.putExtra("cm.stRock.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("cm.stRock.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cm.stRock.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("cm.stRock.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cm.stRock.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("cm.stRock.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cm.stRock.extra.FROM_URI", from);
        intent.putExtra("cm.stRock.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a generic error with an empty FILE extra, unlike broadcastErrorMessage, which names
     * the key or file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("cm.stRock.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cm.stRock.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("cm.stRock.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cm.stRock.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("cm.stRock.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Markers live in the private "AudioCacheService" preferences under this prefix plus the file
     * name, so "a.cache" gives "notfound_a.cache". Nothing in this class removes a marker.
     */
    private final static String NOT_FOUND_MARKER_PREFIX = "notfound_";

    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putBoolean(NOT_FOUND_MARKER_PREFIX + filename, true);
                // apply writes to disk in the background, but isMarkedNotFound sees the new value
                // at once.
                edit.apply();
            }
        }
    }

    /**
     * Returns false for an empty name or when no marker was written.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean marked = false;
        if (filename == null || filename.length() <= 0) {
            return marked;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            marked = prefs.getBoolean(NOT_FOUND_MARKER_PREFIX + filename, false);
        }
        return marked;
    }
}
