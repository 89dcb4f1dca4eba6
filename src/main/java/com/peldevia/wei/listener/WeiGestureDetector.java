package com.peldevia.wei.listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling into a swipe: a fling to the right calls OnSwipeRightListener.didSwipeLeft (the
 * map page lies left of the input), a fling up calls OnSwipeUpListener.didSwipeUp. Either
 * listener may be null. onDown stays false, so the touched view still gets its own touches.
 */
public class WeiGestureDetector extends GestureDetector.SimpleOnGestureListener {

	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;

	public interface OnSwipeRightListener {
		void didSwipeLeft();
	}

	public interface OnSwipeUpListener {
		void didSwipeUp();
	}

	private OnSwipeRightListener mRightListener;
	private OnSwipeUpListener mUpListener;

	public WeiGestureDetector(OnSwipeRightListener right, OnSwipeUpListener up) {
		mRightListener = right;
		mUpListener = up;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.abs(dx) > Math.abs(dy)) {
			if (dx > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY && mRightListener != null) {
				mRightListener.didSwipeLeft();
				return true;
			}
		} else if (-dy > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY && mUpListener != null) {
			mUpListener.didSwipeUp();
			return true;
		}
		return false;
	}
}
