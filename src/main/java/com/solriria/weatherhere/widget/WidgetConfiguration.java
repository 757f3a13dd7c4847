/*
 * Widget setup screen. onCreate reads the widget id, works out which provider class the widget
 * belongs to, and calls loadSettings, which fills the form from the launching intent's extras or
 * from defaults. The location and colour pickers report back through the listener callbacks, which
 * set selectedLocation and the colour panel. configurationComplete first requests location
 * permissions when an automatic location source is chosen; it then reaches completeConfiguration
 * either directly or through onRequestPermissionsResult. completeConfiguration writes the choices
 * to the appWidget preferences under keys prefixed with the widget id, sets RESULT_OK with that id
 * and starts the first update.
 */
package com.solriria.weatherhere.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.location.LocationsFragment;
import com.solriria.weatherhere.model.WLocation;

import analytics.Analytics;

import app.bootstrap.AppBootstrap;
import app.bootstrap.WidgetLoader;

import app.dialogs.ColorPickerDialog;
import app.dialogs.LocationPickerDialog;

import net.margaritov.preference.colorpicker.ColorPickerPanelView;

public class WidgetConfiguration extends FragmentActivity implements LocationPickerDialog.LocationPickerListener, ColorPickerDialog.OnColorSelectedListener {
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no extras, which makes onCreate
     * call finish. It also prefixes every preference key that saveSettings writes.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Null until the picker returns a choice or completeConfiguration rebuilds it from stored
     * preferences; it is kept across recreation through onSaveInstanceState.
     */
    private WLocation selectedLocation;
    /**
     * Saved locations loaded in onCreate. Index i here matches entry i of getLocationNames and the
     * index passed to onLocationChosen.
     */
    private WLocation[] locations;
    /**
     * The widget's provider class, or AppBootstrap.class for widgets that AppBootstrap handles. It
     * stays null if the provider's class name cannot be loaded, and completeConfiguration
     * instantiates it to get the layout and size.
     */
    private Class<?> providerClass;
    private RadioButton autoLocateRadio;
    private RadioButton useAppLocationRadio;
    private RadioButton savedLocationRadio;
    private CheckBox useShortNameCheck;
    private Spinner intervalSpinner;
    /**
     * The theme radios are looked up only for AppBootstrap-handled widgets below Android S;
     * otherwise they stay null, and saveSettings reads them only under that same condition.
     */
    private RadioButton lightThemeRadio;
    private RadioButton darkThemeRadio;
    private ColorPickerPanelView colorPanel;
    private Spinner unitsSpinner;
    private Spinner speedUnitsSpinner;
    private Spinner lengthUnitsSpinner;
    /**
     * These fields are set only for AppBootstrap-handled widgets on Android S and later;
     * saveSettings reads those checkboxes by view id, not through these fields.
     */
    private CheckBox conditionsCheck;
    private CheckBox temperatureCheck;
    private CheckBox windCheck;
    private CheckBox humidityCheck;
    private CheckBox dewpointCheck;
    private CheckBox pressureCheck;
    private CheckBox sunCheck;
    private CheckBox stationCheck;
    private CheckBox stationUpdatedCheck;

