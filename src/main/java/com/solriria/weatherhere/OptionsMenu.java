package com.solriria.weatherhere;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.solriria.weatherhere.forecast.Forecast;
import com.solriria.weatherhere.forecast.ForecastFragment;
import com.solriria.weatherhere.settings.SettingsActivity;
import com.solriria.weatherhere.util.DownloadService;
import com.solriria.weatherhere.util.FileContainer;
import com.solriria.weatherhere.util.Timer;
import com.solriria.weatherhere.util.WebViewActivity;

public class OptionsMenu {
	
	public static final int FORECAST_DISCUSSION_CODE = 421;
	
	/**
	 * Update menu when shown
	 * @param menu Menu to hide/show upgrade and site specific buttons
	 * @param sp SharedPreferences telling which extra sites to show
	 */
	public static void onPrepareOptionsMenu(Menu menu, SharedPreferences sp, WeatherActivity activity) {

		// Paid builds drop the upgrade item; the Amazon build keeps it with its own icon.
		if(!WeatherActivity.IS_FREE) {
			menu.removeItem(R.id.upgrade);
		} else if(WeatherApplication.isAmazon()) {
			menu.findItem(R.id.upgrade).setIcon(R.drawable.ic_menu_upgrade_amazon);
		}

		// Each site preference defaults to off. An item removed on an earlier prepare stays gone,
		// so a re-enabled one is added back if missing. With no preferences the inflated items are
		// left as they are.
		if (sp != null) {
			if(!sp.getBoolean("noaaStandard", false)) {
				menu.removeItem(R.id.noaaStandard);
			}
			else {
				if(menu.findItem(R.id.noaaStandard) == null) menu.add(0, R.id.noaaStandard,0,"NOAA Web Page").setIcon(R.drawable.ic_menu_noaa);
			}
			if(!sp.getBoolean("noaaHourly", false)) {
				menu.removeItem(R.id.noaaHourly);
			}
			else {
				if(menu.findItem(R.id.noaaHourly) == null) menu.add(0, R.id.noaaHourly,0,"Hourly Forecast").setIcon(R.drawable.ic_menu_noaa);
			}
			if(!sp.getBoolean("noaaMobileWeather", false)) {
				menu.removeItem(R.id.noaaMobileWeather);
			}
			else {
				if(menu.findItem(R.id.noaaMobileWeather) == null) menu.add(0, R.id.noaaMobileWeather,0,"Mobile Weather").setIcon(R.drawable.ic_menu_noaa);
			}
			if(!sp.getBoolean("noaaFireText", false)) {
				menu.removeItem(R.id.noaaFireText);
			}
			else {
				if(menu.findItem(R.id.noaaFireText) == null) menu.add(0, R.id.noaaFireText,0,"Fire Forecast Text").setIcon(R.drawable.ic_menu_noaa);
			}
			if(!sp.getBoolean("noaaHourlyFire", false)) {
				menu.removeItem(R.id.noaaHourlyFire);
			}
			else {
				if(menu.findItem(R.id.noaaHourlyFire) == null) menu.add(0, R.id.noaaHourlyFire,0,"Hourly Fire Forecast").setIcon(R.drawable.ic_menu_noaa);
			}
			if(!sp.getBoolean("noaaClimateReport", false)) {
				menu.removeItem(R.id.noaaClimateReport);
			}
			else {
				if(menu.findItem(R.id.noaaClimateReport) == null) menu.add(0, R.id.noaaClimateReport,0,"Climate Report").setIcon(R.drawable.ic_menu_noaa);
			}
			if(!sp.getBoolean("noaaTidePredictions", false)) {
				menu.removeItem(R.id.noaaTidePredictions);
			}
			else {
				if(menu.findItem(R.id.noaaTidePredictions) == null) menu.add(0, R.id.noaaTidePredictions,0,"Tide Predictions").setIcon(R.drawable.ic_menu_noaa);
			}
		}
	}
	
