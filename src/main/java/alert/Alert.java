/*
 * Holds one alert's fields as public, serializable state and answers whether the alert covers a
 * place, either by testing a point against its polygon or by matching a FIPS code against its code
 * list. The setters map text values for urgency, severity and certainty onto enums without regard
 * to case. Each enum starts at NOT_SET, and only a non-null call changes it.
 */
package alert;

import java.io.Serializable;

public class Alert
		implements Serializable
{
	public String id;
	public String event;
	public String published;
	public String effective;
	public String expires;
	public long expiresMillis;
	public String status;
	public String instruction;
	public String description;
	public String msgType;
	public String[] fipsCodes;
	public String title;
	public Urgency urgency = Urgency.NOT_SET;
	public Severity severity = Severity.NOT_SET;
	public Certainty certainty = Certainty.NOT_SET;
	public Polygon polygon;
	public String[] references;
	public String onset;
	public String areaDesc;
	public boolean hasAlertText;
	public long endingMillis;
	public String eventEndingTime;
	public String[] categories;
	public boolean isPartial = false;
	public String matchedFIPS;
	public String matched;
	public String link;
	public String updated;

	/**
	 * Returns false whenever no polygon was set; otherwise the answer is the polygon's ray-casting
	 * test.
	 */
	public boolean isInEffectFor(Point point)
	{
		if (polygon != null)
		{
			if (polygon.containsPoint(point))
			{
				return true;
			}
		}
		return false;
	}


	public boolean isInEffectFor(double latitude, double longitude)
	{
		if (polygon != null)
		{
			if (polygon.containsCoordinates(latitude, longitude))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches by substring, not equality: an alert code "012345" covers the query "12345". A null
	 * list or a null query gives false.
	 */
	public boolean isInEffectFor(String fips)
	{
		if (fipsCodes != null && fips != null)
		{
			for (String alert_fips : fipsCodes)
			{
				if (alert_fips.contains(fips))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Compares ids only. Because this is an overload taking Alert, calls to equals(Object) do not
	 * reach it.
	 */
	public boolean equals(Alert alert)
	{
		return alert != null && alert.id.equals(id);
	}

	/**
	 * A null string leaves any earlier polygon in place.
	 */
	public void setPolygon(String polygon_string)
	{

		if (polygon_string != null)
		{
			this.polygon = new Polygon(polygon_string);

		}

	}

	/**
	 * Null input keeps the current value; any unlisted text, such as "urgent", becomes UNKNOWN
	 * rather than NOT_SET.
	 */
	public void setUrgency(String urgency)
	{
		if (urgency == null)
		{
			return;
		}
		switch (urgency.toLowerCase())
		{
			case "expected":
				this.urgency = Urgency.EXPECTED;
				break;
			case "future":
				this.urgency = Urgency.FUTURE;
				break;
			case "past":
				this.urgency = Urgency.PAST;
				break;
			case "immediate":
				this.urgency = Urgency.IMMEDIATE;
				break;
			default:
				this.urgency = Urgency.UNKNOWN;
		}
	}

	public void setSeverity(String severity)
	{
		if (severity == null)
		{
			return;
		}
		switch (severity.toLowerCase())
		{
			case "extreme":
				this.severity = Severity.EXTREME;
				break;
			case "severe":
				this.severity = Severity.SEVERE;
				break;
			case "moderate":
				this.severity = Severity.MODERATE;
				break;
			case "minor":
				this.severity = Severity.MINOR;
				break;
			default:
				this.severity = Severity.UNKNOWN;
		}
	}

	public void setCertainty(String certainty)
	{
		if (certainty == null)
		{
			return;
		}
		switch (certainty.toLowerCase())
		{
			case "likely":
				this.certainty = Certainty.LIKELY;
				break;
			case "unlikely":
				this.certainty = Certainty.UNLIKELY;
				break;
			case "observed":
				this.certainty = Certainty.OBSERVED;
				break;
			case "possible":
				this.certainty = Certainty.POSSIBLE;
				break;
			default:
				this.certainty = Certainty.UNKNOWN;

		}
	}

	/**
	 * NOT_SET means no value was ever given, while UNKNOWN means a value was given but not
	 * recognised.
	 */
	public enum Urgency
	{IMMEDIATE, EXPECTED, FUTURE, PAST, UNKNOWN, NOT_SET}

	public enum Severity
	{MODERATE, SEVERE, EXTREME, MINOR, UNKNOWN, NOT_SET}

	public enum Certainty
	{OBSERVED, LIKELY, POSSIBLE, UNLIKELY, UNKNOWN, NOT_SET}
}
