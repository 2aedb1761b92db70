/*
 * A RecyclerView that drops its adapter every time it is detached from a window, with the three
 * standard view constructors so it can be built in code or inflated from layout XML.
 */
package net.mivorio.dev260045.app790927;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * After a detach the adapter is null, so a view attached again shows nothing until a new
     * adapter is set.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Release the adapter so its views are recycled once the list leaves the window
        swapAdapter(null, true);
    }
}
