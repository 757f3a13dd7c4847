package app.nws;

import com.solriria.weatherhere.model.Hazard;

import org.json.JSONObject;

/**
 * Reads the api.weather.gov product lists and products that hold the Hazardous Weather Outlook.
 */
public class HazardParser {

    /**
     * The URL of the newest product in a product list, the first entry of "@graph". Null when the
     * list is missing, empty or not JSON.
     */
    public static String firstFeatureId(String json) {
        try {
            return new JSONObject(json).getJSONArray("@graph").getJSONObject(0).getString("@id");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A product as a hazard: its name as headline and its text as details. Null without text.
     */
    public static Hazard parseHazard(String json) {
        try {
            JSONObject product = new JSONObject(json);
            Hazard hazard = new Hazard();
            hazard.setHeadline(product.optString("productName", "Hazardous Weather Outlook"));
            hazard.setDetails(product.getString("productText").trim());
            hazard.setLevelFromText(hazard.getHeadline());
            return hazard;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
