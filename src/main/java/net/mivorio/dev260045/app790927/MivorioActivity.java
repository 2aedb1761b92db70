package net.mivorio.dev260045.app790927;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: inflates the screen's layout through {@link #setContentView()},
 * sets up its toolbar as the action bar (with an Up arrow when a parent screen is reachable), and
 * calls {@link #onDelayedAdLoad()} shortly after the screen is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Delay between onCreate and {@link #onDelayedAdLoad()}. */
    private static final long AD_LOAD_DELAY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Calls the {@link #setContentView()} hook, then makes the layout's toolbar ({@code R.id.toolbar})
     * the action bar when {@link #isToolbarEnabled()}, so that {@link #setToolbarTitle(int)} works
     * right after; schedules {@link #onDelayedAdLoad()}.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Up (the toolbar's home item) goes back to the first reachable parent screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's {@code onCreateOptionsMenu(Menu)} once it has filled the menu.
     *
     * @param inflater the inflater the screen used
     * @param menu the screen's menu
     * @param addCommonItems whether to add items common to all screens; this base has none, and the
     *        screens pass false
     * @return true, so that the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Shows the title {@code titleRes} in the toolbar (and as the screen's title). */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called once, a moment after onCreate, when the screen may load its content ad; screens call
     * this first, then place the ad.
     */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout (which holds the toolbar {@code R.id.toolbar}); called by onCreate. */
    protected abstract void setContentView();

    /** Whether onCreate makes the layout's toolbar the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the screen shows the details of an item rather than a list. */
    protected abstract boolean isDetailActivity();

    /** Whether the screen colours the window (status bar) itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The kind of screen, as analytics would name it. */
    protected abstract String getActivityTypeForAnalytics();

    /** The screen's title, as analytics would name it. */
    protected abstract String getActivityTitleForAnalytics();

    /** Class names of the screens that are this screen's parents (for Up), in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** Whether one of {@link #getParentClassNamesArray()} is a screen of this app; shows the Up arrow. */
    protected abstract boolean isParentReachable();

    /**
     * Hook for the toolbar's swatch colours (-1 = the theme's colour). This base has no source of
     * swatches and does not call it; the screens apply their theme colours themselves in onCreate.
     */
    protected abstract void onToolbarSwatchReady(int toolbarBackground, int toolbarText);

    /** Tells whether a screen's parent screen can be reached, for its Up arrow. */
    public static class ParentChecker {

        /**
         * True when {@code context} is a screen and a class named in its
         * {@link MivorioActivity#getParentClassNamesArray()} is an activity of this app.
         *
         * @param context the screen
         * @param flavour the UI flavour of the caller (the screens pass "material"); the parents are
         *        the same in every flavour
         */
        public boolean isReachable(Context context, String flavour) {
            return findParent(context) != null;
        }

        /** The first of the screen's parent class names that is an activity of this app, or null. */
        static String findParent(Context context) {
            if (!(context instanceof MivorioActivity)) {
                return null;
            }
            String[] parents = ((MivorioActivity) context).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return null;
            }
            ActivityInfo[] activities;
            try {
                PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                activities = info.activities;
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
            if (activities == null) {
                return null;
            }
            for (String parent : parents) {
                for (ActivityInfo activity : activities) {
                    if (activity.name.equals(parent)) {
                        return parent;
                    }
                }
            }
            return null;
        }
    }
}
