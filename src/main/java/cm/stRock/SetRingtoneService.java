/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type, open supplies the track's bytes, and copy writes them into a new
 * MediaStore entry that RingtoneManager is then pointed at. Android 10 and later insert the entry
 * first and let MediaStore place the file; older versions write the file into the public folder
 * first and then register it. The reply broadcast goes out on every path.
 */
package cm.stRock;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset, or a file
 * or URL it downloads) into the public folder of that kind through MediaStore and sets it,
 * then broadcasts RINGTONE_SET or ERROR with the request's extras.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("cm.stRock.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("cm.stRock.SetRingtoneService.AUDIO_FOLDER");
        final int type = intent.getIntExtra("cm.stRock.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final Intent reply = new Intent("cm.stRock.SetRingtoneService.RINGTONE_SET");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so a receiver can tell which item and type
        // it answers.
        reply.putExtras(intent);

        try {
            // Takes the last path segment and cuts it at the first ? or #: dir/tone.mp3?v=2 gives
            // tone.mp3, and a URI ending in / gives an empty name, which becomes sound.
            final String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
            final String fileName = name.length() > 0 ? name : "sound";
            // Any type other than notification or alarm goes to the ringtones folder.
            final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // At most one flag is true, the one matching the type; a type that is none of the
            // three sets none of them.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            final Uri sound;
            // The source is opened before any entry or file exists, so a track that cannot be
            // opened leaves nothing behind.
            try (InputStream in = open(item, folder)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore puts the file into the public folder itself.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    // The trailing slash makes the folder name a relative directory under the
                    // shared storage root.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (sound == null) {
                        throw new IOException("MediaStore refused " + fileName);
                    }
                    try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                        copy(in, out);
                    }
                    catch (IOException e) {
                        // A failed copy deletes the new row, so no empty sound stays registered.
                        getContentResolver().delete(sound, null, null);
                        throw e;
                    }
                }
                else {
                    final File folderFile = Environment.getExternalStoragePublicDirectory(directory);
                    // If the folder cannot be made, the FileOutputStream below fails with an
                    // IOException and the reply becomes ERROR.
                    folderFile.mkdirs();
                    final File target = new File(folderFile, fileName);
                    try (OutputStream out = new FileOutputStream(target)) {
                        copy(in, out);
                    }
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    // getContentUriForPath picks the internal or the external audio table from the
                    // path, and DATA tells MediaStore where the copied file lies.
                    sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                    if (sound == null) {
                        throw new IOException("MediaStore refused " + target);
                    }
                }
            }
            // Reached only after the copy has finished, its streams are closed and the row exists,
            // so the default is set only for a completed copy.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply.setAction("cm.stRock.SetRingtoneService.ERROR");
            reply.putExtra("cm.stRock.SetRingtoneService.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Sent on both paths: the action stays RINGTONE_SET unless the catch replaced it with
        // ERROR.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * The track's bytes: an asset of the folder, a local file, or a URL downloaded first.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isUrl()) {
            // One fixed cache file is overwritten by each download; the service handles one intent
            // at a time, so its own downloads never overlap on it.
            final File download = new File(getCacheDir(), "ringtone.download");
            Downloader.download(item.uri, download, "audio/*", null, new Downloader.DownloadListener() {
                @Override
                public int getChunkSize() {
                    return Integer.MAX_VALUE;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }

                @Override
                public boolean onProgress(long progressBytes) {
                    return false;
                }
            });
            return new FileInputStream(download);
        }
        // An asset path is built from the folder passed with the request; any other item's uri is
        // read as a file path.
        return item.isAsset()
                ? getAssets().open(item.assetPath(folder))
                : new FileInputStream(item.uri);
    }

    /**
     * Copies until read returns -1 and closes neither stream; the callers' try blocks close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
