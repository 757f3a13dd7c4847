package com.solriria.weatherhere.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.forecast.Day;
import com.solriria.weatherhere.util.TimeFormater;
import com.solriria.weatherhere.util.Timer;

import java.util.List;

/*
 * This is the main location provider. It it meant to control accessing the location API, ensuring 
 * data is useful by being newer/more accurate, and triggering dependent actions.
 * 
 * GeoLocater needs a Context and Handler to start listening, while the Locater classes do not. 
 * This class manages four different scenarios:
 * 
 * 1. A location is found quickly. The accuracy is set by user setting. Nice and simple.
 * 2. A location is found, but not accurate or new enough. Listening to locationUpdates continues
 *    for at least 2 seconds.
 * 3. A location is not found in 2 seconds. Use best location so far until one is found or until 
 *    user intervenes.
 * 4. No validish location found. Show dialog if applicable and let user decide how to proceed.
 *    
 * 
 * The Fused Location API is much more efficient at requesting location, but is only available with
 * Play Services. If Play Services is not available, uses deprecated LocationManager.
 * 
 */
public class GeoLocater implements Parcelable {
	/**
	 * Milliseconds. Used both as the maximum age for a "new enough" fix and as the gap that makes
	 * one fix significantly newer or older than another.
	 */
	private static final int FIVE_MINUTES = 300000;
	private static final int ONE_SECOND = 1000;
	
	private static final double FEET_PER_METER = 3.2808399;
 	private static final int DEFAULT_ACCURACY_LIMIT = 26400; // 5 miles in feet
 	
	protected interface Locater {
		void startListening(Context c);
		void stopListening();
		Location getLocation();
		void refresh();
	}

	private Context context;
	private SharedPreferences sp;

	private Locater locater;
	
	private Location location; // most accurate Location. null until accuracy condition is met
	private Location oldLocation; // most accurate old Location
	private Location inaccurateLocation;
	private Handler callBackHandler;
	private Runnable locationFound, oldLocationFound, locationNotFound;
	
	private boolean isListening = false;
	/**
	 * Milliseconds until locationNotFound fires after a start or refresh. setTimeout takes
	 * seconds, so setTimeout(5) gives 5000.
	 */
	private int timeout = 2000;
	private Timer t = new Timer();

	/*
	 * Associated fragments or activities should not make and save a GeoLocater. 
	 * The default no-arg constructor is needed to make this Parcelable. You must still 
	 * call attach() or the GeoLocater will never work. detach() should be called in the 
	 * fragment's or activity's onDestroy() method.
	 * 
	 * Example:
	 * 
	 * activity.onCreate():
	 * 	geo = new GeoLocater();
	 * 	// add the Runnables
	 * 
	 * activity.onResume():
	 * 	geo.attach(this, h);
	 * 
	 * activity.onDestroy():
	 * 	geo.detach();
	 */
	public GeoLocater() { }

	/**
	 * Fields must be read in the same order writeToParcel writes them. Runnables, handler, context
	 * and locater are not parceled, so a restored instance needs its setters and attach() again.
	 */
	private GeoLocater(Parcel in) {
		location = in.readParcelable(getClass().getClassLoader());
		oldLocation = in.readParcelable(getClass().getClassLoader());
		inaccurateLocation = in.readParcelable(getClass().getClassLoader());
		isListening = Boolean.parseBoolean(in.readString());
		timeout = in.readInt();
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeParcelable(location, arg1);
		out.writeParcelable(oldLocation, arg1);
		out.writeParcelable(inaccurateLocation, arg1);
		out.writeString(Boolean.toString(isListening));
		out.writeInt(timeout);
	}

	public static final Parcelable.Creator<GeoLocater> CREATOR = new Parcelable.Creator<GeoLocater>() {
		public GeoLocater createFromParcel(Parcel in) { return new GeoLocater(in); }
		public GeoLocater[] newArray(int size) { return new GeoLocater[size]; }
    };

