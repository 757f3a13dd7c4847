/*
 * Fills a Day with current observations from the weather.gov per-station XML feed. The station id
 * comes either from the text of a forecast page or from WeatherActivity.ws, which is asked for
 * nearby stations. loadFromQuickForecast fetches on the calling thread. loadFromNearByStation runs
 * on a new thread and keeps trying further stations, excluding ids already tried, until the Day
 * has an icon and a temperature without "--". Both post the callback through a Handler created on
 * the calling thread, and both fetch through loadXML, which drops stale observations.
 */
package com.solriria.weatherhere.forecast;

import android.location.Location;
import android.os.Handler;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.util.IOManager;
import com.solriria.weatherhere.util.TimeFormater;
import com.solriria.weatherhere.util.XmlParser;

import java.util.Date;

import org.w3c.dom.Document;

public class CurrentXMLLoader {
	public static void loadFromQuickForecast(String data, Day current, Runnable callback){
		String forecastQuery = "";
		//Try and pull the station id from the page
		int firstIndex = data.indexOf("obhistory/"); // First try
		if (firstIndex >= 0) {
			// Takes the text after the 10 characters of "obhistory/" up to the next dot. For
			// example, "obhistory/KSEA.html" gives "KSEA".
			forecastQuery = data.substring(firstIndex + 10, data.indexOf(".", firstIndex));
		} else {
			//otherwise look for the station id in a URL query string
			firstIndex = data.indexOf("sid=");  
			if (firstIndex >= 0) {
				// Skips the 4 characters of "sid=" and stops at the next ampersand. For example,
				// "sid=KBOS&x" gives "KBOS".
				forecastQuery = data.substring(firstIndex + 4, data.indexOf("&", firstIndex));
			}
		}
		if (forecastQuery != null) {
			loadXML(forecastQuery, current);
		}
		// The callback is posted even when no station id was found. The fetch above has already
		// finished, because it ran on this thread.
		new Handler().post(callback);
	}
	
	public static void loadFromNearByStation(final Location location, final Day current, final Runnable callback){
		final Handler handler = new Handler();
		new Thread(){
			@Override
			public void run() {
				double lat = location.getLatitude();
				double lon = location.getLongitude(); 
				// Grows by one id after each attempt, so getNearByStation can skip every station
				// already tried.
				int[] exclusions = new int[0];//used to exclude previous ids for nearby stations
				while (current.icon == null || current.getCurrentTemp().contains("--")){
					//stop it from going to infinity, and don't pull non local stations
					int stationID = WeatherActivity.ws.getNearByStation(lat, lon, exclusions);
					// A negative id, or a station 100 or more away in getDistance's units, ends
					// the search with whatever the Day holds.
					if (stationID >= 0 && WeatherActivity.ws.getDistance(lat, lon, stationID) < 100){
						String station = WeatherActivity.ws.getStation(stationID);
						loadXML(station, current);
						
						//add station exclusion
						int[] temp = exclusions;
						// The array is copied into one a slot longer, and the new id goes into the
						// last slot.
						exclusions = new int[temp.length + 1];
						System.arraycopy(temp, 0, exclusions, 0, temp.length);
						exclusions[temp.length] = stationID;
					}
					else{
						break;
					}
				}
				// The Handler was built on the thread that called loadFromNearByStation, so the
				// callback runs there rather than on this worker thread.
				handler.post(callback);
			}
		}.start();
	}
	
	private static void loadXML(String station, Day current){
		if (station == null || current == null){
			return;
		}
		Document doc = IOManager.getXML("http://www.weather.gov/xml/current_obs/" + station + ".xml");
		if (doc != null){
		
			XmlParser parser = new XmlParser(doc);
			if (parser != null){
				String dateString = parser.getValue("observation_time_rfc822");
				Date date = TimeFormater.getCurrentXMLTime(dateString);
				if (date != null) {
					//reject observations older than two and a half hours
					Date before = new Date((long)(System.currentTimeMillis() - 9E6));
					if (date.before(before)){
						WeatherActivity.log("date to old from current forecast");
						// Returning here leaves every field of the Day untouched for this station.
						return;//wrong date, don't display
					}
					// An unparsable or missing time skips only the update time; the other fields
					// below are still copied.
					current.setUpdateTime(TimeFormater.formatDate(date));
				}
				
				WeatherActivity.log("item - " + current.getUpdateTime());
				
				// These fields are overwritten by every station that loads, so in the nearby
				// search the last station read supplies them.
				current.setCurrentTemp(parser.getValue("temp_f"));

				String iconURL = parser.getValue("icon_url_base") + parser.getValue("icon_url_name");
				// The joined URL is used only if it contains a slash. The first icon accepted is
				// kept, so later stations in the nearby search cannot replace it.
				if (iconURL != null && iconURL.contains("/")) {
					if (current.icon == null) {
						current.icon = iconURL;
					}
				}
				current.setCurrentDesc(parser.getValue("weather"));

				current.setHumidity(parser.getValue("relative_humidity"));

				current.setWindSpeed(parser.getValue("wind_mph"));
				current.setWindDirection(parser.getValue("wind_dir"));
				current.setWindGusts(parser.getValue("wind_gust_mph"));

				current.setBarometer(parser.getValue("pressure_in"));

				current.setDewpoint(parser.getValue("dewpoint_f"));

				current.setWindChill(parser.getValue("windchill_f"));

				current.setVisibility(parser.getValue("visibility_mi"));
			}
		}
	}
}