	/**
	 * Used to hanlde different option menu selections
	 * @param item Item selected
	 * @param forecast Forecast that was selected
	 */
	public static void onOptionsItemSelected(MenuItem item, WeatherActivity activity, ContentFragment forecast) {
		Location loc = activity.getLocation();
		Intent intent = new Intent().setClass(activity, WebViewActivity.class);
		// The fragment passed in must be a ForecastFragment. The station stays null until a
		// forecast is loaded, and the station-based sites need it.
		Forecast fore = (forecast == null) ? null : ((ForecastFragment) forecast).getForecast();
		String station = (fore == null) ? null : fore.getStation();
		
		//do action
		if (item.getItemId() == R.id.upgrade) {
			try {
            	Intent upgrade = new Intent(Intent.ACTION_VIEW);
            	if(WeatherApplication.isAmazon()) {
            		upgrade.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.solriria.weatherhere"));
            	} else {
            		upgrade.setData(Uri.parse("market://details?id=com.solriria.weatherhere"));
            	}
                activity.startActivityForResult(upgrade, 0);
            } catch (ActivityNotFoundException e) {
            	activity.toast("Market unavailable");
            }
		} else if (item.getItemId() == R.id.settings) {
			Intent settings = new Intent().setClass(activity, SettingsActivity.class);
	        activity.startActivityForResult(settings, 0);
		} else if (item.getItemId() == R.id.share) {
			if (loc == null) activity.showText("Error", "You need to find a location or use a saved location before you can share", 0);
			else {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
						FileContainer.getHtmlForecastURL(loc));
				String title = "Weather for " + activity.getDisplayLocation();
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
				activity.startActivity(Intent.createChooser(emailIntent, "Send forecast using..."));

			}
		} else if (item.getItemId() == R.id.noaaStandard) {
			if(loc == null) {
				intent.putExtra("url", "http://www.weather.gov");
				intent.putExtra("msg", "No location, showing default NOAA page");
			} else {
				intent.putExtra("url", FileContainer.getHtmlForecastURL(loc));
			}
		} else if (item.getItemId() == R.id.noaaHourly) {

			if(loc == null) activity.showText("Error", "You need to find a location or use a saved location before viewing the hourly forecast", 0);
			else intent.putExtra("url", FileContainer.getHourlyForecastURL(loc));
		} else if (item.getItemId() == R.id.noaaMobileWeather) {

			if(loc == null) activity.showText("Error", "You need to find a location or use a saved location before viewing mobile weather", 0);
			else intent.putExtra("url", "http://mobile.weather.gov/index.php?lat=" + loc.getLatitude() + "&lon=" + loc.getLongitude());
		} else if (item.getItemId() == R.id.noaaFireText) {

			if(station == null) activity.showText("Error", "Can't locate regional site.  Try updating.", 0);
			else intent.putExtra("url", FileContainer.getFireTextURL(station));
		} else if (item.getItemId() == R.id.noaaHourlyFire) {

			if(loc == null) activity.showText("Error", "You need to find a location or use a saved location before viewing the hourly forecast", 0);
			else intent.putExtra("url", FileContainer.getHourlyFireForecastURL(loc));
		} else if (item.getItemId() == R.id.noaaClimateReport) {

			if(station == null) activity.showText("Error", "Can't locate regional site.  Try updating.", 0);
			else intent.putExtra("url", FileContainer.getClimateReportURL(station));
		} else if (item.getItemId() == R.id.noaaTidePredictions) {
			intent.putExtra("url", FileContainer.getTidePrediciotnsURL(loc));
		} else if (item.getItemId() == R.id.noaaForecastDiscussion) {
			// This goes through a download, not the web view, and returns under
			// FORECAST_DISCUSSION_CODE.
			if(station == null) activity.showText("Error", "Can't locate regional site.  Try updating.", 0);
			else DownloadService.startDownLoadForResult(activity, "Forecast Discussion", FileContainer.getForecastDiscussionURL(station), false, FORECAST_DISCUSSION_CODE);
		}
		
