/*
 * Stand-in for com.baidu.mapapi.overlayutil.DrivingRouteOverlay (Baidu Map SDK demo code), which
 * no registry serves. Holds the driving route to draw; see OverlayManager.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.search.route.DrivingRouteLine;

public class DrivingRouteOverlay extends OverlayManager implements BaiduMap.OnMarkerClickListener {

	private DrivingRouteLine mRouteLine;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(DrivingRouteLine line) {
		mRouteLine = line;
	}
}
