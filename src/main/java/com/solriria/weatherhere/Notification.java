/*
 * Fetches notice text through DownloadService, tagged with NOTIFICATION_CODE, and turns the
 * returned text into a dialog. processText uses text only if it holds the SHA2 marker, then joins
 * a part for every user with parts whose point lies within their radius of the activity's
 * Location. Parsing errors are caught and printed, so a malformed notice shows nothing.
 */
package com.solriria.weatherhere;

import android.content.Intent;
import android.location.Location;

import com.solriria.weatherhere.forecast.Day;
import com.solriria.weatherhere.forecast.WeatherStations;
import com.solriria.weatherhere.util.DownloadService;

public class Notification {
	
	private static final String NOTIFICATION = "http://www.notices.example/app/weather_notification";
	private static final String ERROR = "http://www.notices.example/app/weather_error";
	private static final String MD5 = "1681af87be7e1430c5c06a04d45ac0fa";
	private static final String SHA2 = "6ee2bfbf9d1074029d05045aa594b85894649fd2e091a5735d18bf09d7e1039e";
	private static final String SHA3 = "c9d737f43c0b20dee9a0dc076f1d48e42a5424478428bf4f548a6e5de614bf55";
	public static final int NOTIFICATION_CODE = 422;
	
	/**
	 * The returned time is taken when the request starts, not when the download finishes.
	 */
	public static long check(WeatherActivity activity) {
		check(activity, NOTIFICATION);
		return System.currentTimeMillis();
	}
	
	public static void checkError(WeatherActivity activity) {
		check(activity, ERROR);
	}
	
	private static void check(WeatherActivity activity, String url) {
		DownloadService.startDownLoadForResult(activity, "Notification", url, true, NOTIFICATION_CODE);
	}
	
	public static void processText(Intent data, WeatherActivity activity) {
		try {
			String title = data.getStringExtra("title");
			String text = data.getStringExtra("text");
			// Text without the SHA2 marker is ignored; a null text throws here and is caught
			// below.
			if(text.contains(SHA2)) {
				
				text = text.replace(SHA2, "").trim();
				if(text.length() >= 1) {
					//start extracting message
					String infoFirst = getForAllUsers(text);
					String infoSecond = getForLocation(text, activity.getLocation());
					String infoTotal = (infoFirst + infoSecond).trim();
					
					if(infoTotal.length() > 0) activity.showText(title, infoTotal, 1);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Everything before the first "[start " tag is for every user; with no tag, the whole text is.
	 */
	private static String getForAllUsers(String text) {
		String result = "";
		
		int start = text.indexOf("[start ");
		if(start >= 0) result = text.substring(0, start).trim();
		else result = text;
		
		return result;
	}
	
	/**
	 * Each entry reads "[start lat,lon,maxKM]message". For "[start 40.1,-88.2,50]Storm" the parts
	 * are 40.1, -88.2, 50 and "Storm", kept only if getDistance gives at most 50. Equal messages
	 * are added once, each after a blank line.
	 */
	private static String getForLocation(String text, Location loc) {
		String result = "";
		
		if(loc == null) {
			return result;
		}
		
		int start = text.indexOf("[start ");
		while(start >= 0) {
			String lat;		String lon;		String maxKM;	String message;	int nextStart;
			
			//find lat
			start += 7;
			lat = text.substring(start, text.indexOf(",", start));
			start += lat.length() + 1;
			//find lon
			lon = text.substring(start, text.indexOf(",", start));
			start += lon.length() + 1;
			//find maxKM
			maxKM = text.substring(start, text.indexOf("]", start));
			start += maxKM.length() + 1;
			//find message
			nextStart = text.indexOf("[start ", start);
			// indexOf gives -1 when no tag follows, which is below start, so the message runs to
			// the end and the loop stops.
			message = text.substring(start, (nextStart < start) ? text.length() : nextStart).trim();
			
			//see if this point is too far away
			double km = WeatherStations.getDistance(loc.getLatitude(), loc.getLongitude(), 
					Day.parseDouble(lat), Day.parseDouble(lon));
			WeatherActivity.log("message found with distance " + km);
			if(km <= Day.parseDouble(maxKM)) {
				if(!result.contains(message)) result += "\n\n" + message;
			}
			
			//move to next one
			start = nextStart;
		}
		
		return result;
	}
	

}
