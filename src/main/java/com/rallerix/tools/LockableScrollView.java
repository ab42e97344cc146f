/*
 * A ScrollView whose touch scrolling can be switched off and that calls a single listener on every
 * scroll change. While scrolling is disabled, both touch handlers return false, so the view
 * neither steals gestures from its children nor scrolls by dragging, but scrollToPosition can
 * still move it from code.
 */
package com.rallerix.tools;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {

	private ScrollEndListener scrollEndListener;

	private boolean scrollEnabled = true;

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sprawdza, czy podany widok jest widoczny.
	 * Korzysta z getHitRect().
	 *
	 * @param child Wskaźnik na widok
	 * @return true, gdy widok jest widoczny, false w przeciwnym wypadku
	 */
	public boolean isViewVisible(View child) {
		Rect bounds = new Rect();
		this.getHitRect(bounds);

		// Returns true when at least part of the child is on screen.
		return child.getLocalVisibleRect(bounds);
	}

	public void scrollToPosition(int x, int y, boolean immediate) {
		if (immediate)
			scrollTo(x, y);
		else
			smoothScrollTo(x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// When scrolling is disabled, super is not called at all, so the view does not track the
		// gesture.
		return scrollEnabled && super.onInterceptTouchEvent(event);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		// This runs on every scroll step, including steps from scrollTo and smoothScrollTo, not
		// only when scrolling stops.
		if (scrollEndListener != null)
			scrollEndListener.onScrollEnd();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scrollEnabled && super.onTouchEvent(event);
	}

	public void setOnScrollEnabled(boolean enabled) {
		scrollEnabled = enabled;
	}

	public void setOnScrollEnd(ScrollEndListener scrollEndListener) {
		this.scrollEndListener = scrollEndListener;
	}

	public interface ScrollEndListener {
		void onScrollEnd();
	}

}
