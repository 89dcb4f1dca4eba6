package com.peldevia.wei.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A round avatar: whatever drawable it holds (Glide's too) is drawn clipped to a circle.
 * When draggable, the head can be tapped or dragged (it springs back on release); either sends a
 * wei through WeiListener.onWeiClick and shows the bubble on the head until it is hidden.
 */
public class RoundedImageView extends ImageView {

	public interface WeiListener {
		void onWeiClick(String msg);
	}

	private final Path mClip = new Path();
	private final Paint mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mDraggable;
	private boolean mBubbleVisible;
	private WeiListener mListener;
	private float mDownX;
	private float mDownY;

	public RoundedImageView(Context context) {
		super(context);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mBubblePaint.setColor(Color.parseColor("#E74C3C"));
	}

	public void setDraggable(boolean draggable) {
		mDraggable = draggable;
	}

	public void setWeiClickListener(WeiListener listener) {
		mListener = listener;
	}

	public void setBubbleVisibility(boolean visible) {
		mBubbleVisible = visible;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		mClip.reset();
		mClip.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
		int saved = canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
		if (mBubbleVisible) {
			canvas.drawCircle(getWidth() - radius / 4, radius / 4, radius / 4, mBubblePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mDraggable) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The head keeps the gesture, so a pager around it does not take the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				return true;
			case MotionEvent.ACTION_MOVE:
				setTranslationX(event.getRawX() - mDownX);
				setTranslationY(event.getRawY() - mDownY);
				return true;
			case MotionEvent.ACTION_UP:
				animate().translationX(0).translationY(0).start();
				performClick();
				if (mListener != null) {
					mListener.onWeiClick(null);
				}
				setBubbleVisibility(true);
				return true;
			case MotionEvent.ACTION_CANCEL:
				animate().translationX(0).translationY(0).start();
				return true;
		}
		return true;
	}
}
