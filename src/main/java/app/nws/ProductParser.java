package app.nws;

import com.solriria.weatherhere.model.Forecast;

import org.json.JSONObject;

import app.util.WeatherTextUtils;

/**
 * Reads the area forecast discussion, from the api.weather.gov product or from the product page.
 */
public class ProductParser {

    public static String productUrlFromJson(String json) {
        return HazardParser.firstFeatureId(json);
    }

    /**
     * Sets the product's text as the forecast discussion. False when the product has none.
     */
    public static boolean applyIssuedProductText(String json, Forecast forecast) {
        try {
            String text = new JSONObject(json).getString("productText").trim();
            if (text.length() == 0) {
                return false;
            }
            forecast.setDiscussion(text);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sets the text of the page's first pre block as the forecast discussion. False without one.
     */
    public static boolean applyForecastText(String html, Forecast forecast) {
        String text = WeatherTextUtils.extractBetween(html, ">", "</pre>", html == null ? -1 : html.indexOf("<pre"));
        if (text == null || text.length() == 0) {
            return false;
        }
        forecast.setDiscussion(WeatherTextUtils.decodeHtmlEntities(text));
        return true;
    }
}
