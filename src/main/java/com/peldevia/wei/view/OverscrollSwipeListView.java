package com.peldevia.wei.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fortysevendeg.swipelistview.SwipeListView;

/**
 * A SwipeListView that can be pulled down past its top. On release, a pull is reported once to
 * OnDragTopListener.OnDrag as a negative offset in pixels (e.g. -250 for a 250 px pull).
 */
public class OverscrollSwipeListView extends SwipeListView {

	public interface OnDragTopListener {
		void OnDrag(int scrollY);
	}

	private OnDragTopListener mDragTopListener;
	/** Where the finger was when the pull past the top began; -1 when not pulling. */
	private float mPullStartY = -1;
	private float mDownX;
	private int mPull;

	public OverscrollSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDragTopListener(OnDragTopListener listener) {
		mDragTopListener = listener;
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mPullStartY = -1;
				mPull = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPull == 0 && !isAtTop()) {
					mPullStartY = -1;
				} else if (mPullStartY < 0) {
					mPullStartY = ev.getY();
				}
				if (mPullStartY >= 0) {
					// Only a mostly downward move pulls; a sideways one swipes a row.
					float dy = ev.getY() - mPullStartY;
					mPull = dy > Math.abs(ev.getX() - mDownX) ? (int) dy : 0;
					// The list follows the finger at half speed while pulled.
					scrollTo(0, -mPull / 2);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mPull > 0) {
					scrollTo(0, 0);
					if (mDragTopListener != null) {
						mDragTopListener.OnDrag(-mPull);
					}
				}
				mPullStartY = -1;
				mPull = 0;
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
