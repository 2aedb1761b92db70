package net.mivorio.dev260045.app790927;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours of a theme, for the screens' controls under the toolbar. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute of {@code context} refers to (e.g. {@code R.attr.toolbar_theme}),
     * or 0 when the theme does not set it to a resource.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** {@code context} with the theme {@code themeResId} laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of the theme of {@code themed}, the colour of text and icons on it;
     * black when the theme has none.
     */
    public static int getControlColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xff000000);
    }

    /**
     * {@code color} blended half and half with the theme's control colour ({@code colorControlNormal});
     * {@code color} itself when the theme has none.
     */
    public static int getTintedColor(Context themed, int color) {
        int control = getColor(themed, R.attr.colorControlNormal, color);
        return ColorUtils.blendARGB(color, control, 0.5f);
    }

    /** The colour (or a colour list's default colour) the theme gives {@code attr}, else {@code fallback}. */
    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
