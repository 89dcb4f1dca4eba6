package com.peldevia.wei.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The user guide's coach mark: a dark see-through layer over the screen with a clear hole over
 * the target given to setBoundary.
 */
public class TutorialView extends View {

	private final Paint mPaint = new Paint();
	private int mLeft;
	private int mTop;
	private int mRight;
	private int mBottom;

	public TutorialView(Context context) {
		super(context);
		init();
	}

	public TutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TutorialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setColor(Color.argb(170, 0, 0, 0));
	}

	public void setBoundary(int left, int top, int right, int bottom) {
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		// Four bands around the hole: above, below, left of and right of it.
		canvas.drawRect(0, 0, w, mTop, mPaint);
		canvas.drawRect(0, mBottom, w, h, mPaint);
		canvas.drawRect(0, mTop, mLeft, mBottom, mPaint);
		canvas.drawRect(mRight, mTop, w, mBottom, mPaint);
	}
}
