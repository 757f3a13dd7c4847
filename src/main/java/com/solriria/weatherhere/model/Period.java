package com.solriria.weatherhere.model;

/**
 * One forecast hour as the NWS parsers read it, before it joins an Hours series. Numbers are NaN
 * when not reported; the wind direction is in degrees.
 */
public class Period {
    public String startTime;
    public double temperature = Double.NaN;
    public double precipProbability = Double.NaN;
    public double windSpeed = Double.NaN;
    public double windDirection = Double.NaN;
    public double precipAmount = Double.NaN;
    public double windGust = Double.NaN;
    public double dewPoint = Double.NaN;
    public double cloudCover = Double.NaN;
    public double humidity = Double.NaN;
    /** "10 mph" or "5 to 10 mph" */
    public String windSpeedText;
    /** compass point, "NW" */
    public String windDirectionText;
    /** the period's icon URL; its ",NN" label is the chance of precipitation */
    public String precipProbabilityText;
    public String summary;
}
