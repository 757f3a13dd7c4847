package com.solriria.weatherhere.forecast;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solriria.weatherhere.model.Station;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import analytics.Analytics;
import analytics.ElapsedTimer;
import analytics.IOManager;
import app.util.GeoMath;
import app.util.UnitConversions;

/**
 * <code>WeatherStations</code> class used to find weather observation stations
 * near a location. Loads weather observation station data from the specified
 * file and returns a collection of nearby stations.
 */
public class WeatherStations implements Parcelable {

	private ElapsedTimer timer = new ElapsedTimer();
	private double[] latitudes;
	private double[] longitudes;
	private final String fileName;
	private boolean loaded;
	private boolean cancelled;
	private String[] names;
	private volatile boolean loading;
	
	/*
	 * Parcelable support
	 */
	public static final Parcelable.Creator<WeatherStations> CREATOR = new Parcelable.Creator<WeatherStations>() {
	    @Override
	    public WeatherStations createFromParcel(Parcel in) {
	        return new WeatherStations(in);
	    }

	    @Override
	    public WeatherStations[] newArray(int size) {
	        return new WeatherStations[size];
	    }
	};
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor. loaded travels as its string
		// form and is parsed back with Boolean.parseBoolean. loading and cancelled are not
		// parcelled, so a restored instance starts with both false.
		dest.writeString(fileName);
		dest.writeString(Boolean.toString(loaded));
		dest.writeDoubleArray(latitudes);
		dest.writeDoubleArray(longitudes);
		dest.writeStringArray(names);		
	}
	
	private WeatherStations(Parcel in){
		fileName = in.readString();
		loaded = Boolean.parseBoolean(in.readString());
		latitudes = in.createDoubleArray();
		longitudes = in.createDoubleArray();
		names = in.createStringArray();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Creates a new <code>WeatherStations</code> class from the file specified.
	 *
	 * @param fileName the name of the file containing the observation station data
	 */
	public WeatherStations(String fileName){
		this.fileName = fileName;
		// Fixed capacity of 3000 entries: loadStations fills them by index and findNearby scans
		// all 3000 slots.
		latitudes = new double[3000];
		longitudes = new double[3000];
		names = new String[3000];
	}

	/**
	 * Get a collection of stations near the specified location.
	 *
	 * @param location the location to find observation stations near
	 * @param distance the maximum distance to search (in miles)
	 * @return a collection of weather observation stations, or null if the stations are not loaded
	 */
	List<Station> findNearby(Location location, int distance){
		ElapsedTimer timer = new ElapsedTimer();
		timer.start();
		// Waits for a background load, polling every 100 ms. Returns null if loading is still set
		// after 10 seconds.
		while(loading) {
			if(timer.getElapsedMillis() > 10000)
				return null;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(!loaded){ return null; }
		List<Station> results = new ArrayList<>();
		for(int i=0;i<3000;i++){
			// Distance is compared in miles but stored on the station in feet, so 2 miles is
			// stored as 10560 feet. The test is strict, so a station exactly at the limit is left
			// out.
			double dist = UnitConversions.kilometersToMiles(GeoMath.greatCircleDistanceKm(location.getLatitude(), location.getLongitude(),latitudes[i], longitudes[i]));
			if(dist < distance){
				Station station = new Station();
				station.setName(names[i]);
				station.setLatitude(latitudes[i]);
				station.setLongitude(longitudes[i]);
				station.setDistance(UnitConversions.milesToFeet(dist));
				results.add(station);
			}
		}
		// The order comes from Station's own compareTo.
		Collections.sort(results);
		return results;
	}

	/**
	 * Loads a collection of weather observation stations asynchronously in
	 * a background thread. If a callback is provided it will be posted to the
	 * thread that called this method when done loading.
	 *
	 * @param c the current application context
	 * @param callback the callback to run when done loading
	 */
	public void loadAsync(final Context c, final Runnable callback){
		if(loading){
			return;
		}
		// The Handler is bound to the calling thread, so the callback runs there; that thread must
		// have a Looper.
		final Handler handler = new Handler();
		// Set before the thread starts, so a second call returns at once and findNearby waits
		// instead of reading half-filled arrays.
		loading = true;
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				loadStations(c);
				if(callback != null)
					handler.post(callback);
			}

		});
		t.start();
	}

	/**
	 * Reads the station name, latitude and longitude from each comma separated line of the file.
	 */
	public void loadStations(Context c){
		timer.start();
		cancelled = false;
		BufferedReader in = IOManager.openAssetReader(fileName, c);
		String line = "";
		int i;
		try {
			i = 0;
			int comma1, comma2;
			while((line = in.readLine()) != null){
				// Cancellation is checked once per line read; an interrupted load ends with loaded
				// false.
				if(cancelled){
					in.close();
					Log.d("WeatherStations", "canceling loading stations after " + timer.getElapsedMillis());
					loading = false;
					loaded = false;
					return;
				}
				// Each line is name,latitude,longitude. The name runs up to the first comma and
				// the longitude takes everything after the second.
				comma1 = line.indexOf(",");
				comma2 = line.indexOf(",", comma1+1);
				names[i] = line.substring(0, comma1);
				latitudes[i] = Double.parseDouble(line.substring(comma1+1, comma2));
				longitudes[i] = Double.parseDouble(line.substring(comma2+1));
				i++;
			}
			in.close();
		} catch (Exception e) {	
			e.printStackTrace();
			try {
				in.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		loaded = true;
		loading = false;
		Analytics.logTiming("stations", fileName, timer.getElapsedMillis());
		Log.d("WeatherStations", "loading weather stations took: " + timer.getElapsedMillis());
	}

	/**
	 * Enable notice to cancel loading the next time a line is read from the file.
     */
	public void cancelLoading(){
		cancelled = true;
	}

	/**
	 * Check to see if stations are fully loaded from file
	 *
	 * @return true if loaded, false if not
     */
	public boolean isLoaded(){
		return loaded;
	}

}
