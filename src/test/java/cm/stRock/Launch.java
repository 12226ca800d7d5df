/*
 * Launches each of the app's launcher activities in turn under Robolectric with native graphics. A
 * Host delivers the services the app starts, and a local stream server runs throughout. For each
 * screen it waits for the list to fill, then prints the title, the texts of each list row and the
 * texts of the control bar, and saves a PNG of the whole window.
 */
package cm.stRock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start, run by the README's start command: it does the host's part, launching each
 * launcher activity of the manifest as the home screen would, and shows what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        final Host host = new Host();
        // The stream server is stopped in the finally block, so it is shut down even when a launch
        // throws.
        final ShoutcastServer stream = new ShoutcastServer(8000, 32, 64, "Local Radio - Tone, 440 Hz").start();
        try {
            // Limiting the query to this package keeps launcher activities of other installed apps
            // out of the loop.
            final Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            final List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(home, 0);
            for (ResolveInfo launcher : launchers) {
                // asSubclass throws ClassCastException if a launcher entry does not name an
                // Activity.
                final Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
                final Activity activity = Robolectric.buildActivity(type,
                        new Intent(home).setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)).setup().get();
                // Polls for up to five seconds, running the host and then sleeping 50 ms, until
                // the list shows rows; a screen with no recycler never has rows and so always
                // waits the full five seconds.
                final long end = System.currentTimeMillis() + 5000;
                while (System.currentTimeMillis() < end && rows(activity).isEmpty()) {
                    host.run();
                    Thread.sleep(50);
                }
                // One more run delivers whatever was started during the final sleep.
                host.run();
                show(activity);
            }
        }
        finally {
            stream.stop();
        }
    }

    /**
     * Collects only the children the RecyclerView currently holds, that is the rows it has laid
     * out, not every adapter item; the list is empty when the activity has no R.id.recycler.
     */
    private static List<View> rows(Activity activity) {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        final List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    /**
     * Walks the tree depth first and joins non-empty TextView texts with " | ". A view that is not
     * VISIBLE is skipped along with all its children. Two visible TextViews reading A and B give
     * "A | B".
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void show(Activity activity) throws Exception {
        final String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + ": " + activity.getTitle());
        for (View row : rows(activity)) {
            final StringBuilder text = new StringBuilder();
            texts(row, text);
            System.out.println("  row: " + text);
        }
        final StringBuilder controls = new StringBuilder();
        texts(activity.findViewById(R.id.music_controls), controls);
        System.out.println("  controls: " + controls);

        final View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window that is not yet sized
        // still gets a 1 by 1 picture.
        final Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, so a target directory must exist there or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/launch-" + name + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: target/launch-" + name + ".png");
    }
}
