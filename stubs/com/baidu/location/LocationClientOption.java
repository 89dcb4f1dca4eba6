/*
 * Stand-in for com.baidu.location.LocationClientOption of the Baidu Location SDK, which no
 * registry serves. Of the options only the scan span changes what LocationClient does; fixes
 * come from Android's LocationManager and stay in GPS coordinates, so the rest are accepted.
 */
package com.baidu.location;

public class LocationClientOption {

	/** Milliseconds between fixes while started; below 1000 means one fix per start. */
	int scanSpan;

	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}
}
