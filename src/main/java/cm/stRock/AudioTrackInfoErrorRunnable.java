/*
 * Runnable that closes dialog 3 on the given activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package cm.stRock;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio545685 outer;

    AudioTrackInfoErrorRunnable(Audio545685 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Must run on a thread with a Looper.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
