package app.nws;

/**
 * The daily forecast of a DWML document, as LegacyForecastLoader reads it and
 * Forecast.populate merges it. Period arrays alternate day and night.
 */
public class XmlForecastData {
    /** location name, "Tulsa, OK" */
    public String description;
    /** area text, ending in the state code */
    public String areaDescription;
    /** the office's page URL; its last path segment names the office */
    public String credit;
    /** elevation in feet */
    public String height;
    /** forecast office */
    public String dataSource;
    /** 12-hour period names, "Tonight", "Wednesday", ... */
    public String[] periodLabels;
    /** day names of the daily maximum layout */
    public String[] dailyLabels;
    public String[] maxTemps;
    public String[] minTemps;
    public String[] precipChances;
    /** short description per period */
    public String[] weatherTypes;
    /** detailed text per period */
    public String[] textForecast;
    /** icon URL per period */
    public String[] icons;
}
