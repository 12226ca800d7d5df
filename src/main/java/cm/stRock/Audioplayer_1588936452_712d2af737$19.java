/*
 * Runnable that removes dialog 3 from the owner activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package cm.stRock;

import android.widget.Toast;

final class Audioplayer_1588936452_712d2af737$19 implements Runnable {
	
	final Audio545685 owner;

	Audioplayer_1588936452_712d2af737$19(Audio545685 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
