/*
 * Turns text typed into a search box into one Location and feeds an autocomplete dropdown with
 * place suggestions. geocode tries, in order, preference commands, direct coordinate parsing, the
 * platform Geocoder on a worker thread and finally a GeoNames page fetch. resolveMagicKey and
 * resolvePlaceRef turn a suggestion key from the ArcGIS or Google path into a location. Callbacks
 * carry no data: a successful lookup stores its result in the shared lastLocation field, which
 * getLastLocation returns, and then posts found to a Handler created on the calling thread, while
 * failures post fail. AutocompleteAdapter routes each query to a suggestion service chosen by the
 * public static source fields.
 */
package com.solriria.weatherhere.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.IOManager;
import app.util.WeatherTextUtils;

public class LocationSearcher {

    /**
     * Identifiers compared with the primarySource, zipSource and otherSource fields below by
     * string equality.
     */
    public static String googleSource = "google";
    public static String arcgisSource = "arcgis";
    public static String geobytesSource = "geobytes";
    public static String algoliaSource = "algolia";
    /**
     * When all three routing fields hold the same value, fetchSuggestions sends every query to
     * that one service; otherwise primarySource handles text without digits, zipSource handles
     * short all-digit text and otherSource handles other text containing digits.
     */
    public static String primarySource = arcgisSource;
    public static String zipSource = arcgisSource;
    public static String otherSource = arcgisSource;
    /**
     * Read by the autocomplete filter: a constraint shorter than this, counted before trimming,
     * produces no results.
     */
    public static long minQueryLength = 2;
    /**
     * Hosts of the geocoders, settable (e.g. to a stand-in server).
     */
    public static String arcgisHost = "https://geocode.arcgis.com";
    public static String geonamesHost = "https://www.geonames.org";
    public static String geobytesHost = "http://gd.geobytes.com";
    public static String googleHost = "https://maps.googleapis.com";

    /**
     * Written from worker threads by geocode and the resolve methods and read by getLastLocation,
     * so each new lookup overwrites the previous answer.
     */
    private List<Address> addresses;
    private Location lastLocation;

    /**
     * Stores one typed value for the addPref command. It returns false when the store is null, the
     * key is empty or the type name is not one of the five recognized names. Boolean.parseBoolean
     * turns any value other than "true" into false, and a bad number throws NumberFormatException
     * to the caller.
     */
    private boolean putPreference(String key, String type, String value, SharedPreferences preferences) {
        if (preferences == null || key.length() == 0) {
            return false;
        }
        if (type.equals("String")) {
            preferences.edit().putString(key, value).apply();
        } else if (type.equals("Boolean")) {
            preferences.edit().putBoolean(key, Boolean.parseBoolean(value)).apply();
        } else if (type.equals("Int")) {
            preferences.edit().putInt(key, Integer.parseInt(value)).apply();
        } else if (type.equals("Long")) {
            preferences.edit().putLong(key, Long.parseLong(value)).apply();
        } else if (type.equals("Float")) {
            preferences.edit().putFloat(key, Float.parseFloat(value)).apply();
        } else {
            // type is not one of the known types
            return false;
        }
        Log.d("GeoCoder", "Adding preference: " + key);
        return true;
    }

