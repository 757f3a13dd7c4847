/*
 * Contract for a named content page that loads for a Location, tracks loading and reacts when
 * shown.
 */
package com.solriria.weatherhere;

import android.location.Location;

public interface ContentFragment {
	
	public String getName();
	public void setSearching();
	public boolean isLoading();
	public void stopLoading();
	public boolean isCreated();
	public void onVisible(Location loc);
	public void load(Location loc);

}
