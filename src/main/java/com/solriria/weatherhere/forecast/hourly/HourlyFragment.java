package com.solriria.weatherhere.forecast.hourly;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solriria.weatherhere.ContentFragment;
import com.solriria.weatherhere.ContentListener;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.forecast.Day;
import com.solriria.weatherhere.forecast.Forecast;
import com.solriria.weatherhere.forecast.ForecastLoader;
import com.solriria.weatherhere.radar.RadarFragment;
import com.solriria.weatherhere.util.Analytics;
import com.solriria.weatherhere.util.DrawerLayout;
import com.solriria.weatherhere.util.TimeFormater;
import com.solriria.weatherhere.util.Timer;

import java.text.DecimalFormat;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;

public class HourlyFragment extends Fragment implements ContentFragment {

    /**
     * Shared by all instances and 0 until updateFontSize runs. Every text size is 14 or 26 times
     * this value.
     */
    private static float FONT_MOD = 0; // font size modifier, depends on screen density & large fonts option
    private HourlyLoader loader;
    private Hours hours;
    private XYMultipleSeriesDataset mainDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer mainRenderer = new XYMultipleSeriesRenderer();
    private XYMultipleSeriesDataset rainDataset = new XYMultipleSeriesDataset();
    private XYMultipleSeriesRenderer rainRenderer = new XYMultipleSeriesRenderer();
    private GraphicalView chart;
    private GraphicalView rainChart;
    private SharedPreferences sp;
    private ContentListener activity;
    private HourlyViewState viewState;
    public Drawable loadingIcon;
    public Drawable failedIcon;
    private double chartPosition;
    private LinearLayout lStatusLayout;
    private TextView lStatusView;
    private ProgressBar lProgressView;
    private TextView dayLabel;
    private SeekBar daySeekBar;
    private LinearLayout daySeekLayout;
    private DrawerLayout drawerLayout;
    private LinearLayout drawer;
    private CheckBox cbTemp;
    private CheckBox cbFeelsLike;
    private CheckBox cbDewpoint;
    private CheckBox cbWindChill;
    private CheckBox cbWindSpeed;
    private CheckBox cbWindGusts;
    private CheckBox cbChanceRain;
    private CheckBox cbCloudAmount;
    private CheckBox cbHumidity;
    private CheckBox cbRainAmount;
    private CheckBox cbShowLargeFonts;
    private CheckBox cbShowChartValues;
    private CheckBox cbShowChartLegend;
    private int defaultPaintFlags;

    /**
     * The following runnable classes are passed to the HourlyLoader.
     * The Runnable is either run upon success or run upon failure
     * of the current download operation.
     */
    final Runnable finished = new Runnable() {
        public void run() {
            // The download can finish after the fragment is detached, and the views below would
            // then be unusable.
            if (getActivity() == null) return; // skip this if we are no longer attached to an activity!
            hours = loader.getForecast().getHours();
            // Cancelled or unusable downloads leave hours null. The status text set by the caller
            // stays visible.
            if (hours == null) return; // if we canceled or can't load, then stop here
            // The seekbar has one step per day, so its maximum is the day count minus one.
            daySeekBar.setMax(hours.dayCountMap.length - 1);
            daySeekBar.setProgress(0);
            dayLabel.setText(hours.dayOfWeek[0]);
            addHourlyData();
            drawerLayout.closeDrawer(drawer);
            stopLoading();
            Forecast forecast = loader.getForecast();
            // The display location is replaced only for providers not starting with "Saved".
            if (!loader.getLocation().getProvider().startsWith("Saved")) {
                activity.onUpdateDisplayLocation(ForecastLoader.getNOAADesc(forecast));
            }
            activity.onUpdateDisplayDetails(TimeFormater.getDateAndTime(System.currentTimeMillis(), getActivity()), HourlyFragment.this);
            if (ForecastLoader.getLocationDetails(forecast) != null)
                activity.onAppendLocationDetails(ForecastLoader.getLocationDetails(forecast));
            updateView();
        }
    };

    final Runnable failed = new Runnable() {
        public void run() {
            drawerLayout.closeDrawer(drawer);
            stopLoading();
            String base = "The hourly forecast is currently unavailable for this location.";
            // The loader's message is shown when present, else the generic text above.
            String message = loader.getErrorMessage() != null ? loader.getErrorMessage() : base;
            activity.showText("Download Error!", message, 0);
            updateView(); // reset view
        }
    };

