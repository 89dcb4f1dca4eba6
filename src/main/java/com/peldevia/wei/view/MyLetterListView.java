/*
 * Draws 27 labels, '#' then A to Z, in equal rows that fill the view's height, and maps the y of a
 * touch to a row. A listener hears each new row once while the finger moves, and mChoose holds the
 * last row reported until the gesture ends.
 */
package com.peldevia.wei.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The A-Z side index of the contact list: the letters stand one under the other, and touching or
 * sliding over them reports the (upper-case) letter under the finger.
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener mListener;
	/**
	 * -1 means no row is chosen, so the first in-range touch of a gesture is reported.
	 */
	private int mChoose = -1;

	public MyLetterListView(Context context) {
		super(context);
		init();
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For example, a 540 px view gives 20 px rows.
		float rowHeight = (float) getHeight() / LETTERS.length;
		// The text size is 80% of the row height or of the width, whichever is smaller, so a
		// letter fits both ways.
		mPaint.setTextSize(Math.min(rowHeight * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			// The baseline sits 80% of the way down each row, since row i spans i to i+1 row
			// heights.
			canvas.drawText(LETTERS[i], getWidth() / 2f, rowHeight * (i + 1) - rowHeight * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// For example, y 100 in a 540 px view gives 100 / 540 * 27 = 5, the row of "E".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// A row is reported only when it changes, so sliding within one letter does not
				// repeat the callback, and a y past the bottom is ignored.
				if (index != mChoose && index >= 0 && index < LETTERS.length) {
					mChoose = index;
					if (mListener != null) {
						mListener.onTouchingLetterChanged(LETTERS[index]);
					}
				}
				return true;
			default:
				// Up, cancel or any other action clears the choice, so the next gesture reports
				// again even on the same letter.
				mChoose = -1;
				return true;
		}
	}
}
