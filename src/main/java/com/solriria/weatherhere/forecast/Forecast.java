/*
 * Holds one place's forecast: location and station identity, a current-conditions Day, an array of
 * daily Day entries, hourly Hours, summary and discussion text, hazards and an alert, and carries
 * all of it through Android Parcels. apply merges a ForecastData into the days array, building the
 * array only on the first call and afterwards filling only fields still null or "--", so earlier
 * values win. setPath derives and normalizes a station code when none was given. The has* methods
 * let callers test which parts hold data, and stripDirectionPrefix trims a location name for
 * display.
 */
package com.solriria.weatherhere.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.hourly.Hours;
import com.solriria.weatherhere.util.DateUtil;

import java.util.Calendar;

public class Forecast implements Parcelable {
	private String elevation;
	private String location;
	private String state;
	private String station;
	private String path;
	private String stationName;
	private int utcOffset;
	/**
	 * The day and hour containers are volatile and can be replaced whole through setters, while
	 * apply changes the Day objects inside days in place.
	 */
	private volatile Day currentDay;
	private volatile Day[] days;
	private volatile Hours hours;

	private String discussion;
	private String summary;
	private volatile Hazard[] hazards;
	private String alert;

	/**
	 * Sixteen compass directions that stripDirectionPrefix treats as part of a
	 * distance-and-direction prefix, compared ignoring case.
	 */
	private static final String[] compassPoints = { "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW",
			"WSW", "W", "WNW", "NW", "NNW" };

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(elevation);
		out.writeString(location);
		out.writeString(state);
		out.writeString(station);
		out.writeString(path);
		out.writeString(stationName);
		out.writeInt(utcOffset);
		out.writeParcelable(currentDay, flags);
		out.writeTypedArray(days, flags);
		out.writeParcelable(hours, flags);
		out.writeString(discussion);
		out.writeString(summary);
		out.writeTypedArray(hazards, flags);
		out.writeString(alert);
	}

	public static final Parcelable.Creator<Forecast> CREATOR = new Parcelable.Creator<Forecast>() {
		@Override
		public Forecast createFromParcel(Parcel in) {
			return new Forecast(in);
		}

		@Override
		public Forecast[] newArray(int size) {
			return new Forecast[size];
		}
	};

	private Forecast(Parcel in) {
		elevation = in.readString();
		location = in.readString();
		state = in.readString();
		station = in.readString();
		path = in.readString();
		stationName = in.readString();
		utcOffset = in.readInt();
		currentDay = in.readParcelable(getClass().getClassLoader());
		days = in.createTypedArray(Day.CREATOR);
		hours = in.readParcelable(getClass().getClassLoader());
		discussion = in.readString();
		summary = in.readString();
		hazards = in.createTypedArray(Hazard.CREATOR);
		alert = in.readString();
	}

	/**
	 * Starts with an empty current Day so hasCurrent can call into it; days stays null until apply
	 * or setDays.
	 */
	public Forecast() {
		currentDay = new Day();
	}

	/**
	 * fd.periodNames, fd.dayNames and fd.highs must be non-null, and periodNames needs at least
	 * one entry, because they are read below without checks.
	 */
	public void apply(ForecastData fd) {
		if (fd.location != null) {
			location = fd.location;
			// The state is the text after the first comma, trimmed, e.g. "Tulsa, OK" gives "OK";
			// with no comma indexOf returns -1, so the whole trimmed location is used.
			state = fd.location.substring(fd.location.indexOf(',') + 1).trim();
		}
		else if (fd.stateCode != null) {
			location = fd.stateCode;
			// Takes the last two characters of stateCode as the state; a code shorter than two
			// characters would throw.
			state = fd.stateCode.substring(fd.stateCode.length() - 2);
		}
		if (fd.station != null) {
			station = fd.station;
		}
		setPath(fd.path);
		if (fd.elevation != null) {
			elevation = fd.elevation;
		}
		int offset = 0;
		// When the first period name is not a day name, the list starts with a partial day, so
		// days[0] takes that period's label and later indexes into fd shift by one.
		if (!contains2(fd.periodNames[0], fd.dayNames)) {
			offset = 1;
		}
		// A final low of "M" marks a missing value; dayOffset then removes one day slot and keeps
		// that low from being copied.
		boolean firstDayMissingHi = (fd.lows != null && fd.lows.length > 0 && fd.lows[fd.lows.length - 1] != null && fd.lows[fd.lows.length - 1]
				.equals("M"));
		int dayOffset = firstDayMissingHi ? 1 : 0;
		// Size is the larger of the day-name count and the count of matching periods, plus offset,
		// minus dayOffset, e.g. 7 day names, 7 matches and offset 1 give 8 days.
		if (days == null) {
			int count = countMatching(fd.periodNames, fd.dayNames);
			int len = count < fd.dayNames.length ? fd.dayNames.length : count;
			days = new Day[len + offset - dayOffset];
			for (int i = 0; i < days.length; i++)
				days[i] = new Day();
		}
		if (offset == 1 && days[0].label == null) {
			days[0].label = fd.periodNames[0];
		}
		// When days[0] is labeled overnight (any case) and the local clock is in the AM, the dates
		// below shift back one, so days[1] is also dated today.
		boolean isOvernight = days[0].label != null && days[0].label.equalsIgnoreCase("overnight") && Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM;
		if (offset == 1) {
			days[0].date = DateUtil.dateForDay(0);
		}
		for (int i = offset; i < days.length; i++) {
			if (days[i].label == null) {
				days[i].label = fd.dayNames[i - offset];
			}
			if (days[i].date == null && i - (isOvernight ? 1 : 0) >= 0) {
				days[i].date = DateUtil.dateForDay(i - (isOvernight ? 1 : 0));
			}
		}
		for (int i = 0; i < days.length; i++) {
			// Each day's subLabel is the period name at index 2i+1-offset; with offset 1, days[0]
			// gets periodNames[0], the same name as its label.
			if (days[i].subLabel == null && fd.periodNames.length > (i * 2 + 1 - offset)) {
				days[i].subLabel = fd.periodNames[i * 2 + 1 - offset];
			}
		}
		// Highs line up with days by index, while lows below start at days[offset]; only slots
		// still showing "--" are filled.
		int len = Math.min(days.length, fd.highs.length);
		for (int i = 0; i < len; i++) {
			if (days[i].getHigh().equals("--") && fd.highs[i] != null) {
				days[i].setHigh(fd.highs[i]);
			}
		}
		// Capping at lows.length minus dayOffset keeps a trailing "M" from ever being copied.
		len = fd.lows == null ? 0 : Math.min(days.length - offset, fd.lows.length - dayOffset);
		for (int i = 0; i < len; i++) {
			if (days[i + offset].getLow().equals("--") && fd.lows[i] != null) {
				days[i + offset].setLow(fd.lows[i]);
			}
		}
		int d = 0;
		for (int i = 0; i < days.length; i++) {
			d = i * 2 - offset; // d will be 0 (first entry in fd for "today"
								// when offset is 0)
			if (d >= 0 && d < fd.periodNames.length) {
				if (days[i].dayText == null && fd.texts != null && fd.texts.length > d) {
					days[i].dayText = fd.texts[d];
				}
				if (days[i].dayExtra == null && fd.extras != null && fd.extras.length > d) {
					days[i].dayExtra = fd.extras[d];
				}
				if (!days[i].hasDayDetail() && fd.details != null && fd.details.length > d) {
					days[i].setDayDetail(fd.details[d]);
				}
			}
			if (d + 1 < fd.periodNames.length) {
				if (days[i].nightText == null && fd.texts != null && fd.texts.length > d + 1) {
					days[i].nightText = fd.texts[d + 1];
				}
				if (days[i].nightExtra == null && fd.extras != null && fd.extras.length > d + 1) {
					days[i].nightExtra = fd.extras[d + 1];
				}
				if (!days[i].hasNightDetail() && fd.details != null && fd.details.length > d + 1) {
					days[i].setNightDetail(fd.details[d + 1]);
				}
			}
		}
	}

	public void setHours(Hours hours) {
		this.hours = hours;
	}

	/**
	 * Counts entries of arr that equal some day name; apply uses this to size the days array.
	 */
	public static int countMatching(String[] arr, String[] dayNames) {
		int count = 0;
		for (int i = 0; i < arr.length; i++) {
			if (contains2(arr[i], dayNames)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Linear search using equals; a null value gives false, but a null entry in arr would throw.
	 */
	public static boolean contains2(String value, String[] arr) {
		boolean contained = false;
		for (String s : arr) {
			if (s.equals(value)) {
				contained = true;
				break;
			}
		}
		return contained;
	}

	/**
	 * Ignores null. Drops one trailing slash unless the path is just "/", and if no station is set
	 * takes the last segment, e.g. "/abc/xyz/" gives path "/abc/xyz" and station "xyz";
	 * normalization runs on any existing station too.
	 */
	public void setPath(String value) {
		if (value != null) {
			this.path = value;
			if (this.path.endsWith("/") && this.path.length() > 1) {
				this.path = this.path.substring(0, this.path.length() - 1);
			}
			if (station == null) {
				if (this.path.lastIndexOf('/') < 0) {
					station = this.path;
				}
				else {
					station = this.path.substring(this.path.lastIndexOf('/') + 1);
				}
			}
			normalizeStation();
		}
	}

	/**
	 * Replaces a few known station names with short codes; for the ".arh.noaa.gov" form it keeps
	 * the three characters at indices 1 to 3.
	 */
	private void normalizeStation() {
		if (station != null) {
			if (station.equals("tulsa")) {
				station = "tsa";
			}
			else if (station.equals("keywest")) {
				station = "key";
			}
			else if (station.equals("boston")) {
				station = "box";
			}
			else if (station.equals("hnl")) {
				station = "hfo";
			}
			else if (station.equals("guam")) {
				station = "pq";
			}
			else if (station.contains(".arh.noaa.gov")) {
				station = station.substring(1, 4);
			}
		}
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}

	public String getStation() {
		return station;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getLocation() {
		return location;
	}

	public void setElevation(String elevation) {
		this.elevation = elevation;
	}

	public String getElevation() {
		return elevation;
	}

	/**
	 * Follows the shared Day.units setting: "US" shows the stored text with " ft", anything else
	 * parses it as feet, converts to meters and rounds to a whole number.
	 */
	public String formatElevation() {
		return Day.units.equals("US") ? (elevation + " ft") : Math.round(Day.feetToMeters(Day
				.parseElevation(elevation)))
				+ " meters";
	}

	public void setElevationValue(String elevation) {
		this.elevation = elevation;
	}

	/**
	 * Sets the offset only while it is still 0 and s is non-empty, turning hours into
	 * milliseconds, e.g. -5 gives -18000000; a true zero offset leaves the field open to a later
	 * call.
	 */
	public void parseUtcOffset(String s) {
		if (utcOffset == 0 && (s != null && s.length() != 0)) {
			utcOffset = DateUtil.offsetHours(s);
			utcOffset *= 1000 * 60 * 60;
		}
	}

	public void setUtcOffset(int utcOffset) {
		this.utcOffset = utcOffset;
	}

	public int getUtcOffset() {
		return utcOffset;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public Hours getHours() {
		return hours;
	}

	public Day getCurrentDay() {
		return currentDay;
	}

	public Day[] getDays() {
		return days;
	}

	public void setCurrentDay(Day currentDay) {
		this.currentDay = currentDay;
	}

	public void setDays(Day[] days) {
		this.days = days;
	}

	public boolean hasAnyData() {
		return hasDays() || hasCurrent();
	}

	public boolean hasDays() {
		return days != null && days.length > 0 && days[0] != null;
	}

	/**
	 * Needs at least three days, one with summary values and one whose low or high is not "--";
	 * the helper loops dereference every entry, so days must hold no nulls.
	 */
	public boolean hasFullForecast() {
		return days != null && days.length >= 3 && hasDaySummaries() && hasDayValues();
	}

	private boolean hasDaySummaries() {
		boolean exist = false;
		for (Day d : days) {
			if (d.hasValues()) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	private boolean hasDayValues() {
		boolean exist = false;
		for (Day d : days) {
			if (!d.getLow().contains("--") || !d.getHigh().contains("--")) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	/**
	 * True only when the last day has values and both its day text and day extra were filled.
	 */
	public boolean isLastDayComplete() {
		return days != null && hasDays() && days[days.length - 1] != null && days[days.length - 1].hasValues()
				&& days[days.length - 1].dayText != null && days[days.length - 1].dayExtra != null;
	}

	/**
	 * Current data counts when the primary reading is not "--" or a day detail exists.
	 */
	public boolean hasCurrent() {
		return !currentDay.getPrimary().equals("--") || currentDay.hasDayDetail();
	}

	public boolean hasHourly() {
		return hours != null && hours.hasData();
	}

	public String getSummary() {
		return summary;
	}

	public synchronized void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDiscussion() {
		return discussion;
	}

	public synchronized void setDiscussion(String discussion) {
		this.discussion = discussion;
	}

	public Hazard[] getHazards() {
		return hazards;
	}

	public boolean hasSummaryOrDiscussion() {
		return summary != null || discussion != null;
	}
	
	/**
	 * True when any non-null hazard has a title or a URL; a null or empty array gives false.
	 */
	public boolean hasHazardInfo() {
		boolean result = false;
		if (hazards != null) {
			for (Hazard hazard : hazards) {
				if (hazard != null && (hazard.getTitle() != null || hazard.getUrl() != null)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public void setHazards(Hazard[] hazards) {
		this.hazards = hazards;
	}

	public boolean hasAlert() {
		return alert != null;
	}

	public String getAlert() {
		return alert;
	}

	public void setAlert(String alert) {
		this.alert = alert;
	}

	/**
	 * Drops every token up to and including the last one that matches a compass point, wherever it
	 * occurs, and adds a comma before a final two-letter token, e.g. "5 Miles NW Tulsa OK" becomes
	 * "Tulsa, OK". A single-token name, or one ending in a compass point, comes back unchanged.
	 */
	public static String stripDirectionPrefix(String originalLocation) {
		String locationName = originalLocation;
		if (originalLocation == null) {
			locationName = null;
		}
		else {
			String[] nameParts = originalLocation.trim().split("\\s+");
			if (nameParts.length > 1) {
				int nameStart = 0;
				for (int i = 0; i < nameParts.length; i++) {
					for (String dirPart : compassPoints) {
						if (nameParts[i].equalsIgnoreCase(dirPart)) {
							nameStart = i + 1;
						}
					}
				}
				if (nameStart < nameParts.length) {
					StringBuilder sb = new StringBuilder();
					for (int i = nameStart; i < nameParts.length; i++) {
						sb.append(nameParts[i]);
						if (nameParts.length > 1 && i == nameParts.length - 2
								&& nameParts[nameParts.length - 1].length() == 2
								&& !nameParts[nameParts.length - 2].endsWith(",")) {
							sb.append(',');
						}
						if (i < nameParts.length - 1) {
							sb.append(" ");
						}
					}
					locationName = sb.toString();
				}
			}
		}
		return locationName;
	}

}
