package net.mivorio.dev260045.app790927;

import android.content.Context;

/** The app's name, as the screens' share text falls back to it. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's label (android:label in the manifest), or 0 if it has none. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app's name: the string {@code res} when it is a resource (as returned by
     * {@link #getAppNameRes}), else the label the package manager knows.
     */
    public static String getAppName(Context context, int res) {
        if (res > 0) {
            return context.getString(res);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
