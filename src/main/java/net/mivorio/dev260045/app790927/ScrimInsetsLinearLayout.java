/*
 * A LinearLayout that paints a scrim drawable over its system-window insets. It reads the same
 * styleable set as the frame-layout version. fitSystemWindows saves the insets, turns drawing on
 * if there is a drawable and schedules a redraw. draw then covers each edge with a strip painted
 * after the children.
 */
package net.mivorio.dev260045.app790927;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	public interface OnInsetsCallback {
	}

	private Drawable scrimDrawable;
	private Rect insets;
	private Rect tempBounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}

		// The scrim comes from styleable index 0. If it is null, the draw guard skips every strip.
		scrimDrawable = a.getDrawable(0);

		a.recycle();

		// Drawing starts off and is turned back on by fitSystemWindows only when a scrim drawable
		// exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int scrollSave = canvas.save();
			// Offsetting by the scroll position keeps the strips on the visible edges instead of
			// moving with the content.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			tempBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			// Left
			tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			// Right
			tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(tempBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(scrollSave);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied instead of keeping the caller's Rect.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// True consumes the insets, so they are not passed on for further handling.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registers this view as the drawable's callback while attached, so the drawable can ask
		// for redraws. Detaching clears it.
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback callback) {
		insetsCallback = callback;
	}

}
