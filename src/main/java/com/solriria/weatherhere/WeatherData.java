/*
 * Handles the weather screen's options menu and keeps that menu in step with stored preferences.
 * handleMenuSelection works out the current location and a forecast office, then either starts
 * another activity directly or puts a "url" extra on a WebViewActivity intent. A shared block at
 * the end opens that URL, in the in-app web view or in an external viewer. updateMenuVisibility
 * adds or removes optional items based on flags and boolean preferences. checkUnitItems ticks the
 * unit items that match the stored unit strings, and saveUnitPreference writes those same strings,
 * so the two must change together.
 */
package com.solriria.weatherhere;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.nws.NwsUrls;
import app.util.WeatherTextUtils;
import analytics.IOManager;

import ui.ForecastSource;

import com.solriria.weatherhere.forecast.ForecastFragment;
import com.solriria.weatherhere.hourly.HourlyFragment;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.settings.SettingsActivity;
import com.solriria.weatherhere.util.WebViewActivity;

public class WeatherData {
    /**
     * Static and mutable, and read both on the calling thread and on the tide-lookup background
     * thread; when true, pages open through an ACTION_VIEW intent and fall back to the in-app web
     * view if that fails.
     */
    public static boolean useExternalBrowser;

   /**
    * Any fragment argument that is not null must really be a ForecastFragment or HourlyFragment,
    * because each one is cast before getForecast is called. Ids not matched below fall through and
    * open nothing.
    */
   static void handleMenuSelection(int id, final WeatherActivity activity, final ForecastSource forecastFragment, final ForecastSource hourlyForecastFragment) {
        final Location location = activity.getLocation();
        // Built before the branches so each branch only has to add a "url" extra; whether a page
        // actually opens is decided once, in the block at the end of the method.
        final Intent intent = new Intent().setClass(activity, WebViewActivity.class);
        final Forecast forecast = forecastFragment == null ? null : ((ForecastFragment) forecastFragment).getForecast();
        final Forecast hourlyForecast = hourlyForecastFragment == null ? null : ((HourlyFragment) hourlyForecastFragment).getForecast();
        final String office;
        // The office comes from the daily forecast first and from the hourly forecast second. It
        // stays null when neither fragment has loaded a forecast, and the office-based items then
        // show the regional-site error.
        if(forecast != null) {
            office = forecast.getOffice();
        }
        else if(hourlyForecast != null) {
            office = hourlyForecast.getOffice();
        }
        else {
            office = null;
        }

        if(id == R.id.upgrade) {
            try {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                // The store link depends on where the app was installed from; both URIs point at
                // this app's own package.
                if(WeatherApplication.isAmazonInstall()){
                    goToMarket.setData(Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=com.solriria.weatherhere"));
                }
                else{
                    goToMarket.setData(Uri.parse("market://details?id=com.solriria.weatherhere"));
                }
                // Request code 0. If no app can handle the store URI, ActivityNotFoundException is
                // caught and a toast is shown instead.
                activity.startActivityForResult(goToMarket, 0);
            }
            catch(ActivityNotFoundException e) {
                Toast.makeText(activity, "Market unavailable", Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.settings) {
            Intent settingsActivity = new Intent().setClass(activity, SettingsActivity.class);
            activity.startActivityForResult(settingsActivity, 0);
        }
        else if(id == R.id.tabOptions) {
            activity.tabOptions(null);
        }
        else if(id == R.id.alerts) {
            activity.alerts(null);
        }
        else if(id == R.id.share) {
            // Both the share text and the subject come from the current location, so sharing is
            // refused until one is set.
            if(location == null)
                activity.showMessage("Error", "You need to find a location or use a saved location before you can share", 0);
            else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, NwsUrls.getShareText(location));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Weather for " + activity.getLocationName());
                activity.startActivity(Intent.createChooser(shareIntent, "Send forecast using..."));
            }
        }
        else if(id == R.id.noaaStandard) {
            // This is the only location-based page that still opens without a location. It falls
            // back to the NOAA home page and passes a "msg" extra for the web view to show.
            if(location == null){
                intent.putExtra("url", "https://www.weather.gov");
                intent.putExtra("msg", "No location, showing default NOAA page");
            }
            else{
                intent.putExtra("url", NwsUrls.standardPageUrl(location));
            }
        }
        else if(id == R.id.noaaHourly) {
            if(location == null){
                showLocationError(activity);
            }
            else {
                intent.putExtra("url", NwsUrls.hourlyUrl(location));
            }
        }
        else if(id == R.id.noaaMobileWeather) {
            if(location == null){
                showLocationError(activity);
            }
            else {
                // Built from the raw double values, so latitude 38.9 and longitude -77.03 give
                // "...index.php?lat=38.9&lon=-77.03".
                intent.putExtra("url", "https://mobile.weather.gov/index.php?lat=" + location.getLatitude() + "&lon=" + location.getLongitude());
            }
        }
        else if(id == R.id.noaaFireText) {
            // Fire text, the climate report and the weather story are keyed by forecast office
            // rather than by coordinates, so they depend on a loaded forecast.
            if(office == null){
                showRegionalSiteError(activity);
            }
            else {
                intent.putExtra("url", NwsUrls.fireTextUrl(office));
            }
        }
        else if(id == R.id.noaaHourlyFire) {
            if(location == null) {
                showLocationError(activity);
            }
            else {
                intent.putExtra("url", NwsUrls.hourlyFireUrl(location));
            }
        }
        else if(id == R.id.noaaClimateReport) {
            if(office == null){
                showRegionalSiteError(activity);
            }
            else {
                intent.putExtra("url", NwsUrls.climateReportUrl(office));
            }
        }
        else if(id == R.id.noaaTidePredictions) {
            // Returns early here as well, so the background lookup never starts without a
            // location.
            if(location == null){
                showLocationError(activity);
                return;
            }
            // The tide station id has to be looked up online first, so this runs off the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Takes the text between the first `"stationId": "` and the next quote,
                    // starting at index 0; for example, a response containing `"stationId": "ABC"`
                    // yields ABC. A null result is treated as "no station found".
                    String returned = WeatherTextUtils.extractBetween(IOManager.fetchWebPage(NwsUrls.tideStationLookupUrl(location)), "\"stationId\": \"", "\"", 0);
                    if(returned == null){
                        // The error dialog is posted to the UI thread because this code runs on
                        // the background thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.showMessage("Error", "Can't locate a tide station for this location.", 0);
                            }
                        });
                        return;
                    }
                    // Repeats the external-browser logic from the end of the method, because the
                    // method has already returned before the station id is known; the intent is
                    // started from this background thread.
                    if(useExternalBrowser){
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NwsUrls.tidePredictionsUrl(returned))));
                        }
                        catch (Exception e){
                            intent.putExtra("url", NwsUrls.tidePredictionsUrl(returned));
                            activity.startActivity(intent);
                        }
                    }
                    else {
                        intent.putExtra("url", NwsUrls.tidePredictionsUrl(returned));
                        activity.startActivity(intent);
                    }
                }
            }).start();
            // Skips the shared block below, since the intent has no URL yet and the thread opens
            // the page itself once the lookup finishes.
            return;
        }
        else if(id == R.id.noaaWPCNFC) {
            // This page needs neither a location nor an office, so it always opens.
            intent.putExtra("url", NwsUrls.wpcChartsUrl());
        }
        else if(id == R.id.noaaWeatherStory) {
            if(office == null){
                showRegionalSiteError(activity);
            }
            else {
                intent.putExtra("url", NwsUrls.weatherStoryUrl(office));
            }
        }
        // Only branches that set "url" reach this point with something to open. Error paths, and
        // items that start their own activity (store, settings, share), never add the extra.
        if(intent.hasExtra("url")){
            if(useExternalBrowser){
                try {
                    // Any exception, for example no app able to view the URI, falls back to the
                    // in-app web view with the same URL.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url"))));
                }
                catch (Exception e){
                    activity.startActivity(intent);
                }
            }
            else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Safe to call repeatedly: an item is added only when findItem returns null, so items are not
     * duplicated. The upgrade item is handled before the null-preferences check, so it is updated
     * even when preferences are missing.
     */
    static void updateMenuVisibility(Menu menu, SharedPreferences preferences) {
        if(!WeatherApplication.isFree) {
            menu.removeItem(R.id.upgrade);
        }
        else if(WeatherApplication.isAmazonInstall()){
            MenuItem upgradeItem = menu.findItem(R.id.upgrade);
            upgradeItem.setIcon(R.drawable.ic_menu_upgrade_amazon);
        }
        
        if(preferences == null)
            return;

        // The logic is inverted: this menu entry is present only while the showTabOptionsButton
        // preference is false, which is its default.
        if(preferences.getBoolean("showTabOptionsButton", false)) {
            menu.removeItem(R.id.tabOptions);
        }
        else if(menu.findItem(R.id.tabOptions) == null) {
            MenuItem options = menu.add(Menu.NONE, R.id.tabOptions, Menu.NONE, "Tab Options");
            options.setIcon(R.drawable.ic_action_options);
        }

        // Alerts appears only when featureEnabled is set and showAlertsButton is false. Because
        // that preference defaults to true, the item stays hidden until someone switches it off.
        if(WeatherApplication.featureEnabled && !preferences.getBoolean("showAlertsButton", true)) {
            if(menu.findItem(R.id.alerts) == null) {
                MenuItem alerts = menu.add(Menu.NONE, R.id.alerts, Menu.NONE, "Alerts");
                alerts.setIcon(R.drawable.ic_menu_alert);
            }
        }
        else {
            menu.removeItem(R.id.alerts);
        }

        // Each NOAA item below follows the same pattern. A preference named like the item controls
        // it, it defaults to false so the item stays hidden, and when enabled it is appended with
        // Menu.NONE order, after the items from the menu resource.
        if(!preferences.getBoolean("noaaStandard", false))
            menu.removeItem(R.id.noaaStandard);
        else if(menu.findItem(R.id.noaaStandard) == null){
            MenuItem item = menu.add(Menu.NONE, R.id.noaaStandard, Menu.NONE, "NOAA Web Page");
            item.setIcon(R.drawable.ic_menu_noaa);
        }
        if(!preferences.getBoolean("noaaHourly", false))
            menu.removeItem(R.id.noaaHourly);
        else if(menu.findItem(R.id.noaaHourly) == null) {
            MenuItem hourly = menu.add(Menu.NONE, R.id.noaaHourly, Menu.NONE, "Hourly Forecast");
            hourly.setIcon(R.drawable.ic_menu_noaa);
        }
        if(!preferences.getBoolean("noaaMobileWeather", false))
            menu.removeItem(R.id.noaaMobileWeather);
        else if(menu.findItem(R.id.noaaMobileWeather) == null) {
            MenuItem hourly = menu.add(Menu.NONE, R.id.noaaMobileWeather, Menu.NONE, "Mobile Weather");
            hourly.setIcon(R.drawable.ic_menu_noaa);
        }
        if(!preferences.getBoolean("noaaFireText", false))
            menu.removeItem(R.id.noaaFireText);
        else if(menu.findItem(R.id.noaaFireText) == null) {
            MenuItem fire = menu.add(Menu.NONE, R.id.noaaFireText, Menu.NONE, "Fire Forecast Text");
            fire.setIcon(R.drawable.ic_menu_noaa);
        }
        if(!preferences.getBoolean("noaaHourlyFire", false))
            menu.removeItem(R.id.noaaHourlyFire);
        else if(menu.findItem(R.id.noaaHourlyFire) == null) {
            MenuItem hourlyFire = menu.add(Menu.NONE, R.id.noaaHourlyFire, Menu.NONE, "Hourly Fire Forecast");
            hourlyFire.setIcon(R.drawable.ic_menu_noaa);
        }
        if(!preferences.getBoolean("noaaClimateReport", false))
            menu.removeItem(R.id.noaaClimateReport);
        else if(menu.findItem(R.id.noaaClimateReport) == null) {
            MenuItem climateReport = menu.add(Menu.NONE, R.id.noaaClimateReport, Menu.NONE, "Climate Report");
            climateReport.setIcon(R.drawable.ic_menu_noaa);
        }
        if(!preferences.getBoolean("noaaTidePredictions", false))
            menu.removeItem(R.id.noaaTidePredictions);
        else if(menu.findItem(R.id.noaaTidePredictions) == null) {
            MenuItem tidePredictions = menu.add(Menu.NONE, R.id.noaaTidePredictions, Menu.NONE, "Tide Predictions");
            tidePredictions.setIcon(R.drawable.ic_menu_noaa);
        }
        if(!preferences.getBoolean("noaaWPCNFC", false))
            menu.removeItem(R.id.noaaWPCNFC);
        else if(menu.findItem(R.id.noaaWPCNFC) == null) {
            MenuItem WPCNFC = menu.add(Menu.NONE, R.id.noaaWPCNFC, Menu.NONE, "WPC Forecast Charts");
            WPCNFC.setIcon(R.drawable.ic_menu_noaa);
        }
        if(!preferences.getBoolean("noaaWeatherStory", false))
            menu.removeItem(R.id.noaaWeatherStory);
        else if(menu.findItem(R.id.noaaWeatherStory) == null) {
            MenuItem weatherStory = menu.add(Menu.NONE, R.id.noaaWeatherStory, Menu.NONE, "Weather Story");
            weatherStory.setIcon(R.drawable.ic_menu_noaa);
        }
    }

   /**
    * Unlike updateMenuVisibility, this needs non-null preferences. Temperature, speed and length
    * items are matched by their trimmed label, pressure items by id, and for each item only the
    * first matching branch applies.
    */
   static void checkUnitItems(Menu menu, SharedPreferences preferences) {
        String temperatureUnits = preferences.getString("tempUnits", "Fahrenheit");
        String speedUnits = preferences.getString("speedUnits", "mph");
        String lengthUnits = preferences.getString("lengthUnits", "US");
        String pressureUnits = preferences.getString("pressureUnits", "in");

        for(int i=0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            int id = item.getItemId();
            String label = item.toString().trim();

            // Temperature matching is case-sensitive, so a stored "Celsius" ticks only an item
            // labelled exactly "Celsius". Speed matching ignores case, so "kph" ticks "KPH".
            if(label.equals(temperatureUnits))
                item.setChecked(true);
            else if(label.equalsIgnoreCase(speedUnits))
                item.setChecked(true);
            else if(label.equals("M/s") && speedUnits.equals("mps")) // Special case: label differs from the stored value
                item.setChecked(true);
            else if(label.startsWith(lengthUnits))
                item.setChecked(true);
            else if(id == R.id.menu_inches && pressureUnits.equals("in"))
                item.setChecked(true);
            else if(id == R.id.menu_millibars && pressureUnits.equals("mb"))
                item.setChecked(true);
            else if(id == R.id.menu_pascals && pressureUnits.equals("pa"))
                item.setChecked(true);
        }
    }

   
    /**
     * Uses commit rather than apply so the value is written before this returns and later reads
     * see it. Returns false only for the four submenu headers, which have nothing to save. Every
     * other id returns true, including ids not listed, for which nothing is written. The stored
     * strings are the ones checkUnitItems and its defaults compare against.
     */
    @SuppressLint("ApplySharedPref")
    static boolean saveUnitPreference(MenuItem item, SharedPreferences preferences) {
        final int id = item.getItemId();
        if(id == R.id.menu_temperature || id == R.id.menu_length || id == R.id.menu_speed || id == R.id.menu_pressure)
            return false; // not a leaf item
        else if(id == R.id.menu_fahrenheit)
            preferences.edit().putString("tempUnits", "Fahrenheit").commit();
        else if(id == R.id.menu_celsius)
            preferences.edit().putString("tempUnits", "Celsius").commit();
        else if(id == R.id.menu_kelvin)
            preferences.edit().putString("tempUnits", "Kelvin").commit();
        else if(id == R.id.menu_mph)
            preferences.edit().putString("speedUnits", "mph").commit();
        else if(id == R.id.menu_kph)
            preferences.edit().putString("speedUnits", "kph").commit();
        else if(id == R.id.menu_knots)
            preferences.edit().putString("speedUnits", "knots").commit();
        else if(id == R.id.menu_mps)
            preferences.edit().putString("speedUnits", "mps").commit();
        else if(id == R.id.menu_us)
            preferences.edit().putString("lengthUnits", "US").commit();
        else if(id == R.id.menu_metric)
            preferences.edit().putString("lengthUnits", "Metric").commit();
        else if(id == R.id.menu_inches)
            preferences.edit().putString("pressureUnits", "in").commit();
        else if(id == R.id.menu_millibars)
            preferences.edit().putString("pressureUnits", "mb").commit();
        else if(id == R.id.menu_pascals)
            preferences.edit().putString("pressureUnits", "pa").commit();

        return true;
    }

    /**
     * Shared by every branch that needs coordinates: the standard, hourly, mobile, hourly-fire and
     * tide pages.
     */
    private static void showLocationError(WeatherActivity activity) {
        activity.showMessage("Error", "Before loading this page, the app first needs to find your location, or you need to select a saved location.", 0);
    }

    /**
     * Shared by the office-based branches whenever no loaded forecast supplies an office.
     */
    private static void showRegionalSiteError(WeatherActivity activity) {
        activity.showMessage("Error", "Can't locate regional site.  Try updating.", 0);
    }
}
