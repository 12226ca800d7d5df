package cm.stRock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Registered by AudioService while it plays: when the audio is about to become noisy, as when
 * headphones are unplugged, it pauses the player.
 */
public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			context.startService(new Intent("cm.stRock.audio.action.PAUSE", null, context, AudioService.class));
		}
	}
}
