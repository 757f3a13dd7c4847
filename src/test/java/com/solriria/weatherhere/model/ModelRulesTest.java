/*
 * Checks model and conversion rules against fixed inputs and expected numbers. Covered are: unit
 * conversion of observations and forecast text; hour labels with feels-like and snow values
 * derived from them; Forecast.populate for day-first and night-first period lists; a Parcel round
 * trip; and icon summaries and composed bitmaps. Tests that depend on local time first set the
 * default time zone to UTC. Native graphics mode lets the icon test read real pixels.
 */
package com.solriria.weatherhere.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.nws.XmlForecastData;
import app.util.UnitConversions;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModelRulesTest {

    @Test
    public void unitSettingsConvertTheReadings() {
        Units units = new Units();
        units.setTemperatureUnit("Celsius");
        units.setSpeedUnit("kph");
        units.setPressureUnit("mb");
        units.setUnitSystem("Metric");
        Observations obs = new Observations();
        // The inputs convert as follows: 212 F is 100 C, 10 mph is 16 kph, 5280 ft is 1 mile (1.6
        // km rounded), and 29.92 inHg is about 1013 mb.
        obs.setTemperature(212);
        obs.setWindSpeed(10);
        obs.setVisibility(5280);
        obs.setBarometricPressure(29.92);
        assertEquals(100, obs.getTemperatureIn(units));
        assertEquals(16, obs.getWindSpeedIn(units));
        assertEquals(1.6, obs.getVisibilityIn(units), 0);
        assertEquals(1013, obs.barometricPressureIn(0, units), 0.5);
        assertEquals("km", obs.getDistanceUnit(units));
        assertTrue(obs.hasTemperature());
        // A new Observations has no temperature until one is set.
        assertFalse(new Observations().hasTemperature());
    }

    @Test
    public void forecastTextKeepsTheWordBeforeAConvertedSpeed() {
        Units units = new Units();
        units.setSpeedUnit("kph");
        // 15 mph is 24.1 kph, rounded to 24, and the word "to" before the speed stays in place.
        assertEquals("Northwest wind increasing to 24 kph.",
                UnitConversions.convertForecastUnits("Northwest wind increasing to 15 mph.", units));
        // Both ends of a range are converted: 5 mph becomes 8 kph and 10 mph becomes 16 kph.
        assertEquals("West wind 8 to 16 kph.", UnitConversions.convertForecastUnits("West wind 5 to 10 mph.", units));
    }

    @Test
    public void hoursLabelDaysAndDeriveFeelsLikeAndSnow() {
        // Labels follow the default zone; UTC makes them match the +00:00 stamps.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Hours hours = new Hours(new String[]{"2024-03-05T22:00:00+00:00", "2024-03-05T23:00:00+00:00",
                "2024-03-06T00:00:00+00:00", "2024-03-06T01:00:00+00:00"}, true);
        assertArrayEquals(new String[]{"10pm", "11pm", "12am", "1am"}, hours.getDayNames());
        // Index 2 is the first hour of March 6, the only day change; that day is a Wednesday.
        assertArrayEquals(new int[]{2}, hours.getDayChangeIndexes());
        assertEquals("Wed", hours.getShortDayNames()[3]);
        hours.setTemperatures(new double[]{30, 80, 32, Double.NaN});
        hours.setWindSpeeds(new double[]{10, 5, Double.NaN, 5});
        hours.setHumidities(new double[]{50, 60, 70, 70});
        hours.setPrecipAmounts(new double[]{0.1, 0, 0.2, 0.3});
        hours.computeFeelsLike();
        hours.computeSnowAccumulations();
        // At 30 F with 10 mph wind, the wind chill is about 21.25, giving 21; 80 F at 60% humidity
        // gives a heat index of 82; a NaN temperature gives NaN.
        assertArrayEquals(new double[]{21, 82, 28, Double.NaN}, hours.getFeelsLikeTemps(), 0);
        // 10.75 and 9.25 inches of snow per inch of water at 30 and 32 F
        assertArrayEquals(new double[]{1.07491, 0, 1.850176, 0}, hours.getSnowAccumulations(), 1e-6);
    }

    @Test
    public void mergedHoursPlaceDayChangesAfterTheHistory() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Hours history = new Hours(new String[]{"2024-03-05T20:00:00+00:00", "2024-03-05T21:00:00+00:00"}, true);
        Hours hours = new Hours(new String[]{"2024-03-05T22:00:00+00:00", "2024-03-05T23:00:00+00:00",
                "2024-03-06T00:00:00+00:00", "2024-03-06T01:00:00+00:00"}, true);
        hours.setParent(history);
        // With a two-hour history as parent, indexes count from the history's start, so midnight
        // moves from 2 to 4 and index 5 falls in day 1.
        assertArrayEquals(new int[]{4}, hours.getDayChangeIndexes());
        assertEquals(1, hours.getDayIndex(5));
    }

    @Test
    public void populateWithoutTemperatureListsKeepsTheDays() {
        XmlForecastData data = new XmlForecastData();
        // No max or min temperature arrays are set; the days must still be built from the labels
        // and weather types.
        data.periodLabels = new String[]{"Wednesday", "Wednesday Night"};
        data.dailyLabels = new String[]{"Wednesday"};
        data.weatherTypes = new String[]{"Sunny", "Clear"};
        Forecast forecast = new Forecast();
        forecast.populate(data);
        assertEquals("Sunny", forecast.getDays()[0].getDescription());
        assertEquals("Clear", forecast.getDays()[0].getNightDescription());
    }

    @Test
    public void populateBuildsDaysFromANightFirstForecast() {
        XmlForecastData data = new XmlForecastData();
        data.description = "Tulsa, OK";
        data.credit = "https://www.weather.gov/tulsa/";
        // Five periods starting with Tonight make 3 days. Day 0 has only a night: its high is
        // "--", and it takes the first low and the first weather type. Each later day takes a day
        // and night pair of weather types.
        data.periodLabels = new String[]{"Tonight", "Wednesday", "Wednesday Night", "Thursday", "Thursday Night"};
        data.dailyLabels = new String[]{"Wednesday", "Thursday"};
        data.maxTemps = new String[]{"70", "72"};
        data.minTemps = new String[]{"50", "52", "54"};
        data.weatherTypes = new String[]{"Clear", "Sunny", "Cloudy", "Rain", "Snow"};
        Forecast forecast = new Forecast();
        forecast.populate(data);
        Day[] days = forecast.getDays();
        assertEquals(3, days.length);
        // The state is the text after the comma in description, and the office is derived from
        // credit.
        assertEquals("OK", forecast.getState());
        assertEquals("tsa", forecast.getOffice());
        assertEquals("Tonight", days[0].getDayName());
        assertEquals("--", days[0].getHighTemp(forecast.getUnits()));
        assertEquals("50", days[0].getLowTemp(forecast.getUnits()));
        assertEquals("Clear", days[0].getNightDescription());
        assertEquals("Wednesday", days[1].getDayName());
        assertEquals("70", days[1].getHighTemp(forecast.getUnits()));
        assertEquals("Sunny", days[1].getDescription());
        assertEquals("Cloudy", days[1].getNightDescription());
        assertEquals("Rain", days[2].getDescription());
        assertEquals("Snow", days[2].getNightDescription());
    }

    @Test
    public void forecastWithNoStationsKeepsSunTimesThroughAParcel() {
        Forecast forecast = new Forecast();
        forecast.setStations(new ArrayList<Station>());
        forecast.setSunrise("6:45AM");
        forecast.setSunset("7:10PM");
        Parcel parcel = Parcel.obtain();
        forecast.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first byte written.
        parcel.setDataPosition(0);
        Forecast copy = Forecast.CREATOR.createFromParcel(parcel);
        // The times come back lower-cased.
        assertEquals("6:45am", copy.getSunrise());
        assertEquals("7:10pm", copy.getSunset());
    }

    @Test
    public void iconSummaryNamesTheCombinedCondition() {
        Icon icon = new Icon();
        icon.setSource("https://api.weather.gov/icons/land/day/wind_sct.png");
        // A condition code with a suffix is summarised as one combined phrase.
        assertEquals("Partly cloudy and windy", icon.getSummary());
        icon.setSource("https://api.weather.gov/icons/land/day/rain_snow.png");
        assertEquals("Rain/snow", icon.getSummary());
    }

    @Test
    public void splitIconIsComposedFromTheBundledArt() {
        Icon icon = new Icon();
        // The path names two conditions, each with a percentage, and ensureLoaded builds the
        // bitmap from the app's bundled images instead of a placeholder.
        icon.setSource("https://api.weather.gov/icons/land/night/rain,50/snow,30?size=medium");
        icon.ensureLoaded(RuntimeEnvironment.getApplication());
        Bitmap bitmap = icon.getBitmap();
        assertFalse(icon.isPlaceholder());
        // A width of 84 puts the divider column at 42, the middle; x 10 lies in the left half and
        // x 70 in the right.
        assertEquals(84, bitmap.getWidth());
        assertEquals(Color.rgb(22, 60, 126), bitmap.getPixel(10, 10));  // night rain, left half
        assertEquals(Color.rgb(123, 129, 137), bitmap.getPixel(70, 10)); // night snow, right half
        assertEquals(Color.WHITE, bitmap.getPixel(42, 10));              // the divider
    }
}
