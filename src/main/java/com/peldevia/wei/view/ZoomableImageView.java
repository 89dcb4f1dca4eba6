package com.peldevia.wei.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image the user can pinch to zoom and drag when zoomed. The zoom is relative to fitting the
 * view (1 = fit) and the focus is the image point shown at the centre, as fractions (0..1) of
 * the image.
 */
public class ZoomableImageView extends ImageView {

	private static final float MIN_ZOOM = 0.5f;
	private static final float MAX_ZOOM = 4f;

	private final Matrix mMatrix = new Matrix();
	private float mZoom = 1f;
	private float mFocusX = 0.5f;
	private float mFocusY = 0.5f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mDragDetector;

	public ZoomableImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setZoom(mZoom * detector.getScaleFactor());
				return true;
			}
		});
		mDragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				Drawable d = getDrawable();
				if (d == null) return false;
				float scale = fitScale(d) * mZoom;
				setZoom(mZoom, mFocusX + distanceX / (d.getIntrinsicWidth() * scale),
						mFocusY + distanceY / (d.getIntrinsicHeight() * scale));
				return true;
			}
		});
	}

	public void setZoom(float scale) {
		setZoom(scale, mFocusX, mFocusY);
	}

	public void setZoom(float scale, float focusX, float focusY) {
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
		mFocusX = Math.max(0f, Math.min(1f, focusX));
		mFocusY = Math.max(0f, Math.min(1f, focusY));
		applyZoom();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		applyZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mDragDetector.onTouchEvent(event);
		}
		// While zoomed in, the drag moves the image instead of the pager around it.
		if (mZoom > 1f && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	private float fitScale(Drawable d) {
		return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
	}

	/**
	 * Puts the focus point at the centre; an axis on which the image is smaller than the view is
	 * centred, and a larger one is kept from showing space past its edges.
	 */
	private void applyZoom() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		float scale = fitScale(d) * mZoom;
		float w = d.getIntrinsicWidth() * scale;
		float h = d.getIntrinsicHeight() * scale;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(offset(getWidth(), w, mFocusX), offset(getHeight(), h, mFocusY));
		setImageMatrix(mMatrix);
	}

	private static float offset(float view, float image, float focus) {
		if (image <= view) {
			return (view - image) / 2;
		}
		return Math.max(view - image, Math.min(0, view / 2 - focus * image));
	}
}