    /**
     * Requests whichever of fine and background location is missing, always with request code 42,
     * which onRequestPermissionsResult checks. Below Android Q background location counts as
     * granted, so only fine location can be requested there. Example: on Q with fine granted and
     * background denied, only ACCESS_BACKGROUND_LOCATION is requested. If both are already held,
     * no request is made.
     */
    @SuppressLint("InlinedApi")
    private void requestLocationPermissions() {
        boolean hasFineLoc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasBackgroundLoc = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            hasBackgroundLoc = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasFineLoc && !hasBackgroundLoc) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 42);
        } else if (!hasFineLoc) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 42);
        } else if (!hasBackgroundLoc) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 42);
        }
    }

    /**
     * Writes the form to the private appWidget preferences, with each key prefixed by the widget
     * id and a dot so several widgets keep separate settings; for example, widget 7 stores its
     * interval under 7.interval. loadSettings must have bound the view fields first.
     */
    private void saveSettings() {
        SharedPreferences prefs = getSharedPreferences("appWidget", MODE_PRIVATE);

        Editor edit = prefs.edit();

        // store location information
        if (autoLocateRadio.isChecked()) {
            // These locationType strings are the same ones loadSettings matches: geoLocate,
            // useAppLocation and saved.
            edit.putString(widgetId + ".locationType", "geoLocate");
        } else if (useAppLocationRadio.isChecked()) {
            edit.putString(widgetId + ".locationType", "useAppLocation");
        } else {
            // If the saved option is chosen but no location is set, no locationType, lat, lon or
            // name is written, so any earlier values for this widget remain.
            if (selectedLocation != null) {
                edit.putString(widgetId + ".locationType", "saved");
                // Coordinates are stored as strings by concatenation; completeConfiguration parses
                // them back with Double.parseDouble.
                edit.putString(widgetId + ".lat", "" + selectedLocation.getLatitude());
                edit.putString(widgetId + ".lon", "" + selectedLocation.getLongitude());
                edit.putString(widgetId + ".name", selectedLocation.getDisplayName());
            }
        }

        // update settings
        edit.putBoolean(widgetId + ".useShortName", useShortNameCheck.isChecked());
        // The stored interval is the updateIntervalValues entry at the spinner's position, so that
        // array needs an entry for every spinner position, in the same order.
        int intervalValues[] = getResources().getIntArray(R.array.updateIntervalValues);
        edit.putInt(widgetId + ".interval", intervalValues[intervalSpinner.getSelectedItemPosition()]);

        edit.putInt(widgetId + ".color", colorPanel.getColor());

        // Only AppBootstrap-handled widgets get the extra settings: observation flags on Android S
        // and later, and a theme below S. If neither theme radio is checked, no theme key is
        // written.
        if (AppBootstrap.handlesWidget(widgetId)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                edit.putBoolean(widgetId + ".obsConditions", ((CheckBox) findViewById(R.id.obsConditions)).isChecked());
                edit.putBoolean(widgetId + ".obsTemp", ((CheckBox) findViewById(R.id.obsTemp)).isChecked());
                edit.putBoolean(widgetId + ".obsWind", ((CheckBox) findViewById(R.id.obsWind)).isChecked());
                edit.putBoolean(widgetId + ".obsHumidity", ((CheckBox) findViewById(R.id.obsHumidity)).isChecked());
                edit.putBoolean(widgetId + ".obsDewpoint", ((CheckBox) findViewById(R.id.obsDewpoint)).isChecked());
                edit.putBoolean(widgetId + ".obsPressure", ((CheckBox) findViewById(R.id.obsPressure)).isChecked());
                edit.putBoolean(widgetId + ".obsSun", ((CheckBox) findViewById(R.id.obsSun)).isChecked());
                edit.putBoolean(widgetId + ".obsStation", ((CheckBox) findViewById(R.id.obsStation)).isChecked());
                edit.putBoolean(widgetId + ".obsStationUpdated", ((CheckBox) findViewById(R.id.obsStationUpdated)).isChecked());
            } else {
                if (darkThemeRadio.isChecked()) {
                    edit.putString(widgetId + ".theme", "dark");
                } else if (lightThemeRadio.isChecked()) {
                    edit.putString(widgetId + ".theme", "light");
                }
            }
        }

        // The casts assume each spinner holds String items; the stored strings are the same ones
        // loadSettings compares when it picks a selection.
        edit.putString(widgetId + ".units", (String) unitsSpinner.getSelectedItem());
        edit.putString(widgetId + ".speedUnits", (String) speedUnitsSpinner.getSelectedItem());
        edit.putString(widgetId + ".lengthUnits", (String) lengthUnitsSpinner.getSelectedItem());
        // The reconfigure choice is read straight from its view, since it has no field.
        RadioButton reconfigureRadio = (RadioButton) findViewById(R.id.widgetReconfigure);
        boolean reconfigure = reconfigureRadio.isChecked();
        edit.putBoolean(widgetId + ".reconfigure", reconfigure);
        // commit writes synchronously, so the settings are stored before completeConfiguration
        // queues the update.
        edit.commit();
    }

    /**
     * Binds the form fields, sets their starting state from the launching intent's extras, using
     * defaults where a key is absent, and installs the click handlers. Keys are read here without
     * the widget id prefix.
     */
    private void loadSettings() {
        Bundle prefs = getIntent().getExtras();

        // AppBootstrap-handled widgets hide the colour row and show either observation checkboxes
        // (Android S and later) or a theme choice (older versions).
        boolean isForecast = AppBootstrap.handlesWidget(widgetId);
        if (isForecast) {
            TextView selectText = (TextView) findViewById(R.id.widgetColorSelectText);
            findViewById(R.id.widgetColorSelectlayout).setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                selectText.setText("Observations");
                findViewById(R.id.touchActionText).setVisibility(View.GONE);
                findViewById(R.id.radioGroupConfigLaunch).setVisibility(View.GONE);
                findViewById(R.id.radioObservations).setVisibility(View.VISIBLE);

                // Defaults when an extra is absent: temperature, wind, humidity, station and
                // station-updated are on; conditions, dewpoint, pressure and sun are off.
                conditionsCheck = (CheckBox) findViewById(R.id.obsConditions);
                conditionsCheck.setChecked(prefs.getBoolean("obsConditions", false));

                temperatureCheck = (CheckBox) findViewById(R.id.obsTemp);
                temperatureCheck.setChecked(prefs.getBoolean("obsTemp", true));

                windCheck = (CheckBox) findViewById(R.id.obsWind);
                windCheck.setChecked(prefs.getBoolean("obsWind", true));

                humidityCheck = (CheckBox) findViewById(R.id.obsHumidity);
                humidityCheck.setChecked(prefs.getBoolean("obsHumidity", true));

                dewpointCheck = (CheckBox) findViewById(R.id.obsDewpoint);
                dewpointCheck.setChecked(prefs.getBoolean("obsDewpoint", false));

                pressureCheck = (CheckBox) findViewById(R.id.obsPressure);
                pressureCheck.setChecked(prefs.getBoolean("obsPressure", false));

                sunCheck = (CheckBox) findViewById(R.id.obsSun);
                sunCheck.setChecked(prefs.getBoolean("obsSun", false));

                stationCheck = (CheckBox) findViewById(R.id.obsStation);
                stationCheck.setChecked(prefs.getBoolean("obsStation", true));

                stationUpdatedCheck = (CheckBox) findViewById(R.id.obsStationUpdated);
                stationUpdatedCheck.setChecked(prefs.getBoolean("obsStationUpdated", true));
            } else {
                selectText.setText("Theme");
                findViewById(R.id.radioTheme).setVisibility(View.VISIBLE);
                lightThemeRadio = (RadioButton) findViewById(R.id.widgetThemeLight);
                darkThemeRadio = (RadioButton) findViewById(R.id.widgetThemeDark);
                String theme = prefs.getString("theme");
                // With no stored theme, Lollipop and later start on light and older versions on
                // dark. A value other than light or dark leaves both radios unchecked.
                if (theme == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        lightThemeRadio.setChecked(true);
                    } else {
                        darkThemeRadio.setChecked(true);
                    }
                } else {
                    if (theme.equals("light")) {
                        lightThemeRadio.setChecked(true);
                    } else if (theme.equals("dark")) {
                        darkThemeRadio.setChecked(true);
                    }
                }
            }
        }

        autoLocateRadio = (RadioButton) findViewById(R.id.widgetAutoLocate);
        useAppLocationRadio = (RadioButton) findViewById(R.id.widgetUseApp);
        savedLocationRadio = (RadioButton) findViewById(R.id.widgetUseSaved);

        // Location type defaults to geoLocate; an unrecognised value leaves all three radios
        // unchecked.
        String locationType = prefs.getString("locationType") == null ? "geoLocate" : prefs.getString("locationType");
        if (locationType.equals("geoLocate")) {
            autoLocateRadio.setChecked(true);
        } else if (locationType.equals("useAppLocation")) {
            useAppLocationRadio.setChecked(true);
        } else if (locationType.equals("saved")) {
            savedLocationRadio.setChecked(true);
        }
        // Each click opens the picker, even when the option is already checked; the result comes
        // back through onLocationChosen or onPickerCancelled.
        savedLocationRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LocationPickerDialog dialog = new LocationPickerDialog();
                dialog.show(getSupportFragmentManager(), null);
            }
        });

        useShortNameCheck = (CheckBox) findViewById(R.id.widgetUseShortName);
        // The Small provider has no short-name option, so the box is hidden; otherwise it is set
        // only when the extra is present and keeps its layout default when it is not.
        if (providerClass == WeatherAppWidgetProviderSmall.class) {
            useShortNameCheck.setVisibility(View.GONE);
        } else if (prefs.containsKey("useShortName")) {
            useShortNameCheck.setChecked(prefs.getBoolean("useShortName"));
        }

        intervalSpinner = (Spinner) findViewById(R.id.widgetInterval);
        int intervalValues[] = getResources().getIntArray(R.array.updateIntervalValues);
        // Selects the first spinner entry whose value equals the stored interval, or 3600000 if
        // none is stored; if no entry matches, the spinner keeps its initial selection.
        int intervalDefault = prefs.getInt("interval", 3600000);
        for (int index = 0; index < intervalValues.length; index++) {
            if (intervalValues[index] == intervalDefault) {
                intervalSpinner.setSelection(index);
                break;
            }
        }

        colorPanel = (ColorPickerPanelView) findViewById(R.id.current_color_panel);
        colorPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts from the current colour with alpha editing enabled, and the
                // chosen colour comes back through onColorSelected.
                final ColorPickerDialog dialog = new ColorPickerDialog();
                dialog.setColor(colorPanel.getColor());
                dialog.setShowAlpha(true);
                dialog.show(getSupportFragmentManager(), null);
            }
        });

        Button resetColor = (Button) findViewById(R.id.widgetResetColor);
        resetColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                colorPanel.setColor(getResources().getColor(R.color.app_bg_75p_alt));
            }
        });
        // The reset button and a missing color extra both fall back to the app_bg_75p_alt colour
        // resource.
        int color = prefs.getInt("color", getResources().getColor(R.color.app_bg_75p_alt));
        colorPanel.setColor(color);

        unitsSpinner = (Spinner) findViewById(R.id.widgetUnits);
        // These loops have no break, so if a string appears twice the last matching position wins;
        // a string with no match leaves the spinner unchanged. Defaults are Fahrenheit, Mph and
        // US.
        String units = prefs.getString("units") == null ? "Fahrenheit" : prefs.getString("units");
        for (int i = 0; i < unitsSpinner.getCount(); i++) {
            if (unitsSpinner.getItemAtPosition(i).equals(units)) {
                unitsSpinner.setSelection(i);
            }
        }

        speedUnitsSpinner = (Spinner) findViewById(R.id.widgetSpeedUnits);
        String speedUnits = prefs.getString("unitsS") == null ? "Mph" : prefs.getString("unitsS");
        for (int i = 0; i < speedUnitsSpinner.getCount(); i++) {
            if (speedUnitsSpinner.getItemAtPosition(i).equals(speedUnits)) {
                speedUnitsSpinner.setSelection(i);
            }
        }

        lengthUnitsSpinner = (Spinner) findViewById(R.id.widgetLengthUnits);
        String lengthUnits = prefs.getString("unitsL") == null ? "US" : prefs.getString("unitsL");
        for (int i = 0; i < lengthUnitsSpinner.getCount(); i++) {
            if (lengthUnitsSpinner.getItemAtPosition(i).equals(lengthUnits)) {
                lengthUnitsSpinner.setSelection(i);
            }
        }
    }

    /**
     * Repairs a missing saved location, stores the settings, reports success, starts the first
     * update and closes the activity. onWidgetConfigured runs before saveSettings, and
     * saveSettings commits before the update is queued.
     */
    public void completeConfiguration() {
        Log.d("WidgetConfiguration", "id: " + widgetId);
        // The saved option is checked but nothing was picked this session, so the location is
        // rebuilt from earlier preferences. Missing lat or lon parse as 0 and a missing name gives
        // null, so a widget never saved before gets 0,0.
        if (savedLocationRadio.isChecked() && (selectedLocation == null)) {
            // location must not have been set already, update selected location
            SharedPreferences prefs = getSharedPreferences("appWidget", MODE_PRIVATE);
            double lat = Double.parseDouble(prefs.getString(widgetId + ".lat", "0"));
            double lon = Double.parseDouble(prefs.getString(widgetId + ".lon", "0"));
            String name = prefs.getString(widgetId + ".name", null);

            selectedLocation = new WLocation(lat, lon, name, null);
        }

        // extra setup for widgets handled by AppBootstrap
        if (AppBootstrap.handlesWidget(widgetId)) {
            AppBootstrap.onWidgetConfigured(this);
        }
        saveSettings();
        // set result for launch
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, intent);
        // call update service
        int layout = -1;
        int width = -1;
        int height = -1;
        try {
            // The instance exists only to report its layout and default size; newInstance needs an
            // accessible no-argument constructor, otherwise IllegalAccessException or
            // InstantiationException is thrown.
            BaseWeatherWidgetProvider provider = (BaseWeatherWidgetProvider) providerClass.newInstance();
            width = provider.getDefaultWidth();
            height = provider.getDefaultHeight();
            layout = provider.getLayoutId();
        } catch (InstantiationException e) {
            e.printStackTrace();
            finish();
        } catch (IllegalAccessException e) {
            finish();
            e.printStackTrace();
        }
        // The update intent carries the widget id, the layout and the size.
        Intent updateIntent = new Intent(this, WidgetUpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("layoutId", layout)
                .putExtra("width", width).putExtra("height", height);

        // Android M and later schedule the update as a job; older versions enable
        // NetworkStateReceiver and start WidgetUpdateService directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WidgetUpdateJobService.scheduleWidgetUpdate(updateIntent, this);
        } else {
            // Enable network checker
            ComponentName networkStateReceiver = new ComponentName(this, NetworkStateReceiver.class);
            PackageManager mPackageManager = getPackageManager();
            // Enable our receiver
            mPackageManager.setComponentEnabledSetting(networkStateReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            startService(updateIntent);
        }
        // The widget id is passed as the variant string.
        Analytics.logSelectContentVariant("WidgetConfiguration", "widget", "add", "" + widgetId);
        // complete
        finish();
    }

    /**
     * Returns display names in the same order as locations, so the index given to onLocationChosen
     * picks the matching WLocation. Returns null when locations is null.
     */
    @Override
    public String[] getLocationNames() {
        if (locations == null)
            return null;

        String[] ret = new String[locations.length];
        for (int index = 0; index < locations.length; index++) {
            ret[index] = locations[index].getDisplayName();
        }
        return ret;
    }

    /**
     * Auto-locate and app location both need full location access; without it, permissions are
     * requested and completion waits for onRequestPermissionsResult. A saved location completes at
     * once.
     */
    public void configurationComplete(View v) {
        if ((autoLocateRadio.isChecked() || useAppLocationRadio.isChecked()) && !hasFullLocationAccess()) {
            Log.d("WidgetConfiguration", "configurationComplete: need location permission first");
            requestLocationPermissions();
        } else {
            completeConfiguration();
        }
    }

    /**
     * True only when WidgetLoader reports exactly FULL_LOCATION_ACCESS.
     */
    private boolean hasFullLocationAccess() {
        return WidgetLoader.getLocationPermission(this).equals("FULL_LOCATION_ACCESS");
    }

    /**
     * Leaves the RESULT_CANCELED result set in onCreate in place.
     */
    public void cancel(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // id of widget that is currently being configured
        // default to invalid if not found
        if (getIntent().getExtras() != null) {
            widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // failsafe to make sure something is configured
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // if something in this activity is cancelled, this will send back widgetId so the widget can be removed if not yet configured
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

        // setup view
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView; the platform throws if a window
        // feature is requested after the content is set.
        setContentView(R.layout.appwidget_config);

        // determine the type of widget that is being configured
        String providerName;
        // AppBootstrap-handled widgets use AppBootstrap.class; others load the provider's class by
        // name. A null AppWidgetProviderInfo ends the activity here, before any views are loaded.
        if (AppBootstrap.handlesWidget(widgetId)) {
            providerClass = AppBootstrap.class;
        } else {

            AppWidgetProviderInfo providerInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
            if (providerInfo == null) {
                finish();
                return;
            }
            providerName = providerInfo.provider.getClassName();

            try {
                providerClass = Class.forName(providerName);
            } catch (ClassNotFoundException e) {
                // On failure providerClass stays null.
                e.printStackTrace();
            }
        }
        // Loaded before loadSettings so the picker and onLocationChosen have data to index.
        locations = LocationsFragment.getLocations(this);

        // Restores a location picked before recreation; loadSettings runs afterwards.
        if (savedInstanceState != null) {
            selectedLocation = savedInstanceState.getParcelable("selectedLocation");
        }
        // load old settings if any
        loadSettings();
    }

    /**
     * Completes configuration unless this is the code-42 request, auto-locate is selected, and
     * fine or background location was denied; in that case a toast is shown and the form stays
     * open. With app location selected, a denial does not block completion. Example: with
     * auto-locate and a denied FINE result the toast appears, but the same denial with app
     * location selected still completes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 42 && autoLocateRadio.isChecked() && permissions.length > 0) {
            // grantResults is indexed in step with permissions, as the platform delivers them.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[i].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        Toast.makeText(this, "Location permission required for auto locate", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        }
        completeConfiguration();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // put selected location into bundle to save across rotations
        outState.putParcelable("selectedLocation", selectedLocation);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLocationChosen(int index) {
        // This only sets the field; saveSettings stores the location when configuration completes.
        selectedLocation = locations[index];
    }

    @Override
    public void onColorSelected(int color) {
        // This is the same view as colorPanel; the new colour is stored when configuration
        // completes.
        ColorPickerPanelView panel = (ColorPickerPanelView) findViewById(R.id.current_color_panel);
        panel.setColor(color);
    }

    @Override
    public void onPickerCancelled() {
        // user canceled the location select dialog
        // select the first option if no location has been selected yet, otherwise do nothing
        if (selectedLocation == null) {
            // Auto-locate is also the default that loadSettings picks when no location type is
            // stored.
            autoLocateRadio.setChecked(true);
        }
    }
}
