/*
 * An IntentService that loads one cache file on its worker thread. It answers through a local
 * broadcast whose action names the outcome.
 */
package cm.stRock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map under that name with AudioCacheService,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR, each carrying MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("cm.stRock.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            result = "cm.stRock.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException e) {
            result = "cm.stRock.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "cm.stRock.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("cm.stRock.extra.FILENAME", filename);
        // The MERGE_AND_DELETE flag is only carried through, defaulting to false, so whoever
        // receives the reply decides what to do with the loaded map.
        reply.putExtra("cm.stRock.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("cm.stRock.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
