/*
 * Stand-in for com.baidu.mapapi.map.Overlay of the Baidu Map SDK, which no registry serves.
 * Something drawn on the map; remove() takes it off.
 */
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup;

public abstract class Overlay {

	/** The view that draws it on the MapView, set by BaiduMap.addOverlay. */
	View view;

	public void remove() {
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