    // shared by both charts: shows the value of the touched point as an annotation
    // on the series of the chart that was touched.
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            XYMultipleSeriesDataset data = (view == chart) ? mainDataset : rainDataset; // current dataset
            // we clear the old annotations on first touch,
            // ACTION_DOWN occurs before ACTION_UP triggering getCurrentSeriesAndPoint.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                for (XYSeries series : data.getSeries()) {
                    removeAnnotationsFromSeries(series);
                }
            }
            SeriesSelection seriesSelection = ((GraphicalView) view).getCurrentSeriesAndPoint();
            // Returning false leaves the event unconsumed, so the chart's own touch handling,
            // including panning, still receives it. The annotation is added only on ACTION_UP over
            // a point.
            if (seriesSelection == null || event.getAction() != MotionEvent.ACTION_UP) return false;
            // we have a new annotation to render
            // get the current renderer that corresponds to the chart that was clicked
            XYMultipleSeriesRenderer rend = (view == chart) ? mainRenderer : rainRenderer;
            XYSeries series = data.getSeriesAt(seriesSelection.getSeriesIndex());
            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(4); // so we don't get extraneous decimals
            String value = df.format(seriesSelection.getValue()); // format the selected value
            final int hour = seriesSelection.getPointIndex();
            // This relies on the title prefix given in addHourlyData; renaming that series would
            // silently drop the direction suffix. The length check keeps a point index past the
            // wind direction array from throwing.
            if (series.getTitle().startsWith("Wind Speed") && hours != null
                    && hours.windDir != null && hours.windDir.length > hour) {
                String dir = Day.dirFromDegrees(hours.windDir[hour], Day.DIRECTIONS_SYM2);
                if (dir != null) value += dir;
            }
            // The annotation is raised by one fortieth of the Y range of the touched chart. For a
            // range of 20 to 100 it sits 2 units above the point.
            double offset = (rend.getYAxisMax() - rend.getYAxisMin()) / 40; // place the annotation slightly above the point
            series.addAnnotation(value, seriesSelection.getXValue(), seriesSelection.getValue() + offset);
            ((GraphicalView) view).repaint();
            return false;
        }
    };

    /**
     * Implements support for panning through the two charts,
     * keeps the X-axis in sync between the two charts,
     * also updates the current day label, and current day seekbar,
     * by calculating the correct day/hour for the current position.
     *
     * @param renderer       The renderer of the chart that will be panned.
     * @param newMinimum     The new minimum X-axis value.
     * @param charts         The chart view to repaint, may be null.
     * @param changeSeekBar  Should the seekbar be changed?
     */
    private void syncPan(XYMultipleSeriesRenderer renderer, double newMinimum, final GraphicalView charts, boolean changeSeekBar) {
        // The position is stored so updateView and onSaveInstanceState can restore the same
        // scroll.
        chartPosition = newMinimum;
        // A negative minimum such as the initial -1 is clamped to hour 0, so dayOfWeek is never
        // indexed below zero. The fractional part is dropped, so 5.7 reads hour 5.
        int left = newMinimum > 0 ? (int) newMinimum : 0;
        String dayOfWeek = hours.dayOfWeek[left];
        if (!dayLabel.equals(dayOfWeek))
            dayLabel.setText(dayOfWeek);
        if (changeSeekBar)
            daySeekBar.setProgress(hours.getDayNumber(left));
        renderer.setXAxisMin(newMinimum);
        // The visible window is always 24 units wide, starting at newMinimum.
        renderer.setXAxisMax(newMinimum + 24);
        if (charts != null)
            charts.repaint();
    }

    /**
     * Sets up UI views and other assets that do not
     * take long to allocate memory for. So doing it all at once
     * makes sense, since it should be fast enough.
     */
    private void setupViews() {
        lStatusLayout = (LinearLayout) getView().findViewById(R.id.lStatusLayout);
        lStatusView = (TextView) getView().findViewById(R.id.lStatusView);
        lProgressView = (ProgressBar) getView().findViewById(R.id.lProgressView);
        dayLabel = (TextView) getView().findViewById(R.id.hourlyCurrentDay);
        daySeekBar = (SeekBar) getView().findViewById(R.id.hourlyDaySeekBar);
        daySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && hours != null && hours.dayCountMap != null) {
                    // Maps a seekbar day to the first visible hour. With dayCountMap[0] of 10,
                    // progress 0 gives -14, which is clamped to -1, and progress 2 gives 34.
                    int left = ((progress * 24) - 24) + hours.dayCountMap[0]; // the correct hour depends on which day
                    if (left < -1) left = -1; // bounds checking
                    else if (left > hours.getSize() - 24) left = hours.getSize() - 23;
                    syncPan(mainRenderer, left, chart, false); // change main chart without updating seekbar
                    syncPan(rainRenderer, left, rainChart, false); // change bar chart without updating seekbar
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        daySeekLayout = (LinearLayout) getView().findViewById(R.id.hourlyDayLayout);

        drawerLayout = (DrawerLayout) getView().findViewById(R.id.hourlyFiltersDrawerLayout);
        drawerLayout.setFocusable(false);
        drawer = (LinearLayout) getView().findViewById(R.id.hourlyFiltersDrawer);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            private static final float TOGGLE_OFFSET = 0.3f;
            private boolean isDragging;
            private float lastSlideOffset;
            public void onDrawerSlide(View drawerView, float slideOffset) {
                lastSlideOffset = slideOffset;
            }
            public void onDrawerStateChanged(int newState) {
                switch (newState) {
                    case DrawerLayout.STATE_IDLE:
                        isDragging = false;
                        break;
                    case DrawerLayout.STATE_DRAGGING:
                        isDragging = true;
                        break;
                    case DrawerLayout.STATE_SETTLING:
                        // This only acts on a release after a manual drag. An open drawer closes
                        // unless it is still more than 0.7 open, and a closed drawer opens once
                        // dragged past 0.3.
                        if (isDragging) {
                            if (drawerLayout.isDrawerOpen(drawer)) {
                                if (lastSlideOffset > 1 - TOGGLE_OFFSET)
                                    drawerLayout.openDrawer(drawer);
                                else
                                    drawerLayout.closeDrawer(drawer);
                            } else {
                                if (lastSlideOffset < TOGGLE_OFFSET)
                                    drawerLayout.closeDrawer(drawer);
                                else
                                    drawerLayout.openDrawer(drawer);
                            }
                        }
                        break;
                }
            }
        });
        cbTemp = (CheckBox) getView().findViewById(R.id.hourlyFilterTemp);
        // Each filter state is stored under the checkbox label text, so renaming a label in the
        // layout resets that preference to the default given here.
        cbTemp.setChecked(sp.getBoolean(cbTemp.getText().toString(), true));
        cbFeelsLike = (CheckBox) getView().findViewById(R.id.hourlyFilterFeelsLike);
        cbFeelsLike.setChecked(sp.getBoolean(cbFeelsLike.getText().toString(), false));
        cbDewpoint = (CheckBox) getView().findViewById(R.id.hourlyFilterDewpoint);
        cbDewpoint.setChecked(sp.getBoolean(cbDewpoint.getText().toString(), false));
        cbWindChill = (CheckBox) getView().findViewById(R.id.hourlyFilterWindChill);
        cbWindChill.setChecked(sp.getBoolean(cbWindChill.getText().toString(), false));
        cbWindSpeed = (CheckBox) getView().findViewById(R.id.hourlyFilterWindSpeed);
        cbWindSpeed.setChecked(sp.getBoolean(cbWindSpeed.getText().toString(), true));
        cbWindGusts = (CheckBox) getView().findViewById(R.id.hourlyFilterWindGusts);
        cbWindGusts.setChecked(sp.getBoolean(cbWindGusts.getText().toString(), false));
        cbChanceRain = (CheckBox) getView().findViewById(R.id.hourlyFilterChanceRain);
        cbChanceRain.setChecked(sp.getBoolean(cbChanceRain.getText().toString(), true));
        cbHumidity = (CheckBox) getView().findViewById(R.id.hourlyFilterHumidity);
        cbHumidity.setChecked(sp.getBoolean(cbHumidity.getText().toString(), false));
        cbCloudAmount = (CheckBox) getView().findViewById(R.id.hourlyFilterCloudAmount);
        cbCloudAmount.setChecked(sp.getBoolean(cbCloudAmount.getText().toString(), false));
        cbRainAmount = (CheckBox) getView().findViewById(R.id.hourlyFilterRainAmount);
        cbRainAmount.setChecked(sp.getBoolean(cbRainAmount.getText().toString(), false));
        cbShowChartValues = (CheckBox) getView().findViewById(R.id.hourlyShowChartValues);
        cbShowChartValues.setChecked(sp.getBoolean(cbShowChartValues.getText().toString(), true));
        cbShowChartLegend = (CheckBox) getView().findViewById(R.id.hourlyShowChartLegend);
        cbShowChartLegend.setChecked(sp.getBoolean(cbShowChartLegend.getText().toString(), true));
        cbShowLargeFonts = (CheckBox) getView().findViewById(R.id.hourlyShowLargeFonts);
        cbShowLargeFonts.setChecked(sp.getBoolean(cbShowLargeFonts.getText().toString(), false));
        // This is read before any strikethrough is applied, so setFilterState can always rebuild
        // the flags from the plain state.
        defaultPaintFlags = cbTemp.getPaintFlags();
        loadingIcon = getResources().getDrawable(R.drawable.spinner_white_48_16);
        failedIcon = getResources().getDrawable(R.drawable.ic_dialog_alert_holo_light);
    }


    /**
     * Called when a checkbox in the filter drawer is clicked.
     * Saves its state and refreshes the charts.
     *
     * @param filter The checkbox that was clicked.
     */
    public void onFilterClicked(CheckBox filter) {
        sp.edit().putBoolean(filter.getText().toString(), filter.isChecked()).commit(); // save state
        // These comparisons must match the checkbox labels exactly. Font size and legend both
        // change margins or text sizes set in initCharts, so the renderers are rebuilt before the
        // charts are redrawn.
        if (filter.getText().equals("Use large fonts")) { // special cases
            updateFontSize(filter.isChecked());
            initCharts();
        } else if (filter.getText().equals("Show legend"))
            initCharts();
        if (hours != null && hours.hasData())
            updateChart();
        Analytics.trackEvent("hourly_filter", filter.isChecked()? "enabled" : "disabled",
                filter.getText().toString(), getActivity());
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (ContentListener) activity;
        } catch (ClassCastException e) {
            // The host activity must implement ContentListener. Any other host fails here with a
            // clearer message.
            throw new ClassCastException(activity.toString() + " must implement ContentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hourly, container, false);
    }

    @Override
    public void onActivityCreated(Bundle onSavedInstanceState) {
        super.onActivityCreated(onSavedInstanceState);
        WeatherActivity.log("HourlyFragment.onActivityCreated()");
        // A retained instance keeps the loader, data and datasets across configuration changes.
        setRetainInstance(true); // try to retain the instance, especially wrt. manual screen rotation
        // The preferences must exist before setupViews, which reads every checkbox state from
        // them.
        sp = getActivity().getSharedPreferences("hourlyFilters", 0); // has to be here b/c getActivity() might
        setupViews(); // return null otherwise
        // FONT_MOD has to be set before initCharts, which multiplies every text size by it.
        updateFontSize(cbShowLargeFonts.isChecked()); // get the correct FONT_MOD
        initCharts(); // set up the renderers for the various charts
        // With a retained instance the existing loader is reused instead of being replaced.
        if (loader == null) loader = new HourlyLoader();
        if (onSavedInstanceState != null) {
            viewState = onSavedInstanceState.getParcelable("viewState");
            hours = onSavedInstanceState.getParcelable("hours");
            loader.setLocation((Location) onSavedInstanceState.getParcelable("location"));
        }
        if (viewState != null) {
            lStatusView.setText(viewState.lStatusView);
            lProgressView.setVisibility(viewState.lProgressViewVisibility);
            chartPosition = viewState.chartPosition;
            daySeekBar.setProgress(viewState.daySeekBarProgress);
        }
        if (hours != null)
            daySeekBar.setMax(hours.dayCountMap.length - 1);
        Bundle arguments = getArguments();
        // The flag was left by setSearching while the views did not exist yet. It is removed so it
        // is applied only once.
        if (arguments != null && getArguments().containsKey("setSearching")) {
            setSearching();
            arguments.remove("setSearching");
        }
        if (arguments != null && arguments.containsKey("loadOnCreate")) {
            activity.load();
            arguments.remove("loadOnCreate");
        } else if (onSavedInstanceState != null && isLoading()) {
            load((Location)onSavedInstanceState.getParcelable("location"));
        }
        updateChart();
    }

    /**
     * If the current Fragment is made visible (for example from a swipe),
     * then this method is called and we should start any loading process.
     *
     * @param current The current location.
     */
    public void onVisible(Location current) {
        WeatherActivity.log("HourlyFragment.onvisible()");
        // The check is skipped until the activity, a location and the loader all exist.
        if (activity == null || current == null || loader == null) return;
        if (!RadarFragment.isSame(loader.getLocation(), current))
            activity.load(); // location changed, reload content
        else // location == loaded
            activity.checkAutoUpdate();
        updateView();
        // The drawer is opened automatically only on the first three visits. The count is stored
        // in the same preferences as the filters.
        if (sp != null && sp.getInt("hourlyLoadCount", 0) < 3) { // the first 3 loads, open filter drawer
            openFilterDrawer();
            sp.edit().putInt("hourlyLoadCount", sp.getInt("hourlyLoadCount", 0) + 1).commit();
        }
    }

    @Override
    public void load(Location location) {
        WeatherActivity.log("HourlyFragment.load()");
        if (location == null) return;
        activity.onSetUpdating("hourly", true);
        lStatusView.setText("Loading Hourly Weather...");
        lProgressView.setVisibility(View.VISIBLE);
        // Clearing the hours makes updateView show the status layout while the download runs. The
        // position of -1 matches the initial X axis minimum in initCharts.
        hours = null;
        // finished or failed is run when this download completes.
        loader.load(getActivity(), finished, failed, location);
        clearChart();
        chartPosition = -1;
        updateView();
    }

    public void stopLoading() {
        // Setting the cancel flag makes a later result from the loader stop without drawing.
        loader.setCanceled(true);
        lStatusView.setText("No Content");
        lProgressView.setVisibility(View.GONE);
        activity.onSetUpdating("hourly", false);
    }

    /**
     * Clears the old charts before adding new ones.
     */
    public void updateChart() {
        Timer t = new Timer();
        t.start();
        clearChart();
        addHourlyData();
        updateView();
        WeatherActivity.log("Time to load series is " + t.stop());
    }

    /**
     * Clears the charts.
     */
    private void clearChart() {
        // Series and their renderers are paired by index in achartengine, so both lists are always
        // cleared together.
        mainDataset.clear();
        rainDataset.clear();
        mainRenderer.removeAllRenderers();
        rainRenderer.removeAllRenderers();
    }

    /**
     * Update the GraphicalView for the data we have, if any, and updates the labels.
     */
    public void updateView() {
        WeatherActivity.log("HourlyFragment.updateView()");
        if (getView() == null) return;
        // Update the chart on the main view
        final LinearLayout chartLayout = (LinearLayout) getView().findViewById(R.id.hourlyChart);
        // New chart views are created on every call, so the old ones are removed first to avoid
        // stacking them.
        chartLayout.removeAllViews();
        boolean updateChart = mainDataset.getSeriesCount() > 0;
        boolean updateRainChart = rainDataset.getSeriesCount() > 0;
        // The charts are only built when hours exist and at least one series has data. Otherwise
        // the status layout is shown.
        if (hours != null && (updateChart || updateRainChart)) {
            chart = ChartFactory.getLineChartView(getActivity(), mainDataset, mainRenderer);
            rainChart = ChartFactory.getBarChartView(getActivity(), rainDataset, rainRenderer, BarChart.Type.DEFAULT);
            // Panning one chart moves the other to the same X minimum, keeping the hours of both
            // charts aligned.
            chart.addPanListener(new PanListener() {
                public void panApplied() {
                    syncPan(rainRenderer, mainRenderer.getXAxisMin(), rainChart, true);
                }
            });
            rainChart.addPanListener(new PanListener() {
                public void panApplied() {
                    syncPan(mainRenderer, rainRenderer.getXAxisMin(), chart, true);
                }
            });
            chart.setOnTouchListener(touchListener);
            rainChart.setOnTouchListener(touchListener);
            LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.f);
            LinearLayout.LayoutParams rainParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 3.f);
            chart.setLayoutParams(mainParams);
            rainChart.setLayoutParams(rainParams);
            if (updateChart) chartLayout.addView(chart);
            if (updateRainChart) chartLayout.addView(rainChart);
            mainRenderer.setShowLegend(cbShowChartLegend.isChecked());
            rainRenderer.setShowLegend(cbShowChartLegend.isChecked());
            // Only the second call updates the seekbar, so it is set once per refresh.
            syncPan(mainRenderer, chartPosition, chart, false); // scroll the chart to the correct position
            syncPan(rainRenderer, chartPosition, rainChart, true);
            lStatusLayout.setVisibility(View.GONE);
            daySeekLayout.setVisibility(View.VISIBLE);
            updateYLabels(chartLayout, updateChart&&updateRainChart);
        } else { // either not loaded yet, or unavailable for this location
            lStatusLayout.setVisibility(View.VISIBLE);
            daySeekLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Update the number of Y labels
     * so that the y axis labels are evenly spaced throughout the whole view
     * regardless of the orientation and chart height.
     */
    private void updateYLabels(final LinearLayout chartLayout, final boolean multipleCharts) {
        // Posting waits until the layout has been measured. Before that the height is 0 and the
        // label count is left unchanged.
        chartLayout.post(new Runnable() {
            public void run() {
                if (getActivity() == null || chartLayout.getHeight() <= 0) return;
                float density = getActivity().getResources().getDisplayMetrics().density;
                // height of the chart layout in dp
                float chartHeight = (float)chartLayout.getHeight()/density;
                int perChart = multipleCharts? 2 : 1;
                // For a 660dp layout holding both charts, 660 / 33 / 2 gives 10, so 11 labels are
                // requested for the main chart and 5 for the rain chart after integer division.
                int requested = Math.round(chartHeight / 33.0f / perChart) + 1; // about one label per 33dp, plus one
                WeatherActivity.log("requested labels = "+requested);
                mainRenderer.setYLabels(requested);
                rainRenderer.setYLabels(requested/2);
                chart.repaint();
                rainChart.repaint();
            }
        });

    }

    /**
     * Helper method to set up the hourly renderers.
     */
    private void initCharts() {
        // Also called again when the font or legend option changes, so every setting here must be
        // safe to apply twice.
        mainRenderer.setAntialiasing(true);
        rainRenderer.setAntialiasing(true);
        mainRenderer.setInScroll(true);
        rainRenderer.setInScroll(true);
        mainRenderer.setPointSize(3);
        rainRenderer.setBarSpacing(.5);
        mainRenderer.setApplyBackgroundColor(true);
        rainRenderer.setApplyBackgroundColor(true);
        mainRenderer.setBackgroundColor(getResources().getColor(R.color.app_bg));
        rainRenderer.setBackgroundColor(getResources().getColor(R.color.app_bg));
        mainRenderer.setMarginsColor(getResources().getColor(R.color.app_bg));
        rainRenderer.setMarginsColor(getResources().getColor(R.color.app_bg));
        mainRenderer.setShowGrid(true);
        rainRenderer.setShowGrid(true);
        mainRenderer.setShowCustomTextGrid(true);
        rainRenderer.setShowCustomTextGrid(true);
        mainRenderer.setGridColor(getResources().getColor(R.color.app_bg_alt));
        rainRenderer.setGridColor(getResources().getColor(R.color.app_bg_alt));
        // Zoom is off and panning is horizontal only, so the Y range set in addHourlyData stays
        // fixed.
        mainRenderer.setZoomEnabled(false, false);
        rainRenderer.setZoomEnabled(false, false);
        mainRenderer.setPanEnabled(true, false);
        rainRenderer.setPanEnabled(true, false);
        mainRenderer.setShowAxes(true);
        rainRenderer.setShowAxes(true);
        // The first window shows from -1 to 24, one unit of padding before the first hour.
        mainRenderer.setXAxisMin(-1);
        rainRenderer.setXAxisMin(-1);
        mainRenderer.setXAxisMax(24);
        rainRenderer.setXAxisMax(24);
        mainRenderer.setLabelsTextSize(14*FONT_MOD);
        rainRenderer.setLabelsTextSize(14*FONT_MOD);
        mainRenderer.setXLabelsAlign(Paint.Align.CENTER);
        rainRenderer.setXLabelsAlign(Paint.Align.CENTER);
        mainRenderer.setXLabels(0); // Need to set this so we can put our own labels
        rainRenderer.setXLabels(0);
        mainRenderer.setLegendTextSize(14*FONT_MOD);
        rainRenderer.setLegendTextSize(14*FONT_MOD);
        mainRenderer.setFitLegend(true);
        rainRenderer.setFitLegend(true);
        // bottom margin grows with the font size when the legend is showing
        int topMargin = (int) Math.max(FONT_MOD * 32 - 24, 10f);
        int[] margins = {20, 30, cbShowChartLegend.isChecked() ? topMargin : 10, 20}; // top, left, bottom, right
        mainRenderer.setMargins(margins);
        rainRenderer.setMargins(margins);
    }

    /**
     * Adds the hourly data to the current charts.
     */
    private void addHourlyData() {
        if (hours == null || getActivity() == null) return;
        // Strikethrough is refreshed from the new data before the series are added, so filters
        // without data are marked even while checked.
        updateDisabledFilters();
        String temps = "(\u00b0" + Day.TEMP_UNITS.charAt(0) + ")";
        String wndspd = '(' + Day.getSpeedUnits() + ')';
        String qpf = Day.DISTANCE_UNITS.equals("US") ? "(in.)" : "(mm)";
        // the data that is plotted relative to temperature
        if (cbTemp.isChecked())
            addSeries("Temperature " + temps, getResources().getColor(R.color.temp),
                    hours.getConverted(hours.temp));
        if (cbFeelsLike.isChecked())
            addSeries("Feels Like " + temps, getResources().getColor(R.color.feels_like),
                    hours.getConverted(hours.feelsLike));
        if (cbDewpoint.isChecked())
            addSeries("Dew Point " + temps, getResources().getColor(R.color.dewpoint),
                    hours.getConverted(hours.dewpoint));
        if (cbWindChill.isChecked())
            addSeries("Wind Chill " + temps, getResources().getColor(R.color.wind_chill),
                    hours.getConverted(hours.windChill));
        if (cbWindSpeed.isChecked())
            addSeries("Wind Speed " + wndspd, getResources().getColor(R.color.wind_speed),
                    hours.getConverted(hours.windSpeed));
        if (cbWindGusts.isChecked())
            addSeries("Wind Gusts " + wndspd, getResources().getColor(R.color.wind_gusts),
                    hours.getConverted(hours.windGusts));
        // data not plotted relative to temp, but something else (chance rain, QPF, etc)
        if (cbChanceRain.isChecked())
            addSeries("Probability of Precipitation (%)", getResources().getColor(R.color.chance_rain),
                    hours.chanceRain);
        if (cbCloudAmount.isChecked())
            addSeries("Cloud Amount (%)", getResources().getColor(R.color.cloud_amount),
                    hours.cloudAmount);
        if (cbHumidity.isChecked())
            addSeries("Humidity (%)", getResources().getColor(R.color.humidity),
                    hours.humidity);
        if (cbRainAmount.isChecked())
            addRainChart("Liquid Precipitation Amount (QPF) " + qpf, getResources().getColor(R.color.rain_amount),
                    hours.getConverted(hours.hourlyQPF));
        // Set Y Range for charts
        double[] limits = {-1, hours.getSize() + 1, 0, 0}; // pan limits on the x axis, from -1 to one past the last hour
        mainRenderer.setPanLimits(limits);
        rainRenderer.setPanLimits(limits);
        // The Y range is taken over all visible series, since they share one axis.
        if (mainDataset.getSeriesCount() > 0) {
            mainRenderer.setYAxisMin(mainDataset.getSeriesAt(0).getMinY()); // initialize
            mainRenderer.setYAxisMax(mainDataset.getSeriesAt(0).getMaxY());
            for (XYSeries series : mainDataset.getSeries()) {
                if (series.getMinY() < mainRenderer.getYAxisMin())
                    mainRenderer.setYAxisMin(series.getMinY());
                if (series.getMaxY() > mainRenderer.getYAxisMax())
                    mainRenderer.setYAxisMax(series.getMaxY());
            }
            // we add on the offset to prevent cutting off top or bottom y label
            double offset = (mainRenderer.getYAxisMax() - mainRenderer.getYAxisMin()) / 10 + .5; // safety+margin
            mainRenderer.setYAxisMin(mainRenderer.getYAxisMin() - offset / 2); // split offset on top and bottom
            mainRenderer.setYAxisMax(mainRenderer.getYAxisMax() + offset);
        }
        if (rainDataset.getSeriesCount() > 0) {
            double max = rainDataset.getSeriesAt(0).getMaxY();
            double min = rainDataset.getSeriesAt(0).getMinY();
            // For amounts from 0 to 0.3 the maximum becomes 0.34. The minimum is left at the
            // renderer's own value.
            rainRenderer.setYAxisMax(max + (max - min) / 10 + .01); // safety+margin, no offset for min
        }
    }

    /**
     * Adds a line series to the main chart.
     * Annotations of the series are drawn in the series color.
     *
     * @param title The title of the series, shown in legend. Should contain units.
     * @param color The color of the line series.
     * @param data  The data points, one per hour.
     */
    private void addSeries(String title, int color, double[] data) {
        // An empty or null array adds no series and no renderer, so series and renderers stay
        // paired.
        if (data == null || data.length == 0) return; // nothing to add
        XYSeries series = new XYSeries(title);
        mainDataset.addSeries(series);
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setLineWidth(2);
        renderer.setPointStyle(PointStyle.CIRCLE);
        renderer.setFillPoints(true);
        renderer.setColor(color);
        renderer.setAnnotationsColor(color);
        renderer.setAnnotationsTextSize(26*FONT_MOD);
        if (cbShowChartValues.isChecked()) {
            renderer.setDisplayChartValues(true);
            renderer.setChartValuesTextSize(14 * FONT_MOD);
        }
        mainRenderer.addSeriesRenderer(renderer);
        // Now pass in data points (and calculate labels)
        for (int i = 0; i < data.length; i++) {
            // X labels come only from these custom labels every fourth hour, since automatic X
            // labels are set to 0 in initCharts. hours.time must be at least as long as data.
            if (i % 4 == 0)
                mainRenderer.addXTextLabel(i, hours.time[i]); // hour labels every 4 hrs
            // NaN hours are skipped and leave a gap in the line.
            if (!Double.isNaN(data[i])) series.add(i, data[i]);
        }
    }

    /**
     * Adds a bar chart series for rainfall.
     *
     * @param title The title of the series, shown in legend. Should contain units.
     * @param color The color of the bar series.
     * @param data  The data points
     */
    private void addRainChart(String title, int color, double[] data) {
        if (data == null || data.length == 0) return;
        XYSeries series = new XYSeries(title);
        rainDataset.addSeries(series);
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setColor(color);
        renderer.setAnnotationsTextSize(14*FONT_MOD);
        rainRenderer.addSeriesRenderer(renderer);
        // Now pass in data points (and calculate labels)
        for (int i = 0; i < data.length; i++) {
            if (i % 4 == 0)
                rainRenderer.addXTextLabel(i, hours.time[i]); // hour labels every 4 hrs
            if (!Double.isNaN(data[i])) series.add(i, data[i]);
        }
    }

    /**
     * Removes the first annotation found in the series.
     * @param series The series that the annotation will be removed from.
     */
    private void removeAnnotationsFromSeries(XYSeries series) {
        // Only the first annotation found is removed, then the method returns.
        if (series.getAnnotationCount() > 0) {
            for (int a = 0; a < series.getItemCount(); a++) {
                if (series.getAnnotationAt(a) != null) {
                    series.removeAnnotation(a);
                    return;
                }
            }
        }
    }

    /**
     * Check all checkboxes relating to the current data,
     * and set the paint flags accordingly, so the strikethrough text indicates a disabled feature.
     */
    private void updateDisabledFilters() {
        if (hours == null) return; // no data
        setFilterState(cbTemp, hours.hasData(hours.temp));
        setFilterState(cbFeelsLike, hours.hasData(hours.feelsLike));
        setFilterState(cbDewpoint, hours.hasData(hours.dewpoint));
        setFilterState(cbWindChill, hours.hasData(hours.windChill));
        setFilterState(cbWindSpeed, hours.hasData(hours.windSpeed));
        setFilterState(cbWindGusts, hours.hasData(hours.windGusts));
        setFilterState(cbChanceRain, hours.hasData(hours.chanceRain));
        setFilterState(cbCloudAmount, hours.hasData(hours.cloudAmount));
        setFilterState(cbHumidity, hours.hasData(hours.humidity));
        setFilterState(cbRainAmount, hours.hasData(hours.hourlyQPF));
    }

    /**
     * Sets the paint flags strikethrough state for the given TextView.
     *
     * @param filter  The TextView whose text will be modified.
     * @param enabled The enabled state of the given textview, true means remove strikethrough.
     */
    private void setFilterState(CheckBox filter, boolean enabled) {
        // Starting from the saved default flags means toggling never accumulates flags.
        if (enabled) filter.setPaintFlags(defaultPaintFlags);
        else filter.setPaintFlags(defaultPaintFlags | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    public boolean isFilterDrawerOpen() {
        return drawerLayout.isDrawerVisible(drawer);
    }

    public boolean closeFilterDrawer() {
        if (drawerLayout != null && drawer != null) {
            drawerLayout.closeDrawer(drawer);
            return true;
        }
        return false;
    }

    private void openFilterDrawer() {
        if (getView() != null)
            getView().postDelayed(new Runnable() {
                public void run() {
                    drawerLayout.openDrawer(drawer);
                }
            }, 500);
    }

    /**
     * Update the modification variable for metrics based on user selected options.
     * @param large Are large fonts preferred by the user?
     */
    private void updateFontSize(boolean large) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float mod = large ? 1.5f : 1;
        // For example, density 2 with large fonts gives 3, so 14 * FONT_MOD becomes 42.
        FONT_MOD = (float) (mod * metrics.density);
    }


    /**
     * Implementation of ContentFragment methods.
     * Don't forget to check getActivity() != null
     * above in methods that may be run at any point in the fragment life cycle.
     */

    public boolean isCreated() {
        // lProgressView is set only in setupViews, so this is true once the views have been
        // created.
        return lProgressView != null;
    }

    /**
     * Loading is inferred from the status text, so this string must stay identical to the one set
     * in load().
     */
    public boolean isLoading() {
        return lStatusView == null ? false
                : lStatusView.getText().toString().equals("Loading Hourly Weather...");
    }

    public String getName() {
        return "hourly";
    }

    public void setSearching() {
        // Before the views exist the request is stored in the arguments and applied in
        // onActivityCreated.
        if (lStatusView == null) {
            Bundle arguments = getArguments();
            if (arguments == null) {
                arguments = new Bundle();
                arguments.putBoolean("setSearching", true);
                setArguments(arguments);
            } else {
                arguments.putBoolean("setSearching", true);
            }
        } else {
            lStatusView.setText("Searching for Location...");
            lProgressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Save the visual state of our fragment
     * so that rotating the phone or
     * so that the OS killing our activity & later returning
     * will return the same text labels.
     * <p/>
     * Also stores the hourly data and the location of the loader,
     * so that a download in progress can be continued.
     *
     * @param outState The bundle that the view state will be stored in.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewState = new HourlyViewState();
        // This reads the views directly and assumes setupViews has run.
        viewState.lStatusView = lStatusView.getText().toString();
        viewState.lProgressViewVisibility = lProgressView.getVisibility();
        viewState.daySeekBarProgress = daySeekBar.getProgress();
        viewState.chartPosition = chartPosition;
        outState.putParcelable("viewState", viewState);
        // The hours are saved so a restored fragment can show the charts without downloading
        // again.
        outState.putParcelable("hours", hours);
        if (loader != null)
            outState.putParcelable("location", loader.getLocation());
    }

    @Override
    public void onDestroy() {
        if (activity != null) {
            // Clears the updating indicator and cancels any download so finished or failed has no
            // effect later.
            activity.onSetUpdating("hourly", false);
        }
        if (loader != null)
            loader.setCanceled(true);
        if (chart != null)
            chart = null;
        if (rainChart != null)
            rainChart = null;
        super.onDestroy();
    }

}
