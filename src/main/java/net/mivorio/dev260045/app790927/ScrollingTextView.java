/*
 * A TextView that always reports itself as focused and passes on only focus gains, never losses.
 * Text that scrolls only while its view is focused therefore keeps scrolling after focus moves
 * elsewhere.
 */
package net.mivorio.dev260045.app790927;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

// Extend TextViews and allow them to always scroll
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        // Always reporting focus lets focus-dependent scrolling run even when another view really
        // has focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losses are not forwarded, so TextView never handles losing focus and does not stop
        // scrolling.
        if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus losses are also withheld from TextView, so scrolling goes on while the
        // window is unfocused.
        if (focused) super.onWindowFocusChanged(focused);
    }

}
