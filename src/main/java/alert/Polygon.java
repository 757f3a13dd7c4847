/*
 * Builds a list of points from space-separated "lat,lon" pairs and tests whether coordinates fall
 * inside the shape they outline.
 */
package alert;

import java.io.Serializable;
import java.util.Arrays;

public class Polygon
		implements Serializable
{
	private Point[] points;

	public Polygon(String spoint)
	{
		if (spoint == null)
		{
			return;
		}

		String[] slatlon = spoint.split(" ");

		if (slatlon.length < 1)
		{
			return;
		}

		this.points = new Point[slatlon.length];
		int count = 0;

		for (int i = 0; i < this.points.length; i++)
		{
			try
			{
				// count only advances on success, so a pair that throws leaves no gap and is cut
				// off by the copy below.
				this.points[count] = new Point(slatlon[i]);
				count++;
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
		}

		this.points = Arrays.copyOf(this.points, count);
	}

	// Ray casting: the point is inside if it lies left of an odd number of edge crossings.
	public boolean containsCoordinates(double Px, double Py)
	{
		boolean inside = false;

		if (this.points == null)
		{
			return inside;
		}

		// Starting j at the last vertex makes the first edge run from the last point back to the
		// first, which closes the ring.
		int j = this.points.length - 1;

		for (int i = 0; i < this.points.length; i++)
		{
			// This test only passes when the edge's ends lie on opposite sides of Py, so the
			// divisor below cannot be zero; slope is the latitude where the edge crosses Py.
			if ((this.points[i].longitude > Py) != (this.points[j].longitude > Py))
			{
				double slope = (this.points[j].latitude - this.points[i].latitude)
						* (Py - this.points[i].longitude)
						/ (this.points[j].longitude - this.points[i].longitude)
						+ this.points[i].latitude;
				if (Px < slope)
				{
					inside = !inside;
				}
			}
			j = i;
		}

		return inside;
	}

	@Override
	public String toString()
	{

		if (this.points != null)
		{
			String str = "";
			for (Point p : points)
			{
				str += p.latitude + "," + p.longitude + " ";
			}
			return str;
		}
		else
		{
			return super.toString();
		}

	}

	public boolean containsPoint(Point point)
	{
		return containsCoordinates(point.latitude, point.longitude);
	}

	public Point[] getPoints()
	{
		return this.points;
	}

	public boolean isPolygon()
	{
		return this.points != null && this.points.length > 2;
	}

}