	/**
	 * sp is assigned before a locater is chosen because onLegacyFallback reads it.
	 */
	public void attach(Context c, Handler h) {
		this.context = c;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		this.callBackHandler = h;
		
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(c) == ConnectionResult.SUCCESS) {
			// The fused locater also receives onLegacyFallback, which replaces locater with a
			// LegacyGeoLocater when run.
			locater = new FuseGeoLocater(onLocationChanged, onLegacyFallback, !sp.getBoolean("gpsDisabled", false));
		} else {
			onLegacyFallback.run();
		}
		
	}

	// should be called in onDestroy of containing Activity
	public void detach() {
		// Runs while callBackHandler is still set, so pending callbacks are removed before the
		// references are dropped. stopListening dereferences locater, so attach must have run
		// first.
		stopListening();
		callBackHandler = null;
		locationFound = null;
		oldLocationFound = null;
		locationNotFound = null;
		sp = null;
		context = null;
	}

	/**
	 * Only sets the flag and starts nothing. LocateFragment.onStop uses it to remember listening
	 * across a stop.
	 */
	public void setListening(boolean listening) {
		isListening = listening;
	}

	public void startListening() {
		isListening = true;
		
		// Removing before posting keeps at most one pending locationNotFound, timed from the
		// latest start.
		if (callBackHandler != null && locationNotFound != null) {
			callBackHandler.removeCallbacks(locationNotFound);
			callBackHandler.postDelayed(locationNotFound, timeout);
		}
		
		// The timer is stopped in useLocation.
		t.start();
		locater.startListening(context);
	}

	// does not change isListening
	public void refresh() {
		// sp is null before attach and after detach, so a refresh is ignored then.
		if (isListening && sp != null) {
			if (callBackHandler != null && locationNotFound != null) {
				callBackHandler.removeCallbacks(locationNotFound);
				callBackHandler.postDelayed(locationNotFound, timeout);
			}
			
			locater.refresh();
		}
	}

	public void stopListening() {
		locater.stopListening();
		
		// Removes every posted callback, so none reaches the UI after a stop.
		if (callBackHandler != null) {
			callBackHandler.removeCallbacks(locationFound);
			callBackHandler.removeCallbacks(locationNotFound);
			callBackHandler.removeCallbacks(oldLocationFound);
		}
		
		isListening = false;
	}

	/*
	 * Check if location is accurate and new enough. Returns true if location used.
	 * Saves the best old or inaccurate location in case a good one is not found in a timely manner.
	 */
	private boolean locationFound(Location location) {
		// Reports that arrive after stopListening are ignored.
		if (!isListening) return false;
		
		// A null fused report falls back to the platform's cached fix. This reads context, so it
		// needs an attached instance.
		if (location == null && locater instanceof FuseGeoLocater) {
			location = LegacyGeoLocater.getCached((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
			WeatherActivity.log("null cached location, trying legacy");
		}

		if (isAccurateEnough(location) && isNewEnough(location)) {
			useLocation(location);

			return true;
		} else {
			// A rejected fix can update both fallbacks: it may be both old and inaccurate.
			if (!isNewEnough(location) && isBetterLocation(location, oldLocation)) {
				oldLocation = location;
			}
			if (!isAccurateEnough(location) && isBetterLocation(location, inaccurateLocation)) {
				inaccurateLocation = location;
			}

			// Posted on every rejected report while any old fix exists, not only when oldLocation
			// changes.
			if (oldLocation != null && callBackHandler != null && oldLocationFound != null) callBackHandler.post(oldLocationFound);

			return false;
		}
	}

	// This is a way of externally giving permission to use a location. Called by locationFound.
	public void useLocation(final Location l) {
		if (l == null) return;

		WeatherActivity.log("Found good location from provider: " + l.getProvider());
		WeatherActivity.log("With coords: " + l.getLatitude() + ", " + l.getLongitude());
		location = l;
		if (locationFound != null && callBackHandler != null) {
			callBackHandler.post(locationFound);
		} else {
			WeatherActivity.log("handler or locationFound = NULL");
		}
		
		String evt = "useLocation: " + l.getProvider();
		long found = t.stop();
		if (found > 86400000) {
			evt += " (invalid data)";
		}
	}

	public void clearLocations() { location = oldLocation = inaccurateLocation = null; }

	/**
	 * location must be non-null. Example: 2000 m is 6562 ft in US units, shown as "1.2 miles".
	 * 1500 m in metric is shown as "1.5 km".
	 */
	public static String getAccuracy(Location location) {
		String result;
		if (Day.DISTANCE_UNITS.equals("US")) {
			int ft = (int) Math.round(location.getAccuracy() * FEET_PER_METER);
			if (ft < 5280) {
				result = ft + " ft";
			} else {
				double miles = round(((float) ft) / 5280, 1);
				result = miles + " miles";
			}
		} else {
			int m = Math.round(location.getAccuracy());
			if (m < 1000) {
				result = m + " meters";
			} else {
				double km = round(((float) m) / 1000, 1);
				result = km + " km";
			}
		}

		return result;
	}

	public static String getTime(Location location, Context c) {
		String result;

		long currentMillis =  System.currentTimeMillis();
		long oneDay = 24 * 60 * 60 * 1000;
		// Fixes older than 24 hours get fixed text instead of a clock time.
		if (currentMillis - location.getTime() > oneDay) {
			result = "more than a day ago";
		} else {
			result = TimeFormater.getTime(location.getTime(), c);
		}

		return result;
	}

	public boolean isListening() { return isListening; }

	public boolean isGPSEnabled() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * True if any provider from getAllProviders is disabled, including ones the app never
	 * requests.
	 */
	public boolean isDisabledProvider() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> activeProviders = lm.getAllProviders();
		for (String provider : activeProviders) {
			if (lm.isProviderEnabled(provider)) continue;
			return true;
		}

		return false;
	}

	public int getDisabledProviderCount() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		int count = 0;

		List<String> activeProviders = lm.getAllProviders();
		for (String provider : activeProviders) {
			if (lm.isProviderEnabled(provider)) continue;
			else count++;
		}

		return count;
	}

	/**
	 * GPS fixes always pass. A limit of -1 accepts any fix. A limit of 0 means 100 ft, about 30.5
	 * m. Any other limit is in feet, so the default 26400 ft is about 8047 m. A fix with no
	 * accuracy fails unless it is from GPS or the limit is -1.
	 */
	private boolean isAccurateEnough(Location location) {
		boolean result = false;

		int accuracyLimit = getAccuracyLimit();

		if (location != null) {
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) result = true;
			else if (accuracyLimit == -1) result = true;
			else if (location.hasAccuracy()) {
				// Accurate to 100 feet
				if (accuracyLimit == 0 && location.getAccuracy() < 100 / FEET_PER_METER) result = true;
				else if (!(location.getAccuracy() > (accuracyLimit / FEET_PER_METER))) result = true;
			}
		}

		return result;
	}

	/**
	 * The preference is stored as a string. It falls back to the default when sp is null or the
	 * value is not an integer.
	 */
	private int getAccuracyLimit() {
		@SuppressWarnings("UnusedAssignment")
        int result = DEFAULT_ACCURACY_LIMIT; // 5 miles in feet

		if (sp != null) {
			String limit = sp.getString("accuracy", Integer.toString(DEFAULT_ACCURACY_LIMIT));
			try {
				result = Integer.parseInt(limit);
			} catch (NumberFormatException e) {}
		}

		return result;
	}

	/**
	 * Dereferences sp without a check, so it must only run while attached. A timestamp in the
	 * future gives a negative difference and passes.
	 */
	private boolean isNewEnough(Location location) {
		boolean result = false;

		if (location != null) {
			if (sp.getBoolean("useOld", false)) {
				result = true;
			} else {
				long current = System.currentTimeMillis();
				long locationTime = location.getTime();
				long difference = current - locationTime;
				if (difference < FIVE_MINUTES) {
					result = true;
				} else {
					result = false;
				}
			}
		}

		return result;
	}

	private boolean isNewer(Location location, Location currentBestLocation) {
		return location.getTime() > currentBestLocation.getTime();
	}

	private boolean isMoreAccurate(Location location, Location currentBestLocation) {
		return location.getAccuracy() < currentBestLocation.getAccuracy();
	}

	/**
	 * A fix more than five minutes newer always wins, and one more than five minutes older always
	 * loses. Within that window, accuracy decides: the delta is in meters, truncated to int.
	 * Example: a fix two minutes newer at 150 m against 100 m from the same provider gives a delta
	 * of 50. That is not over 200, so it wins.
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean result;

		if (location == null) {
			result = false;
		} else if (currentBestLocation == null) {
			result = true;
		} else {
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > FIVE_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -FIVE_MINUTES;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				result = true;
			} else if (isSignificantlyOlder) {
				result = false;
			} else {
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				if (isMoreAccurate) {
					result = true;
				} else if (isNewer && !isLessAccurate) {
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					result = true;
				} else {
					result = false;
				}
			}
		}

		return result;
	}

	private boolean isSameProvider(String provider1, String provider2) {
		// Null-safe: two null providers count as the same.
		return provider1 == null ? provider2 == null : provider1.equals(provider2);
	}

	public void setOnLocationFound(Runnable r) { locationFound = r; }
	public void setOnOldLocationFound(Runnable r) { oldLocationFound = r; }
	public void setOnLocationNotFound(Runnable r) { locationNotFound = r; }

	public Location getLocation() { return location; }
	public boolean hasOldLocation() { return oldLocation != null; }
	public Location getOldLocation() { return oldLocation; }
	public void setOldLocation(Location l) { oldLocation = l; }
	public boolean hasInaccurateLocation() { return inaccurateLocation != null; }
	public Location getInaccurateLocation() { return inaccurateLocation; }
	public void setTimeout(int seconds) { timeout = seconds * 1000; }

	/**
	 * Providers starting with "Saved" are shown as "Saved". Others are capitalised, so "network"
	 * becomes "Network". Coordinates are cast to float to shorten the text.
	 */
	public static String getDetails(Location location) {
		String result;

		if (location == null) {
			result = "NA";
		} else {
			result = "Provider:\t";
			if (location.getProvider().startsWith("Saved")) {
				result += "Saved";
			} else {
				result += location.getProvider().substring(0, 1).toUpperCase() + location.getProvider().substring(1);
			}
			result += "\nLat:\t" + (float) location.getLatitude();
			result += "\nLon:\t" + (float) location.getLongitude();
			if (location.hasAccuracy())
				result += "\nAccuracy:\t" + GeoLocater.getAccuracy(location);
			if (location.hasAltitude()) {
				if (Day.DISTANCE_UNITS.equals("US")) {
					result += "\nDevice Elev:\t" + Math.round(location.getAltitude() * FEET_PER_METER) + " ft";
				} else {
					result += "\nDevice Elev:\t" + Math.round(location.getAltitude()) + " meters";
				}
			}
		}

		return result;
	}
	
	public static Location getLocation(double lat, double lon) {
		return getLocation(lat, lon, "NA");
	}
	
	public Location getRandomLocation() {
		// Uniform within the MIN/MAX latitude and longitude box below.
		double lat = MIN_LAT + (Math.random() * (MAX_LAT - MIN_LAT));
		double lon = MAX_LON - (Math.random() * (MAX_LON - MIN_LON));
		return getLocation(lat, lon, "Random");
	}
		
	public static Location getLocation(double lat, double lon, String providerName) {
		Location result = new Location(providerName);
		result.setTime(System.currentTimeMillis());
		result.setLatitude(lat);
		result.setLongitude(lon);
		return result;
	}
	
	/**
	 * Example: round(1.2428, 1) scales to 12.428, rounds to 12 and returns 1.2.
	 */
	public static double round(double value, int places) {
	    double p = Math.pow(10,places);
	    return Math.round(value*p)/p;
	}
	
	private static final double MAX_LAT = 49.38;
	private static final double MIN_LAT = 24.52;
	
	private static final double MAX_LON = -66.95;
	private static final double MIN_LON = -124.77;
	
	// this is run if ConnectionResult is not SUCCESS
	final Runnable onLegacyFallback = new Runnable() {
		@Override
		public void run() {
			locater = new LegacyGeoLocater(onLocationChanged, sp.getString("accuracy", "").equals("100"), !sp.getBoolean("gpsDisabled", false));
		}
	};
	
	// this is run whenever the active Locater reports a location
	final Runnable onLocationChanged = new Runnable() {
		@Override
		public void run() {
			locationFound(locater.getLocation());
		}
	};
}
