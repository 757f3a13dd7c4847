/*
 * Pairs an optional point with an optional description and compares both parts, allowing either to
 * be null. The hash comes from the text form, so equal locations hash alike.
 */
package alert;

/**
 * Represents a location given by a Point and/or a description.
 */
public class AlertLocation
{

	public Point point;
	public String description;

	public AlertLocation(Point point, String description)
	{
		this.point = point;
		this.description = description;
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean ret = false;

		if (obj != null && obj instanceof AlertLocation)
		{
			AlertLocation loc = (AlertLocation) obj;

			// Each branch picks the null pattern of this object; a part that is null here must
			// also be null in the other.
			if ((this.point == null && this.description == null))
			{
				ret = (loc.point == null) && (loc.description == null);
			}
			else if (this.point != null && this.description == null)
			{
				ret = (loc.description == null) && this.point.equals(loc.point);
			}
			else if (this.point == null)
			{
				ret = (loc.point == null) && this.description.equals(loc.description);
			}
			else
			{
				ret = this.point.equals(loc.point) && (this.description.equals(loc.description));
			}

		}

		return ret;
	}

	@Override
	public String toString()
	{
		String str;

		// A point holding NaN counts as absent, so such a location prints as its description
		// alone, or as "No Location".
		boolean has_point = point != null && point.isValid();
		boolean has_desc = description != null;

		if (!has_point && !has_desc)
		{
			str = "No Location";
		}
		else if (has_point && !has_desc)
		{
			str = this.point.toString();
		}
		else if (!has_point)
		{
			str = this.description;
		}
		else
		{
			str = this.point.toString() + "," + this.description;
		}
		return str;
	}

	public AlertLocation()
	{
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}
}
