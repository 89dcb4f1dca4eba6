/*
 * Stand-in for com.baidu.mapapi.map.MapView of the Baidu Map SDK, which no registry serves.
 * The map is a renderer, so this is a plain FrameLayout that the app can add and size; it draws
 * no tiles. It holds the BaiduMap, which shows its info window in it.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final BaiduMap mMap;

	public MapView(Context context, BaiduMapOptions options) {
		super(context);
		mMap = new BaiduMap(this);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
