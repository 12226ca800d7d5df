/*
 * Stand-in for the ad service, which is not rebuilt here: no ad is fetched or shown, so the ad
 * area stays empty and hidden.
 */
package cm.stRock;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
