/*
 * Callbacks a host offers its content pages: tracking update state per name, changing the
 * displayed location text and details, handling a found location, showing text dialogs, and
 * handing out the shared files, current Location and forecast page.
 */
package com.solriria.weatherhere;

import android.location.Location;
import android.view.View;

import com.solriria.weatherhere.forecast.ForecastFragment;
import com.solriria.weatherhere.util.FileContainer;

public interface ContentListener {
	boolean isUpdating(String name);
	void onSetUpdating(String name, boolean updating);
	void onUpdateDisplayDetails(String display, ContentFragment callback);
	void onUpdateDisplayLocation(String display);
	void onAppendLocationDetails(String append);
	void onUpdateLocationDetails(String details);
	void addLocation(View v);
	void checkAutoUpdate();
	void onLocationFound(Location loc);
	void load();
	void showText(String title, String text, int type);
	FileContainer getFiles();
	Location getLocation();
	ForecastFragment getForecastFragment();
}
