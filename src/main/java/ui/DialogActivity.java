package ui;

import android.location.Location;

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

    Location getLocation();
}