    /**
     * Parses user-entered latitude and longitude, separated by a comma or a single space.
     * Returns null if the text can't be parsed.
     */
    public static Location parseCoordinates(String query) {
        // Any exception raised while parsing or converting ends in the catch below, so malformed
        // text returns null instead of throwing.
        try {
            // pre-process string to make coordinates easier to parse
            query = query.toUpperCase(Locale.US).trim()
                    .replace("°", ":")
                    .replace("D", ":")
                    .replace("'", ":").replace("\"", "")
                    .replace("N", ":").replace("E", ":")
                    .replace('‘', ':').replace('’', ':')
                    .replace('“', ':').replace('”', ':')
                    .replace('′', ':').replace('″', ':');
            Log.d("GeoCoder", "converting " + query);
            // A comma takes priority as separator; without one, exactly one space is required, so
            // "40.5 -74.2" parses but "40 26 -74" returns null.
            int split = query.indexOf(",");
            if (split < 0) {
                split = query.indexOf(" ");
                if (split > 0 && query.indexOf(" ", split + 1) < 0) {
                    // there is one and only one space -- use it to split the name into lat, lon
                } else {
                    return null;
                }
            }
            // Removing whitespace inside each half lets "40.5, -74.2" split into "40.5" and
            // "-74.2".
            String latString = query.substring(0, split).replaceAll("\\s", "");
            String lngString = query.substring(split + 1).replaceAll("\\s", "");

            if (latString.length() < 1 || lngString.length() < 1) {
                return null;
            }

            // South and west are turned into a leading minus sign, with the letter becoming a
            // colon that the cleanup below trims. Example: "40°26'46\"N 79°58'56\"W" becomes
            // "40:26:46: 79:58:56W" after preprocessing, splits at the space, and ends as
            // "40:26:46" and "-79:58:56".
            if (latString.contains("S")) {
                latString = "-" + latString.replace("S", ":");
            }
            if (lngString.contains("W")) {
                lngString = "-" + lngString.replace("W", ":");
            }

            // cleanup colons
            while (latString.startsWith(":")) {
                // Stray colons left by the letter and symbol replacements would break
                // Location.convert, which expects degrees, or degrees:minutes[:seconds].
                latString = latString.substring(1);
            }
            while (lngString.startsWith(":")) {
                lngString = lngString.substring(1);
            }
            while (latString.endsWith(":")) {
                latString = latString.substring(0, latString.length() - 1);
            }
            while (lngString.endsWith(":")) {
                lngString = lngString.substring(0, lngString.length() - 1);
            }

            // Location.convert accepts both decimal ("40.446") and colon forms ("40:26:46", read
            // as 40 + 26/60 + 46/3600 ≈ 40.446).
            double latitude = Location.convert(latString);
            double longitude = Location.convert(lngString);

            Log.d("GeoCoder", "converting to: " + latitude + ", " + longitude);
            return GeoLocator.createLocation(latitude, longitude, "User Entered");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when the query was a recognized command that took effect; geocode then
     * posts applied and skips the place search. The clear commands wipe whole preference stores.
     */
    private boolean handleCommand(String query, Context context) {
        // check for commands
        if (query.equals("clearSavedStations")) {
            context.getSharedPreferences("stationSettings", 0).edit().clear().apply();
            context.getSharedPreferences("stationSettingsSaved", 0).edit().clear().apply();
            return true;
        } else if (query.equals("clearAllSavedLocations")) {
            context.getSharedPreferences("locations", 0).edit().clear().apply();
            return true;
        } else if (query.startsWith("addPref ")) {
            // add preference command
            String[] split = query.substring("addPref ".length()).split(",");
            // The command must have exactly four comma-separated fields: store name, key, type and
            // value, as in "addPref locations,count,Int,5". A value containing a comma changes the
            // count and is rejected.
            if (split.length != 4) {
                // invalid command
                return false;
            }
            SharedPreferences pref = null;
            // Only the default store and the four listed named stores are accepted; any other name
            // leaves pref null, which putPreference turns into false.
            if (split[0].equals("default")) {
                pref = PreferenceManager.getDefaultSharedPreferences(context);
            } else if (split[0].equals("hourlyFilters") || split[0].equals("locations") || split[0].equals("mapsSettings") || split[0].equals("forecastSettings")) {
                pref = context.getSharedPreferences(split[0], 0);
            }
            return putPreference(split[1], split[2], split[3], pref);
        } else if (query.startsWith("setPref ") && query.contains("=")) {
            // check default shared preferences, then others
            boolean handled = applyCommand(query, PreferenceManager.getDefaultSharedPreferences(context));

            // The stores are tried in a fixed order and the first one that already holds the key
            // gets the update, so a key present in several stores changes only the earliest one.
            if (!handled) {
                handled = applyCommand(query, context.getSharedPreferences("hourlyFilters", 0));
            }

            if (!handled) {
                handled = applyCommand(query, context.getSharedPreferences("mapsSettings", 0));
            }

            if (!handled) {
                handled = applyCommand(query, context.getSharedPreferences("forecastSettings", 0));
            }

            if (!handled) {
                handled = applyCommand(query, context.getSharedPreferences("locations", 0));
            }
            return handled;

        }
        return false;
    }

    /**
     * Updates an existing key only, keeping the type of its current value; for example "setPref
     * units=metric" changes "units" only if it is already stored as a String. Keys holding other
     * value types are left unchanged and return false.
     */
    private boolean applyCommand(String query, SharedPreferences pref) {
        // The key is the text between the command prefix and the first '='; everything after that
        // '=' becomes the new value.
        String key = query.substring("setPref ".length(), query.indexOf("="));
        if (!pref.contains(key)) {
            return false;
        }
        Object value = pref.getAll().get(key);
        String newVal = query.substring(query.indexOf("=") + 1);
        if (value instanceof Boolean) {
            pref.edit().putBoolean(key, Boolean.parseBoolean(newVal)).apply();
        } else if (value instanceof String) {
            pref.edit().putString(key, newVal).apply();
        } else if (value instanceof Integer) {
            pref.edit().putInt(key, Integer.parseInt(newVal)).apply();
        } else if (value instanceof Long) {
            pref.edit().putLong(key, Long.parseLong(newVal)).apply();
        } else if (value instanceof Float) {
            pref.edit().putFloat(key, Float.parseFloat(newVal)).apply();
        } else {
            // type is not one of the known types
            return false;
        }
        Log.d("GeoCoder", "Applying command: " + query);
        return true;
    }

    private void searchGeoNames(String query, Runnable found, Runnable fail, Handler handler) {
        try {
            // If encoding fails, the raw query is used in the URL unchanged.
            query = URLEncoder.encode(query, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The country parameter restricts GeoNames results to the United States, matching the
        // Geocoder filter in geocode.
        final String url = geonamesHost + "/search.html?q=" + query + "&country=US";

        // Runs on its own thread because the network fetch blocks; callbacks are posted back
        // through the caller's handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = IOManager.fetchText(url);
                if (result != null) {
                    // A missing tag or unparsable number makes Double.parseDouble throw, which
                    // falls through to the fail callback just as a null page does.
                    String lat = WeatherTextUtils.extractTagText(result, "latitude");
                    String lng = WeatherTextUtils.extractTagText(result, "longitude");
                    try {
                        double latitude = Double.parseDouble(lat);
                        double longitude = Double.parseDouble(lng);
                        lastLocation = GeoLocator.createLocation(latitude, longitude, "User Entered");
                        if (handler != null && found != null) {
                            handler.post(found);
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // on to failed at bottom
                    }
                }
                if (handler != null && fail != null) {
                    handler.post(fail);
                }
            }
        }).start();
    }

    /**
     * The found, fail and applied callbacks run on the thread that called this method, through the
     * handler created here; that thread therefore needs a Looper.
     */
    public void geocode(final String query, final Runnable found, final Runnable fail, final Runnable applied, Context context) {
        final Handler handler = new Handler();

        try {
            // An exception thrown by a command, such as a bad number in addPref, is only logged,
            // and the query then continues as a place search.
            if (handleCommand(query, context)) {
                handler.post(applied);
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Coordinates typed directly need no lookup, so found is posted at once and no thread is
        // started.
        lastLocation = parseCoordinates(query);
        if (lastLocation != null) {
            if (found != null) {
                handler.post(found);
            }
            return;
        }

        if (context == null) {
            // no context, can't be searched
            return;
        }

        final Geocoder geocoder = new Geocoder(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The platform Geocoder blocks, so it is called on the worker thread, with at
                    // most 5 candidate addresses.
                    addresses = geocoder.getFromLocationName(query, 5);
                    if (addresses != null && addresses.size() > 0) {
                        for (Address address : addresses) {
                            // Only the first US address that has both coordinates is accepted;
                            // addresses in other countries or without coordinates are skipped.
                            if (address != null && address.getCountryCode() != null && address.getCountryCode().equals("US") && address.hasLatitude() && address.hasLongitude()) {
                                lastLocation = GeoLocator.createLocation(address.getLatitude(), address.getLongitude(), "User Entered");
                                if (handler != null && found != null) {
                                    handler.post(found);
                                }
                                return;
                            }
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // The GeoNames fallback is only tried when a fail callback exists; with a null
                // fail, a query the Geocoder cannot resolve ends with no callback at all.
                if (fail != null) {
                    // try pulling it from GeoNames - it might not be in the device's cache
                    searchGeoNames(query, found, fail, handler);
                }
            }
        }).start();
    }

    public void resolveMagicKey(String key, Runnable found, Runnable fail) {
        final Handler handler = new Handler();
        final String magic = key;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null response or a missing "locations" array throws, which the catch turns
                    // into the fail callback.
                    JSONObject result = IOManager.fetchJson(arcgisHost + "/arcgis/rest/services/World/GeocodeServer/find?f=json&magicKey=" + URLEncoder.encode(magic, "utf8"), false);
                    JSONArray locations = result.getJSONArray("locations");
                    // The first entry that has a feature with a geometry is used; in that
                    // geometry, y is the latitude and x the longitude.
                    for (int i = 0; i < locations.length(); i++) {
                        JSONObject location = locations.optJSONObject(i);
                        if (location == null) {
                            continue;
                        }
                        JSONObject feature = location.optJSONObject("feature");
                        if (feature == null) {
                            continue;
                        }
                        JSONObject geometry = feature.optJSONObject("geometry");
                        if (geometry == null) {
                            continue;
                        }
                        double latitude = geometry.getDouble("y");
                        double longitude = geometry.getDouble("x");
                        lastLocation = GeoLocator.createLocation(latitude, longitude, "User Entered");
                        handler.post(found);
                        return;
                    }

                } catch (Exception ex) {
                    Log.e("GeoCoder", "Error loading from magic key", ex);
                }
                handler.post(fail);
            }
        }).start();
    }

