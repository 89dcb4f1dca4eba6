/*
 * Stand-in for com.baidu.mapapi.overlayutil.WalkingRouteOverlay (Baidu Map SDK demo code), which
 * no registry serves. Holds the walking route to draw; see OverlayManager.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.WalkingRouteLine;

public class WalkingRouteOverlay extends OverlayManager {

	private WalkingRouteLine mRouteLine;

	public WalkingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(WalkingRouteLine line) {
		mRouteLine = line;
	}
}
