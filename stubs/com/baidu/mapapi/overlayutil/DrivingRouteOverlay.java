/*
 * Stand-in for com.baidu.mapapi.overlayutil.DrivingRouteOverlay (Baidu Map SDK demo code), which
 * no registry serves. Draws the driving route as a line from its start to its end, in its own
 * colour.
 */
package com.baidu.mapapi.overlayutil;

import android.graphics.Color;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.Arrays;

public class DrivingRouteOverlay extends OverlayManager implements BaiduMap.OnMarkerClickListener {

	private DrivingRouteLine mRouteLine;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(DrivingRouteLine line) {
		mRouteLine = line;
	}

	public int getLineColor() {
		return Color.argb(178, 0, 78, 255);
	}

	@Override
	public OverlayOptions getOverlayOptions() {
		return mRouteLine == null ? null
				: new PolylineOptions().points(Arrays.asList(mRouteLine.starting, mRouteLine.terminal)).color(getLineColor());
	}
}
