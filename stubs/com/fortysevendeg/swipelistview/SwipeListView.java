/*
 * Stand-in for com.fortysevendeg.swipelistview.SwipeListView of the SwipeListView widget library
 * (47 Degrees), which no registry serves. A ListView whose rows hold a front view over a back
 * view (ids from the swipeFrontView and swipeBackView attributes). A horizontal drag on a row
 * moves its front view; let go past half the way and the row opens: the front stays moved by the
 * list width less the offset (swipeOffsetLeft, swipeOffsetRight), so the back shows. A drag
 * back closes it, and so do closeAnimate and closeOpenedItems. Each row's mode comes from the
 * listener's onChangeSwipeMode (SWIPE_MODE_DEFAULT: the list's swipeMode). On a row that can
 * swipe, a tap on the front view goes to onClickFrontView alone, in place of the front's own
 * click listener (the list's item click is not called); a tap on the back view's free part
 * goes to onClickBackView. Rows with mode none, and all rows while no listener is set, are left
 * alone, so their own click listeners work.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.peldevia.wei.R;

public class SwipeListView extends ListView {

	public static final int SWIPE_MODE_DEFAULT = -1;
	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;

	/** The action onStartOpen reports: the row opens to show its back. */
	public static final int SWIPE_ACTION_REVEAL = 0;

	private final int mSwipeMode;
	private final int mFrontId;
	private final int mBackId;
	private float mOffsetLeft;
	private final float mOffsetRight;
	private final int mTouchSlop;
	private SwipeListViewListener mListener;
	/** The open rows by position; true for a row opened to the right. */
	private final SparseBooleanArray mOpened = new SparseBooleanArray();

	// The gesture in progress. mFront is set while a row is being dragged.
	private float mDownX;
	private float mDownY;
	private int mDownPosition = INVALID_POSITION;
	private View mFront;
	private float mStartX;
	private boolean mRight;
	/** 1: the front may only move right of its closed place, -1: only left, 0: both. */
	private int mDirection;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
		mSwipeMode = a.getInt(R.styleable.SwipeListView_swipeMode, SWIPE_MODE_BOTH);
		mFrontId = a.getResourceId(R.styleable.SwipeListView_swipeFrontView, 0);
		mBackId = a.getResourceId(R.styleable.SwipeListView_swipeBackView, 0);
		mOffsetLeft = a.getDimension(R.styleable.SwipeListView_swipeOffsetLeft, 0);
		mOffsetRight = a.getDimension(R.styleable.SwipeListView_swipeOffsetRight, 0);
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		mListener = listener;
	}

	/**
	 * @param offsetLeft pixels of the front that stay in view when a row opens to the left
	 */
	public void setOffsetLeft(float offsetLeft) {
		mOffsetLeft = offsetLeft;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mOpened.clear();
		super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
	}

	/**
	 * Closes the row at position if it is open. A row off screen is marked closed and comes back
	 * closed when it is shown again.
	 */
	public void closeAnimate(int position) {
		if (mOpened.indexOfKey(position) < 0) {
			return;
		}
		boolean fromRight = mOpened.get(position);
		mListener.onStartClose(position, fromRight);
		close(position, frontOf(position), fromRight);
	}

	public void closeOpenedItems() {
		for (int i = mOpened.size() - 1; i >= 0; i--) {
			closeAnimate(mOpened.keyAt(i));
		}
	}

	/**
	 * Ends the drag in progress, if any; the list takes the next gesture as usual.
	 */
	public void resetScrolling() {
		mFront = null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mFront = null;
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (mFront == null && (action != MotionEvent.ACTION_MOVE || !startSwipe(ev))) {
			return super.onTouchEvent(ev);
		}
		float x = mStartX + ev.getX() - mDownX;
		x = mDirection > 0 ? Math.max(x, 0) : mDirection < 0 ? Math.min(x, 0) : x;
		if (action == MotionEvent.ACTION_MOVE) {
			mFront.setTranslationX(x);
			mListener.onMove(mDownPosition, x);
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			View front = mFront;
			mFront = null;
			boolean endsOpen = x != 0 && Math.abs(x) > Math.abs(openX(x > 0)) / 2;
			if (endsOpen && mOpened.indexOfKey(mDownPosition) >= 0) {
				front.setTranslationX(openX(x > 0));
			} else if (endsOpen) {
				open(mDownPosition, front, x > 0);
			} else {
				close(mDownPosition, front, mRight);
			}
		}
		return true;
	}

	/**
	 * Makes the gesture a swipe of the row under it when it has moved sideways past the touch
	 * slop, more than up or down, on a row that can swipe that way. The list and its parents then
	 * let go of the gesture.
	 */
	private boolean startSwipe(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY) || !canSwipe(mDownPosition)) {
			return false;
		}
		View front = frontOf(mDownPosition);
		if (front == null) {
			return false;
		}
		if (mOpened.indexOfKey(mDownPosition) >= 0) {
			mRight = mOpened.get(mDownPosition);
			if (mRight == dx > 0) {
				return false;
			}
			mDirection = mRight ? 1 : -1;
			mListener.onStartClose(mDownPosition, mRight);
		} else {
			int mode = modeOf(mDownPosition);
			mRight = dx > 0;
			mDirection = mode == SWIPE_MODE_LEFT ? -1 : mode == SWIPE_MODE_RIGHT ? 1 : 0;
			if (mDirection != 0 && mDirection > 0 != mRight) {
				return false;
			}
			mListener.onStartOpen(mDownPosition, SWIPE_ACTION_REVEAL, mRight);
		}
		mFront = front;
		mStartX = front.getTranslationX();
		getParent().requestDisallowInterceptTouchEvent(true);
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}

	private void open(int position, View front, boolean toRight) {
		mOpened.put(position, toRight);
		front.setTranslationX(openX(toRight));
		mListener.onOpened(position, toRight);
	}

	private void close(int position, View front, boolean fromRight) {
		mOpened.delete(position);
		if (front != null) {
			front.setTranslationX(0);
		}
		mListener.onClosed(position, fromRight);
	}

	/** Where the front of an open row stands: the list width less the offset on that side. */
	private float openX(boolean toRight) {
		return toRight ? getWidth() - mOffsetRight : -(getWidth() - mOffsetLeft);
	}

	private View frontOf(int position) {
		View row = getChildAt(position - getFirstVisiblePosition());
		return row == null ? null : row.findViewById(mFrontId);
	}

	private int modeOf(int position) {
		int mode = mListener.onChangeSwipeMode(position);
		return mode == SWIPE_MODE_DEFAULT ? mSwipeMode : mode;
	}

	private boolean canSwipe(int position) {
		return mListener != null && mFrontId != 0 && position != INVALID_POSITION && modeOf(position) != SWIPE_MODE_NONE;
	}

	/**
	 * Wraps the app's adapter to give each row's front view the place and the tap handling of its
	 * position: open rows stay open when drawn again, others come back closed. Rows that can swipe
	 * and rows that can't never share a recycled view, so the front of a row with mode none keeps
	 * the click listener its adapter gave it.
	 */
	private class RowAdapter implements WrapperListAdapter {

		private final ListAdapter mAdapter;

		RowAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View row = mAdapter.getView(position, convertView, parent);
			View front = mFrontId == 0 ? null : row.findViewById(mFrontId);
			if (front == null) {
				return row;
			}
			front.setTranslationX(mOpened.indexOfKey(position) >= 0 ? openX(mOpened.get(position)) : 0);
			if (canSwipe(position)) {
				front.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mListener.onClickFrontView(position);
					}
				});
				View back = mBackId == 0 ? null : row.findViewById(mBackId);
				if (back != null) {
					back.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mListener.onClickBackView(position);
						}
					});
				}
			}
			return row;
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount() * 2;
		}

		@Override
		public int getItemViewType(int position) {
			int type = mAdapter.getItemViewType(position);
			if (type < 0) {
				return type;
			}
			// With one view type ListView ignores the type the adapter gives, so it counts as 0.
			return (mAdapter.getViewTypeCount() == 1 ? 0 : type) * 2 + (canSwipe(position) ? 1 : 0);
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
