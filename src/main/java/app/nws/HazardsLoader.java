package app.nws;

import android.util.Log;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hazard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.WeatherTextUtils;

/**
 * HazardsLoader
 */
public class HazardsLoader {

    /**
     * reformat and merge updates and retractions into single entry in hazards array
     *
     * @param hazards array
     * @return reformatted array
     */
    private static Hazard[] mergeUpdates(Hazard[] hazards) {
        for(int i = 0; i < hazards.length; i++) {
            if(hazards[i] == null) { continue; }
            int id = indexOfId(hazards, hazards[i].getHeadline());

            if(id != -1 && id < i) { // if an item with the same headline is at a lower index, merge details into that entry, blank this one
                int prevIndex = id;
                String prevDetails = hazards[prevIndex].getDetails();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(prevDetails);
                stringBuilder.append("\n*********************\n PREVIOUS UPDATE\n*********************\n\n");
                stringBuilder.append(hazards[i].getDetails());
                hazards[prevIndex].setDetails(stringBuilder.toString());
                hazards[i] = null;
            }
        }
        return hazards;
    }

    /**
     * return the index of the first hazard-item with a matching headline
     * or -1 if hazard not found
     *
     * @param hazards
     * @param headline
     * @return index into array
     */
    private static int indexOfId(Hazard[] hazards, String headline) {
        for(int i = 0; i < hazards.length; i++) {
            if(hazards[i] != null && hazards[i].getHeadline().equals(headline)) { return i; }
        }
        return -1;
    }

    /**
     * extract hazard data from a GeoJSON response
     * @param forecast - forecast object to populate, cannot be null
     * @param response
     * @return true if data was found/populated
     */
    public static boolean loadFromAlerts(Forecast forecast, String response, boolean details) {
        try {
            JSONObject object = new JSONObject(response);
            JSONArray features = object.getJSONArray("features");

            if(features.length() == 0) {
                Log.d("HazardsLoader", "loadFromAlerts: no hazards");
                return true;
            }

            Hazard[] hazards = parseFeatures(features, details);
            forecast.setHazards(hazards);
            return true;
        } catch(JSONException jex) { jex.printStackTrace(); }
        return false;
    }

    /**
     * parse hazard data from alternate hazard endpoint
     * @param forecast
     * @param response
     * @param details
     * @return
     */
    public static boolean loadFromHazardJson(Forecast forecast, String response, boolean details) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String count = jsonObject.getString("records");

            if(count.equals("0")) { return true; }

            JSONArray jsonArray = jsonObject.getJSONArray("hazards");

