/*
 * Stand-in for com.baidu.mapapi.map.BaiduMapOptions of the Baidu Map SDK, which no registry
 * serves. The stand-in map draws no controls and takes no gestures, so each option is accepted.
 */
package com.baidu.mapapi.map;

public class BaiduMapOptions {

	public BaiduMapOptions scaleControlEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions overlookingGesturesEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions rotateGesturesEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions scrollGesturesEnabled(boolean enabled) {
		return this;
	}

	public BaiduMapOptions zoomGesturesEnabled(boolean enabled) {
		return this;
	}
}
