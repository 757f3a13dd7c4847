/*
 * Refreshes one home-screen weather widget, either from the values stored at its last update or
 * with a new forecast download. load reads the widget's location type, then uses a default or
 * saved coordinate or starts a GeoLocater, whose callbacks pass a Location to ForecastLoader. The
 * loader's forecastDownloaded or failed callback then renders the temperature, icon and details.
 * The location, icon, temperature and detail steps also write their values to the "appWidget"
 * preferences under keys prefixed with the widget id, which loadFromSettings reads back.
 * Configured widgets end in finish, which pushes the views and runs the caller's callback, and
 * rendering swaps the static Day unit fields temporarily.
 */
package com.solriria.weatherhere.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.dialogs.BetaChecker;
import com.solriria.weatherhere.forecast.Day;
import com.solriria.weatherhere.forecast.Forecast;
import com.solriria.weatherhere.forecast.ForecastLoader;
import com.solriria.weatherhere.location.GeoLocater;
import com.solriria.weatherhere.util.FileContainer;
import com.solriria.weatherhere.util.TimeFormater;

public class WidgetLoader {

	private ForecastLoader loader;
	private Context context;
	private RemoteViews views;
	private int appWidgetId;
	private Runnable finished;
	private GeoLocater geo;
	private AppWidgetManager appWidgetManager;
	private SharedPreferences settings;
	private Class<?> widgetClass;
	/**
	 * Set by betaDisable so that a forecast arriving afterwards is ignored by forecastDownloaded;
	 * load clears it.
	 */
	private boolean isDisabled;
	/**
	 * True only inside loadFromSettings, so that setTemp and loadCurrentDetails record the units
	 * already swapped into Day instead of the widget's configured units.
	 */
	private boolean restoring;

	/**
	 * Shared by every loader in the process and created lazily by the first automatic refresh that
	 * uses the cache, with a Handler on that caller's thread.
	 */
	private static FileContainer fc;
	
	public WidgetLoader(Context context, Class<?> widgetClass, RemoteViews views, int appWidgetId, Runnable finished){
		this.context = context;
		this.widgetClass = widgetClass;
		this.views = views;
		this.appWidgetId = appWidgetId;
		this.finished = finished;
		
		settings = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE);
		
