/*
 * Adapts the platform LocationManager to the Locater interface. startListening gets the manager
 * and builds a listener that stores each fix in the location field and runs the supplied callback.
 * refresh then reports the cached last-known fix, asks for network updates and, when GPS is
 * allowed, schedules a GPS request. stopListening removes both the listener and any pending GPS
 * request, and nulls them so a later startListening starts fresh.
 */
package com.solriria.weatherhere.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.solriria.weatherhere.WeatherActivity;

public class LegacyGeoLocater implements GeoLocater.Locater {
	private LocationManager lm;
	private LocationListener ll;
	
	private Handler handler;
	private boolean suggestsGPS, canUseGPS;
	
	private Runnable onLocationChanged;
	private Location location;
	
	// Requests updates from GPS; posted from refresh() with an optional delay. Can be extremely slow, impacts battery, etc
	final Runnable requestUpdatesFromGPS = new Runnable() {
		@Override 
		public void run() {
			try {
				if (lm != null) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ll);
            } catch (IllegalArgumentException e) {
            	e.printStackTrace();
            }
		}
	};
	
	public LegacyGeoLocater(Runnable onLocationChangedFromUI, boolean suggestsGPS, boolean canUseGPS) {
		this.onLocationChanged = onLocationChangedFromUI;
		this.suggestsGPS = suggestsGPS;
		this.canUseGPS = canUseGPS;
		
		// The no-arg Handler binds to the constructing thread's Looper, so this object must be
		// built on a thread that has one; the delayed GPS request runs there.
		handler = new Handler();
	}
	
	// Main method to call. Starts a location listener with no min time or min distance. 
	public void startListening(Context context) {
		WeatherActivity.log("LM - startListening called");

		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		// An existing listener is reused across repeated calls and is only rebuilt after
		// stopListening has nulled it.
		if (ll == null) {
			ll = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					LegacyGeoLocater.this.location = location;
					onLocationChanged.run();
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					WeatherActivity.log("onStatusChanged");
				}

				@Override
				public void onProviderEnabled(String provider) {
					WeatherActivity.log("onProviderEnabled");
				}

				@Override
				public void onProviderDisabled(String provider) {
					WeatherActivity.log("onProviderDisabled");
				}
			};
		}
		
		refresh();
	}
	
	// Stop the location listener and set to null. Stopping a null listener is harmless but pointless.
	public void stopListening() {
		// Dropping the pending post first keeps a delayed GPS request from registering the
		// listener again after updates are removed.
		handler.removeCallbacks(requestUpdatesFromGPS);
		
		if (lm != null && ll != null) {
			lm.removeUpdates(ll);
			WeatherActivity.log("LM - removing location updates");
		} else {
			WeatherActivity.log("LM - trying to stop listening when null");
		}

		lm = null;
		ll = null;
	}
	
	public void refresh() {
		WeatherActivity.log("LM - refresh called");
		// The cached fix, possibly null, is reported at once so the caller can judge it before any
		// live update arrives.
		location = getCached(lm);
		onLocationChanged.run();
		
		requestUpdatesFromNetwork();
		
		if (canUseGPS) {
			// With suggestsGPS the GPS request is made at once; otherwise it waits 2000 ms, giving
			// the network provider a head start.
			handler.postDelayed(requestUpdatesFromGPS, suggestsGPS ? 0 : 2000);
		}
	}
	
	// Requests updates from the network
	private void requestUpdatesFromNetwork() {
		try {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, ll);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }
	}
	
	public static Location getCached(LocationManager lm) {
		Location result = null;
		if (lm != null) {
			// A last-known GPS fix always wins over a network one, whatever its age.
			if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
				result = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else if (lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
				result = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}

		return result;
	}
	
	public Location getLocation() { return location; }
}
