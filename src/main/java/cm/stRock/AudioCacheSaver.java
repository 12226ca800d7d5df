/*
 * An IntentService that writes one registered cache map to its file on the worker thread. It runs
 * as a foreground service for the length of the write. The reply broadcast carries FILENAME so
 * receivers can match it to their request.
 */
package cm.stRock;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file, then broadcasts SAVED or ERROR.
 * AudioCacheService starts it in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the cache's background work, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        // The saver and updater post this under the same notification id. setOnlyAlertOnce keeps a
        // repost from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // startForeground comes before the write begins, and stopForeground(true) at the end
        // removes the notification.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        final String filename = intent.getStringExtra("cm.stRock.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCacheFor(filename);
        // ERROR stays the result when no map is registered under the name or the write throws.
        String result = "cm.stRock.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "cm.stRock.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("cm.stRock.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
