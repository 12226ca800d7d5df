/*
 * Reports whether external storage is mounted read-write; a read-only mount or no storage gives
 * false.
 */
package cm.stRock;

import android.os.Environment;

public final class StorageUtil {
    /**
     * True while external storage is mounted for reading and writing.
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
