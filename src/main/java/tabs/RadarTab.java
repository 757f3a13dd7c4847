package tabs;

import android.location.Location;

/**
 * The map tab of the main screen: beside the ForecastSource calls, its camera and the markers of
 * the saved locations.
 */
public interface RadarTab {
    /** Moves the camera to the location; smooth animates it, a negative zoom keeps the zoom. */
    void moveToLocation(Location location, boolean smooth, int zoom);

    /** Redraws the saved-location markers from the host's list. */
    void updateSavedLocations();

    /** Whether the tab reloads on its own when shown. */
    boolean isAutoRefresh();

    void onPageSelected();

    void onPageDeselected();
}
