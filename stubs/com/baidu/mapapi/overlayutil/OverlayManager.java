/*
 * Stand-in for com.baidu.mapapi.overlayutil.OverlayManager (the overlay helper shipped with the
 * Baidu Map SDK's demo code), which no registry serves. The stand-in map is a plain view that
 * draws nothing, so adding, removing and zooming to a route overlay are accepted.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;

public abstract class OverlayManager {

	public OverlayManager(BaiduMap baiduMap) {
	}

	public final void addToMap() {
	}

	public final void removeFromMap() {
	}

	public void zoomToSpan() {
	}
}
