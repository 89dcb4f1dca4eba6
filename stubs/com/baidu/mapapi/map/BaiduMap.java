/*
 * Stand-in for com.baidu.mapapi.map.BaiduMap of the Baidu Map SDK, which no registry serves.
 * The map is a renderer: zoom, location layer, camera moves and marker listeners are accepted
 * and draw nothing. The info window is real: its view is shown in the middle of the MapView and
 * a tap on it calls its listener.
 */
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BaiduMap {

	/**
	 * The stand-in map draws no markers, so no marker tap is ever reported.
	 */
	public interface OnMarkerClickListener {
	}

	private final MapView mView;
	private final UiSettings mUiSettings = new UiSettings();
	private View mInfoView;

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
}
