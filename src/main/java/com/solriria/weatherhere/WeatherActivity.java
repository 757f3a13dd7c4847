package com.solriria.weatherhere;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;

import com.solriria.weatherhere.alerts.AlertsFragment;
import com.solriria.weatherhere.dialogs.BetaChecker;
import com.solriria.weatherhere.forecast.ForecastFragment;
import com.solriria.weatherhere.forecast.WeatherStations;
import com.solriria.weatherhere.hourly.HourlyFragment;
import com.solriria.weatherhere.model.Units;

import com.solriria.weatherhere.dialogs.AddLocationDialog;
import com.solriria.weatherhere.maps.MapsFragment;
import com.solriria.weatherhere.location.LocateFragment;
import com.solriria.weatherhere.location.LocationsFragment;
import com.solriria.weatherhere.model.WLocation;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.EulaDialog;
import app.dialogs.StationListDialog;
import ui.DialogActivity;
import ui.ForecastSource;

/**
 * The phone app's main screen: the location and status line, the tabs (each a ForecastSource) and
 * the host calls that they make.
 */
public class WeatherActivity extends AppCompatActivity implements DialogActivity {
    private static final String TAG = "WeatherHere";
    private static final String STATE_TAB = "tab";
    private static final String STATE_LOCATION = "location";
    /** The tab pages, in their order on the strip. */
    private static final Class<?>[] TAB_CLASSES = {ForecastFragment.class, HourlyFragment.class, MapsFragment.class, LocateFragment.class, LocationsFragment.class, AlertsFragment.class};
    /** The offline list of observation stations, the last resort of StationLoader. */
    public static WeatherStations stationDatabase = new WeatherStations("stations");

    private final List<Fragment> tabs = new ArrayList<>();
    private final UpdateManager updates = new UpdateManager();
    private int currentTab;
    private Location location;
    /** When the in-app notice was asked for; it is asked for once, when the first place is known. */
    private long noteOpened;
    private TextView locationText;
    private TextView detailsText;
    private TextView updateText;
    private ProgressBar progress;
    private Button retryButton;

    public static void log(String message) {
        Log.d(TAG, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        locationText = findViewById(R.id.locationName);
        detailsText = findViewById(R.id.locationDetails);
        updateText = findViewById(R.id.updateTime);
        progress = findViewById(R.id.loadingProgress);
        retryButton = findViewById(R.id.retryButton);
        retryButton.setOnClickListener(v -> reload());
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(STATE_TAB);
            location = savedInstanceState.getParcelable(STATE_LOCATION);
        }
        applyUnits();
        addTabs();
        showTab(currentTab);
        new EulaDialog().showEula(this);
        new BetaChecker().check(this);
    }

    /** The tabs have their views from onStart on, so the first place is loaded here. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            start();
        }
    }

    /** The tab options and alerts buttons show as their settings say; the menu holds them otherwise. */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        findViewById(R.id.tabOptionsButton).setVisibility(prefs.getBoolean("showTabOptionsButton", false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.alertsButton).setVisibility(WeatherApplication.featureEnabled && prefs.getBoolean("showAlertsButton", true) ? View.VISIBLE : View.GONE);
    }

    /** A widget's place, else the default saved place, else the device's own (the locate page). */
    private void start() {
        Location start = getIntent().getParcelableExtra("widgetLocation");
        for (WLocation saved : LocationsFragment.getLocations(this)) {
            if (start == null && saved.isDefault()) {
                start = saved.getLocation();
            }
        }
        if (start != null) {
            onLocated(start);
        } else {
            load();
        }
    }