		appWidgetManager = AppWidgetManager.getInstance(context);
	}
	
	/**
	 * Only the absence of a lastUpdate key shows the alert icon, so a widget that once succeeded
	 * keeps its old picture. The red "Update Error!" label is persisted so that loadFromSettings
	 * colors it red again.
	 */
	public final Runnable failed = new Runnable(){
		public void run() {
			WeatherActivity.log("Widget - failed");
			
			
			//if we haven't loaded yet show error. else just stay w/ last update.
			if(!settings.contains(appWidgetId + ".lastUpdate"))
				views.setImageViewResource(R.id.widget_current_image, R.drawable.ic_dialog_alert_holo_light);
			
			
			settings.edit().putString(appWidgetId + ".lastLocationName", "Update Error!").commit();
			views.setTextViewText(R.id.widgetLocation, "Update Error!");
			views.setTextColor(R.id.widgetLocation, Color.RED);
			finish();
		}
	};
	
	/**
	 * Rendering an empty Day through loadCurrentDetails also overwrites the stored detail values
	 * with that Day's values.
	 */
	public final Runnable betaDisable = new Runnable(){
		public void run() {
			WeatherActivity.log("Widget - betadisable");
			isDisabled = true;
			views.setImageViewResource(R.id.widget_current_image, R.drawable.warning);
			views.setCharSequence(R.id.widgetCurrentTemp, "setText", "--");
			setLocation("Beta Check Error", false);
			loadCurrentDetails(new Day());
			finish();
		}
	};
	
	/**
	 * Called on every exit of a configured widget, including the null guards in setIcon and
	 * setLocation. It pushes the views, shows the update button again and hides the progress view.
	 */
	private void finish(){
		if(geo != null)
			geo.detach();
		
		if(loader != null)
			loader.setCanceled(true);
		
		if(views != null){
			views.setViewVisibility(R.id.widgetUpdate, View.VISIBLE);
			views.setViewVisibility(R.id.widgetUpdating, View.GONE);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		
		finished.run();
	}
	
	/**
	 * Builds a Forecast with one current Day and one daily Day from the stored values, so a widget
	 * never loaded shows "--" and "loading...".
	 */
	public void loadFromSettings(){
		WeatherActivity.log("loading from settings");
		Forecast f = new Forecast();
		Day currentDay = new Day();
		f.setCurrentDay(currentDay);

		Day today = new Day();
		f.setDays(new Day[] { today });

		currentDay.setCurrentTemp(settings.getString(appWidgetId + ".lastTemp", "--"));

		currentDay.setIcon(settings.getString(appWidgetId + ".lastIconURL", null));

		boolean hazards = settings.getBoolean(appWidgetId + ".lastIconHasHazards", false);

		today.setHighTemp(settings.getString(appWidgetId + ".lastHighTemp", "--"));
		today.setLowTemp(settings.getString(appWidgetId + ".lastLowTemp", "--"));

		currentDay.setWindSpeed(settings.getString(appWidgetId + ".lastWindSpeed", "--"));
		currentDay.setWindDirection(settings.getString(appWidgetId + ".lastWindDir", null));

		currentDay.setDewpoint(settings.getString(appWidgetId + ".lastDewpoint", "--"));
		currentDay.setHumidity(settings.getString(appWidgetId + ".lastHumidity", "--"));
		currentDay.setVisibility(settings.getString(appWidgetId + ".lastVisibility", "--"));

		String lastLocation = settings.getString(appWidgetId + ".lastLocationName", "loading...");
		if(lastLocation.equals("Update Error!"))
			views.setTextColor(R.id.widgetLocation, Color.RED);
		else
			views.setTextColor(R.id.widgetLocation, context.getResources().getColor(R.color.almost_white));
		// Coordinate labels from useLocation(Location) begin with "Lat " and are never shortened,
		// since they contain no city.
		if(settings.getBoolean(appWidgetId + ".useShortName", false) && !lastLocation.startsWith("Lat "))
			views.setTextViewText(R.id.widgetLocation, Forecast.parseCity(lastLocation));
		else
			views.setTextViewText(R.id.widgetLocation, lastLocation);

		ForecastLoader.loadIcon(null, f.getCurrentDay(), context, null);

		// setIcon also writes the same icon values back to the settings.
		setIcon(currentDay, hazards);
		
		// Stored temperatures are strings in the units active when they were saved, so those units
		// are swapped in. For example, a stored "Kelvin" gives a " K" suffix even if the widget is
		// now set to Fahrenheit, and with restoring set, setTemp records "Kelvin" again.
		String realUnits = Day.TEMP_UNITS;
		Day.TEMP_UNITS = settings.getString(appWidgetId + ".lastUnits", "Fahrenheit");
		restoring = true;
		setTemp(f);
		Day.TEMP_UNITS = realUnits;

		// The small widget has no update-time or detail views.
		if(widgetClass != WeatherAppWidgetProviderSmall.class){
			if(settings.contains(appWidgetId + ".lastUpdate"))
				setLastUpdate(settings.getLong(appWidgetId + ".lastUpdate", System.currentTimeMillis()));
			
			String realDistUnits = Day.DISTANCE_UNITS;
			Day.DISTANCE_UNITS = settings.getString(appWidgetId + ".lastDistanceUnits", "US");
			
			loadCurrentDetails(f.getCurrentDay());
			Day.DISTANCE_UNITS = realDistUnits;
		}
		restoring = false;
		
		finish();
	}
	
	public void load(boolean fromUser){
		isDisabled = false;
		String locationType = settings.getString(appWidgetId + ".locationType", null);
		WeatherActivity.log("location type " + locationType);
		// An unconfigured widget runs only the callback, so its views are not pushed.
		if(locationType == null){
			finished.run();
		}
		else{

			new BetaChecker();
			loader = new ForecastLoader();
			
			// Cache and files are used only for automatic refreshes with an interval under one
			// hour (3,600,000 ms). A 30-minute interval (1,800,000) or the default 0 qualifies,
			// while a manual refresh always downloads.
			int de = settings.getInt(appWidgetId + ".interval", 0);
			if(!fromUser && de < 60 * 60 * 1000){ // if autorefreshing and it is refreshing more than once an hour, then do files and cache.
				loader.setUseCache(true);
				if(fc == null)
					fc = new FileContainer(new Handler());
				loader.setFiles(fc);
			}
			
			loader.setForecastCallback(ForecastLoader.DONT_NOTIFY, null);
			loader.setConditionsCallback(ForecastLoader.DONT_NOTIFY, ForecastLoader.DONT_NOTIFY);
			loader.setNOAADescCallback(ForecastLoader.DONT_NOTIFY);
			
			
			// The app's default location is used only if enabled there; otherwise this falls
			// through to geolocation, as does any type other than "saved".
			if(locationType.equals("useAppLocation")){
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				if(sp != null){
					boolean useDefaultLocation = sp.getBoolean("useDefaultLocation", false);
					if(useDefaultLocation){
						String lat = sp.getString("defaultLat", null);
						String lon = sp.getString("defaultLon", null);
						String name = sp.getString("defaultName", null);
						useLocation(lat, lon, name);
						return;
					}
				}
			}
			else if(locationType.equals("saved")){
				String lat = settings.getString(appWidgetId + ".lat", null);
				String lon = settings.getString(appWidgetId + ".lon", null);
				String name = settings.getString(appWidgetId + ".name", null);										
				useLocation(lat, lon, name);
				return;
			}


			// Kept in a field so that finish can detach it and the callbacks can read its fixes.
			geo = new GeoLocater();
			geo.setOnLocationFound(locationFound);
			geo.setOnLocationNotFound(locationNotFound);

			geo.attach(context, new Handler());
			geo.startListening();

		}
	}

	private final Runnable locationFound = new Runnable(){
		public void run() {
			WeatherActivity.log("Widget - locationFound");
			// A null geo means finish has already run, so it closes without loading.
			if(geo == null)finish();
			else useLocation(geo.getLocation());
		}};

		/**
		 * Fallback order: an inaccurate fix, then an old fix, then failure if GPS is off or
		 * disabled in the app. Otherwise it makes one more 30-unit attempt, with the not-found
		 * callback switched so that a second miss goes to give-up.
		 */
		private final Runnable locationNotFound = new Runnable(){
			public void run() {
				WeatherActivity.log("Widget - locationNotFound");
				if(context == null){finish(); return;}

				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				
				if(geo.hasInaccurateLocation()){
					useLocation(geo.getInaccurateLocation());
					return;
				}
				if(geo.hasOldLocation()){
					useLocation(geo.getOldLocation());
					return;
				}
				if(!geo.isGPSEnabled() || sp.getBoolean("gpsDisabled", false)){
					failed.run();
					return;
				}
				geo.setTimeout(30);
				geo.setOnLocationNotFound(locationNotFoundGiveUp);
				geo.refresh();
			}
		};

		/**
		 * Same fallbacks as the first miss, but with no further retry.
		 */
		private final Runnable locationNotFoundGiveUp = new Runnable(){
			public void run() {
				WeatherActivity.log("Widget - locationNotFoundGiveUp");
				if(geo == null){finish(); return;}
				if(geo.hasInaccurateLocation()){
					useLocation(geo.getInaccurateLocation());
					return;
				}
				if(geo.hasOldLocation()){
					useLocation(geo.getOldLocation());
					return;
				}
				failed.run();
			}
		};

		private final Runnable forecastDownloaded = new Runnable(){
			public void run() {
				WeatherActivity.log("Widget - forecastDownloaded");
				if(isDisabled)return; // disabled by the beta check
				
				if(loader != null && loader.getForecast() != null){
					Forecast f = loader.getForecast();
					// Only GPS, network or fused fixes are renamed from the forecast; other
					// locations keep the name already shown.
					if(loader.getLocation() != null && (loader.getLocation().getProvider().equals(LocationManager.GPS_PROVIDER) || loader.getLocation().getProvider().equals(LocationManager.NETWORK_PROVIDER) || loader.getLocation().getProvider().equals("fused") )){
						String newLoc = ForecastLoader.getNOAADesc(f);
						setLocation(newLoc, true);
					}

					setTemp(f);
					setIcon(loader.getForecast().getCurrentDay(), loader.getForecast().hasHazards());
					
					if(widgetClass != WeatherAppWidgetProviderSmall.class)
						loadCurrentDetails(f.getCurrentDay());
					
					// lastUpdate is written only here, on success, and failed checks it to decide
					// whether to show the alert icon.
					settings.edit().putLong(appWidgetId + ".lastUpdate", System.currentTimeMillis()).commit();
					setLastUpdate(System.currentTimeMillis());
					finish();
				}else{
					finish();
				}
			}
		};

		private void useLocation(String lat, String lon, String name){
			WeatherActivity.log("Widget - using saved location");
			// Double.parseDouble throws NumberFormatException if a stored coordinate is not
			// numeric.
			if(lat == null || lon == null){finish(); return;}
			setLocation(name, true);
			// Pushed before the download so that the name is visible while the forecast loads.
			appWidgetManager.updateAppWidget(appWidgetId, views);
			Location loc = GeoLocater.getLocation(Double.parseDouble(lat), Double.parseDouble(lon), "Saved" + name);
			loader.load(loc, forecastDownloaded, failed, context);
		}
		private void useLocation(Location l){
			// Stopped first so that the locator reports no further fix while this one is loading.
			if(geo != null)
				geo.stopListening();
			if(l == null){
				finish();
				return;
			}

			// canBeParsed is false because a coordinate label has no city to shorten.
			setLocation("Lat " + GeoLocater.round(l.getLatitude(), 3) + " Lon " + GeoLocater.round(l.getLongitude(), 3), false);

			appWidgetManager.updateAppWidget(appWidgetId, views);

			loader.load(l, forecastDownloaded, failed, context);
		}

		private void setIcon(Day currentDay, boolean hazards){
			if(context == null || views == null){
				finish();
				return;
			}
			
			if(settings != null){
				SharedPreferences.Editor editor = settings.edit();

				editor.putString(appWidgetId + ".lastIconURL", currentDay.getIcon());

				editor.putBoolean(appWidgetId + ".lastIconHasHazards", hazards);

				editor.commit();
			}

			
			Bitmap bm = currentDay.getIconBitmap(context);
			Bitmap newBm = null;
			
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			
			// The image budget is a quarter of the screen's pixels. On 1080x1920 that is 518400.
			double maxAllowedImageSize = dm.widthPixels * dm.heightPixels / 4;
			
			// The factor starts at 3x density and is divided by 1.5 until the scaled area fits. At
			// density 3 the factor is 9: a 50x50 icon (450x450 = 202500) fits, while a 100x100
			// icon (810000) drops to factor 6 (360000).
			float maxExpansion = 3.0f;
			maxExpansion *= dm.density;
			
			while(bm != null && bm.getWidth() * maxExpansion * bm.getHeight() * maxExpansion >= maxAllowedImageSize){
				maxExpansion /= 1.5;
			}	
			

			WeatherActivity.log("scale " + maxExpansion);
			
			// Only the wide widget is enlarged; the others show the bitmap at its own size.
			if(widgetClass == WeatherAppWidgetProviderWide.class)
				newBm = getScaledBitmap(bm, maxExpansion);
			
			// Also covers a scaling that failed with OutOfMemoryError.
			if(newBm == null && !(bm == null))
				newBm = bm;

			
			if(hazards){
				newBm = drawHazardOverlay(newBm);
			}
			
			
			// A missing icon, or a null passed through drawHazardOverlay, shows the n/a drawable.
			if(newBm == null){
				views.setImageViewResource(R.id.widget_current_image, R.drawable.ic_na);
			}
			else{
				views.setImageViewBitmap(R.id.widget_current_image, newBm);
			}
			// setAlpha is called by name only on API 8 and above; 200 of 255 is partly
			// transparent.
			if (Build.VERSION.SDK_INT >= 8){
				views.setInt(R.id.widget_current_image, "setAlpha", 200);
			}
		}

		/**
		 * Returns null for a null input or when memory runs out, which setIcon treats as "use the
		 * original".
		 */
		private Bitmap getScaledBitmap(Bitmap bm, float maxExpansion) {
			Bitmap retVal = null;
			
			if (bm != null) {
					try {
						retVal = Bitmap.createScaledBitmap(bm,
								(int) (bm.getWidth() * maxExpansion),
								(int) (bm.getHeight() * maxExpansion), true);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
			}
			
			return retVal;
		}

		private void setLastUpdate(long lastUpdate){
			if(context == null || views == null || widgetClass == WeatherAppWidgetProviderSmall.class){
				return;
			}
				
			String str = TimeFormater.getTime(lastUpdate, context);
			views.setTextViewText(R.id.widgetUpdateTime, str);
		}

		private void setTemp(Forecast f){
			// Without a current forecast, nothing is stored or shown and the old values stay.
			if(!f.hasCurrentForecast())
				return;
			if(settings != null){
				SharedPreferences.Editor editor = settings.edit();

				// While restoring, the units in Day are those loaded from lastUnits; otherwise the
				// widget's configured units are recorded.
				editor.putString(appWidgetId + ".lastUnits", restoring ? Day.TEMP_UNITS : settings.getString(appWidgetId + ".units", "Fahrenheit"));
				
				editor.putString(appWidgetId + ".lastTemp", f.getCurrentDay().getCurrentTemp());

				if(f.getDays() != null && f.getDays()[0] != null){
					editor.putString(appWidgetId + ".lastHighTemp", f.getDays()[0].getHighTemp());
					editor.putString(appWidgetId + ".lastLowTemp", f.getDays()[0].getLowTemp());
				}

				editor.commit();
			}
			
			String old = Day.TEMP_UNITS;
			if(settings != null && !restoring){
				Day.TEMP_UNITS = settings.getString(appWidgetId + ".units", "Fahrenheit");
			}
			// A degree sign by default, or " K" when the unit name starts with K.
			String d = "\u00B0";
			if(Day.TEMP_UNITS.startsWith("K"))
				d = " K";

			String str = f.getCurrentDay().getCurrentTemp();
			// Values containing '-', such as the "--" placeholder, are shown without a unit.
			if(!str.contains("-")){
				str += d;
			}

			views.setCharSequence(R.id.widgetCurrentTemp, "setText", str);


			// Each early return restores the global units first, because other code reads
			// Day.TEMP_UNITS.
			if(widgetClass == WeatherAppWidgetProviderSmall.class){
				Day.TEMP_UNITS = old;
				return;
			}

			if(f.getDays() == null || f.getDays()[0] == null){
				Day.TEMP_UNITS = old;
				return;
			}
			str = f.getDays()[0].getHighTemp();
			if(!str.contains("-")){
				str += d;
			}
			else{
				// For high and low values, a leading space takes the place of the unit.
				str = " " + str;
			}
			views.setCharSequence(R.id.widgetHighTemp, "setText", str);
			str = f.getDays()[0].getLowTemp();
			if(!str.contains("-")){
				str += d;
			}
			else{
				str = " " + str;
			}
			views.setCharSequence(R.id.widgetLowTemp, "setText", str);


			Day.TEMP_UNITS = old;
		}


		private void loadCurrentDetails(Day currentDay){
			if(settings != null){
				SharedPreferences.Editor editor = settings.edit();

				editor.putString(appWidgetId + ".lastWindSpeed", currentDay.getWindSpeed());
				// The short wind direction is stored, while the display uses the symbol form.
				editor.putString(appWidgetId + ".lastWindDir", currentDay.getShortWindDirection());

				editor.putString(appWidgetId + ".lastHumidity", currentDay.getHumidity());
				editor.putString(appWidgetId + ".lastDewpoint", currentDay.getDewpoint());
				editor.putString(appWidgetId + ".lastVisibility", currentDay.getVisibility());

				editor.putString(appWidgetId + ".lastDistanceUnits", restoring ? Day.DISTANCE_UNITS : settings.getString(appWidgetId + ".distanceUnits", "US"));
				
				editor.commit();
			}
			
			String old = Day.DISTANCE_UNITS;
			// The widget's distance units are swapped in for the text built below and restored at
			// the end.
			if(settings != null && !restoring){
				Day.DISTANCE_UNITS = settings.getString(appWidgetId + ".distanceUnits", "US");
			}
			
			String windSpeed = currentDay.getWindSpeed() + " " + Day.getSpeedUnits();
			views.setTextViewText(R.id.windSpeed, windSpeed);

			String windDir = "Wind:   " + currentDay.getSymbolWindDirection();
			views.setTextViewText(R.id.windSpeedLeft, windDir);

			views.setTextViewText(R.id.humidity, currentDay.getHumidity());

			views.setTextViewText(R.id.dewpoint, currentDay.getDewpoint());

			views.setTextViewText(R.id.visibility, currentDay.getVisibility());
			
			Day.DISTANCE_UNITS = old;
		}

		/**
		 * 
		 * @param bitmap the icon to draw the warning over
		 * @return overlaid bitmap if bitmap is != null, otherwise returns null
		 */
		private Bitmap drawHazardOverlay(Bitmap bitmap){
			if(bitmap == null)
				return null;
						
			// A new ARGB_8888 bitmap receives the icon first, so the passed bitmap is not drawn
			// on.
			Bitmap ret = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

			Bitmap dw = BitmapFactory.decodeResource(context.getResources(), R.drawable.warning);
			Canvas c = new Canvas(ret);
			Matrix m = new Matrix();
			c.drawBitmap(bitmap, m, null);
			Rect r = new Rect();
			
			int dwWidth = (int) (bitmap.getWidth() / 3);
			
			// The warning fills the bottom-right third of the width and quarter of the height. A
			// 90x80 icon gives the rectangle (60,60)-(90,80).
			r.set(bitmap.getWidth() - dwWidth, bitmap.getHeight() - (int)(bitmap.getHeight() / 4), bitmap.getWidth(), bitmap.getHeight());
			
			c.drawBitmap(dw, null, r, null);
						
			return ret;
		}
		
		/**
		 * Persists the name for loadFromSettings, resets the error color and shortens it to the
		 * city only when allowed and enabled.
		 */
		private void setLocation(String name, boolean canBeParsed){
			if(context == null || views == null){
				finish();
				return;
			}
			
			if(settings != null)
				settings.edit().putString(appWidgetId + ".lastLocationName", name).commit();
			
			views.setTextColor(R.id.widgetLocation, context.getResources().getColor(R.color.almost_white));
			if(canBeParsed && settings.getBoolean(appWidgetId + ".useShortName", false))
				views.setTextViewText(R.id.widgetLocation, Forecast.parseCity(name));
			else
				views.setTextViewText(R.id.widgetLocation, name);
		}

}
