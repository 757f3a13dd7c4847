/*
 * Downloads a forecast for one location and tells the caller as each piece becomes available. load
 * checks connectivity, then asks the file container for the primary XML forecast. Each download
 * callback leads into the synchronized check method, which runs each registered callback once its
 * data is present. check also starts the REST, HTML and quick-forecast alternates when data is
 * missing, and fetches a nearby station's conditions and icons. Callbacks must be registered
 * through the setters before load, because isFinished counts a null callback as delivered. The
 * caller gets either finished, after sunrise and sunset are computed, or failed once, with a
 * message derived from a ping and the location.
 */
package com.solriria.weatherhere.forecast;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.luckycatlabs.sunrisesunset.SolarEventCalculator;
import com.luckycatlabs.sunrisesunset.SolarLocation;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.util.Analytics;
import com.solriria.weatherhere.util.FileContainer;
import com.solriria.weatherhere.util.IOManager;
import com.solriria.weatherhere.util.TimeFormater;
import com.solriria.weatherhere.util.Timer;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class ForecastLoader {

	/**
	 * A no-op callback for callers that must pass a Runnable but want no notification.
	 */
	public static final Runnable DONT_NOTIFY = new Runnable() {
        public void run() {}
    };
	
	private FileContainer fc;
	private String lastUpdated;

	private Location location;
	private Context context;
	private Forecast forecast;
	private String errorMessage;

	/**
	 * Passed to every file-container load call; it is false unless setUseCache changes it.
	 */
	private boolean USE_CACHE = false;
	/**
	 * The tried flags record which sources have completed; check reports failure only when the
	 * HTML, REST and quick flags are all true.
	 */
	private boolean triedCurrentXML;
	private boolean triedHTML;
	private boolean triedREST;
	private boolean triedQuick;

	/**
	 * The in-flight flags are changed with compareAndSet so each download is started at most once
	 * at a time, and isStillDownloading reads them before failing; load recreates them all.
	 */
	private AtomicBoolean isLoadingHTML;
	private AtomicBoolean isLoadingREST;
	private AtomicBoolean isLoadingQUICK;
	private AtomicBoolean isLoadingConditions;
	private AtomicBoolean isLoadingConditionsIcon;
	private AtomicBoolean hasTriedPing;
	
	private Timer t = new Timer();

	/**
	 * Caller callbacks; check runs most of them once and sets them to null, so null means either
	 * never registered or already delivered, which isFinished relies on.
	 */
	private Runnable hazardDataLoaded;

	private Runnable conditionsIconLoaded;

	private Runnable forecastLoaded;

	private Runnable forecastIconLoaded;

	private Runnable conditionsLoaded;

	private Runnable noaaDescLoaded;

	private Runnable finished;

	private Runnable failed;

	/**
	 * Set by setRequiresQuickForecast; check clears it and starts the quick forecast download
	 * once.
	 */
	private boolean requiresQuickForecast = false;

	public FileContainer getFiles() {
		return fc;
	}

	public void setFiles(FileContainer fc) {
		this.fc = fc;
	}

	public void load(Location location, Runnable finished, Runnable failed,
			Context context) {
		t.start();
		// A container supplied through setFiles is reused; the new Handler binds to the calling
		// thread's Looper, so load must run on a thread that has one.
		if (fc == null) {
			fc = new FileContainer(new Handler());
		}

		this.location = location;
		this.context = context;
		this.finished = finished;
		this.failed = failed;
		// Clears an earlier cancellation so a reused loader can run again.
		this.canceled = false;

		triedCurrentXML = false;
		triedQuick = false;
		triedHTML = false;
		triedREST = false;

		errorMessage = null;

		isLoadingHTML = new AtomicBoolean(false);
		isLoadingREST = new AtomicBoolean(false);
		isLoadingQUICK = new AtomicBoolean(false);
		isLoadingConditions = new AtomicBoolean(false);
		isLoadingConditionsIcon = new AtomicBoolean(false);
		hasTriedPing = new AtomicBoolean(false);

		// With a null context nothing is downloaded and neither finished nor failed runs.
		if (context != null) {

			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Without an active, connected network the failure is reported synchronously, before
			// load returns.
			if (cm != null && cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().isConnected()) {

				// we're connected
				forecast = new Forecast();

				// Every loader fills this one Forecast object, created fresh on each connected
				// load.
				fc.loadXMLForecast(onLoadXMLForecast, USE_CACHE, location);
			} else {
				errorMessage = "No internet connection available.\n\nPlease check your connection and try again.";
				if (failed != null) {
					failed.run();
				}
			}
		}
	}

	/**
	 * A null result starts one retry and lets check work with what exists; a page recognised by
	 * checkError is not parsed, and check then starts the alternates.
	 */
	final Runnable onLoadXMLForecast = new Runnable() {
		public void run() {
			if (!canceled) {
				String html = fc.getXMLForecast();
				if (html == null) {
					fc.loadXMLForecast(onLoadXMLForecastRetry, USE_CACHE, location);
					check();
				} else {
					errorMessage = checkError(html);
					if (errorMessage == null) {
	                    XMLLoader.load(forecast, html, onLoaded);
					} else {
						check();
					}
				}
			}
		}
	};

	/**
	 * Parses only a non-null result that checkError accepts; otherwise it returns without calling
	 * check.
	 */
	final Runnable onLoadXMLForecastRetry = new Runnable() {
		public void run() {
			if (!canceled) {
				String html = fc.getXMLForecast();
				if (html != null) {
					errorMessage = checkError(html);
					if (errorMessage == null) {
	                    XMLLoader.load(forecast, html, onLoaded);
					} 
				}
			}
		}
	};
	
	/**
	 * Shared by XML parsing and the ping request; both only need check to run again.
	 */
	final Runnable onLoaded = new Runnable() {
        public void run() {
            check();
        }
    };

	/**
	 * Marks the nearby-station attempt as done whatever its result, so check stops asking for
	 * conditions and lets the icon load proceed without an icon URL.
	 */
	final Runnable onCurrentXMLLoaded = new Runnable() {
		public void run() {
			if (!canceled) {
				triedCurrentXML = true;
				isLoadingConditions.set(false);
				check();
			}
		}
	};

	final Runnable onLoadQuickForecast = new Runnable() {
		public void run() {
			if (!canceled) {
				triedQuick = true;
				QuickForecastLoader.load(fc.getQuickForecast(), forecast);
				
				isLoadingQUICK.set(false);
				check();
			}
		}
	};

	/**
	 * While REST is still loading, the HTML result is left unparsed and isLoadingHTML stays true;
	 * onLoadRESTForecastComplete replays this handler later, so HTML data is applied after REST
	 * data.
	 */
	final Runnable onLoadHtmlForecast = new Runnable() {
		public void run() {
			if (!canceled) {
				if (!isLoadingREST.get()) {
					triedHTML = true;
					HTMLLoader.load(forecast, fc.getHtmlForecast());
					
					isLoadingHTML.set(false);
					check();
				}
			}
		}
	};

	/**
	 * triedREST is set before parsing, but isLoadingREST is cleared only in the completion
	 * callback.
	 */
	final Runnable onLoadRESTForecast = new Runnable() {
		public void run() {
			if (!canceled) {
				triedREST = true;
				XMLLoader.load(forecast, fc.getRESTForecast(), onLoadRESTForecastComplete);
			}
		}
	};

	final Runnable onLoadRESTForecastComplete = new Runnable() {
		public void run() {
			if (!canceled) {
				isLoadingREST.set(false);
				
				// Still untried with isLoadingHTML true means the HTML handler returned early
				// during the REST load, so it is replayed now.
				if (!triedHTML && isLoadingHTML.get()) {
					onLoadHtmlForecast.run();
				} else {
					check();
				}
			}
		}
	};

	/**
	 * Posted once per day icon. It runs forecastIconLoaded only when every day has an icon, then
	 * nulls it so later posts do nothing.
	 */
	final Runnable onForecastIconLoaded = new Runnable() {
		public void run() {
			if (!canceled) {
				if (forecastIconLoaded != null && forecastIconsLoaded()) {
					forecastIconLoaded.run();
					forecastIconLoaded = null;

					check();
				}
			}
		}
	};

	/**
	 * check starts the current icon load only while conditionsIconLoaded is set, so it is non-null
	 * on the first run here.
	 */
	final Runnable onConditionsIconLoaded = new Runnable() {
		public void run() {
			if (!canceled) {
				conditionsIconLoaded.run();
				conditionsIconLoaded = null;

				isLoadingConditionsIcon.set(false);

				check();
			}
		}
	};

	/**
	 * Synchronized because callbacks arrive from several downloads. It goes through the NOAA
	 * description, forecast, conditions, current icon, hazards, quick forecast and nearby station
	 * in turn, then finishes or tries to fail.
	 */
	private synchronized void check() {
		if (canceled) {
			return;
		}
		if (context == null) {
			return;
		}
		WeatherActivity.log("checking...");

		if (noaaDescLoaded != null && forecast.getNearestCity() != null) {
			noaaDescLoaded.run();
			noaaDescLoaded = null;
		}

		if (forecastLoaded != null) {
			// A full forecast, or a partial one once REST and HTML were both tried, delivers the
			// callback, nulls it and starts the day icons. A partial forecast otherwise runs the
			// callback without nulling it, so it runs again as more data arrives.
			if (forecast.hasFullForecast()
					|| (forecast.hasForecast() && triedREST && triedHTML)) {
				forecastLoaded.run();
				forecastLoaded = null;
				triedREST = true;

				if (forecastIconLoaded != null) {
					loadForecastIcons(context);
				}
			} else if (forecast.hasForecast()) {
				forecastLoaded.run();
			}
		}

		// Assumes forecast exists; check returns early only on cancel or a null context.
		Day currentDay = forecast.getCurrentDay();

		// notify that conditions are available
		if (conditionsLoaded != null
				&& !forecast.getCurrentDay().getCurrentTemp().contains("--")) {
			// A current temperature containing "--" means no reading yet.
			conditionsLoaded.run();
			conditionsLoaded = null;
			triedQuick = true;
		}

		// The icon load starts once an icon URL is known or the nearby-station lookup has
		// finished; without a URL, loadIcon sets the placeholder.
		if (conditionsIconLoaded != null
				&& (currentDay.getIcon() != null || triedCurrentXML)) {
			if (isLoadingConditionsIcon.compareAndSet(false, true)) {
				loadCurrentIcon();
			}
		}

		if (hazardDataLoaded != null) {
			// hazardDataLoaded is not cleared here and is not part of isFinished, so hazard data
			// never holds up completion.
			if (forecast.hasHazards() && !forecast.hasHazardData()) {
				forecast.getHazards().loadData(new Handler(), hazardDataLoaded);
			}
		}
		
		// A one-shot request; triedQuick is set so tryAlternates does not start the quick forecast
		// again.
		if (requiresQuickForecast) {
			requiresQuickForecast = false;
			triedQuick = true;
			fc.loadQuickForecast(onLoadQuickForecast, USE_CACHE, location);
		}

		// current conditions or their icon are still missing, try a nearby station
		if (!triedCurrentXML
				&& ((conditionsLoaded != null && currentDay.getCurrentTemp()
						.contains("--")) || (conditionsIconLoaded != null && currentDay
						.getIcon() == null))) {
			// we need the values
			if (isLoadingConditions.compareAndSet(false, true)) {

				if (!WeatherActivity.ws.isLoaded()) {
					WeatherActivity.ws.load(context);
				}
				
				WeatherActivity.log("triedCurrentXML " + triedCurrentXML);

				CurrentXMLLoader.loadFromNearByStation(location, currentDay,
						onCurrentXMLLoaded);
			}
			// With a full forecast, finishing or failing waits until onCurrentXMLLoaded runs check
			// again.
			if (forecast.hasFullForecast()) {
				return;
			}
		}

		if (isFinished()) {
			updateUpdateTime();
			calculateSunRiseSet();

			if (finished != null) {
				finished.run();
			}
		} else if (forecastLoaded != null || conditionsLoaded != null
				|| noaaDescLoaded != null) {

			// failed is nulled after it runs, so null here means failure was already reported or
			// none was registered.
			if (failed == null) {
				WeatherActivity.log("Already failed, ignoring failure");
			} else {
				// The ping result comes back through onLoaded, which runs check again;
				// getPingStatus uses it to choose the message.
				if (hasTriedPing.compareAndSet(false, true)) {
					// work out the type of failure so we can give the
					// user a more useful message
					fc.loadPingText(onLoaded);
				}

				if (triedHTML && triedREST && triedQuick) {
					// all loaders have been tried, fail once nothing is downloading
					if (!isStillDownloading()) {
						WeatherActivity.log("failing...");

						// A message set by checkError takes precedence over the ping-based one.
						if (errorMessage == null) {
							errorMessage = getError();
						}
						updateUpdateTime();
						if (failed != null) {
							failed.run();
							failed = null;
						}
					}
				} else {
					// we havent tried all alternates, do so now..
					tryAlternates();
				}
			}
		}
	}

	/**
	 * The tried and loading flags start each source at most once per load; clearing
	 * requiresQuickForecast stops check from starting the quick forecast a second time.
	 */
	private void tryAlternates() {
		if(canceled){
			return;
		}
		if (!triedREST && isLoadingREST.compareAndSet(false, true)) {
			fc.loadRESTForecast(onLoadRESTForecast, USE_CACHE, location);
		}
		if (!triedHTML && isLoadingHTML.compareAndSet(false, true)) {
			fc.loadHtmlForecast(onLoadHtmlForecast, USE_CACHE, location);
		}
		if (!triedQuick && isLoadingQUICK.compareAndSet(false, true)) {
			requiresQuickForecast = false; //to avoid running it again..
			fc.loadQuickForecast(onLoadQuickForecast, USE_CACHE, location);
		}
	}

	/**
	 * The ping counts too, so failure waits for the ping result that shapes the message.
	 */
	private boolean isStillDownloading() {
		WeatherActivity.log("waiting for " + isLoadingConditions.get() + ", " + isLoadingConditionsIcon.get() 
				+ ", " + isLoadingREST.get() + ", " + isLoadingHTML.get() 
				+ ", " + isLoadingQUICK.get() + ", " + fc.isLoadingPingText());
				return isLoadingConditions.get() || isLoadingConditionsIcon.get()
						|| isLoadingREST.get() || isLoadingHTML.get()
						|| isLoadingQUICK.get() || fc.isLoadingPingText();
	}

	/**
	 * False when the forecast or its day list is missing; true for an empty day list.
	 */
	private boolean forecastIconsLoaded() {
		if (forecast != null && forecast.getDays() != null) {
			for (Day d : forecast.getDays()) {
				if (!d.hasIcon()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Starts one thread per day; the Handler is created on the calling thread, which must have a
	 * Looper, and receives the completion posts.
	 */
	public void loadForecastIcons(final Context context) {
		final Handler uiHandler = new Handler();

		for (final Day day : forecast.getDays()) {
			new Thread(new Runnable() {
				public void run() {
					loadIcon(onForecastIconLoaded, day, context, uiHandler);
				}
			}).start();
		}
	}

	private void loadCurrentIcon() {
		final Handler uiHandler = new Handler();

		new Thread(new Runnable() {
			public void run() {
				loadIcon(onConditionsIconLoaded, forecast.getCurrentDay(),
						context, uiHandler);
			}
		}).start();
	}

	/**
	 * Works only when the day has an icon URL and no bitmap yet. It tries a bundled asset named
	 * after the last path segment, then the URL itself, then a fixed-host URL built from that same
	 * segment, and finally the ic_na placeholder.
	 */
	public static void loadIcon(Runnable invalidateIcon, Day day,
			Context context, Handler uiHandler) {

		if (context == null || day == null) {
			return;
		}
		if (day.getIcon() != null && day.iconBitmap == null) {
			String name = "icons/"
					+ day.getIcon().substring(
							day.getIcon().lastIndexOf("/") + 1);
			// The suffix check has no dot, e.g. "icons/x.jpg" becomes "icons/x.png", so bundled
			// assets are looked up as PNGs.
			if (name.endsWith("jpg")) {
				name = name.substring(0, name.length() - 3) + "png";
			}

			day.iconBitmap = IOManager.getAssetBitmap(name, context);

			if (day.iconBitmap == null) {
				day.iconBitmap = IOManager.getBitmap(day.getIcon());
			}

			if (day.iconBitmap == null) {
				day.iconBitmap = IOManager.getBitmap("http://forecast.weather.gov/images/wtf"
						+ day.getIcon().substring(day.getIcon().lastIndexOf("/")));
			}
		}

		// load a placeholder bitmap if we do not have one..
		if (day.iconBitmap == null) {
			day.iconBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.ic_na);
		}

		// Posting hands the callback to the handler's thread rather than running it on this worker
		// thread.
		if (invalidateIcon != null) {
			uiHandler.post(invalidateIcon);
		}
	}

	/**
	 * Set both on finishing and on failing, so getLastUpdated reports the last attempt.
	 */
	private void updateUpdateTime() {
		lastUpdated = TimeFormater.getDateAndTime(
				System.currentTimeMillis(), context);
	}

	/**
	 * Computes today's official sunrise and sunset for the location and stores them as formatted
	 * text on the current day.
	 */
	private void calculateSunRiseSet() {
		try {
				
			java.util.Calendar cal = java.util.Calendar.getInstance();
			SolarLocation sLocation = new SolarLocation(location.getLatitude(),
					location.getLongitude());
			TimeZone timeZone = TimeZone.getDefault();
			// IGNORE_DST is static library state, so it is reset on every call before it may be
			// set again.
			SolarEventCalculator.IGNORE_DST = false;

			// A nonzero offset from the forecast replaces the zone's raw offset, and the listed
			// state codes make the calculation ignore daylight saving.
			if (forecast.getZoneOffset() != 0) {
				// we have an offset
				timeZone.setRawOffset(forecast.getZoneOffset());
				String state = forecast.getState();
				if (state != null
						&& (state.contains("AZ") || state.contains("HI") || state
								.contains("GU"))) {
					// some special regions dont follow DST
					SolarEventCalculator.IGNORE_DST = true;
				}
			} 

			SunriseSunsetCalculator ssc = new SunriseSunsetCalculator(
					sLocation, timeZone);

			Calendar sunrise = ssc.getOfficialSunriseCalendarForDate(cal);
			Calendar sunset = ssc.getOfficialSunsetCalendarForDate(cal);
			Day current = forecast.getCurrentDay();

			boolean dst = TimeZone.getDefault().inDaylightTime(new Date());
			String s = "";
			// The zone abbreviation is appended only when the forecast gave no offset.
			if (forecast.getZoneOffset() == 0) {
				s = " " + timeZone.getDisplayName(dst, TimeZone.SHORT);
			}
			String rise = com.solriria.weatherhere.util.TimeFormater.formatTime(
					sunrise.getTime(), timeZone) + s;
			String set = com.solriria.weatherhere.util.TimeFormater.formatTime(
					sunset.getTime(), timeZone) + s;
			current.setSunrise(rise);
			current.setSunset(set);
		} catch (Exception e) {
			e.printStackTrace();
		} catch(StackOverflowError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be called before load; a null argument counts as already delivered.
	 */
	public void setForecastCallback(Runnable forecastLoaded,
			Runnable forecastIconsLoaded) {
		this.forecastLoaded = forecastLoaded;
		this.forecastIconLoaded = forecastIconsLoaded;
	}

	public void setConditionsCallback(Runnable conditionsLoaded,
			Runnable conditionsIconLoaded) {
		this.conditionsLoaded = conditionsLoaded;
		this.conditionsIconLoaded = conditionsIconLoaded;
	}

	public void setNOAADescCallback(Runnable noaaDescLoaded) {
		this.noaaDescLoaded = noaaDescLoaded;
	}

	public void sethazardDataCallback(Runnable hazardDataLoaded) {
		this.hazardDataLoaded = hazardDataLoaded;
	}

	public void setRequiresQuickForecast() {
		requiresQuickForecast = true;
	}
	
	/**
	 * Volatile because setCanceled and the download callbacks may run on different threads; every
	 * handler checks it first.
	 */
	private volatile boolean canceled;
	public void setCanceled(boolean b) {
		canceled = b;
	}

	public void setUseCache(boolean useCache) {
		USE_CACHE = useCache;
	}

	public Forecast getForecast() {
		return forecast;
	}

	public void setForecast(Forecast f) {
		this.forecast = f;
	}

	public void setLocation(Location l) {
		this.location = l;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Returns an empty string for a null forecast, otherwise the elevation and nearest-city
	 * description on labelled lines.
	 */
	public static String getLocationDetails(Forecast f) {
		return (f == null) ? "" : 
				"\nForecast Elev:\t"
				+ f.getElevation() + "\n\nDescription:\n"
				+ f.getNearestCity();
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public static String getNOAADesc(Forecast f) {
		return (f != null) ? f.getNearestCity() : null;
	}

	public String getLastUpdated() {
		return lastUpdated == null ? "N/A" : lastUpdated;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Done means all five main callbacks are null, either delivered or never registered.
	 */
	private synchronized boolean isFinished() {
		return forecastLoaded == null && forecastIconLoaded == null
				&& conditionsLoaded == null && conditionsIconLoaded == null
				&& noaaDescLoaded == null;
	}
	
	/**
	 * Stays true until current conditions have been delivered.
	 */
	public boolean hasConditionsFailed() {
		return conditionsLoaded != null;
	}
	
	private synchronized boolean isFinishedAll() {
		return isFinished() && hazardDataLoaded == null;
	}

	/** Checks for errors not caught by the xml parser.. returns error msg  **/
	public static synchronized String  checkError(String html) {
		// Matches fixed page texts for coverage gaps and marine areas; null means no known error.
		// html must not be null.
		if(html.contains("A point forecast is unavailable for the requested location")
				|| html.contains("You are now leaving the National Weather Service")) {
            return "You may be outside the coverage area of the National Weather Service.";
		} else if(html.contains("<title>National Weather Service Marine Forecast</title>")
				|| html.startsWith("<script language='javascript'>window.location='http://forecast.weather.gov/shmrn.php")
                || html.contains("<title>Coastal Waters Forecast for")) {
            return "You appear to be in a marine area where NOAA doesn't provide the required forecast information.";
		} else { 
			return null;
		}
	}

	/**
	 * Checked in this order: no connection, restricted network without data, outside the US
	 * without data, then a generic message that mentions partial data.
	 */
	public String getError() {
		// works out the likely cause of the failure from the ping result
		// and the location

		boolean partial = forecast != null && forecast.hasData();
		boolean isOutsideUS = isOutsideUS(location);

		String pingStatus = getPingStatus();
		Analytics.trackEvent("error", pingStatus, "partial = " + partial, context);

		String message = "";
		if (pingStatus.equals("notConnected")) {
			if (partial) {
                message += "NOAA Weather was unable to download parts of the forecast due to an internet connectivity failure.\n\nPlease check that your internet connection is working and try again.";
            } else {
                message += "NOAA Weather was unable to connect to the internet.\n\nPlease check your connection and try again.";
			}
		} else if (pingStatus.equals("restricted") && !partial) {
            message += "It appears that you are connected to a restricted network.\n\nPlease check that you have internet access and try again.";
		} else if (isOutsideUS && !partial) {
            message += "This location appears to be outside of the United States.\n\nThis app uses NOAA/NWS which is a US based weather service.  For this reason, the app can only provide weather for locations within the US.\n\nSorry for the inconvience.";
		} else { // we think we are connected..	
            message += "There were errors downloading " + (partial ? "some parts of " : "") + "the forecast.";
            message += "\n\nThis is usually due to a temporary outage or connectivity problem.";
            message += "  Please try again in a little while.";
            message += "\n\nIf this error persists, use the Report button to notify the developer.";
		}

		return message;
	}

	/**
	 * Returns "error", "unknown", "waiting", "notConnected", "connected" or "restricted". Any ping
	 * text without the fixed token counts as restricted.
	 */
	private String getPingStatus() {
		if (fc == null) {
			return "error"; // for some reason we haven't even started
							// downloading ..
		} else if (fc.getPingText() == null) {
			// we had no ping so return whether we are loading.. or disconnected..
			return !hasTriedPing.get() ? "unknown" : (fc.isLoadingPingText() ? "waiting"
					: "notConnected");
		} else if (fc.getPingText().contains("ed443caad83f10c8c03d5c3fd94d21128a190c353e46e04f9e63390119e3246d")) { 
			// expected token in a successful ping response
			return "connected";
		} else {
			// we have some sort of non-null ping.. probably redirect
			// maybe forced portal etc...
			return "restricted";
		}
	}

	/**
	 * Uses coarse boxes only, and returns false for a null location. For example, longitude 0
	 * falls in the second box, which is outside. Latitude 40 with longitude -100 misses every box
	 * and stays inside.
	 */
	public static boolean isOutsideUS(Location location) {
		boolean xOutsideCoverage = false;
		if (location != null) {
			double lat = location.getLatitude();
			double lon = location.getLongitude();

			if (lat < -90 || lat > 90 || lon < -180 || lon > 180) {
				xOutsideCoverage = true;
			} else if (lon > -60 && lon < 144) {
				xOutsideCoverage = true;
			} else if (lat > -60 && lat < 15 && lon > -90 && lon < -30) {
				xOutsideCoverage = true;
			}
		}
		return xOutsideCoverage;
	}
}