		//open the web page if one was chosen
		if(intent.hasExtra("url")) {
			activity.startActivity(intent);
		}
	}
	
	/**
	 * Called to show dialog
	 * @param data Return data
	 */
	public static void showDialog(WeatherActivity activity, Intent data) {
		String title = data.getStringExtra("title");
		String text = data.getStringExtra("text");

		// With a missing title or text, the values reach showText unchanged.
		if(text != null && title != null) {
			if (title.equals("Forecast Discussion")) {

				//pull out specifics
				int start = text.indexOf("FORECAST DISCUSSION") + 19;
				if(start < 19) start = text.indexOf("National Weather Service Lincoln IL");
				if(start < 0) start = text.indexOf("National Weather Service Missoula MT");
				if(start >= 0) text = text.substring(start);
				start = text.indexOf("<!-- // CONTENT STARTS HERE -->");
				// 31 is the length of the start marker, so the marker itself is cut off.
				if(start >= 0) text = text.substring(start + 31);
				int end = text.indexOf("<!-- // CONTENT ENDS HERE -->");
				if(end >= 0) text = text.substring(0, end);

				text = text.replace("</pre>", "").trim();
				text = removeWraping(text);
				
				if(text.contains("<title>NOAA National Weather Service</title>")) {
					text = "Error downloading forecast discussion.  Please try again later";
				}
			}
		}

		activity.showText(title, text, 1);
		// The "dialog" update flag is always cleared, even when nothing was parsed.
		activity.onSetUpdating("dialog", false);
	}
	
	/**
	 * Remove wrapping of text.  Look-up '\n' without preceding whitespace
	 * and replace with whitespace to maintain readibility.
	 * @param text Text to remove wrapping from
	 * @return Text cleaned of wrapping issues
	 */
	public static String removeWraping(String text) {
		Timer timer = new Timer();
		timer.start();

		if(text != null) {
			//prep text
			text = text.replace("...", "... ");
			text = text.replace("  ", " ");
			StringBuffer result = new StringBuffer(text);

			//for each new line, replace with a space if the line was wrapped
			int start = 0;
			int pos;
			int end = -1;
			while((pos = result.indexOf("\n", start)) >= 0) {

				//get next break
				end = result.indexOf("\n", pos + 1);
				if(end < 0) end = result.length();

				//look for a period or a dash or a space
				int per = result.indexOf(".\n", pos + 1);
				int dash = result.indexOf("-", pos + 1);
				int space = result.indexOf(" ", pos + 1);

				//make sure space isn't before text
				while(!isAfterWord(result, pos + 1, space)) {
					space = result.indexOf(" ", space + 1);
					if(space < 0) break;
				}

				//no break character left, stop
				if(per < 0 && dash < 0 && space < 0) break;

				// The break is the earliest of space, dash or ".\n"; for dash and period the
				// position just after it is used.
				int breakChar = space;
				if(isBefore(dash, breakChar)) breakChar = dash + 1;
				if(isBefore(per, breakChar)) breakChar = per + 1;

				//join only if the next word would make the line longer than 61 characters
				if(pos - start > 0 && breakChar <= end) {
					if(breakChar - start > 61) {
						result.replace(pos, pos + 1, " ");
					}
				}

				//skip to next line
				start = pos + 1;
			}
			
			//stop
			WeatherActivity.log("Parsing text took: " + timer.stop());

			return result.toString();
		} else {
			return null;
		}
	}

	/**
	 * Helper method to see if a is before b
	 * @param a First position
	 * @param b Second position
	 * @return true if a is before b
	 */
	private static boolean isBefore(int a, int b) {
		// -1 means not found, which is never before anything; any found position is before a
		// not-found one.
		if(a < 0) return false;
		if(b < 0) return true;
		return a < b;
	}

	/**
	 * Helper method to make sure space is after current word
	 * @param text Text we are working in
	 * @param first Start position
	 * @param end End position to check
	 * @return true if there is text from first to end
	 */
	private static boolean isAfterWord(StringBuffer text, int first, int end) {
		for(int i = first; i < end; i++) {

			if(text.charAt(i) != ' ') return true;
		}

		return false;
	}

}
