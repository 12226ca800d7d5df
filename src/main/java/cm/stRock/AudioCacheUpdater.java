/*
 * An IntentService that marks one download as complete in a stored cache map. It prefers the map
 * registered with AudioCacheService, falls back to reading the file, and starts an empty map when
 * the file does not exist yet. It then sets the entry's file name, pins it and sets its state to
 * DOWNLOADED before writing the whole map back.
 */
package cm.stRock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME
 * that is not the one in use, then broadcasts SAVED or ERROR with the intent's extras.
 * AudioCacheService starts it in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        final String filename = intent.getStringExtra("cm.stRock.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("cm.stRock.extra.KEY");
        final String path = intent.getStringExtra("cm.stRock.extra.PATH");
        String result = "cm.stRock.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCacheFor(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the last path segment is kept, because AudioCacheMap resolves file names
            // against its own directory.
            cache.setLocalFileName(key, new File(path).getName());
            cache.setCached(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.write(this, filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "cm.stRock.AudioCacheUpdater.broadcast.ERROR";
        }
        final Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and PATH included, are copied into the reply so receivers can
        // tell which download it concerns.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
