/*
 * A test helper that receives local broadcasts of the given actions and records each intent in
 * received. Its constructor first calls forgetEarlierTests, so the receiver registers with a
 * LocalBroadcastManager bound to the current test's application. await and until poll: they idle
 * the main looper and sleep 10 ms between checks, up to a 10 second deadline, so work on other
 * threads gets time to post its results.
 */
package cm.stRock;

import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * Records the local broadcasts of the given actions, as a screen's receiver gets them.
 */
final class Broadcasts extends BroadcastReceiver {
    /**
     * Kept in arrival order; tests clear it between phases because await always returns the
     * earliest match.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(Context context, String... actions) {
        forgetEarlierTests(context);
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Intents carrying CATEGORY_DEFAULT match only a filter that lists that category, so
        // adding it lets such broadcasts be recorded too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    /**
     * The support library keeps one LocalBroadcastManager per process; a new test's application
     * gets its own, so receivers of services left by earlier tests hear nothing of this one.
     */
    static void forgetEarlierTests(Context context) {
        try {
            // Reads the manager's private static fields by reflection; the cached manager is reset
            // to null only when its application context is not this test's, so within one test the
            // same manager is kept.
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            final Field appContext = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            instance.setAccessible(true);
            appContext.setAccessible(true);
            final Object manager = instance.get(null);
            if (manager != null && appContext.get(manager) != context.getApplicationContext()) {
                // With the static field cleared, the next getInstance call builds a manager for
                // the current application.
                instance.set(null, null);
            }
        }
        catch (ReflectiveOperationException e) {
            // A missing field fails the test rather than letting receivers silently register with
            // a stale manager.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, as background work finishes.
     */
    static void until(BooleanSupplier condition) {
        // The condition is checked before the looper first runs, so a condition that already holds
        // returns at once.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in time");
            }
            ShadowLooper.idleMainLooper();
            try {
                // The pause lets background threads progress between looper runs.
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Runs the main looper until a broadcast of the action arrives, and returns the first one.
     */
    Intent await(String action) {
        final long end = System.currentTimeMillis() + 10000;
        // The looper is idled before each scan, and the first matching intent in arrival order is
        // returned; an older broadcast of the same action wins, so tests clear received before
        // waiting for a new one.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("No broadcast " + action + " among " + received);
        // Never reached, since fail throws; it satisfies the compiler's need for a return value.
        return null;
    }
}
