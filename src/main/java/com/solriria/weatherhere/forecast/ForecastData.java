/*
 * Groups a forecast's elevation, descriptions, area, regional page and per-period string arrays of
 * text, icons, temperatures and rain chance as protected fields, with no methods.
 */
package com.solriria.weatherhere.forecast;

public class ForecastData {
	protected String elevation;
	protected String desc;
	protected String area_desc;
	protected String[] descLong;
	protected String[] descShort;
	protected String[] icons;
	protected String[] minTemps;
	protected String[] maxTemps;
	protected String[] periods;
	protected String[] dayPeriods;
	protected String[] nightPeriods;
	protected String[] chanceRain;
	protected String regionalPage;
}
