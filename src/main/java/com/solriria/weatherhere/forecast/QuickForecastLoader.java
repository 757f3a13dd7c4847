/*
 * Fills a Forecast from a short HTML forecast page using substring searches with fixed offsets.
 * load reads current conditions, then a hazards link, then sunrise and sunset times for the
 * current Day. Each step catches its own exceptions, so one failed parse leaves the others to run.
 * Current conditions are skipped entirely when the page's update time is over an hour old.
 */
package com.solriria.weatherhere.forecast;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.util.TimeFormater;

import java.util.Date;

public class QuickForecastLoader {

    public static void load(String quickForecast, Forecast forecast) {
        loadCurrentConditions(quickForecast, forecast);
        loadHazards(quickForecast, forecast);
        loadSunriseSunset(quickForecast, forecast.getCurrentDay());
    }

    public static void loadSunriseSunset(String quickForecast, Day current) {

        try {
            int start, end;

            // 26 is the length of the phrase, so start is at least 26 only when the phrase was
            // found. The time runs up to and including the next 'm', as in '6:45 am'.
            start = quickForecast.indexOf("sunrise will occur around ") + 26;
            if (start >= 26) {
                end = quickForecast.indexOf("m", start) + 1;
                if (end > start)
                    current.setSunrise(quickForecast.substring(start, end));

            }
            // Same as sunrise; 25 is the length of this phrase.
            start = quickForecast.indexOf("sunset will occur around ") + 25;
            if (start >= 25) {
                end = quickForecast.indexOf("m", start) + 1;
                if (end > start)
                    current.setSunset(quickForecast.substring(start, end));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadHazards(String quickForecast, Forecast forecast) {

        try {
            // gotta have a title
            // make sure we don't have hazards
            if (!forecast.hasHazards() && quickForecast.indexOf("No Hazards in Effect") < 0) {
                final String title = "Current Weather Hazards";
                int start = quickForecast.indexOf(title);
                if (start >= 0) {
                    // The offset 9 is the length of '<a href=' plus the opening quote. end stops
                    // one character before '>' to drop the closing quote, leaving a site path that
                    // is joined to the host.
                    start = quickForecast.indexOf("<a href=", start) + 9;
                    if (start >= 9) {
                        int end = quickForecast.indexOf(">", start) - 1;
                        if (end >= 0) {
                            WeatherActivity.log("loading harzard from quickforecast");
                            Hazards hazards = new Hazards("http://forecast.weather.gov" +
                                    quickForecast.substring(start, end));
                            forecast.setHazards(hazards);
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadCurrentConditions(String quickForecast, Forecast forecast) {
        if (quickForecast == null || forecast == null)
            return;
        try {

            Day current = forecast.getCurrentDay();

            int start = quickForecast.indexOf("Last Update on ");
            if (start >= 0) {
                // 15 is the length of 'Last Update on ', so parsing starts right after that label.
                Date date = TimeFormater.getDateFromQuickForecast(quickForecast, start + 15);
                if (date != null) {
                    // Observations older than one hour (3,600,000 ms) make the method return,
                    // leaving the Day's existing values unchanged.
                    Date oneHourAgo = new Date(System.currentTimeMillis() - 1000 * 60 * 60);
                    WeatherActivity.log(date.toString());
                    if (date.before(oneHourAgo)) {
                        WeatherActivity.log("date to old from quick forecast");
                        return;
                    }
                    current.setUpdateTime(TimeFormater.formatDate(date));
                }
            }

            // The temperature cell is found by "td class='big'" or, failing that, 'obs_wxtmp'. The
            // detail fields are read only when one of them exists.
            start = quickForecast.indexOf("td class='big'");
            if (start < 0)
                start = quickForecast.indexOf("obs_wxtmp");
            if (start >= 0) {
                int end = quickForecast.indexOf("&deg;", start);
                // The temperature is the text between the last '>' before "&deg;" and the entity
                // itself.
                start = quickForecast.lastIndexOf(">", end) + 1;

                current.setCurrentTemp(quickForecast.substring(start, end));

                current.setHumidity(getField(quickForecast, "Humidity"));
                current.setWindSpeed(getField(quickForecast, "Wind Speed"));
                current.setBarometer(getField(quickForecast, "Barometer"));
                current.setDewpoint(getField(quickForecast, "Dewpoint"));
                current.setWindChill(getField(quickForecast, "Wind Chill"));
                current.setVisibility(getField(quickForecast, "Visibility"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the entity-decoded text between the '>' after the first 'align=' following the label
     * and the next '<'. It returns 'NA' when any step fails, so it never returns null.
     */
    private static String getField(String string, String match) {
        int start = string.indexOf(match);
        if (start < 0) return "NA";
        start = string.indexOf("align=", start);
        if (start < 0) return "NA";
        start = string.indexOf(">", start) + 1;
        if (start == 0) return "NA";
        int end = string.indexOf("<", start);
        if (end < 0) return "NA";
        return string.substring(start, end).replaceAll("&deg;", "\u00b0").replaceAll("&nbsp;", " ").replaceAll("&quot;", "\"");
    }

}
