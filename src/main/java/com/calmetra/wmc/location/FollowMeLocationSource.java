/*
 * Feeds device location fixes both to a Google Maps layer and, optionally, to a Handler. activate
 * stores the map's listener and registers this object for GPS and network updates, but only for
 * providers enabled at that moment. Each fix is passed to the listener and also posted as a
 * MESSAGE_UPDATE_LOCATION message; deactivate unregisters and drops the listener so later fixes
 * reach only the Handler.
 */
package com.calmetra.wmc.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.calmetra.wmc.utils.Values;
import com.google.android.gms.maps.LocationSource;

/**
 * Location source for continuous location updates when
 * the user wants to follow his/her location in the map
 */
public class FollowMeLocationSource implements LocationSource,
		LocationListener {

	private LocationManager locationManager;
	private OnLocationChangedListener mListener;
	private FragmentActivity mActivity;
	private Handler mHandler;
	
	/**
	 * Update interval (ms)
	 */
	private final int minTime = 10 * 1000;
	/**
	 * Update distance (m)
	 */
	private final int minDistance = 10;

	public FollowMeLocationSource(FragmentActivity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mListener = listener;
		// Both providers can be registered at once, so fixes from each arrive interleaved in
		// onLocationChanged, throttled to 10 s and 10 m apiece.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
		}
		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
		}
	}

	@Override
	public void deactivate() {
		// One call removes this listener from every provider it was registered with.
		locationManager.removeUpdates(this);
		mListener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (mListener != null) {
			mListener.onLocationChanged(location);
		}
		if(mHandler != null) {
			// The message carries arg1 1, arg2 0 and the Location as obj.
			Message msg = Message.obtain(mHandler, Values.MESSAGE_UPDATE_LOCATION, 1, 0, location);
			msg.sendToTarget();
		}
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
		//not supported
	}

	@Override
	public void onProviderEnabled(String s) {
		//not needed
	}

	@Override
	public void onProviderDisabled(String s) {
		//not needed
	}

	/**
	 * @return true if GPS or Network are enabled for location updates
	 */
	public boolean hasLocationActive() {
		return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
}
