/*
 * Shows the forecast for a location, with a filter drawer whose display settings are stored in the
 * "forecastSettings" preferences. load() swaps in a fresh ForecastFragmentLoader and registers
 * runnables that redraw rows, update the header and finish the status. It shows a "Downloading
 * Forecast..." status, and isLoading() later reads that text. The header and view refresh steps
 * return early when the listener is gone or the current request is canceled. Checkboxes write
 * their preference, reconfigure the ForecastLayoutManager and may ask the activity to reload.
 * onSaveInstanceState and onActivityCreated carry the forecast, location, files and a
 * ForecastViewState across recreation.
 */
package com.solriria.weatherhere.forecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solriria.weatherhere.NoaaNoteHandler;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.util.CustomDrawerLayout;
import com.solriria.weatherhere.util.FileContainer;

import analytics.HelpSpinnerAdapter;
import api.ForecastFragmentLoader;
import app.dialogs.ForecastErrorDialog;
import app.dialogs.StationListDialog;
import app.dialogs.StationPickerMapDialog;
import app.nws.ObservationLoader;
import ui.DialogActivity;
import ui.ForecastSource;

import java.util.List;

public class ForecastFragment extends Fragment implements ForecastSource,
        StationListDialog.StationProvider {

    /**
     * Hosting activity, set in onAttach and cleared in onDetach; the null checks on it in the
     * runnables keep late loader callbacks from touching a detached fragment.
     */
    private DialogActivity listener;

    /**
     * Screen width in dp, after dividing by the font scale, below which the single-column
     * observations setting defaults to on.
     */
    public static int singleColumnWidth = 320;
    /**
     * When true in the free app, setupViews gives the forecast scroll view a small bottom padding.
     */
    public static boolean singleColumn = false;

    private LinearLayout statusLayout;
    private LinearLayout forecastLayout;
    private LinearLayout drawerPanel;
    private CustomDrawerLayout drawer;
    private TextView statusView;
    private ProgressBar progressView;

    private Spinner expandSpinner;
    private CheckBox hwoBox;
    private CheckBox discussionBox;
    private CheckBox altStationsBox;
    private CheckBox styleBox;
    private CheckBox showDateBox;
    private CheckBox brightTextBox;
    private CheckBox singleColumnBox;

    private SharedPreferences preferences;
    private ForecastLayoutManager forecastAdapter;
    /**
     * Forecast currently drawn; updateForecastView copies it from forecastRequest, load resets it
     * to null, and it is saved and restored with the instance state.
     */
    private Forecast forecast;
    /**
     * The runnables read this field rather than the loader that invoked them, so once load()
     * assigns a new loader they act on the new request.
     */
    private ForecastFragmentLoader forecastRequest;

    /**
     * Status text, progress visibility and expanded row captured in onSaveInstanceState and
     * re-applied in onActivityCreated.
     */
    private ForecastViewState viewState;

    /**
     * Pushes the location name and detail text to the activity; registered as the loader's
     * forecast callback and also run by downloadFinishedRunnable.
     */
    final Runnable updateHeaderRunnable = new Runnable(){
        public void run(){
            if(listener == null || forecastRequest.isCanceled()){
                return;
            }
            String locationName = forecastRequest.getLocation().getProvider();
            // Saved locations carry their name in the provider string after the "Saved" prefix,
            // e.g. provider "SavedHome" gives substring(5) = "Home"; other locations use the
            // forecast's own location name when present.
            if(locationName.startsWith("Saved")){
                locationName = locationName.substring(locationName.indexOf("Saved") + 5);
                listener.setLocationName(locationName);
            } else if(forecastRequest.getForecast() != null && forecastRequest.getForecast().getLocation() != null){
                listener.setLocationName(forecastRequest.getForecast().getLocation());
            }
            if(forecastRequest.getForecast() != null && forecastRequest.getForecast().getDetailText() != null){
                listener.setDetails(forecastRequest.getForecast().getDetailText());
            }
        }
    };

    /**
     * Redraws the rows from the current request; registered for the xml, alert and hazard parts
     * and, when their boxes are checked, HWO and discussion, so those parts redraw when the loader
     * runs them.
     */
    final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateForecastView();
        }
    };

    /**
     * Shared end step for both success and error. It resets the status text to "No Content", which
     * is what makes isLoading report false.
     */
    final Runnable downloadFinishedRunnable = new Runnable(){

        public void run(){
            if(listener == null){
                return;
            }
            Log.d("ForecastFragment", "download finished");
            updateForecastView();
            // A forecast without observations still gets a current-conditions row and icon from
            // the layout manager.
            if(forecast != null && !forecast.hasObservations()){
                forecastAdapter.addCurrentConditions();
                forecastAdapter.updateCurrentIcon();
            }
            updateHeaderRunnable.run();
            listener.setUpdateTime(forecastRequest.getLastUpdated(), ForecastFragment.this);
            listener.setLoading("forecast", false);
            statusView.setText("No Content");
            progressView.setVisibility(View.GONE);
            // Closing the drawer after every download also closes it when a filter change
            // triggered the reload.
            drawer.closeDrawer(drawerPanel);
        }
    };

    /**
     * Shows the retry control and error dialog only when no valid forecast was obtained. It then
     * finishes like a success and marks the request canceled, so the header and refresh steps
     * ignore any later callbacks from it.
     */
    final Runnable downloadErrorRunnable = new Runnable(){
        public void run(){
            if(getActivity() == null){
                return;
            }
            try {
                if(forecastRequest.getForecast() == null || !forecastRequest.getForecast().isValid() ){
                    ((WeatherActivity)getActivity()).setRetryVisible(true);
                    ForecastErrorDialog dialog = new ForecastErrorDialog();
                    dialog.newInstance(forecastRequest.getErrorMessage(), forecastRequest.getLocation());
                    dialog.show(getActivity().getSupportFragmentManager(),"error");
                    NoaaNoteHandler.openErrorNote((WeatherActivity)getActivity());
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            downloadFinishedRunnable.run();
            forecastRequest.setCanceled(true);
        }
    };

    /**
     * Binds the drawer controls, seeds each from its preference and registers listeners that
     * persist changes; returns early when no view exists. preferences must already be set, and the
     * listeners use forecastAdapter, which onActivityCreated builds right after this call.
     */
    private void setupViews(){
    	if(getView() == null){
    		return;
    	}
    	drawer = (CustomDrawerLayout) getView().findViewById(R.id.forecastDrawerLayout);
    	drawer.setFocusable(false);
        drawerPanel = (LinearLayout)getView().findViewById(R.id.forecastDrawer);
        expandSpinner = (Spinner)getView().findViewById(R.id.forecastExpandType);
        ArrayAdapter<String> adapter = new HelpSpinnerAdapter(getActivity(),
                R.layout.spinner_layout, new String[]{"  One at a time", "  All expanded", "  Manual select"}, "ROW EXPAND MODE", -1, -1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expandSpinner.setAdapter(adapter);
        expandSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any row selection is cleared before the mode changes; the stored position lets
                // onActivityCreated reselect it.
                forecastAdapter.clearSelection();

                // Positions follow the spinner labels: 0 one at a time, 1 all expanded, 2 manual
                // select.
                switch (position){
                    case 0:
                        forecastAdapter.setExpandMode(ForecastLayoutManager.ExpandMode.ONE);
                        break;
                    case 1:
                        forecastAdapter.setExpandMode(ForecastLayoutManager.ExpandMode.ALL);
                        break;
                    case 2:
                        forecastAdapter.setExpandMode(ForecastLayoutManager.ExpandMode.MANUAL);
                        break;
                }
                preferences.edit().putInt("expandTypePosition", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        hwoBox = (CheckBox)getView().findViewById(R.id.forecastHWO);
        hwoBox.setChecked(preferences.getBoolean("includeHWO", true));
        hwoBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the HWO choice reloads because load registers the HWO callback only
                // when this box is checked.
                preferences.edit().putBoolean("includeHWO", isChecked).apply();
                listener.load();
            }
        });

        discussionBox = (CheckBox)getView().findViewById(R.id.forecastDiscussion);
        discussionBox.setChecked(preferences.getBoolean("includeDiscussion", false));
        discussionBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("includeDiscussion", isChecked).apply();
                forecastAdapter.clearSelection();
                forecastAdapter.setShowDiscussion(isChecked);
                // Turning discussion on downloads again only when the loaded forecast lacks one;
                // turning it off just hides it through the layout manager.
                if(isChecked && forecast != null && !forecast.hasDiscussion()){
                    listener.load();
                }
            }
        });

        altStationsBox = (CheckBox)getView().findViewById(R.id.forecastAltStations);
        altStationsBox.setChecked(preferences.getBoolean("useAltStations", false));
        // The static StationLoader.useMesowest flag is set from the saved preference here and kept
        // in step with the box; a reload then applies the new station source.
        StationLoader.useMesowest = altStationsBox.isChecked();
        altStationsBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("useAltStations", isChecked).apply();
                StationLoader.useMesowest = isChecked;
                listener.load();
            }
        });

        styleBox = (CheckBox)getView().findViewById(R.id.forecastStyle);
        styleBox.setChecked(preferences.getBoolean("cardStyle", true));
        styleBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("cardStyle", isChecked).apply();
                forecastAdapter.clearSelection();
                // Card mode and alternating row backgrounds are opposite choices, so this one box
                // sets both.
                forecastAdapter.setCardMode(isChecked);
                forecastAdapter.setAlternateBackground(!isChecked);
            }
        });

        showDateBox = (CheckBox)getView().findViewById(R.id.forecastShowDate);
        showDateBox.setChecked(preferences.getBoolean("alwaysShowDate", false));
        showDateBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("alwaysShowDate", isChecked).apply();
                forecastAdapter.clearSelection();
                forecastAdapter.setShowTempRange(isChecked);
            }
        });

        brightTextBox = (CheckBox)getView().findViewById(R.id.forecastBrightText);
        brightTextBox.setChecked(preferences.getBoolean("brightText", false));
        brightTextBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("brightText", isChecked).apply();
                forecastAdapter.clearSelection();
                forecastAdapter.setDarkText(isChecked);
            }
        });

        // Width in dp divided by font scale, e.g. 720 px at density 2.0 and font scale 1.3 gives
        // 360 / 1.3 ≈ 277, below 320, so narrowScreen is true.
        float fontScale = getResources().getConfiguration().fontScale;
        float widthDP = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        widthDP = widthDP / fontScale;

        // default for the single column setting when the screen is narrow
        boolean narrowScreen;
        // The widthDP > 0 test keeps a zero width from counting as narrow.
        if(widthDP > 0 && widthDP < singleColumnWidth){
            narrowScreen = true;
        }
        else{
            narrowScreen = false;
        }
        Log.d("ForecastFragment", "setupViews: " + widthDP + ", " + narrowScreen);

        singleColumnBox = (CheckBox)getView().findViewById(R.id.forecastSingleColumnObservations);
        // The narrow-screen result is only the default; a stored singleColumnObs choice takes
        // precedence.
        singleColumnBox.setChecked(preferences.getBoolean("singleColumnObs", narrowScreen));
        singleColumnBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ignores changes not made by a press, so setChecked calls from code neither save
                // the preference nor trigger a reload.
                if(!buttonView.isPressed()){
                    return;
                }
                preferences.edit().putBoolean("singleColumnObs", isChecked).apply();
                forecastAdapter.setSingleColumnDetails(isChecked);
                listener.load();
            }
        });

        
        statusLayout = (LinearLayout)getView().findViewById(R.id.lStatusLayout);
        statusView = (TextView)getView().findViewById(R.id.lStatusView);
        progressView = (ProgressBar)getView().findViewById(R.id.lProgressView);
        forecastLayout = (LinearLayout)getView().findViewById(R.id.forecastLayout);
        
        // add padding if single column mode and free app
        if(WeatherApplication.isFree && singleColumn){
            View sv = getView().findViewById(R.id.forecastLayoutScrollView);
            // One dp of bottom padding converted to pixels with the display density.
            sv.setPadding(0, 0, 0, (int)(1.0f * getResources().getDisplayMetrics().density));
        }
    }

    /**
     * Copies the request's forecast into forecast and draws it; with no forecast it shows the
     * status area and hides the rows. The status area is hidden only once the forecast has days,
     * so partial results leave it showing.
     */
    private void updateForecastView(){
        if(listener == null || forecastRequest == null || forecastRequest.isCanceled()){
            return;
        }
        forecast = forecastRequest.getForecast();
        if(forecast == null){
            statusLayout.setVisibility(View.VISIBLE);
            if(forecastAdapter != null) {
                forecastAdapter.setHidden(true);
            }
            return;
        }
        forecastAdapter.setHidden(false);
        if(forecast.hasDays()){
            statusLayout.setVisibility(View.GONE);
        }
        forecastAdapter.updateForecast(forecast, forecastRequest.getLocation());
    }

    public void showStationDialog(){
        Bundle args = new Bundle();
        // The station name is passed only when observations exist; the location is null when there
        // is no request yet.
        args.putString("currentStation", forecast != null && forecast.getObservations() != null ?
                forecast.getStation().getName() : null);
        args.putParcelable("currentLocation", forecastRequest != null ? forecastRequest.getLocation() : null);
        StationPickerMapDialog dialog = new StationPickerMapDialog();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), null);
    }

    public void clearForecast(){
        if(forecastAdapter != null){
            forecastAdapter.clear();
        }
    }

    /**
     * Same arguments as showStationDialog, for the list dialog instead of the map picker.
     */
    public void showDetailsDialog(){
        Bundle args = new Bundle();
        args.putString("currentStation", forecast != null && forecast.getObservations() != null ?
                forecast.getStation().getName() : null);
        args.putParcelable("currentLocation", forecastRequest != null ? forecastRequest.getLocation() : null);
        StationListDialog dialog = new StationListDialog();
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), null);
    }

    /**
     * Reloads when the given location differs from the request's, or when the last attempt left no
     * forecast for a reason other than no internet connection. Otherwise, while nothing is
     * loading, refresh is allowed only when no valid forecast is held.
     */
    @Override
    public void onVisible(Location location){
        Log.d("ForecastFragment", "calling ForecastFragment.onVisible");
        if(listener == null || location == null || forecastRequest == null){
            return;
        }
        if(!forecastRequest.getLastUpdated().equals("N/A")) {
            listener.setUpdateTime(forecastRequest.getLastUpdated(), this);
        }
        if(!GeoLocator.isSameLocation(forecastRequest.getLocation(), location)) {
            listener.load();
        }
        else if(forecast == null && forecastRequest.getErrorMessage() != null && !forecastRequest.getErrorMessage().contains("No internet connection available")){
            listener.load();
        }
        else if(!listener.isLoading()){
            listener.setRefreshAllowed(forecastRequest.getForecast() == null || !forecastRequest.getForecast().isValid());
        }
    }

    /**
     * Loading is inferred from the status text: only the text set by load counts, and before the
     * view exists this reports false.
     */
    @Override
    public boolean isLoading(){
    	if(statusView == null){
    		return false;
    	}
        return statusView.getText().toString().equals("Downloading Forecast...");
    }

    /**
     * Cancels the request so the header and view refresh steps skip its later results, then shows
     * the idle status. Needs the view, as statusView is used unchecked.
     */
    @Override
    public void setNoContent(){
        Log.d("ForecastFragment", "forecast fragment - stopLoading()");
        if(forecastRequest != null){ forecastRequest.setCanceled(true); }
        statusView.setText("No Content");
        progressView.setVisibility(View.GONE);
        listener.setLoading("forecast", false);
    }

    /**
     * Before the view exists the request is stored as a "setSearching" argument, which
     * onActivityCreated replays and removes.
     */
    @Override
    public void setSearching(){
        if(statusView == null){
            Bundle args = getArguments();
            if(args == null){
                args = new Bundle();
                args.putBoolean("setSearching", true);
                setArguments(args);
            }
            else{
                args.putBoolean("setSearching", true);
            }
            return;
        }
        statusView.setText("Searching for Location...");
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeFilters(){
        if(drawer != null && drawerPanel != null) {
            drawer.closeDrawer(drawerPanel);
        }
    }
    
    /**
     * Order matters: preferences before setupViews, setupViews before the layout manager is built
     * on forecastLayout, and the manager configured from the checkboxes before any forecast is
     * drawn. The manager and loader are created only when null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        Log.d("ForecastFragment", "onActivityCreated() called");
        setRetainInstance(false);
        preferences = getActivity().getSharedPreferences("forecastSettings", 0);
        setupViews();
        
        if(forecastAdapter == null) {
            forecastAdapter = new ForecastLayoutManager(forecastLayout, getActivity());
        }
        // Reapplies the saved expand mode position, defaulting to 0, one at a time.
        expandSpinner.setSelection(preferences.getInt("expandTypePosition", 0), false);
        forecastAdapter.setShowDiscussion(discussionBox.isChecked());
        forecastAdapter.setCardMode(styleBox.isChecked());
        forecastAdapter.setAlternateBackground(!styleBox.isChecked());
        forecastAdapter.setShowTempRange(showDateBox.isChecked());
        forecastAdapter.setDarkText(brightTextBox.isChecked());
        forecastAdapter.setSingleColumnDetails(singleColumnBox.isChecked());
        if(forecastRequest == null){
            forecastRequest = new ForecastFragmentLoader();
        }
        if(savedInstanceState != null){
            Log.d("ForecastFragment", "recreate forecast fragment");
            viewState = savedInstanceState.getParcelable("viewState");
            forecast = savedInstanceState.getParcelable("forecast");
            Location savedLocation = savedInstanceState.getParcelable("location");
            forecastRequest.setFileContainer((FileContainer) savedInstanceState.getParcelable("files"));
            // The saved forecast goes into the loader only when both it and its location were
            // saved, so updateForecastView below can draw it without a download.
            if(forecast != null && savedLocation != null) {
                forecastRequest.setLocation(savedLocation);
                forecastRequest.setForecast(forecast);
                if (forecast.hasDays()) {
                    statusLayout.setVisibility(View.GONE);
                }
            }
        }
        else{
            Log.d("ForecastFragment", "not recreating forecast fragment");
        }
        // Restoring the status text here must come before the isLoading check below, which
        // reads that text.
        if(viewState != null){
            statusView.setText(viewState.statusText);
            progressView.setVisibility(viewState.progressVisibility);
        }
        Bundle args = getArguments();
        if(args != null && getArguments().containsKey("setSearching")){
            setSearching();
            args.remove("setSearching");
        }
        // loadOnCreate asks the activity to load; otherwise a download interrupted by recreation,
        // detected by the restored "Downloading Forecast..." text, restarts at the saved location.
        if(args != null && args.containsKey("loadOnCreate")) {
            listener.load();
            args.remove("loadOnCreate");
        }
        else if(savedInstanceState != null && isLoading()){
            load((Location)savedInstanceState.getParcelable("location"), false);
        }
        updateForecastView();
        // The expanded row is restored only after updateForecastView has drawn the rows.
        if(viewState != null){
            if(viewState.expanded){
                forecastAdapter.expandCurrent();
            }
            forecastAdapter.expandRow(viewState.scrollPosition);
        }
    }
    
    /**
     * Fails fast with a ClassCastException when the host is not a DialogActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    	try {
			listener = (DialogActivity)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement ContentListener");
		}
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
        
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forecast, container, false);
    }
    
    
    /**
     * Clears the activity's forecast loading flag and cancels the request so later header and
     * refresh callbacks skip their work.
     */
    @Override
    public void onDestroy() {
        Log.d("ForecastFragment", "onDestroy() called");

        if(listener != null){listener.setLoading("forecast", false);}
        if(forecastRequest != null) {
            forecastRequest.setCanceled(true);
        }
        super.onDestroy();
    }

    /**
     * Saves the status text and progress so an interrupted download can be detected and restarted,
     * plus forecast, files and location for onActivityCreated. Needs the view, since statusView is
     * read unchecked.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        viewState = new ForecastViewState();
        viewState.statusText = statusView.getText().toString();
        viewState.progressVisibility = progressView.getVisibility();
        if(forecastAdapter != null){
            viewState.expanded = forecastAdapter.isSelectedExpanded();
            viewState.scrollPosition = forecastAdapter.indexOfExpandedRow();
        }
        outState.putParcelable("viewState", viewState);
        outState.putParcelable("forecast", forecast);
        if(forecastRequest != null) {
            outState.putParcelable("files", forecastRequest.getFileContainer());
            outState.putParcelable("location", forecastRequest.getLocation());
        }
    }

    /**
     * A null location does nothing. Otherwise it shows the downloading status that makes isLoading
     * true, clears and hides the rows, and starts a new loader whose runnables all read the new
     * forecastRequest.
     */
    @Override
    public void load(Location location, boolean reload) {
        Log.d("ForecastFragment", "load() called with: location = [" + location + "]");
        if(location == null){
            return;
        }
        listener.setLoading("forecast", true);
        statusLayout.setVisibility(View.VISIBLE);
        statusView.setText("Downloading Forecast...");
        progressView.setVisibility(View.VISIBLE);
        forecast = null;
        forecastAdapter.setHidden(true);
        forecastAdapter.clear();
        forecastAdapter.prefillRowCache();
        forecastRequest = new ForecastFragmentLoader();
        forecastRequest.setForecastCallback(updateHeaderRunnable);
        forecastRequest.setXmlCallback(refreshRunnable);
        // Observations get no per-part redraw; downloadFinishedRunnable adds a current-conditions
        // row when none arrived.
        forecastRequest.setObservationCallback(ForecastFragmentLoader.NO_OP);
        forecastRequest.setAlertCallback(refreshRunnable);
        forecastRequest.setHazardsCallback(refreshRunnable);
        // HWO and discussion callbacks are registered only when their boxes are checked, which is
        // why toggling those boxes reloads.
        if(hwoBox.isChecked()){
            forecastRequest.setHwoCallback(refreshRunnable);
        }
        if(discussionBox.isChecked()){
            forecastRequest.setDiscussionCallback(refreshRunnable);
        }
        forecastRequest.loadForecast(location, downloadFinishedRunnable, downloadErrorRunnable, getActivity());
        Icon.setPoolEnabled(true);
        Icon.initResources(getActivity());
    }

    @Override
    public void toggleFilters(){
        if(drawer.isDrawerOpen(drawerPanel)){
            drawer.closeDrawer(drawerPanel);
        }
        else{
            drawer.openDrawer(drawerPanel);
        }
    }

    /**
     * Fetches hazards again with a separate loader, with HWO off, at the current location, and
     * merges them into the shown forecast while leaving forecastRequest untouched. forecast must
     * be non-null. It is redrawn as not loaded and not cached until the callback sets both again.
     */
    public void retryHazards(View view){
        if(forecastRequest == null || getView() == null){
            return;
        }
        getView().findViewById(R.id.hazardProgress).setVisibility(View.VISIBLE);
        view.setVisibility(View.GONE);
        final ForecastFragmentLoader loader = new ForecastFragmentLoader();
        loader.setHwoEnabled(false);
        loader.setHazardsCallback(new Runnable() {
            @Override
            public void run() {
                if(loader.getForecast().hasHazards()) {
                    forecast.setHazards(loader.getForecast().getHazards());
                }
                forecast.setCached(loader.getForecast().isCached());
                forecast.setLoaded(true);
                forecastAdapter.updateForecast(forecast, forecastRequest.getLocation());
            }
        });
        forecast.setLoaded(false);
        forecast.setCached(false);
        forecastAdapter.updateForecast(forecast, forecastRequest.getLocation());
        loader.loadForecast(forecastRequest.getLocation(), ForecastFragmentLoader.NO_OP,
                ForecastFragmentLoader.NO_OP, getActivity());
    }

    /**
     * Switches the forecast's station, rebuilds the rows and stores the choice for this location
     * through ObservationLoader; requires a forecast to be held.
     */
    @Override
    public void selectStation(Station station) {
        forecast.setStation(station);
        clearForecast();
        updateForecastView();
        ObservationLoader.saveStationChoice(station.getName(), forecastRequest.getLocation(), getActivity());
    }

    public Forecast getForecast(){
        return forecast;
    }

    @Override
    public boolean isFiltersOpen(){
        return drawer.isDrawerVisible(drawerPanel);
    }

    @Override
    public String getName() {
        return "forecast";
    }

    /**
     * Returns null when no forecast is held.
     */
    @Override
    public List<Station> getStations() {
        return forecast == null ? null : forecast.getStations();
    }
}
