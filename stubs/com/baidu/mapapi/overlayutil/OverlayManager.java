/*
 * Stand-in for com.baidu.mapapi.overlayutil.OverlayManager (the overlay helper shipped with the
 * Baidu Map SDK's demo code), which no registry serves. addToMap draws the overlay's line on the
 * map, removeFromMap takes it off; the stand-in map has no camera to zoom, so zoomToSpan is
 * accepted.
 */
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;

public abstract class OverlayManager {

	private final BaiduMap mBaiduMap;
	private Overlay mOverlay;

	public OverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	/** What to draw; null while there is nothing. */
	public abstract OverlayOptions getOverlayOptions();

	public final void addToMap() {
		removeFromMap();
		OverlayOptions options = getOverlayOptions();
		if (options != null) {
			mOverlay = mBaiduMap.addOverlay(options);
		}
	}

	public final void removeFromMap() {
		if (mOverlay != null) {
			mOverlay.remove();
			mOverlay = null;
		}
	}

	public void zoomToSpan() {
	}
}
