/*
 * Plain stand-in for the ad network, which is not part of this program: it shows no ad. It keeps
 * only the calls the station screens make, and they do nothing visible.
 */
package net.mivorio.dev260045.app790927;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /** Would place a content ad in {@code container} (may be null); shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the ads when a screen restarts; does nothing. */
    public static void refresh() {
    }
}
