/*
 * Stands in for the device in Robolectric tests. The constructor clears broadcasts kept from
 * earlier tests and makes every media source report the same length. It then creates one
 * AudioService and registers its binder, so the app's bindService gets that service. run() then
 * drains the services the app started and delivers their intents. Build a Host before the app
 * binds or starts anything; handle and layOut are static helpers that can be used on their own.
 */
package cm.stRock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the device's part for the app under Robolectric: the player service it binds, the
 * intents it starts services with, and the length the media decoder would find in each track.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player;
    /**
     * Every intent delivered to a service, in order.
     */
    final List<Intent> delivered = new ArrayList<>();
    /**
     * Incremented before each player command, so the ids handed to startCommand run 1, 2, 3 and so
     * on.
     */
    private int startId;

    Host() {
        Broadcasts.forgetEarlierTests(app);
        // Every source reports a duration of 60000 ms, one minute, and no preparation delay,
        // whatever the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = Robolectric.buildService(AudioService.class).create();
        // Registered after create(), so the binder handed back comes from the same service
        // instance that run() later sends commands to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent()));
    }

    /**
     * Delivers every intent the app started a service with, until none is left.
     */
    void run() throws Exception {
        // Idling first lets work the app posted to the main looper, such as a startService call,
        // happen before the queue is read.
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            delivered.add(intent);
            // Player intents go to the one long-lived controller, which keeps its state; any other
            // service is built fresh for each intent.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            }
            else {
                @SuppressWarnings("unchecked")
                final Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
                handle(type, intent);
            }
            // Idling after each delivery lets that work start further services, which this same
            // loop then picks up.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs an IntentService's work for the intent on this thread, as its worker thread would.
     */
    static <T extends Service> T handle(Class<T> type, Intent intent) throws Exception {
        final T service = Robolectric.buildService(type, intent).create().get();
        // getDeclaredMethod finds only methods declared on the given class itself, and
        // setAccessible lets a protected onHandleIntent be called from here.
        final Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        return service;
    }

    /**
     * Lays the view out at its width and the given height, as a window of that size would.
     */
    static void layOut(View view, int height) {
        // The width comes from the view's current width, so a view that was never laid out is
        // measured at width 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), height);
    }
}
