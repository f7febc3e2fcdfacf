/*
 * Paints a scrim drawable over the window-inset strips around a LinearLayout's edges.
 * fitSystemWindows copies the insets and turns drawing on when a drawable exists, and draw then
 * paints four strips over the children. It reads its drawable from the ScrimInsetsFrameLayout
 * styleable and attaches the drawable's callback only while the view is in a window.
 */
package com.fennenix.maneledemanele;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a "scrim" for any insets. Draws a simple
 * {@link Drawable} rectangle over top-most areas given by
 * {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

	private Rect insets;
	private Drawable scrimDrawable;
	/**
	 * One Rect reused for all four strips on every draw.
	 */
	private Rect bounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs,
			int defStyle) {
		// Shares the ScrimInsetsFrameLayout attribute set; index 0 below is its first attribute.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}

		scrimDrawable = a.getDrawable(0);
		a.recycle();
		// Stays without drawing until insets arrive through fitSystemWindows.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// Calling super first puts the scrim above the children.
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (insets == null || scrimDrawable == null)
			return;

		int sc = canvas.save();
		// Translating by the scroll offset keeps the strips at the visible edges.
		canvas.translate(getScrollX(), getScrollY());

		// Top
		bounds.set(0, 0, width, insets.top);
		scrimDrawable.setBounds(bounds);
		scrimDrawable.draw(canvas);

		// Bottom
		bounds.set(0, height - insets.bottom, width, height);
		scrimDrawable.setBounds(bounds);
		scrimDrawable.draw(canvas);

		// Left
		bounds.set(0, insets.top, insets.left, height - insets.bottom);
		scrimDrawable.setBounds(bounds);
		scrimDrawable.draw(canvas);

		// Right
		bounds.set(width - insets.right, insets.top, width, height
				- insets.bottom);
		scrimDrawable.setBounds(bounds);
		scrimDrawable.draw(canvas);

		canvas.restoreToCount(sc);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy, so the caller's Rect can change without moving the strips.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		// True consumes the insets, so children do not receive them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (scrimDrawable != null) {
			// Registering this view as callback lets the drawable trigger redraws.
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

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {

	}
}
