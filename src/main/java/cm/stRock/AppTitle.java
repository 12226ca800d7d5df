/*
 * Static helpers that read the app label's string id from the application info and turn an id into
 * text.
 */
package cm.stRock;

import android.content.Context;

public final class AppTitle {
    /**
     * The string id of the app's label.
     */
    public static int getTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
