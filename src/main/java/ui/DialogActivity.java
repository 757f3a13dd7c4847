package ui;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

/**
 * The host of the tabs (the main WeatherActivity): its title and status line, the per-tab busy
 * flags and the message dialog.
 */
public interface DialogActivity {
    void setLocationName(String name);

    void setDetails(String details);

    void setUpdateTime(String lastUpdated, ForecastSource source);

    void showMessage(String title, String text, int type);

    void setLoading(String tab, boolean loading);

    boolean isLoading(String tab);

    boolean isLoading();

    void setRefreshAllowed(boolean allowed);

    void load();

    void reload();

    void onLocated(Location location);

    void addLocation(View view);

    Location getLocation();

    /** The points of the saved locations, for the map's markers. */
    LatLng[] getSavedLocations();
}
