/*
 * Stand-in for com.baidu.mapapi.map.Polyline of the Baidu Map SDK, which no registry serves.
 * A line drawn on the map.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {

	private final List<LatLng> mPoints;
	private final int mColor;

	Polyline(List<LatLng> points, int color) {
		mPoints = points;
		mColor = color;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}
}
