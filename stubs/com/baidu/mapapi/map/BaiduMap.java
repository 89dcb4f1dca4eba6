/*
 * Stand-in for com.baidu.mapapi.map.BaiduMap of the Baidu Map SDK, which no registry serves.
 * The map is a renderer: zoom limits, location layer and marker listeners are accepted and draw
 * nothing; camera moves only set where the map looks (getMapStatus). The info window is real: its
 * view is shown in the middle of the MapView and a tap on it calls its listener. A line overlay
 * is drawn over the map as a view (tagged with the overlay), fitted to the span of its points.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class BaiduMap {

	/**
	 * The stand-in map draws no markers, so no marker tap is ever reported.
	 */
	public interface OnMarkerClickListener {
	}

	private final MapView mView;
	private final UiSettings mUiSettings = new UiSettings();
	private View mInfoView;
	private MapStatus mStatus = new MapStatus(null, 12f);

	BaiduMap(MapView view) {
		mView = view;
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationData(MyLocationData data) {
	}

	public void setMyLocationConfigeration(MyLocationConfiguration config) {
	}

	public void animateMapStatus(MapStatusUpdate update) {
		mStatus = new MapStatus(update.target, Float.isNaN(update.zoom) ? mStatus.zoom : update.zoom);
	}

	public MapStatus getMapStatus() {
		return mStatus;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.build();
		overlay.view = new LineView(mView.getContext(), (Polyline) overlay);
		overlay.view.setTag(overlay);
		mView.addView(overlay.view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return overlay;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	/**
	 * One info window at a time: a new one replaces the one shown.
	 */
	public void showInfoWindow(final InfoWindow window) {
		if (mInfoView != null) {
			mView.removeView(mInfoView);
		}
		mInfoView = window.view;
		mInfoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.listener.onInfoWindowClick();
			}
		});
		mView.addView(mInfoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	/** Draws the line's points scaled into the view, leaving a margin. */
	private static final class LineView extends View {

		private final Polyline mLine;
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		LineView(Context context, Polyline line) {
			super(context);
			mLine = line;
			mPaint.setColor(line.getColor());
			mPaint.setStrokeWidth(8);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			List<LatLng> points = mLine.getPoints();
			double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
			for (LatLng p : points) {
				minLat = Math.min(minLat, p.latitude);
				maxLat = Math.max(maxLat, p.latitude);
				minLng = Math.min(minLng, p.longitude);
				maxLng = Math.max(maxLng, p.longitude);
			}
			float margin = Math.min(getWidth(), getHeight()) / 8f;
			float w = getWidth() - 2 * margin, h = getHeight() - 2 * margin;
			for (int i = 1; i < points.size(); i++) {
				canvas.drawLine(x(points.get(i - 1), minLng, maxLng, margin, w), y(points.get(i - 1), minLat, maxLat, margin, h),
						x(points.get(i), minLng, maxLng, margin, w), y(points.get(i), minLat, maxLat, margin, h), mPaint);
			}
		}

		private static float x(LatLng p, double min, double max, float margin, float w) {
			return margin + (max == min ? w / 2 : (float) ((p.longitude - min) / (max - min) * w));
		}

		private static float y(LatLng p, double min, double max, float margin, float h) {
			return margin + (max == min ? h / 2 : (float) ((max - p.latitude) / (max - min) * h));
		}
	}
}
