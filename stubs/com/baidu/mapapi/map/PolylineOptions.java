/*
 * Stand-in for com.baidu.mapapi.map.PolylineOptions of the Baidu Map SDK, which no registry
 * serves. A line through points, in a colour.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {

	private List<LatLng> mPoints;
	private int mColor;

	public PolylineOptions points(List<LatLng> points) {
		mPoints = points;
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	@Override
	Overlay build() {
		return new Polyline(mPoints, mColor);
	}
}