    public void resolvePlaceRef(String ref, Runnable found, Runnable fail) {
        final Handler handler = new Handler();
        final String reference = ref;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads result.geometry.location.lat and lng from the Places details response;
                    // any missing level throws JSONException and posts fail.
                    String urlString = googleHost + "/maps/api/place/details/json?sensor=false&key=YOUR_API_KEY&reference=" + URLEncoder.encode(reference, "utf8");

                    JSONObject jsonObj = IOManager.fetchJson(urlString, false);
                    JSONObject rslt = jsonObj.getJSONObject("result");
                    JSONObject geo = rslt.getJSONObject("geometry");
                    JSONObject loc = geo.getJSONObject("location");
                    double latitude = loc.getDouble("lat");
                    double longitude = loc.getDouble("lng");

                    lastLocation = GeoLocator.createLocation(latitude, longitude, "User Entered");
                    handler.post(found);
                    return;
                } catch (JSONException e) {
                    Log.e("GeoCoder", "Error processing Places API URL", e);
                    // on to failed at bottom
                } catch (UnsupportedEncodingException e) {
                    Log.e("GeoCoder", "Cannot process JSON results", e);
                    // on to failed at bottom
                } catch (Exception ex) {
                    Log.e("GeoCoder", "Error loading from ref", ex);
                }
                handler.post(fail);
            }
        }).start();
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * Supplies dropdown text from the suggestions list and exposes each entry's lookup key through
     * getReference; the list is replaced whenever filtering returns results.
     */
    public static class AutocompleteAdapter extends ArrayAdapter<String> {

        private List<Suggestion> suggestions = new ArrayList<>();

        public AutocompleteAdapter(Context ctx, int layout) {
            super(ctx, layout);
        }

        /**
         * Example routing with differing sources: "Boston" has no digit and goes to primarySource;
         * "02134" is all digits and shorter than 6 characters, so it goes to zipSource;
         * "02134-1234" or "5th Ave" contain a digit and go to otherSource. A routing value with no
         * matching branch yields null.
         */
        private ArrayList<Suggestion> fetchSuggestions(String textString) {
            ArrayList<Suggestion> resultList;

            // This shortcut applies only when all three routing fields agree.
            if (primarySource.equals(zipSource) && primarySource.equals(otherSource)) {
                Log.d("GeoCoder", "autocomplete: matching source - " + primarySource);
                // an unknown shared source falls through to the per-type checks below
                if (primarySource.equals(googleSource)) {
                    return fetchGooglePredictions(textString);
                } else if (primarySource.equals(arcgisSource)) {
                    return fetchArcGisSuggestions(textString);
                } else if (primarySource.equals(algoliaSource)) {
                    return fetchAlgoliaSuggestions(textString);
                } else if (primarySource.equals(geobytesSource)) {
                    return fetchGeoBytesSuggestions(textString);
                }
            }
            if (WeatherTextUtils.hasDigit(textString)) {
                // Up to five digits count as a ZIP code; six or more all-digit characters go to
                // otherSource.
                if (TextUtils.isDigitsOnly(textString) && (textString.length() < 6)) {
                    Log.d("GeoCoder", "autocomplete: zip code - " + textString);
                    if (zipSource.equals(googleSource)) {
                        resultList = fetchGooglePredictions(textString);
                    } else if (zipSource.equals(arcgisSource)) {
                        resultList = fetchArcGisSuggestions(textString);
                    } else if (zipSource.equals(algoliaSource)) {
                        resultList = fetchAlgoliaSuggestions(textString);
                    } else {
                        return null;
                    }
                } else {
                    Log.d("GeoCoder", "autocomplete: other - " + textString);
                    if (otherSource.equals(googleSource)) {
                        resultList = fetchGooglePredictions(textString);
                    } else if (otherSource.equals(arcgisSource)) {
                        resultList = fetchArcGisSuggestions(textString);
                    } else if (otherSource.equals(algoliaSource)) {
                        resultList = fetchAlgoliaSuggestions(textString);
                    } else {
                        return null;
                    }
                }
            } else {
                Log.d("GeoCoder", "autocomplete: city - " + textString);
                if (primarySource.equals(arcgisSource)) {
                    resultList = fetchArcGisSuggestions(textString);
                } else if (primarySource.equals(geobytesSource)) {
                    resultList = fetchGeoBytesSuggestions(textString);
                } else if (primarySource.equals(algoliaSource)) {
                    resultList = fetchAlgoliaSuggestions(textString);
                } else if (primarySource.equals(googleSource)) {
                    resultList = fetchGooglePredictions(textString);
                } else {
                    return null;
                }
            }
            return resultList;
        }

        private ArrayList<Suggestion> fetchArcGisSuggestions(String textString) {

            try {
                // The countryCode and category parameters limit suggestions to the listed regions
                // and place kinds, and at most 10 suggestions are returned.
                String urlString = arcgisHost + "/arcgis/rest/services/World/GeocodeServer/suggest?f=json" +
                        "&countryCode=USA,PRI,VIR,GUM,ASM" +
                        "&category=Land+Features,Bay,Channel,Cove,Dam,Delta,Gulf,Lagoon,Lake,Ocean,Reef,Reservoir,Sea,Sound,Strait,Waterfall,Wharf," +
                        "Amusement+Park,Historical+Monument,Landmark,Tourist+Attraction,Zoo," +
                        "College," +
                        "Beach,Campground,Golf+Course,Harbor,Nature+Reserve,Other+Parks+and+Outdoors,Park,Racetrack,Scenic+Overlook,Ski+Resort,Sports+Center,Sports+Field,Wildlife+Reserve," +
                        "Airport,Ferry,Marina,Pier,Port,Resort," +
                        "Postal," +
                        "Populated+Place" +
                        "&maxSuggestions=10" +
                        "&text=" + URLEncoder.encode(textString, "utf8");

                JSONObject jsonObj = IOManager.fetchJson(urlString, false);
                JSONArray items = jsonObj.getJSONArray("suggestions");

                ArrayList<Suggestion> suggestions = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    Suggestion suggestion = new Suggestion();
                    suggestion.text = items.getJSONObject(i).getString("text");
                    // comma space variances
                    suggestion.text = suggestion.text.replace(", United States", "");
                    // Longer suffixes are removed before shorter ones, so ", USA" is stripped
                    // whole rather than having ", US" removed first and leaving a stray "A".
                    suggestion.text = suggestion.text.replace(",United States", "");
                    suggestion.text = suggestion.text.replace(", USA", "");
                    suggestion.text = suggestion.text.replace(",USA", "");
                    suggestion.text = suggestion.text.replace(", US", "");
                    suggestion.text = suggestion.text.replace(",US", "");

                    // Keys from this source carry a "magicKey=" prefix, unlike the bare references
                    // from the Google path and the "GPS" keys from GeoBytes and coordinate
                    // parsing.
                    suggestion.key = "magicKey=" + items.getJSONObject(i).getString("magicKey");
                    suggestions.add(suggestion);
                }
                return suggestions;
            } catch (Exception ex) {
                Log.e("GeoCoder", "ArcGIS autocomplete error", ex);
            }

            return null;
        }

        private ArrayList<Suggestion> fetchAlgoliaSuggestions(String textString) {
            return null;
        }

        private ArrayList<Suggestion> fetchGeoBytesSuggestions(String textString) {
            try {
                String result = IOManager.fetchText(geobytesHost + "/AutoCompleteCity?filter=US,PR,VI,GU,MP,AS&sort=size&template=<geobytes%20city>,%20<geobytes%20code>,<geobytes%20latitude>,<geobytes%20longitude>&q=" + URLEncoder.encode(textString, "utf8"));
                JSONArray jsonArray = new JSONArray(result);
                // An array holding a single empty string means no match; then the query is
                // resubmitted to Google when otherSource names it, to Algolia for any other value
                // except GeoBytes, and null is returned when otherSource is GeoBytes itself.
                if (jsonArray.length() == 1 && TextUtils.isEmpty(jsonArray.getString(0))) {
                    // no result
                    if (otherSource.equals(geobytesSource)) {
                        return null;
                    } else {
                        // mismatch source -- resubmit using OTHER_SOURCE
                        Log.d("GeoCoder", "autocompleteGeoBytes: falling back to OTHER_SOURCE");
                        return otherSource.equals(googleSource) ? fetchGooglePredictions(textString) : fetchAlgoliaSuggestions(textString);
                    }
                }

                ArrayList<Suggestion> suggestions = new ArrayList<>(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each entry is expected as "city, code,lat,lng" from the template in the URL.
                    // For example "Denver, CO,39.7,-104.9" becomes the text "Denver, CO" and the
                    // key "GPS39.7,-104.9"; entries with fewer than four comma fields are skipped.
                    String[] descNoSpaces = jsonArray.optString(i).split(",");
                    if (descNoSpaces.length >= 4) {
                        Suggestion suggestion = new Suggestion();
                        suggestion.text = descNoSpaces[0] + "," + descNoSpaces[1];
                        suggestion.key = "GPS" + descNoSpaces[2] + "," + descNoSpaces[3];
                        suggestions.add(suggestion);
                    }
                }
                return suggestions;

            } catch (Exception ex) {
                Log.e("GeoCoder", "GeoBytes autocomplete error", ex);
            }
            return null;
        }

        private ArrayList<Suggestion> fetchGooglePredictions(String textString) {
            try {
                String urlString = googleHost + "/maps/api/place/autocomplete/json?sensor=false&key=YOUR_API_KEY&components=country:us|country:pr|country:vi|country:gu|country:mp&input=" + URLEncoder.encode(textString, "utf8");

                JSONObject jsonObj = IOManager.fetchJson(urlString, false);
                // A null response returns null here instead of throwing on the missing predictions
                // array.
                if (jsonObj == null)
                    return null;
                JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

                ArrayList<Suggestion> suggestions = new ArrayList<>(predsJsonArray.length());
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    Suggestion suggestion = new Suggestion();
                    suggestion.text = predsJsonArray.getJSONObject(i).getString("description");
                    // comma space variances
                    suggestion.text = suggestion.text.replace(", United States", "");
                    suggestion.text = suggestion.text.replace(",United States", "");
                    suggestion.text = suggestion.text.replace(", USA", "");
                    suggestion.text = suggestion.text.replace(",USA", "");
                    suggestion.text = suggestion.text.replace(", US", "");
                    suggestion.text = suggestion.text.replace(",US", "");
                    // The Places reference is stored as the key unchanged; resolvePlaceRef accepts
                    // this form.
                    suggestion.key = predsJsonArray.getJSONObject(i).getString("reference");
                    suggestions.add(suggestion);
                }
                return suggestions;
            } catch (JSONException e) {
                Log.e("GeoCoder", "Error processing Places API URL", e);
            } catch (UnsupportedEncodingException e) {
                Log.e("GeoCoder", "Cannot process JSON results", e);
            }
            return null;
        }

        @Override
        public int getCount() {
            if (suggestions != null) {
                return suggestions.size();
            }
            return 0;
        }

        @Override
        public String getItem(int index) {
            if (index < getCount()) {
                return suggestions.get(index).text;
            }
            return null;
        }

        /**
         * Returns the lookup key matching getItem at the same index, or null when the index is
         * past the end.
         */
        public String getReference(int index) {
            if (index < getCount()) {
                return suggestions.get(index).key;
            }
            return null;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            // Android runs performFiltering on a background thread, where the blocking network
            // fetch happens, and publishResults on the UI thread, where the list is swapped.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // Short or null constraints leave the results with count 0, which
                    // publishResults treats as "no change" and answers by invalidating the data
                    // set.
                    if (constraint != null && constraint.length() >= minQueryLength) {
                        // a constraint is provided -- submit it now
                        String constraintString = constraint.toString().trim();
                        ArrayList<Suggestion> rslt = new ArrayList<>();
                        // Text that parses as coordinates produces one suggestion with the key
                        // "GPS", and no online service is queried.
                        if (parseCoordinates(constraintString) != null) {
                            Suggestion gpsSuggestion = new Suggestion();
                            gpsSuggestion.text = constraintString + " (GPS)";
                            gpsSuggestion.key = "GPS";
                            rslt.add(0, gpsSuggestion);
                        }
                        if (rslt.size() == 0) {
                            // don't search cloud services if it's already been parsed
                            ArrayList<Suggestion> suggestionList = fetchSuggestions(constraintString);
                            if (suggestionList != null) {
                                rslt.addAll(suggestionList);
                            }
                        }
                        // When nothing is found a placeholder with an empty key is added, so any
                        // long enough constraint yields at least one item and replaces the
                        // previous list.
                        if (rslt.size() == 0) {
                            Suggestion empty = new Suggestion();
                            empty.text = "No suggestions...";
                            empty.key = "";
                            rslt.add(empty);
                        }
                        filterResults.values = rslt;
                        filterResults.count = rslt.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // The list is only replaced when the count is positive; otherwise the previous
                    // suggestions stay in place.
                    if (results != null && results.count > 0) {
                        // something was provided as a constraint -- and there were results along with it
                        suggestions = (List<Suggestion>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }

        /**
         * text is what the dropdown shows; key is the source-specific value that getReference
         * returns for it.
         */
        private class Suggestion {
            private String text;
            private String key;
        }
    }
}
