package cm.stRock;

import android.widget.Toast;

final class Audioplayer_1588936186_6a0d7bd78e$19 implements Runnable {
	
	final Audio545685 this$0;

	Audioplayer_1588936186_6a0d7bd78e$19(Audio545685 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
