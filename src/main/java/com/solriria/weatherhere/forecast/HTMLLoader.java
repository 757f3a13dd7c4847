/*
 * Pulls forecast details out of a forecast HTML page using plain substring searches and stores
 * them in a Forecast. load runs four extractors in turn, each inside its own try block, so a
 * failure in one still lets the rest run. Current conditions and hazards are parsed only when the
 * Forecast lacks them. All scraping goes through getValue and getBetween, which return null when a
 * marker is missing. Per-period values are gathered into parallel arrays of a ForecastData,
 * compacted by stripNull, and then handed to addForecastData.
 */
package com.solriria.weatherhere.forecast;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.util.TimeFormater;

public class HTMLLoader {

    /**
     * Marker placed between accumulated period names and descriptions in loadForecastOld so each
     * string can be split back into an array. If this text ever appeared in the page, the split
     * would yield extra entries.
     */
    private static final String seperator = "<seperator>";


    /**
     * loads location data, current conditions, forecast and hazards from the full html forecast page,
     * skipping current conditions and hazards when the forecast already has them
     */
    public static void load(Forecast forecast, String html) {
        // A failure here is only printed, not logged, and the later steps still run.
        try {
            loadLocationData(forecast, html);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Current conditions that the Forecast already holds are kept, and this page's values are
        // not read.
        if (!forecast.hasCurrentForecast()) {
            try {
                loadCurrentConditions(forecast, html);
            } catch (Exception e) {
                WeatherActivity.log("Error loading current condtions from html");
                e.printStackTrace();
            }
        }
        try {
            loadForecast(forecast, html);
        } catch (Exception e) {
            WeatherActivity.log("Error loading forecast from html");
            e.printStackTrace();
        }
        // Hazards already on the Forecast are kept, and no link is read from this page.
        if (!forecast.hasHazards()) {
            try {
                loadHazards(forecast, html);
            } catch (Exception e) {
                WeatherActivity.log("Error loading hazards from html");
                e.printStackTrace();
            }
        }

    }


    /**
     * loads elevation and nearest city
     */
    public static void loadLocationData(Forecast forecast,String html) {
        // Takes the text after 'Elev:' up to the next '<', trimmed. For 'Elev: 500 ft<' this gives
        // '500 ft'.
        String str = getBetween(html, "Elev:", "<",0);
        if(str!=null){
            forecast.setEleveation(str);
        }
        // The nearest city is the text after the bold 'Point Forecast:' label. Each setter is
        // called only when its marker was found, so earlier values survive a miss.
        str = getBetween(html,"Point Forecast:</b>","<",0);
        if(str!=null){
            forecast.setNearestCity(str);
        }
    }


    /**
     * Fills the Forecast's current Day from labelled elements. getValue uses the first occurrence
     * of each label, so every value depends on where that label first appears.
     */
    private static void loadCurrentConditions(Forecast forecast, String html) {
        Day current = forecast.getCurrentDay();

        // The update time is set only when a timestamp was found. The setters below receive null
        // when their labels are absent.
        String item = getValue(html, "current-conditions-timestamp");
        if (item != null)
            current.setUpdateTime(TimeFormater.parseHTMLTime(item));

        WeatherActivity.log("item - " + item);
        current.setCurrentTemp(getValue(html, "myforecast-current-lrg"));
        item = getValue(html, "myforecast-current-sm");
        // 'myforecast-current' is also a prefix of the '-lrg' and '-sm' labels, so getValue
        // returns the text after whichever of those occurs first in the page.
        current.setCurrentDesc(getValue(html, "myforecast-current"));

        current.setHumidity(getValue(html, "Humidity"));
        current.setWindSpeed(getValue(html, "Wind Speed"));
        current.setBarometer(getValue(html, "Barometer"));
        current.setDewpoint(getValue(html, "Dewpoint"));
        current.setVisibility(getValue(html, "Visibility"));

        // The icon name is the text after the large-icon path up to the closing quote. It is
        // reused under the small-icon path, but only when the Day has no icon yet and XMLLoader
        // accepts the name.
        String url = getBetween(html, "/images/wtf/large/", "\"",0);
        if (current.icon == null && XMLLoader.isGoodIconURL(url)) {
            current.icon = "http://forecast.weather.gov/images/wtf/small/" + url;
        }
    }

    private static void loadHazards(Forecast forecast, String html) {
        // The search for the link starts only after the 'Hazardous Weather Conditions' text. The
        // query string up to '">' is then joined back onto the absolute showsigwx.php address.
        String hazardURL = getBetween(html, "showsigwx.php?", "\">", "Hazardous Weather Conditions");
        if (hazardURL != null) {
            hazardURL = "http://forecast.weather.gov/showsigwx.php?" + hazardURL;
            // Hazards only stores the URL here; its page is fetched later by loadData.
            Hazards hazards = new Hazards(hazardURL);
            forecast.setHazards(hazards);
        }
    }

    private static void loadForecast(Forecast forecast, String html) {
        ForecastData data = new ForecastData();

        // find forecast
        int start = html.indexOf("txt-ctr-caps");
        // The last marker's position is kept so that the long-description list is searched for
        // after all the period tiles.
        int end = html.lastIndexOf("txt-ctr-caps");

        if(start>=0){
            // Skipping 12 characters (the marker's length) drops the first marker, so lines[0] is
            // the first period's chunk rather than the page head.
            String temp = html.substring(start+12);
            String[] lines = temp.split("txt-ctr-caps");

            // Long descriptions are the <li> items from the first '<li' after the last marker up
            // to '</ul>'.
            start = html.indexOf("<li", end);
            end = html.indexOf("</ul>", start);
            data.descLong = html.substring(start, end).split("</li>");
            for (int i = 0; i < data.descLong.length; i++) {
                // Each item is cut after its first '</span>' (7 characters). If an item has no
                // '</span>', indexOf gives -1 and the cut starts at index 6.
                data.descLong[i] = data.descLong[i].substring(data.descLong[i].indexOf("</span>") + 7).trim();
            }
            int length = lines.length;

            // Every per-period array has one slot per chunk, so index i refers to the same period
            // in all of them.
            data.periods = new String[length];
            data.dayPeriods = new String[length];
            data.icons = new String[length];
            data.descShort = new String[length];
            data.maxTemps = new String[length];
            data.minTemps = new String[length];

            for (int i = 0; i < length; i++) {
                // An empty chunk leaves nulls at index i in every array.
                if(lines[i] == null || lines[i].length() < 1) continue;
                // The period name is the text between the chunk's first '>' and '</p>', with
                // '<br>' turned into spaces. For example, 'This<br>Afternoon' becomes 'This
                // Afternoon'.
                data.periods[i] = getBetween(lines[i],">","</p>",0);
                data.periods[i] = data.periods[i] == null ? null : data.periods[i].replaceAll("<br>"," ");
                data.icons[i] = getBetween(lines[i],"img src=\"","\"",0);
                // The short description follows the self-closing icon tag ('/></p>') up to the
                // next '</p>'.
                data.descShort[i] = getBetween(lines[i],"/></p>","</p>",0);
                data.descShort[i] = data.descShort[i] == null ? null : data.descShort[i].replaceAll("<br>"," ").replaceAll("<p>","");

                // A chunk containing 'High' counts as a daytime period. The temperature is the
                // text after the chunk's first ':' up to '<', with '°F' removed.
                boolean isDay = lines[i].contains("High");
                String temp2 = getBetween(lines[i],":","<",0).replaceAll("\u00b0F","").trim();
                // Day periods fill maxTemps and dayPeriods at index i, while night periods fill
                // only minTemps. The other slots stay null.
                if(isDay){
                    data.maxTemps[i] = temp2;
                    data.dayPeriods[i] = data.periods[i];
                }
                else
                    data.minTemps[i] = temp2;


            }

            // Compacting removes the nulls, so maxTemps and dayPeriods line up day by day and
            // minTemps holds nights only. periods, icons and descShort keep one slot per chunk.
            data.dayPeriods = stripNull(data.dayPeriods);
            data.maxTemps = stripNull(data.maxTemps);
            data.minTemps = stripNull(data.minTemps);
            forecast.addForecastData(data);


        }

    }

    // gets the info from the zone forecast webpage and gives that to the forecast
    private static void loadForecastFromZone(Forecast forecast,String html)
    {
        // Period headings are the <b> sections between 'Detailed text forecast' and the last
        // '<br>'. The loop starts at 1 because piece 0 is the text before the first <b>.
        ForecastData data = new ForecastData();

        int start = html.indexOf("Detailed text forecast");
        int end = html.lastIndexOf("<br>");

        String[] lines = html.substring(start,end).split("<b>");
        int length = lines.length;

        data.periods = new String[length];
        data.dayPeriods = new String[length];
        data.descLong = new String[length];
        data.descShort = new String[length];

        int day = 0;
        for( int i = 1; i < length; i++ ){
            // Each heading must end in ': </b>'. The first piece without it ends the scan, and all
            // later pieces are ignored.
            int colin = lines[i].indexOf(": </b>");
            if(colin<0)
                break;
            data.periods[day] = lines[i].substring(0,colin);
            // A period whose lowercased name lacks 'night' counts as a day. For example, 'Tonight'
            // is a night and 'Monday' is a day.
            if(!data.periods[day].toLowerCase().contains("night"))
                data.dayPeriods[day] = data.periods[day];
            data.descLong[day] = getBetween(lines[i],"</b>","<br>",0);
            // This page supplies no short text, so every period gets the same fixed prompt.
            data.descShort[day] = "Press for details";
            day++;
        }

        // The arrays were sized for every piece, so unfilled trailing slots are null and are
        // removed here.
        data.periods = stripNull(data.periods);
        data.dayPeriods = stripNull(data.dayPeriods);
        data.descLong = stripNull(data.descLong);
        data.descShort = stripNull(data.descShort);

        // Temperatures are not parsed here, so both arrays hold only nulls, sized to the day
        // count.
        data.minTemps = new String[data.dayPeriods.length];
        data.maxTemps = new String[data.dayPeriods.length];


        forecast.addForecastData(data);
    }

    /**
     * Collects period names and long descriptions from the '<li'…'/li>' items after '7-DAY
     * FORECAST'. It then finds each day and night tile to fill temperatures, icons and short
     * texts.
     */
    private static void loadForecastOld(Forecast forecast, String html) {
        ForecastData data = new ForecastData();

        // find forecast
        String line = "";
        String dayNames = "";
        String dayDescs = "";

        int i = html.indexOf("7-DAY FORECAST");
        while (i >= line.length()) {
            // get line
            line = getBetween(html, "<li", "/li>", i);

            // The position moves to the end of the first occurrence of the item's text in the
            // page.
            i = html.indexOf(line) + line.length();
            if (i - line.length() < 0)
                break;

            // seperate each day
            dayNames = dayNames + getValue(line, "label") + seperator;
            dayDescs = dayDescs + getValue(line, "</span>") + seperator;
        }


        // convert the string into values / arrays
        data.periods = dayNames.split(seperator);
        data.descLong = dayDescs.split(seperator);

        // is the first period a day? yes: 0 no: 1
        boolean isFirstPeriodDay = getBetween(html, "txt-ctr-caps", "</div>", 0).contains("High:");

        int isDay = isFirstPeriodDay ? 0 : 1;
        int isNight = isFirstPeriodDay ? 1 : 0;

        // For 7 periods starting on a day, days get 7/2+1 = 4 slots (indexes 0, 2, 4, 6) and
        // nights get 3 slots (indexes 1, 3, 5).
        data.dayPeriods = new String[data.periods.length / 2 + isNight];
        data.nightPeriods = new String[data.periods.length / 2];
        // may contain an extra day with no night, or extra Night with no day

        // seperate days and nights into different arrays
        for (i = 0; i < data.dayPeriods.length; i++) {
            data.dayPeriods[i] = data.periods[i * 2 + isDay];
        }
        for (i = 0; i < data.nightPeriods.length; i++) {
            data.nightPeriods[i] = data.periods[i * 2 + isNight];
        }

        // find days more hi/lo infomation
        data.dayPeriods = stripNull(data.dayPeriods);
        data.nightPeriods = stripNull(data.nightPeriods);
        data.minTemps = new String[data.nightPeriods.length];
        data.maxTemps = new String[data.dayPeriods.length];

        String[] descShortDay = new String[data.dayPeriods.length];
        String[] descShortNight = new String[data.nightPeriods.length];
        String[] iconsDay = new String[data.dayPeriods.length];
        String[] iconsNight = new String[data.nightPeriods.length];


        for (i = 0; i < data.dayPeriods.length; i++) {
            // Tile headings show spaces as '<br>', so the name is converted back before searching
            // for the marker followed by it.
            String day = data.dayPeriods[i].replaceAll(" ", "<br>");
            line = getBetween(html, "txt-ctr-caps\">" + day, "</div>", 0);

            // sometimes these forcasts just doesn't have a day
            if (line == null) {
                data.maxTemps[i] = "--";
                continue;
            }
            // icon
            String str = getBetween(line, "img src=\"", "\"", 0);
            iconsDay[i] = str == null ? null : "http://forecast.weather.gov/" + str;

            // max temp
            String temp = getBetween(line, "High:", "<", 0).replaceAll("\u00b0F", "").trim();
            data.maxTemps[i] = temp == null ? "--" : temp;

            // short desc
            String desc = getBetween(line, "<p>", "</p>", "<img src=");
            descShortDay[i] = desc == null ? null : desc.replaceAll("<br>", " ");
        }


        for (i = 0; i < data.nightPeriods.length; i++) {
            String night = data.nightPeriods[i].replaceAll(" ", "<br>");
            line = getBetween(html, "txt-ctr-caps\">" + night, "</div>", 0);
            // sometimes these forcasts just doesn't have a night
            if (line == null) {
                data.minTemps[i] = "--";
                continue;
            }
            // icon
            String str = getBetween(line, "img src=\"", "\"", 0);
            iconsNight[i] = str == null ? null : "http://forecast.weather.gov/" + str;

            // min temp
            String temp = getBetween(line, "Low:", "<", 0).replaceAll("\u00b0F", "").trim();
            data.minTemps[i] = temp == null ? "--" : temp;

            // short desc
            String desc = getBetween(line, "<p>", "</p>", "<img src=");
            descShortNight[i] = desc == null ? null : desc.replaceAll("<br>", " ");

        }

        // descShort and icons have one slot per period. Day values go to index i*2+isDay and night
        // values to i*2+isNight, which interleaves them back into period order.
        data.descShort = new String[data.periods.length];
        data.icons = new String[data.periods.length];

        // set the descShort fields values
        int length = Math.min(Math.min(descShortDay.length, iconsDay.length), data.dayPeriods.length);
        for (i = 0; i < length; i++) {
            data.descShort[i * 2 + isDay] = descShortDay[i];

            // set icons
            data.icons[i * 2 + isDay] = iconsDay[i];
        }
        length = Math.min(Math.min(descShortNight.length, iconsNight.length), data.nightPeriods.length);
        for (i = isNight; i < length; i++) {
            data.descShort[i * 2 + isNight] = descShortNight[i];
            // set icons
            data.icons[i * 2 + isNight] = iconsNight[i];
        }


        forecast.addForecastData(data);
    }

    /**
     * Returns a new array of the non-null entries in their original order, counting them first to
     * size it. An empty or all-null input gives an empty array.
     */
    private static String[] stripNull(String[] array) {
        int l = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) l++;
        }
        String[] str = new String[l];
        l = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null)
                str[l++] = array[i];
        }

        return str;
    }


    /**
     * Finds the first occurrence of name, then returns the trimmed text between the next '>' and
     * the following '<', with &deg;, &nbsp; and &quot; decoded. For example,
     * 'id="Humidity">45%</td>' gives '45%'.
     */
    public static String getValue(String source, String name) {
        int i = source.indexOf(name);
        if (i < 0) return null;
        // indexOf returns -1 when no '>' follows, and the +1 turns that into 0, which the next
        // check catches.
        i = source.indexOf(">", i) + 1;
        if (i == 0) return null;
        int j = source.indexOf("<", i);
        if (j < 0) return null;
        String s = source.substring(i, j).trim();
        s = s.replaceAll("&deg;", "\u00b0").replaceAll("&nbsp;", " ").replaceAll("&quot;", "\"");
        return s;
    }

    /**
     * Returns the trimmed, entity-decoded text between the first name1 at or after fromIndex and
     * the next n2 after it. Returns null if fromIndex is negative or either marker is missing. For
     * example, 'Elev: 12 ft<' with 'Elev:' and '<' gives '12 ft'.
     */
    public static String getBetween(String source, String name1, String n2, int fromIndex) {
        if (fromIndex < 0) return null;
        int i = source.indexOf(name1, fromIndex);
        if (i < 0) return null;
        int j = source.indexOf(n2, name1.length() + i);
        // Any found j is at least i plus name1's length, so this test only rejects the not-found
        // value -1.
        if (j < name1.length()) return null;
        String s = source.substring(name1.length() + i, j).trim();
        s = s.replaceAll("&deg;", "\u00b0").replaceAll("&nbsp;", " ").replaceAll("&quot;", "\"");
        return s;
    }

    /**
     * Searches from just after the first startPerama. If startPerama is absent, from stays -1 and
     * the delegate returns null; if startPerama is null, the search starts at 0.
     */
    public static String getBetween(String source, String name1, String n2, String startPerama) {
        int from = 0;
        if (startPerama != null) {
            from = source.indexOf(startPerama);
            if (from >= 0) from += startPerama.length();
        }
        return getBetween(source, name1, n2, from);
    }


}
