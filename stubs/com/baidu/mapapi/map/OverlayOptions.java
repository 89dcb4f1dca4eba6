/*
 * Stand-in for com.baidu.mapapi.map.OverlayOptions of the Baidu Map SDK, which no registry
 * serves. What BaiduMap.addOverlay draws.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay build();
}
