/*
 * Stand-in for com.baidu.location.BDLocation of the Baidu Location SDK, which no registry
 * serves. A fix taken from Android's LocationManager, in GPS coordinates, or the "no fix" answer
 * (type TypeCriteriaException, all values 0) when the device has none.
 */
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkLocation = 161;

	private final int mLocType;
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final float mDirection;

	BDLocation(Location fix) {
		if (fix == null) {
			mLocType = TypeCriteriaException;
			mLatitude = 0;
			mLongitude = 0;
			mRadius = 0;
			mDirection = 0;
		} else {
			mLocType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
			mLatitude = fix.getLatitude();
			mLongitude = fix.getLongitude();
			mRadius = fix.getAccuracy();
			mDirection = fix.getBearing();
		}
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public float getDirection() {
		return mDirection;
	}
}
