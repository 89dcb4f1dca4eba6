/*
 * Stand-in for com.baidu.mapapi.utils.CoordinateConverter of the Baidu Map SDK, which no
 * registry serves. The stand-in map works in GPS coordinates, so converting from GPS keeps the
 * point as it is.
 */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

	public enum CoordType {
		GPS
	}

	private LatLng mCoord;

	public CoordinateConverter from(CoordType type) {
		return this;
	}

	public CoordinateConverter coord(LatLng coord) {
		mCoord = coord;
		return this;
	}

	public LatLng convert() {
		return mCoord;
	}
}
