/*
 * A base activity whose subclasses supply layout, toolbar and parent choices through abstract
 * hooks. onCreate calls the setContentView() hook first. If the toolbar is enabled and found, it
 * installs that toolbar as the action bar and picks the Up target. onPostCreate passes the primary
 * colour to onToolbarSwatchReady, but only after that setup succeeded. onResume posts
 * onDelayedAdLoad once per instance. onOptionsItemSelected uses the chosen parent name to go Up.
 * ThemeChecker stands apart and answers theme-name questions for any context.
 */
package cm.stRock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the screen through the setContentView() hook, sets up
 * its toolbar with Up to a parent screen, and tells the screen its toolbar colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Tells whether an activity's theme is of a kind, by the theme's name.
     */
    public static class ThemeChecker {
        /**
         * Looks up the theme that the manifest declares for the context's own class and tests
         * whether its entry name contains word. A class with no declared theme (id 0) or a
         * component the package manager cannot find gives false.
         */
        public boolean matches(Context context, String word) {
            try {
                final int theme = context.getPackageManager().getActivityInfo(
                        new ComponentName(context, context.getClass()), 0).getThemeResource();
                return theme != 0 && context.getResources().getResourceEntryName(theme).contains(word);
            }
            catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /**
     * Set in onCreate to the first listed parent that is not this class. It stays null when none
     * qualifies, which leaves Up to the default handling.
     */
    private String parentClassName;
    /**
     * Makes sure the delayed call is posted only on the first resume of this instance.
     */
    private boolean delayedAdLoaded;
    /**
     * True only once a toolbar was found and installed, so onPostCreate skips colouring when there
     * is none.
     */
    private boolean toolbarReady;

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Told the toolbar's colour and a text colour for it; -1 leaves a colour to the theme.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
    }

    /**
     * Called once, after the screen is first shown.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (isParentReachable()) {
                    // A screen that lists itself as a parent is skipped. For example, parents {A,
                    // B} seen from A make B the Up target.
                    for (String name : getParentClassNamesArray()) {
                        if (!name.equals(getClass().getName())) {
                            parentClassName = name;
                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            break;
                        }
                    }
                }
                toolbarReady = true;
            }
        }
    }

    /**
     * The toolbar's colours reach the screen once its own onCreate has laid out its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbarReady) {
            onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!delayedAdLoaded) {
            delayedAdLoaded = true;
            // Posting runs the call after the main thread's current work finishes. The isFinishing
            // check drops it if the screen is closing by then.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return true;
    }

    /**
     * Up returns to the parent screen, reusing it when it is below this one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && parentClassName != null) {
            final Intent up = new Intent();
            up.setClassName(this, parentClassName);
            // CLEAR_TOP removes the screens above an existing parent instance, and SINGLE_TOP
            // hands the intent to that instance instead of creating another; finish then closes
            // this screen.
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
