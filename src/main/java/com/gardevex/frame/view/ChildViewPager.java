package com.gardevex.frame.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A ViewPager inside another scrolling parent (the advert banner on the home page). It keeps
 * horizontal drags to itself, hands vertical ones back to the parent, and reports a tap without
 * movement to its OnSingleTouchListener.
 */
public class ChildViewPager extends ViewPager {
	public interface OnSingleTouchListener {
		void onSingleTouch();
	}

	private OnSingleTouchListener onSingleTouchListener;
	private final int touchSlop;
	private float downX, downY;
	private boolean moved;

	public ChildViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSingleTouchListener(OnSingleTouchListener listener) {
		onSingleTouchListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				moved = false;
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - downX);
				float dy = Math.abs(ev.getY() - downY);
				// The first drag past the slop decides who scrolls for the rest of the gesture.
				if (!moved && (dx > touchSlop || dy > touchSlop)) {
					moved = true;
					getParent().requestDisallowInterceptTouchEvent(dx >= dy);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!moved && onSingleTouchListener != null) {
					onSingleTouchListener.onSingleTouch();
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
