/*
 * Stand-in for com.baidu.mapapi.overlayutil.WalkingRouteOverlay (Baidu Map SDK demo code), which
 * no registry serves. Draws the walking route as a line from its start to its end, in its own
 * colour.
 */
package com.baidu.mapapi.overlayutil;

import android.graphics.Color;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.search.route.WalkingRouteLine;

import java.util.Arrays;

public class WalkingRouteOverlay extends OverlayManager {

	private WalkingRouteLine mRouteLine;

	public WalkingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(WalkingRouteLine line) {
		mRouteLine = line;
	}

	public int getLineColor() {
		return Color.argb(178, 88, 208, 0);
	}

	@Override
	public OverlayOptions getOverlayOptions() {
		return mRouteLine == null ? null
				: new PolylineOptions().points(Arrays.asList(mRouteLine.starting, mRouteLine.terminal)).color(getLineColor());
	}
}
