/*
 * Stand-in for com.baidu.mapapi.map.MyLocationConfiguration of the Baidu Map SDK, which no
 * registry serves. How the map shows the device location; the stand-in map draws no location
 * layer, so it only holds the values.
 */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		FOLLOWING
	}

	public final LocationMode locationMode;
	public final boolean enableDirection;

	/**
	 * @param customMarker the marker icon (a BitmapDescriptor in the SDK); the stand-in draws none
	 */
	public MyLocationConfiguration(LocationMode mode, boolean enableDirection, Object customMarker) {
		this.locationMode = mode;
		this.enableDirection = enableDirection;
	}
}
