/*
 * Test activity that repeatedly loads forecasts for random locations in metric units. onCreate
 * prepares the shared station list, a GeoLocater and unit settings, then starts test; each load's
 * success or failure runnable calls test again, so runs chain until onDestroy sets canceled.
 */
package com.solriria.weatherhere;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.solriria.weatherhere.forecast.Day;
import com.solriria.weatherhere.forecast.Forecast;
import com.solriria.weatherhere.forecast.ForecastLoader;
import com.solriria.weatherhere.forecast.hourly.HourlyLoader;
import com.solriria.weatherhere.location.GeoLocater;
import com.solriria.weatherhere.util.FileContainer;
import com.solriria.weatherhere.util.TimeFormater;

public class WeatherTester extends FragmentActivity {
	
	private boolean canceled = false;
	private int count = 0;
	private GeoLocater geo;
	private ForecastLoader loader;
	/**
	 * Both callbacks restart the cycle, so a failed load does not end the run.
	 */
	private final Runnable finished = new Runnable() {
		@Override
		public void run() {
			test();
		}
	};
	private final Runnable failed = new Runnable() {
		@Override
		public void run() {
			test();
		}
	};
	private Location location;
	private HourlyLoader hourlyLoader;
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		if (!WeatherActivity.ws.isLoaded()) {
			WeatherActivity.ws.load(this);
		}
		
		geo = new GeoLocater();
		geo.attach(this, new Handler());
		
		loader = new ForecastLoader();
		
		// These are static fields on Day, so the unit choice applies process-wide, not just to
		// this activity.
		Day.TEMP_UNITS = "Celsius";
		Day.DISTANCE_UNITS = "Metric";
		Day.PRESSURE_UNITS = "mb";
		Day.STATION_PRESSURE = true;

		
		test();
	}
	
	private void test() {
		// Cancels the previous loader before replacing it, then waits 2000 ms on the calling
		// thread before the next round.
		loader.setCanceled(true);
		sleep(2000);
		if(!canceled) {
			Log.d("WeatherTester", "Starting test " + ++count);
			location = geo.getRandomLocation();
			loader = new ForecastLoader();
			loader.setForecastCallback(ForecastLoader.DONT_NOTIFY, ForecastLoader.DONT_NOTIFY);
			loader.load(location, finished, failed, this);
		}
	}
	
	/**
	 * Writes the failure time, the location details and, when a forecast exists, which sections it
	 * holds plus the two forecast URLs for the location.
	 */
	private void log(Forecast forecast) {
		Log.d("WeatherTester", "Error at " + TimeFormater.getTime(System.currentTimeMillis(), this));
		Log.d("WeatherTester", GeoLocater.getDetails(location));
		if(forecast != null) {
			Log.d("WeatherTester", "Has forecast = " + forecast.hasForecast());
			Log.d("WeatherTester", "Has current conditions = " + forecast.hasMainCurrentForecast());
			Log.d("WeatherTester", "Has hourly = " + forecast.hasHourlyData());
			Log.d("WeatherTester", FileContainer.getXMLForecastURL(location));
			Log.d("WeatherTester", FileContainer.getDigitalForecastURL(location));
		}
	}
	
	/**
	 * Logs Day.calcHeatIndex for 70 to 100 with the second argument fixed at 50.
	 */
	public static void testFeelsLike() {
		Log.d("WeatherTester", "70 - " + Day.calcHeatIndex(70, 50));
		Log.d("WeatherTester", "75 - " + Day.calcHeatIndex(75, 50));
		Log.d("WeatherTester", "80 - " + Day.calcHeatIndex(80, 50));
		Log.d("WeatherTester", "90 - " + Day.calcHeatIndex(90, 50));
		Log.d("WeatherTester", "100 - " + Day.calcHeatIndex(100, 50));
	}
	
	@Override
	protected void onDestroy() {
		canceled = true;
		
		super.onDestroy();
	}
	
	/**
	 * Interruption is printed and otherwise ignored, so the caller just continues early.
	 */
	public static void sleep(long sleep) {
		try {
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}
