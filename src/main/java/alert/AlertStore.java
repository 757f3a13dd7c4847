package alert;

import android.location.Location;

import com.solriria.weatherhere.model.WLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Alerts by id, and the lists loaded for each place (a point and its county FIPS code). The
 * queries by place answer null for a place never loaded, else the loaded alerts in effect there.
 */
public class AlertStore
{
	private final Map<String, Alert> alerts = new HashMap<>();
	private final Map<AlertLocation, Alert[]> alertsByLocation = new HashMap<>();
	/**
	 * The FIPS code of the latest list loaded for each point, so a place can be looked up by its
	 * coordinates alone.
	 */
	private final Map<Point, String> fipsByPoint = new HashMap<>();

	public synchronized boolean hasAlert(String id)
	{
		return alerts.containsKey(id);
	}

	public synchronized Alert getAlert(String id)
	{
		return alerts.get(id);
	}

	public synchronized void addAlert(Alert alert)
	{
		alerts.put(alert.id, alert);
	}

	public synchronized void setAlerts(Point point, String fips, Alert[] list)
	{
		for (Alert alert : list)
		{
			addAlert(alert);
		}
		alertsByLocation.put(new AlertLocation(point, fips), list);
		fipsByPoint.put(point, fips);
	}

	/**
	 * An alert is in effect when its polygon holds the point or its FIPS codes name the county.
	 */
	public synchronized Alert[] alertsForPoint(Point point, String fips)
	{
		Alert[] list = alertsByLocation.get(new AlertLocation(point, fips));
		if (list == null)
		{
			return null;
		}
		List<Alert> inEffect = new ArrayList<>();
		for (Alert alert : list)
		{
			if (alert.isInEffectFor(point) || alert.isInEffectFor(fips))
			{
				inEffect.add(alert);
			}
		}
		return inEffect.toArray(new Alert[0]);
	}

	public synchronized Alert[] alertsForLocation(Location location)
	{
		Point point = new Point(location.getLatitude(), location.getLongitude());
		if (!fipsByPoint.containsKey(point))
		{
			return null;
		}
		return alertsForPoint(point, fipsByPoint.get(point));
	}

	public Alert[] alertsForWLocation(WLocation location)
	{
		return alertsForLocation(location.getLocation());
	}
}
