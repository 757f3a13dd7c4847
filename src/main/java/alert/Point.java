/*
 * Stores a latitude and longitude, both NaN until set, which can be parsed from "lat,lon" text;
 * points are compared exactly and hashed through their text form.
 */
package alert;

import java.io.Serializable;

public class Point
		implements Serializable
{
	public double latitude = Double.NaN, longitude = Double.NaN;

	@Override
	public boolean equals(Object obj)
	{
		boolean ret = false;
		if (obj != null && obj instanceof Point)
		{
			Point point = (Point) obj;

			// NaN never equals itself, so two unset points are not equal.
			if (this.latitude == point.latitude && this.longitude == point.longitude)
			{
				ret = true;
			}
		}
		return ret;
	}

	public Point(double lat, double lon)
	{
		latitude = lat;
		longitude = lon;
	}

	/**
	 * For "40.5,-75.2" this yields 40.5 and -75.2; text with no comma after the first character
	 * leaves both values NaN.
	 */
	public Point(String string)
	{
		int comma = string.indexOf(",");
		if (comma > 0)
		{
			latitude = Double.parseDouble(string.substring(0, comma));
			longitude = Double.parseDouble(string.substring(comma + 1));
		}
	}


	public Point()
	{
	}

	public boolean isValid()
	{
		return !Double.isNaN(latitude) && !Double.isNaN(longitude);
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		return isValid() ? latitude + "," + longitude : "No Location";
	}
}
