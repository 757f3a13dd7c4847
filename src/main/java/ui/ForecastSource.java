package ui;

import android.location.Location;

/** A tab of the main screen that shows the weather for the host's location. */
public interface ForecastSource {
    String getName();

    void load(Location location, boolean reload);

    void onVisible(Location location);

    boolean isLoading();

    void setNoContent();

    void setSearching();

    void toggleFilters();

    void closeFilters();

    boolean isFiltersOpen();
}