    /** The units chosen in the menu, for every tab. */
    private void applyUnits() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Units units = Units.getInstance();
        units.setTemperatureUnit(prefs.getString("tempUnits", "Fahrenheit"));
        units.setSpeedUnit(prefs.getString("speedUnits", "mph"));
        units.setUnitSystem(prefs.getString("lengthUnits", "US"));
        units.setPressureUnit(prefs.getString("pressureUnits", "in"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        WeatherData.updateMenuVisibility(menu, prefs);
        for (int id : new int[]{R.id.menu_temperature, R.id.menu_speed, R.id.menu_length, R.id.menu_pressure}) {
            WeatherData.checkUnitItems(menu.findItem(id).getSubMenu(), prefs);
        }
        return true;
    }

    /** A unit item (the checkable ones) is saved and shown at once in every tab. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!WeatherData.saveUnitPreference(item, PreferenceManager.getDefaultSharedPreferences(this))) {
            return super.onOptionsItemSelected(item);
        }
        WeatherData.handleMenuSelection(item.getItemId(), this, tab(ForecastFragment.class), tab(HourlyFragment.class));
        if (item.isCheckable()) {
            applyUnits();
            load();
        }
        return true;
    }

    private ForecastSource tab(Class<?> type) {
        for (Fragment tab : tabs) {
            if (type.isInstance(tab)) {
                return (ForecastSource) tab;
            }
        }
        return null;
    }

    /** The tab options button and menu item: the current tab's filters. */
    public void tabOptions(View view) {
        if (currentTab < tabs.size()) {
            ((ForecastSource) tabs.get(currentTab)).toggleFilters();
        }
    }

    /** The hourly tab's filter boxes name this as their onClick; the box goes on to that tab. */
    public void onFilterChanged(View view) {
        ((HourlyFragment) tab(HourlyFragment.class)).onFilterChanged((CheckBox) view);
    }

    /** The alerts button and menu item: the alerts tab. */
    public void alerts(View view) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i) instanceof AlertsFragment) {
                showTab(i);
            }
        }
    }

    /** Back closes the current tab's filters first. */
    @Override
    public void onBackPressed() {
        ForecastSource tab = (ForecastSource) tabs.get(currentTab);
        if (tab.isFiltersOpen()) {
            tab.closeFilters();
        } else {
            super.onBackPressed();
        }
    }

    public String getLocationName() {
        return locationText.getText().toString();
    }

    /** Makes the tab pages, or finds them again after a restart, and puts their names on the strip. */
    private void addTabs() {
        LinearLayout strip = findViewById(R.id.tabStrip);
        for (int i = 0; i < TAB_CLASSES.length; i++) {
            Fragment tab = getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (tab == null) {
                tab = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), TAB_CLASSES[i].getName());
            }
            tabs.add(tab);
            final int index = i;
            Button button = new Button(this);
            button.setText(((ForecastSource) tabs.get(i)).getName());
            button.setTextSize(12);
            button.setAllCaps(false);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setOnClickListener(v -> {
                showTab(index);
                if (tabs.get(index) instanceof LocateFragment) {
                    ((ForecastSource) tabs.get(index)).load(null, false);
                }
            });
            strip.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void showTab(int index) {
        if (index >= tabs.size()) {
            return;
        }
        currentTab = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < tabs.size(); i++) {
            Fragment tab = tabs.get(i);
            if (!tab.isAdded()) {
                transaction.add(R.id.tabContent, tab, "tab" + i);
            }
            if (i == index) {
                transaction.show(tab);
            } else {
                transaction.hide(tab);
            }
        }
        transaction.commitNow();
        ((ForecastSource) tabs.get(index)).onVisible(location);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_TAB, currentTab);
        outState.putParcelable(STATE_LOCATION, location);
    }

    /** The forecast tab, which holds the stations that the station dialogs list and choose from. */
    public StationListDialog.StationProvider getStationProvider() {
        return (ForecastFragment) tab(ForecastFragment.class);
    }

    /** The retry button of the forecast tab's hazard card (android:onClick in hazards_loading). */
    public void retryHazards(View view) {
        ((ForecastFragment) tab(ForecastFragment.class)).retryHazards(view);
    }

    /** The current-conditions card's buttons (android:onClick): choose a station on a map or from a list. */
    public void moreStationsMap(View view) {
        ((ForecastFragment) tab(ForecastFragment.class)).showStationDialog();
    }

    public void moreStations(View view) {
        ((ForecastFragment) tab(ForecastFragment.class)).showDetailsDialog();
    }

    public void setRetryVisible(boolean visible) {
        retryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLocationName(String name) {
        locationText.setText(name);
    }

    @Override
    public void setDetails(String details) {
        detailsText.setText(details);
    }

    @Override
    public void setUpdateTime(String lastUpdated, ForecastSource source) {
        updateText.setText(lastUpdated);
    }

    @Override
    public void showMessage(String title, String text, int type) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    @Override
    public void setLoading(String tab, boolean loading) {
        updates.setUpdating(tab, loading);
        progress.setVisibility(updates.isUpdating() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isLoading(String tab) {
        return updates.isUpdating(tab);
    }

    @Override
    public boolean isLoading() {
        return updates.isUpdating();
    }

    @Override
    public void setRefreshAllowed(boolean allowed) {
        retryButton.setEnabled(allowed);
    }

    /** The locate page looks for the device only while no place is shown; its fix comes back through onLocated. */
    @Override
    public void load() {
        loadTabs(false);
    }

    @Override
    public void reload() {
        setRetryVisible(false);
        loadTabs(true);
    }

    private void loadTabs(boolean reload) {
        for (Fragment tab : tabs) {
            if (location == null || !(tab instanceof LocateFragment)) {
                ((ForecastSource) tab).load(location, reload);
            }
        }
    }

    /** Opens the add-location dialog over the locations page (also its "Add location" button). */
    @Override
    public void addLocation(View view) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i) instanceof LocationsFragment) {
                showTab(i);
                AddLocationDialog dialog = new AddLocationDialog();
                Bundle args = new Bundle();
                args.putParcelable("location", location);
                dialog.setArguments(args);
                dialog.setTargetFragment(tabs.get(i), 0);
                dialog.show(getSupportFragmentManager(), "addLocation");
            }
        }
    }

    @Override
    public void onLocated(Location location) {
        this.location = location;
        load();
        if (noteOpened == 0) {
            noteOpened = NoaaNoteHandler.openNote(this);
        }
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public LatLng[] getSavedLocations() {
        WLocation[] saved = LocationsFragment.getLocations(this);
        LatLng[] points = new LatLng[saved.length];
        for (int i = 0; i < saved.length; i++) {
            points[i] = new LatLng(saved[i].getLatitude(), saved[i].getLongitude());
        }
        return points;
    }

    /**
     * Public, so that the hazard chooser can report its cancel (252) as a finished download does.
     * Results of createPendingResult reach the activity: the map tab's hazard text (252) goes on
     * to the tabs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 422 && resultCode == RESULT_OK) {
            NoaaNoteHandler.handleNotificationIntent(data, this);
        }
        if (requestCode == 252) {
            for (Fragment tab : tabs) {
                tab.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The map tab's location permission (67) was asked on the activity; its answer goes on to the
     * tabs. The locate page's (42), once given, starts its locating again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 67) {
            for (Fragment tab : tabs) {
                tab.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        if (requestCode == 42 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((LocateFragment) tab(LocateFragment.class)).getGeo().startLocating();
        }
    }
}