            if (jsonArray != null) {
                int arraySize = jsonArray.length();
                Hazard[] hazards = new Hazard[arraySize];

                for (int i = 0; i < arraySize; i++) {
                    JSONObject item = jsonArray.optJSONObject(i);

                    if(item != null) {
                        hazards[i] = new Hazard();

                        String headline = item.optString("name");
                        hazards[i].setHeadline(headline );

                        if(details) {
                            String text = item.optString("text");

                            if(text != null) {
                                text = text.replace("<br/>", "\n").trim();
                                text = WeatherTextUtils.decodeHtmlEntities(text);
                                hazards[i].setDetails(text);
                            }
                        } else {
                            hazards[i].setDetails("Unexpected error getting hazard detail. Please notify developer");
                        }

                        String level = item.optString("theme");

                        if(          level.equals("g")) {
                            hazards[i].setLevel(Hazard.AlertLevel.WARNING);
                        } else if(   level.equals("h")) {
                            hazards[i].setLevel(Hazard.AlertLevel.WATCH);
                        } else if(   level.equals("i")) {
                            hazards[i].setLevel(Hazard.AlertLevel.ADVISORY);
                        } else if(   level.equals("a")) {
                            hazards[i].setLevel(Hazard.AlertLevel.SPECIAL_MESSAGE);
                        } else {
                            hazards[i].setLevel(Hazard.AlertLevel.SPECIAL_MESSAGE);
                        }
                    }
                }
                forecast.setHazards(removeNulls(mergeUpdates(hazards)));
                return true;
            }
        } catch(JSONException jex) { jex.printStackTrace(); }

        return false;
    }

    /**
     * parse hazard data from a html response
     * @param response
     * @return
     */
    public static boolean loadFromHtml(Forecast forecast, String response, boolean details) {
        try {
            String startDelim = "<h3>";
            int startIndex = 0;
            String endDelim = "</h3>";
            String hazardStartDelim = "<pre>";
            String hazardEndDelim = "</pre>";

            String venue = WeatherTextUtils.extractBetween(response, startDelim, endDelim, 0);

            if (venue == null) { return true; } // normal quit, no hazards to report

            if (!details) {
                Hazard[] hazards = new Hazard[1];
                hazards[0] = new Hazard();
                hazards[0].setHeadline("Unexpected error getting hazard detail. Please notify developer");
                forecast.setHazards(hazards);
                return true;
            }

            analytics.ElapsedTimer timer = new analytics.ElapsedTimer();
            timer.start();

            ArrayList<Hazard> hazards = new ArrayList<Hazard>();

            while (venue != null) {
                // each <h3> heading is a headline, the following <pre> block holds its details

                Hazard hazard = new Hazard();

                hazard.setHeadline(venue); // headline
                hazard.setLevelFromText(venue);
                hazard.setDetails(WeatherTextUtils.decodeHtmlEntities(WeatherTextUtils.extractAfter(response, hazardStartDelim, hazardEndDelim, venue)));

                hazards.add(hazard);
                startIndex = response.indexOf(endDelim, response.indexOf(startDelim, startIndex)) + endDelim.length();
                venue = WeatherTextUtils.extractBetween(response, startDelim, endDelim, startIndex);
            }

            forecast.setHazards(hazards.toArray(new Hazard[0]));

            android.util.Log.d("HazardsLoader", "loadOld took: " + timer.getElapsedMillis());

            return true;
        } catch(Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return false;
    }

    //
    // ***** Private helpers *****
    //

    /**
     * remove entries from a hazards array that have been nulled in merge operations
     *
     * @param allArray
     * @return hazards array containing entries only (no nulls)
     */
    private static Hazard[] removeNulls(Hazard[] allArray) {
        int count = 0;
        for(int i = 0;  i < allArray.length; i++) {
            if(allArray[i] != null) { count += 1; }
        }

        Hazard[] freshArray = new Hazard[count];

        int j = 0;
        for(int i = 0; i < allArray.length; i++) {
            if(allArray[i] != null) {
                freshArray[j] = allArray[i];
                j++;
            }
        }

        return freshArray;
    }

    /**
     * iterate an alerts features array and populate hazards
     *
     * @param features
     * @param details
     * @return array of Hazard objects
     */
    private static Hazard[] parseFeatures(JSONArray features, boolean details) {
        int arraySize = features.length();
        Hazard[] hazards = new Hazard[arraySize];

        for (int i = 0; i < arraySize; i++) {
            JSONObject item = features.optJSONObject(i);

            if (item != null) {
                JSONObject prop = item.optJSONObject("properties");

                if (prop != null) {
                    hazards[i] = new Hazard();

                    // the event name serves as headline and level
                    String headline = prop.optString("event");
                    hazards[i].setHeadline(headline );
                    hazards[i].setLevelFromText(headline);

                    if (details) {
                        // join headline, description, instruction and target area, then decode html
                        String head = prop.optString("headline");
                        String words  = prop.optString("description",  null);
                        String steps = prop.optString("instruction",  null);
                        String areas = prop.optString("areaDesc", null);

                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append((head != null)  ? (head  + "\n\n") : "");
                        stringBuilder.append((words != null) ? (words + "\n\n") : "");
                        stringBuilder.append((steps != null) ? (steps + "\n\n") : "");
                        stringBuilder.append((areas != null) ? ("TARGET AREA... " + areas) : "");
                        String detailsVal = WeatherTextUtils.decodeHtmlEntities(stringBuilder.toString());
                        hazards[i].setDetails(detailsVal);

                    } else {
                        hazards[i].setDetails("Unexpected error getting hazard detail. Please notify developer");
                    }
                }
            }
        }

        return removeNulls(mergeUpdates(hazards));
    }
}
