/*
 * Bound to Audio545687: removes dialog 3, then shows the unable_to_get_track_info string as a long
 * toast.
 */
package cm.stRock;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnableAlt implements Runnable {
    final Audio545687 outer;

    AudioTrackInfoErrorRunnableAlt(Audio545687 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
