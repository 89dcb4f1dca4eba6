package com.peldevia.wei.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * The device's own fix through Android's LocationManager (GPS and network). Latitude and
 * longitude are 0 while there is no fix.
 */
public class GPSTracker implements LocationListener {

	private static final long MIN_TIME = 1000 * 10;
	private static final float MIN_DISTANCE = 10;

	private static GPSTracker singleton = null;

	private Context mContext;
	private LocationManager locationManager;
	private boolean isUpdating;
	private double latitude;
	private double longitude;

	/**
	 * The context is the current screen (for the settings dialog), so each call replaces it.
	 */
	public static synchronized GPSTracker getInstance(Context ctx) {
		if (singleton == null) singleton = new GPSTracker();
		if (ctx != null) {
			singleton.mContext = ctx;
			singleton.locationManager = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
		return singleton;
	}

	private GPSTracker() {
	}

	/**
	 * Whether GPS or the network provider is on; if so, updates are (re)started and the last
	 * known fix is taken.
	 */
	public boolean canGetLocation() {
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gps && !network) {
			return false;
		}
		try {
			String[] providers = gps && network ? new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }
					: new String[] { gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER };
			for (String provider : providers) {
				if (!isUpdating) {
					locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
				}
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null) {
					onLocationChanged(last);
				}
			}
			isUpdating = true;
		} catch (SecurityException e) {
			Log.i("ADS", "GPSTracker: no location permission");
		}
		return true;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		isUpdating = false;
	}

	/**
	 * Offers the location settings when no provider is on.
	 */
	public void showSettingsAlert() {
		new AlertDialog.Builder(mContext)
				.setTitle("GPS")
				.setMessage("Location is off. Open the location settings?")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
