/*
 * Runs SetRingtoneService through Host.handle with three sources: an asset, a URL served by a
 * local HTTP server, and a missing asset. Each test then checks the broadcast the service sends,
 * the MediaStore rows it inserts through the shadow content resolver, and the default sound
 * RingtoneManager reports for each type.
 */
package cm.stRock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Built as a field with both action names, so it exists before any test calls set() and starts
     * the service.
     */
    private final Broadcasts broadcasts = new Broadcasts(context,
            "cm.stRock.SetRingtoneService.RINGTONE_SET", "cm.stRock.SetRingtoneService.ERROR");

    /**
     * The folder "audio" matches the asset path read back below, "audio/track1.wav".
     */
    private void set(AudioItem item, int type) throws Exception {
        Host.handle(SetRingtoneService.class, new Intent(context, SetRingtoneService.class)
                .putExtra("cm.stRock.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("cm.stRock.SetRingtoneService.AUDIO_FOLDER", "audio")
                .putExtra("cm.stRock.SetRingtoneService.RINGTONE_TYPE", type));
    }

    /**
     * Takes the newest insert. With none recorded, get(-1) throws, so call it only after a success
     * broadcast.
     */
    private ContentValues lastInsert() {
        final List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        set(new AudioItem("track1.wav", "First Track", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);
        broadcasts.await("cm.stRock.SetRingtoneService.RINGTONE_SET");

        final ContentValues values = lastInsert();
        // A ringtone goes under "Ringtones/" and keeps the asset's file name as its display name.
        assertEquals("Ringtones/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("track1.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // The installed sound must match the asset byte for byte.
        try (InputStream asset = context.getAssets().open("audio/track1.wav");
             InputStream set = context.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset.readAllBytes(), set.readAllBytes());
        }
        // Only the requested type changes; the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aUrlIsDownloadedAndBecomesTheAlarm() throws Exception {
        final byte[] song = { 1, 2, 3, 4, 5 };
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the track URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/alarm.mp3", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        try {
            set(new AudioItem("http://localhost:" + server.getAddress().getPort() + "/alarm.mp3", "Wake", "",
                    AudioItem.TrackType.URL), RingtoneManager.TYPE_ALARM);
        }
        finally {
            // The server stops as soon as set returns, so the test expects the five bytes to be
            // fetched by then.
            server.stop(0);
        }
        broadcasts.await("cm.stRock.SetRingtoneService.RINGTONE_SET");
        // An alarm goes under "Alarms/" and is flagged as an alarm.
        assertEquals("Alarms/", lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        try (InputStream set = context.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM))) {
            assertArrayEquals(song, set.readAllBytes());
        }
    }

    @Test
    public void anUnreadableTrackChangesNothing() throws Exception {
        set(new AudioItem("missing.wav", "Gone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        // The asset does not exist, so the service must report an error whose message names the
        // file.
        assertTrue(broadcasts.await("cm.stRock.SetRingtoneService.ERROR")
                .getStringExtra("cm.stRock.SetRingtoneService.ERROR_MESSAGE").contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        // A failed read leaves no insert and no notification sound.
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
    }
}
