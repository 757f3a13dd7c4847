/*
 * Shows an hourly forecast either as two linked achartengine charts or as a RecyclerView list,
 * switched by the "showList" preference. The top chart is a line chart for temperatures, wind,
 * percentages and pressure, and the bottom chart holds the precipitation amounts. load() starts an
 * HourlyLoader download whose callbacks set hours and call refresh(), which empties and rebuilds
 * the series and then rebuilds the visible views in updateView(). startOffset (left edge of the
 * visible hour window) and periodHours (window width) are shared by the pan and zoom listeners,
 * the day seek bar and the list scrolling. onActivityCreated must read prefs before bindViews(),
 * and set textScale before configureRenderers().
 */
package com.solriria.weatherhere.hourly;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import analytics.ElapsedTimer;
import analytics.ListDividerDecoration;

import app.util.DateParser;
import app.util.UnitConversions;

import ui.DialogActivity;
import ui.ForecastSource;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hours;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.util.CustomDrawerLayout;
import com.solriria.weatherhere.util.ObservableHorizontalScrollView;
import com.solriria.weatherhere.util.ObservableScrollView;

import java.text.DecimalFormat;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.PointStyle;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class HourlyFragment extends Fragment implements ForecastSource {
    /**
     * Pixel scale for chart text: the display density, times 1.5 when large fonts are on. It is
     * static, so every instance shares the value last written by updateTextScale().
     */
    private static float textScale;
    private LinearLayout statusLayout;
    private TextView statusView;
    private ProgressBar progressBar;
    private SeekBar daySeekBar;
    private LinearLayout dayLayout;
    private GraphicalView topChart;
    private GraphicalView bottomChart;
    private ImageButton switchButton;
    private ImageButton zoomResetButton;
    private CustomDrawerLayout filtersDrawerLayout;
    private CheckBox tempCheck;
    private CheckBox feelsLikeCheck;
    private CheckBox dewPointCheck;
    private CheckBox windSpeedCheck;
    private CheckBox windGustsCheck;
    private CheckBox chanceRainCheck;
    private CheckBox rainAmountCheck;
    private CheckBox snowCheck;
    private CheckBox humidityCheck;
    private CheckBox cloudCheck;
    private CheckBox pressureCheck;
    private CheckBox sunStateCheck;
    private CheckBox chartValuesCheck;
    private CheckBox chartLegendCheck;
    private CheckBox largeFontsCheck;
    private CheckBox horizontalListCheck;
    private CheckBox historicalCheck;
    private SeekBar historicalDaysSeek;
    private CheckBox useLocalTime;
    /**
     * Paint flags of the filter checkboxes before any strikethrough, taken from tempCheck at the
     * end of bindViews(); setStrikethrough() builds on this value so it can clear the strike
     * again.
     */
    private int defaultPaintFlags;
    private TextView currentDayText;
    private LinearLayout listLayout;
    private LinearLayout listHeaderVertical;
    private LinearLayout listHeaderHorizontal;
    private ObservableScrollView listHeaderScroll;
    private ObservableHorizontalScrollView listHeaderHorizontalScroll;
    private LinearLayout filtersDrawer;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private HourlyAdapter adapter;
    /**
     * Header row holders wrapping the list header scroll views; updateView() picks one as
     * activeHolder to match the adapter's column or row layout.
     */
    private HourlyAdapter.HourlyViewHolder verticalHolder;
    private HourlyAdapter.HourlyViewHolder horizontalHolder;
    private HourlyAdapter.HourlyViewHolder activeHolder;
    private DialogActivity host;
    private SharedPreferences prefs;
    /**
     * These dataset and renderer pairs are created once and then emptied and refilled by
     * clearSeries() and refreshSeries(), so the chart views made in updateView() keep drawing the
     * current data.
     */
    private final XYMultipleSeriesDataset topSeries = new XYMultipleSeriesDataset();
    private final XYMultipleSeriesRenderer topRenderer = new XYMultipleSeriesRenderer();
    private final XYMultipleSeriesDataset bottomSeries = new XYMultipleSeriesDataset();
    private final XYMultipleSeriesRenderer bottomRenderer = new XYMultipleSeriesRenderer();
    private Hours hours;
    private HourlyLoader loader;
    private HourlyViewState viewState;
    /**
     * Width of the visible x window in hours. It is stored in prefs as raw long bits under
     * "graphPeriods" and defaults to 24.
     */
    private double periodHours;
    /**
     * Label step last used by updateXLabels(), so labels are only rebuilt when the step changes or
     * a rebuild is forced.
     */
    private long lastGraphSteps;
    /**
     * X value of the left edge of the visible chart window, also used as the list position. A
     * value of -1 matches the initial setXAxisMin(-1) and places hour 0 one slot in from the edge.
     */
    private double startOffset;

    private final ZoomListener topScrollListener = new ZoomListener() {

        // After a pinch zoom on the top chart, its new width, capped at the hour count, becomes
        // periodHours and is saved. The bottom chart gets the same width, and moveToOffset()
        // aligns its start with the top chart's new minimum and updates the seek bar and day
        // label.
        @Override
        public void zoomApplied(ZoomEvent event) {
            double rangeWidth = topRenderer.getXAxisMax() - topRenderer.getXAxisMin();
            setGraphPeriods(rangeWidth > hours.getHourCount() ? hours.getHourCount() : rangeWidth);
            bottomRenderer.setXAxisMin(startOffset);
            bottomRenderer.setXAxisMax(startOffset + periodHours);
            moveToOffset(bottomRenderer, topRenderer.getXAxisMin(), bottomChart, true);
            // The label step depends on periodHours, so labels may need rebuilding. Passing false
            // skips the rebuild when the step did not change.
            updateXLabels(false);
            // After any zoom the width may differ from 24, so the reset button is offered.
            zoomResetButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void zoomReset() {
        }
    };

    private final ZoomListener bottomScrollListener = new ZoomListener() {

        // Mirror of the top listener: a zoom on the bottom chart sets the shared width and drags
        // the top chart to the same window.
        @Override
        public void zoomApplied(ZoomEvent event) {
            double rangeWidth = bottomRenderer.getXAxisMax() - bottomRenderer.getXAxisMin();
            setGraphPeriods(rangeWidth > hours.getHourCount() ? hours.getHourCount() : rangeWidth);
            topRenderer.setXAxisMin(startOffset);
            topRenderer.setXAxisMax(startOffset + periodHours);
            moveToOffset(topRenderer, bottomRenderer.getXAxisMin(), topChart, true);
            updateXLabels(false);
            zoomResetButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void zoomReset() {
        }
    };

    private boolean firstRun = true;
    /**
     * Keeps the list header and each row currently laid out by the layout manager scrolled to the
     * position stored in the adapter. Column layout syncs vertical scroll views and row layout
     * syncs horizontal ones. A scrollTo is made only when a view differs, so calling this from
     * scroll callbacks does not fire needless scrolls.
     */
    private final Runnable syncScrollRunnable = new Runnable() {
        @Override
        public void run() {
            int childCount = layoutManager.getChildCount();
            if (adapter.isColumnLayout()) {
                if (listHeaderScroll.getScrollY() != adapter.getScrollY()) {
                    listHeaderScroll.scrollTo(listHeaderScroll.getScrollX(), adapter.getScrollY());
                }
                for (int i = 0; i < childCount; i++) {
                    // A child may lack the inner scroll view, hence the null check before
                    // comparing.
                    ObservableScrollView scrollView = layoutManager.getChildAt(i).findViewById(R.id.hourlyListScrollView);
                    if (scrollView != null)
                        if (scrollView.getScrollY() != adapter.getScrollY()) {
                            scrollView.scrollTo(scrollView.getScrollX(), adapter.getScrollY());
                        }
                }
            } else {
                if (listHeaderHorizontalScroll.getScrollX() != adapter.getScrollX()) {
                    listHeaderHorizontalScroll.scrollTo(adapter.getScrollX(), listHeaderHorizontalScroll.getScrollY());
                }
                for (int i = 0; i < childCount; i++) {
                    ObservableHorizontalScrollView scrollView = layoutManager.getChildAt(i).findViewById(R.id.hourlyListHorizontalScrollView);
                    if (scrollView != null)
                        if (scrollView.getScrollX() != adapter.getScrollX()) {
                            scrollView.scrollTo(adapter.getScrollX(), scrollView.getScrollY());
                        }
                }
            }
        }
    };

    /**
     * Runs once the forecast is known. It names the location, stamps the update time with the
     * current clock and passes the detail text to the host. A null forecast leaves the header
     * unchanged.
     */
    final Runnable onForecastReady = new Runnable() {
        @Override
        public void run() {
            Forecast forecast = loader.getForecast();
            if (forecast == null) return;
            String provider = loader.getLocation().getProvider();
            // For saved locations the provider string carries the name after "Saved". For example,
            // provider "SavedHome" gives "Home". Other providers use the forecast's own location
            // text.
            if (provider.startsWith("Saved")) {
                host.setLocationName(provider.substring(provider.indexOf("Saved") + "Saved".length()));
            } else {
                host.setLocationName(forecast.getLocation());
            }
            host.setUpdateTime(DateParser.formatTimestamp(System.currentTimeMillis(), getActivity()), HourlyFragment.this);
            host.setDetails(forecast.getDetailText());
        }
    };

    final Runnable onHistoryReady = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) return;
            Hours current = hours;
        }
    };

    /**
     * Registered only when the history filter is checked (see load()). It warns the user when the
     * loader ended with no history, and does nothing once the fragment is detached or no hours are
     * loaded.
     */
    final Runnable onHistoryUnavailable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || hours == null) return;
            if (loader.getHistory() == null) {
                host.showMessage("Download Error!", "History is currently unavailable for this location.",
                        0);
            }
        }
    };

    /**
     * Main success path after a download. It takes the forecast hours, marks daytime hours, and
     * attaches history as a parent when history is wanted and present. It then moves the window to
     * the current hour and rebuilds the charts or list. It is synchronized on the runnable object.
     */
    final Runnable onLoaded = new Runnable() {
        @Override
        public synchronized void run() {
            if (getActivity() == null) return;

            hours = loader.getForecast().getHours();
            if (hours == null) return;

            // Daytime flags must exist before refresh(), because addNightShading() reads them.
            hours.computeDaytimeFlags(loader.getLocation(), loader.getForecast(), useLocalTime.isChecked());

            filtersDrawerLayout.closeDrawer(filtersDrawer);
            // setNoContent() cancels the loader, drops the progress bar and clears the host's
            // loading flag. updateView() later hides the "No Content" status again if there is
            // data to show.
            setNoContent();

            if (historicalCheck.isChecked() && loader.getHistory() != null) {
                Hours historicalHours = loader.getHistory();
                historicalHours.computeDaytimeFlags(loader.getLocation(), loader.getForecast(), useLocalTime.isChecked());
                hours.setParent(historicalHours);
            }

            // Update dates
            daySeekBar.setProgress(hours.getCurrentDayIndex());
            currentDayText.setText(hours.getDateLabels()[hours.getCurrentDayIndex()]);
            // The window opens one hour before getCurrentHour(). For example, a current hour of 5
            // gives startOffset 4.
            startOffset = (hours.getCurrentHour() - 1);

            refresh();
        }
    };

    /**
     * Failure path: no refresh is offered, the loader's message or a default one is shown, and
     * since load() already set hours to null, updateView() shows the status layout.
     */
    final Runnable onLoadError = new Runnable() {
        @Override
        public void run() {
            filtersDrawerLayout.closeDrawer(filtersDrawer);
            setNoContent();
            host.setRefreshAllowed(false);
            String message = loader.getErrorMessage() != null ? loader.getErrorMessage() :
                    "The hourly forecast is currently unavailable for this location.";
            host.showMessage("Download Error!", message, 0);
            updateView();
        }
    };

    /**
     * On touch-down, each series of the touched chart loses its annotation. On touch-up over a
     * point, that point gets a value label, with compass arrows for wind speed, drawn just above
     * it. Returning false lets the chart still handle the same events for pan and zoom.
     */
    private View.OnTouchListener chartTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            XYMultipleSeriesDataset series;
            if (view == topChart) {
                series = topSeries;
            } else {
                series = bottomSeries;
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                for (XYSeries s : series.getSeries()) {
                    clearSelection(s);
                }
            }
            GraphicalView chart = (GraphicalView) view;
            SeriesSelection seriesSelection = chart.getCurrentSeriesAndPoint();
            if (seriesSelection != null && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                XYMultipleSeriesRenderer renderer;
                if (view == topChart) {
                    renderer = topRenderer;
                } else {
                    renderer = bottomRenderer;
                }
                XYSeries s = series.getSeriesAt(seriesSelection.getSeriesIndex());
                DecimalFormat decimalFormat = new DecimalFormat();
                // Values are shown with at most four fraction digits. For example, 12.345678 is
                // shown as 12.3457.
                decimalFormat.setMaximumFractionDigits(4);
                String label = decimalFormat.format(seriesSelection.getValue());
                // Worked numbers for the point index: getPointIndex() = 3 with startOffset 10.0 gives 13 - 1 =
                // 12; with startOffset 10.5 it gives 13; with startOffset -1 nothing is added, and
                // because -1 is whole the result is 2. Negative results are clamped to 0 below.
                int index = seriesSelection.getPointIndex() + ((startOffset > 0) ? (int) startOffset : 0);
                if (startOffset == (int) startOffset) {
                    index--;
                }
                if (index < 0) index = 0;
                // Wind directions are indexed by hour, so the computed index is bounds-checked
                // before the compass label is added.
                if (s.getTitle().startsWith("Wind Speed") && hours != null && hours.getWindDirections() != null
                        && hours.getWindDirections().length > index) {
                    String directionLabel = UnitConversions.compassFromDegrees(hours.getWindDirections()[index], UnitConversions.doubleArrowsUnicode);
                    if (directionLabel != null)
                        label += directionLabel;
                }
                // The label is lifted by 1/40 of getYAxisMax() - getYAxisMin(). For example, 50 and 10 give 1.0.
                double bottomYOffset = (renderer.getYAxisMax() - renderer.getYAxisMin()) / 40.0;
                s.addAnnotation(label, seriesSelection.getXValue(), seriesSelection.getValue() + bottomYOffset);
                chart.repaint();
            }
            return false;
        }
    };

    /**
     * The host activity must be a DialogActivity. A failed cast is rethrown with a message naming
     * the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            host = (DialogActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ContentListener");
        }
    }

    /**
     * Order matters here. prefs must exist before bindViews() reads the filter states, bindViews()
     * must run before largeFontsCheck is read, and configureRenderers() needs textScale and
     * periodHours. Saved state then restores hours, location and the view state before any reload
     * is decided.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("HourlyFragment", "HourlyFragment.onActivityCreated()");

        prefs = getActivity().getSharedPreferences("hourlyFilters", Context.MODE_PRIVATE);
        // periodHours is kept as long bits. Absent a stored value, the bits of 24 decode back to
        // 24.0.
        periodHours = Double.longBitsToDouble(prefs.getLong("graphPeriods", Double.doubleToLongBits(24)));

        bindViews();
        updateTextScale(largeFontsCheck.isChecked());
        configureRenderers();

        if (loader == null) {
            loader = new HourlyLoader();
        }

        if (savedInstanceState != null) {
            viewState = savedInstanceState.getParcelable("viewState");
            hours = savedInstanceState.getParcelable("hours");
            loader.setLocation(savedInstanceState.getParcelable("location"));
        }

        // viewState comes from the bundle, or may still be set on this instance by an earlier
        // onSaveInstanceState(). Its status text must be restored before the isLoading() check
        // below, which reads that text.
        if (viewState != null) {
            statusView.setText(viewState.statusText);
            progressBar.setVisibility(viewState.progressVisibility);
            startOffset = viewState.scrollFraction;
            daySeekBar.setProgress(viewState.selectedIndex);
        }
        Bundle arguments = getArguments();
        // setSearching() called before the views existed left this flag in the arguments. It is
        // applied once and removed so a later recreation does not repeat it.
        if (arguments != null && getArguments().containsKey("setSearching")) {
            setSearching();
            arguments.remove("setSearching");
        }
        // A "loadOnCreate" argument hands loading to the host. Otherwise, a restored status still
        // reading "Downloading..." means the download was cut off, so it restarts with the saved
        // location.
        if (arguments != null && arguments.containsKey("loadOnCreate")) {
            host.load();
            arguments.remove("loadOnCreate");
        } else if (savedInstanceState != null && isLoading()) {
            load(savedInstanceState.getParcelable("location"), false);
        }
        refresh();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hourly, container, false);
    }

    /**
     * Saves the status text, progress visibility, seek position and startOffset (stored as
     * scrollFraction), plus hours and the loader's location, which onActivityCreated() reads back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        viewState = new HourlyViewState();
        viewState.statusText = statusView.getText().toString();
        viewState.progressVisibility = progressBar.getVisibility();
        viewState.selectedIndex = daySeekBar.getProgress();
        viewState.scrollFraction = startOffset;
        outState.putParcelable("viewState", viewState);
        outState.putParcelable("hours", hours);
        if (loader != null) {
            outState.putParcelable("location", loader.getLocation());
        }
    }

    /**
     * Clears the host's "hourly" loading flag and cancels any running download so its callbacks
     * stop, then drops the chart view references.
     */
    @Override
    public void onDestroy() {
        DialogActivity contentListener = host;
        if (contentListener != null) {
            contentListener.setLoading("hourly", false);
        }
        if (loader != null) {
            loader.cancel(true);
        }
        if (topChart != null) topChart = null;
        if (bottomChart != null) bottomChart = null;
        super.onDestroy();
    }

    /**
     * Called with the current location when this page is shown. A different location than the
     * loader's makes the host reload. With the same location and no load running, refresh is
     * allowed only when dated hours exist. Nothing happens until the loader exists.
     */
    @Override
    public void onVisible(Location location) {
        Log.d("HourlyFragment", "HourlyFragment.onVisible()");
        if (host != null && location != null) {
            if (loader != null) {
                if (!GeoLocator.isSameLocation(loader.getLocation(), location)) {
                    host.load();
                } else if (!host.isLoading()) {
                    host.setRefreshAllowed(hours != null && hours.hasDates());
                }
                updateView();
            }
        }
    }

    @Override
    public String getName() {
        return "hourly";
    }

    @Override
    public void setNoContent() {
        loader.cancel(true);
        statusView.setText("No Content");
        progressBar.setVisibility(View.GONE);
        host.setLoading("hourly", false);
    }

    /**
     * Loading state is read from the status text, so it is true only while the text equals the
     * string set in load().
     */
    @Override
    public boolean isLoading() {
        return statusView != null && statusView.getText().toString().equals("Downloading Hourly Weather...");
    }

    public Forecast getForecast() {
        if (loader != null) {
            return loader.getForecast();
        } else {
            return null;
        }
    }

    /**
     * Before the views are bound, the request is parked in the arguments (creating them if absent)
     * and applied in onActivityCreated(). After binding it updates the status at once.
     */
    @Override
    public void setSearching() {
        if (statusView == null) {
            Bundle arguments = this.getArguments();
            if (arguments == null) {
                arguments = new Bundle();
                arguments.putBoolean("setSearching", true);
                setArguments(arguments);
            } else {
                arguments.putBoolean("setSearching", true);
            }
        } else {
            statusView.setText("Searching for Location...");
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null location is ignored. Otherwise it clears hours so updateView() shows the status and
     * progress during the download. It wires the callbacks, asks for history days equal to the
     * seek progress plus one (progress 2 asks for 3 days), and starts the download.
     */
    @Override
    public void load(Location location, boolean isComplete) {
        Log.d("HourlyFragment", "HourlyFragment.load()");
        if (location == null) return;
        host.setLoading("hourly", true);
        statusView.setText("Downloading Hourly Weather...");
        progressBar.setVisibility(View.VISIBLE);
        hours = null;
        loader.setForecastReadyCallback(onForecastReady);
        loader.setHistoryReadyCallback(onHistoryReady);
        loader.setHistoryUnavailableCallback(historicalCheck.isChecked() ? onHistoryUnavailable : null);
        loader.setHistoryDays(historicalDaysSeek.getProgress() + 1);
        loader.setUseLocalTime(useLocalTime.isChecked());
        loader.download(getActivity(), onLoaded, onLoadError, location);
        updateView();
    }

    @Override
    public void closeFilters() {
        if (filtersDrawerLayout != null && filtersDrawer != null) {
            filtersDrawerLayout.closeDrawer(filtersDrawer);
        }
    }

    @Override
    public boolean isFiltersOpen() {
        return filtersDrawerLayout.isDrawerVisible(filtersDrawer);
    }

    @Override
    public void toggleFilters() {
        if (filtersDrawerLayout.isDrawerOpen(filtersDrawer)) {
            filtersDrawerLayout.closeDrawer(filtersDrawer);
        } else {
            filtersDrawerLayout.openDrawer(filtersDrawer);
        }
    }

    /**
     * Full rebuild: clearing both datasets and renderers first keeps series and renderers paired
     * by index, then refreshSeries() refills them and updateView() recreates the views. The
     * elapsed time is logged.
     */
    public void refresh() {
        final ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        clearSeries();
        refreshSeries();
        updateView();
        Log.d("HourlyFragment", "Time to load series is " + timer.getElapsedMillis());
    }

    /**
     * Rebuilds whichever view the "showList" preference selects. Chart views are always removed
     * and the reset button hidden first, so a switch to list mode leaves no stale charts. Returns
     * early when the fragment has no view.
     */
    public void updateView() {
        Log.d("HourlyFragment", "HourlyFragment.updateView()");
        if (getView() == null) return;
        final LinearLayout chartLayout = getView().findViewById(R.id.hourlyChart);
        chartLayout.removeAllViews();
        zoomResetButton.setVisibility(View.GONE);

        if (prefs.getBoolean("showList", false)) {
            Log.d("HourlyFragment", "HourlyFragment.updateView() - list");
            // Without dated hours the list cannot be built, so only the status is shown.
            if (hours == null || !hours.hasDates()) {
                statusLayout.setVisibility(View.VISIBLE);
                dayLayout.setVisibility(View.GONE);
                listLayout.setVisibility(View.GONE);
                return;
            }

            statusLayout.setVisibility(View.GONE);
            dayLayout.setVisibility(View.VISIBLE);
            listLayout.setVisibility(View.VISIBLE);

            // Set list item visibility according to filter checks

            boolean[] visibility = new boolean[]{
                    tempCheck.isChecked(), feelsLikeCheck.isChecked(), dewPointCheck.isChecked(),
                    windSpeedCheck.isChecked(), windGustsCheck.isChecked(), chanceRainCheck.isChecked(),
                    rainAmountCheck.isChecked(), snowCheck.isChecked(), humidityCheck.isChecked(),
                    cloudCheck.isChecked(), pressureCheck.isChecked(), sunStateCheck.isChecked()};

            // A new adapter is built on each update. The visibility array follows the filter order
            // used by the indices below, and only its first eleven entries have header fields
            // here.
            adapter = new HourlyAdapter(hours, visibility, syncScrollRunnable);
            recyclerView.setAdapter(adapter);

            // The horizontal list option lays items out as columns across a horizontal layout
            // manager. The matching header shows only when the legend option is checked.
            if (horizontalListCheck.isChecked()) {
                listHeaderVertical.setVisibility(View.GONE);
                if (chartLegendCheck.isChecked()) {
                    listHeaderHorizontal.setVisibility(View.VISIBLE);
                } else {
                    listHeaderHorizontal.setVisibility(View.GONE);
                }
                adapter.setColumnLayout();
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            } else {
                listHeaderHorizontal.setVisibility(View.GONE);
                if (chartLegendCheck.isChecked()) {
                    listHeaderVertical.setVisibility(View.VISIBLE);
                } else {
                    listHeaderVertical.setVisibility(View.GONE);
                }
                adapter.setRowLayout();
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            }

            // Column layout uses verticalHolder and row layout uses horizontalHolder.
            activeHolder = adapter.isColumnLayout() ? verticalHolder : horizontalHolder;

            activeHolder.temperature.setVisibility(visibility[0] ? View.VISIBLE : View.GONE);
            activeHolder.feelsLike.setVisibility(visibility[1] ? View.VISIBLE : View.GONE);
            activeHolder.dewPoint.setVisibility(visibility[2] ? View.VISIBLE : View.GONE);
            activeHolder.windSpeed.setVisibility(visibility[3] ? View.VISIBLE : View.GONE);
            activeHolder.windGusts.setVisibility(visibility[4] ? View.VISIBLE : View.GONE);
            activeHolder.pop.setVisibility(visibility[5] ? View.VISIBLE : View.GONE);
            activeHolder.qpf.setVisibility(visibility[6] ? View.VISIBLE : View.GONE);
            activeHolder.snowEstimate.setVisibility(visibility[7] ? View.VISIBLE : View.GONE);
            activeHolder.humidity.setVisibility(visibility[8] ? View.VISIBLE : View.GONE);
            activeHolder.cloudAmount.setVisibility(visibility[9] ? View.VISIBLE : View.GONE);
            activeHolder.pressure.setVisibility(visibility[10] ? View.VISIBLE : View.GONE);

            // The list is scrolled to startOffset truncated to an item position, and the row
            // scroll views are synced to the adapter's stored scroll.
            setCurrentDay((int) startOffset, false);
            syncScrollRunnable.run();

            // The seek bar range is the number of day changes minus the whole days already
            // visible. For example, 8 day changes and a 48 hour window give 6; zero or less
            // becomes 1.
            int dayCount = (hours.getDayChangeIndexes().length - (int) (periodHours / 24));
            daySeekBar.setMax(dayCount > 0 ? dayCount : 1);

        } else {

            listLayout.setVisibility(View.GONE);

            // Counts the per-chart shading series that carry no data: one for history and one for
            // night shading. A chart is shown only when it holds more series than this.
            int historicalSeriesCount = 0;
            if (hasHistoryData()) {
                historicalSeriesCount++;
            }
            if (sunStateCheck.isChecked()) {
                historicalSeriesCount++;
            }

            boolean showTopChart = topSeries.getSeriesCount() > historicalSeriesCount;
            boolean showBottomChart = bottomSeries.getSeriesCount() > historicalSeriesCount;

            if (hours != null && (showTopChart || showBottomChart)) {

                // The top chart is created even when only the bottom one is shown, because the
                // pan, zoom and offset code below uses both views.
                topChart = ChartFactory.getLineChartView(getActivity(), topSeries, topRenderer);
                // In the combined chart the first bottom series is a bar. The second is a bar only
                // when both precipitation filters are on and both have values. Every later series
                // (shading or the history marker) is drawn as a line with its fill.
                if (showBottomChart) {
                    int seriesCount = bottomSeries.getSeriesCount();
                    CombinedXYChart.XYCombinedChartDef[] types = new CombinedXYChart.XYCombinedChartDef[seriesCount];
                    types[0] = new CombinedXYChart.XYCombinedChartDef("Bar", 0);
                    int i = 1;
                    if (rainAmountCheck.isChecked() && snowCheck.isChecked()
                            && hours.hasAnyValue(hours.getPrecipAmounts()) && hours.hasAnyValue(hours.getSnowAccumulations())) {
                        types[1] = new CombinedXYChart.XYCombinedChartDef("Bar", 1);
                        i++;
                    }
                    while (i < types.length) {
                        types[i] = new CombinedXYChart.XYCombinedChartDef("Line", i);
                        i++;
                    }
                    bottomChart = ChartFactory.getCombinedXYChartView(getActivity(), bottomSeries, bottomRenderer, types);
                } else {
                    // With no bottom data a plain bar chart is still made so the listeners have a
                    // view, but it is not added to the layout.
                    bottomChart = ChartFactory.getBarChartView(getActivity(), bottomSeries, bottomRenderer,
                            BarChart.Type.DEFAULT);
                }

                // Panning either chart drags the other to the same left edge and moves the day
                // seek bar.
                topChart.addPanListener(new PanListener() {
                    @Override
                    public void panApplied() {
                        moveToOffset(bottomRenderer, topRenderer.getXAxisMin(), bottomChart, true);
                    }
                });
                bottomChart.addPanListener(new PanListener() {
                    @Override
                    public void panApplied() {
                        moveToOffset(topRenderer, bottomRenderer.getXAxisMin(), topChart, true);
                    }
                });

                topChart.setOnTouchListener(chartTouchListener);
                bottomChart.setOnTouchListener(chartTouchListener);
                topChart.addZoomListener(topScrollListener, false, true);
                bottomChart.addZoomListener(bottomScrollListener, false, true);

                // Weights 1 and 3 split the chart layout between the two views when both are
                // added.
                LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 3);
                topChart.setLayoutParams(topParams);
                bottomChart.setLayoutParams(bottomParams);

                if (showTopChart) {
                    chartLayout.addView(topChart);
                }
                if (showBottomChart) {
                    chartLayout.addView(bottomChart);
                }

                topRenderer.setShowLegend(chartLegendCheck.isChecked());
                bottomRenderer.setShowLegend(chartLegendCheck.isChecked());

                // Move chart series to start offset
                moveToOffset(topRenderer, startOffset, topChart, false);
                // The top chart is moved without touching the seek bar and the bottom chart with
                // it, so the seek bar is set once from the same startOffset.
                moveToOffset(bottomRenderer, startOffset, bottomChart, true);

                statusLayout.setVisibility(View.GONE);
                dayLayout.setVisibility(View.VISIBLE);

                // Y label counts depend on the measured height, so they are set after layout.
                scheduleLabelUpdate(chartLayout, showTopChart && showBottomChart);

                // A window width other than the default 24 hours means the user zoomed earlier, so
                // the reset button is shown.
                if (this.periodHours != 24) {
                    zoomResetButton.setVisibility(View.VISIBLE);
                }
            } else {
                statusLayout.setVisibility(View.VISIBLE);
                dayLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posted so the layout has a height. For example, a height of 660 px at density 2 with both
     * charts gives round(660/2/33/2) + 1 = 6 labels on top and 6/2 = 3 below. A detached fragment
     * or zero height skips the update.
     */
    private void scheduleLabelUpdate(final LinearLayout layout, final boolean dualAxis) {
        layout.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || layout.getHeight() <= 0) return;
                float density = getActivity().getResources().getDisplayMetrics().density;
                // Base label count on density (33dp per label)
                int labelCount = Math.round((layout.getHeight()) / density / 33f / (dualAxis ? 2 : 1)) + 1;
                Log.d("HourlyFragment", "requested labels = " + labelCount);
                topRenderer.setYLabels(labelCount);
                bottomRenderer.setYLabels(labelCount / 2);
                topChart.repaint();
                bottomChart.repaint();
            }
        });
    }

    /**
     * Adds one line series with its own renderer, in the same order, to the top chart. Null or
     * empty values add nothing. Annotation and value text sizes scale with textScale.
     */
    private void addTopSeries(String title, int color, double[] values) {
        if (values == null || values.length == 0) return;

        XYSeries particularSeries = new XYSeries(title);
        topSeries.addSeries(particularSeries);
        XYSeriesRenderer particularRenderer = new XYSeriesRenderer();

        particularRenderer.setLineWidth(2);
        particularRenderer.setPointStyle(PointStyle.CIRCLE);
        particularRenderer.setFillPoints(true);
        particularRenderer.setColor(color);
        particularRenderer.setAnnotationsColor(color);
        particularRenderer.setAnnotationsTextSize(26 * textScale);
        if (chartValuesCheck.isChecked()) {
            particularRenderer.setDisplayChartValues(true);
            particularRenderer.setChartValuesTextSize(14 * textScale);
        }
        topRenderer.addSeriesRenderer(particularRenderer);

        // NaN hours are stored as Double.MAX_VALUE instead of being dropped, so each hour index
        // from 0 still has a point.
        for (int i = 0; i < values.length; i++) {
            if (!Double.isNaN(values[i])) {
                particularSeries.add(i, values[i]);
            } else {
                particularSeries.add(i, Double.MAX_VALUE);
            }
        }
    }

    /**
     * Adds one bar series with its own renderer to the bottom chart. Unlike the top chart, NaN
     * hours are left out, so only hours with values get points.
     */
    private void addBottomSeries(String title, int color, double[] values) {
        if (values == null || values.length == 0) return;

        XYSeries particularSeries = new XYSeries(title);
        bottomSeries.addSeries(particularSeries);
        XYSeriesRenderer particularRenderer = new XYSeriesRenderer();
        particularRenderer.setColor(color);
        particularRenderer.setAnnotationsTextSize(14 * textScale);
        bottomRenderer.addSeriesRenderer(particularRenderer);

        for (int i = 0; i < values.length; i++) {
            if (!Double.isNaN(values[i])) {
                particularSeries.add(i, values[i]);
            }
        }
    }

    /**
     * One shade series is added to each chart, sharing one renderer. Night hours sit at getYAxisMin() on
     * top and 0 below. Daylight hours get Double.MAX_VALUE. This reads getYAxisMin(), so it must run after
     * the y range is set.
     */
    private void addNightShading() {
        if (hours.getDaytimeFlags() == null || hours.getDaytimeFlags().length == 0) return;

        XYSeries bottomShadeSeries = new XYSeries("");
        XYSeries topShadeSeries = new XYSeries("");
        topSeries.addSeries(topShadeSeries);
        bottomSeries.addSeries(bottomShadeSeries);

        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setLineWidth(0);
        // The shading line takes the background colour, and the area above it is filled with ARGB
        // 0x33000000, black at alpha 0x33. Both charts share this one renderer.
        renderer.setColor(getResources().getColor(R.color.app_bg));
        XYSeriesRenderer.FillOutsideLine shineFill = new XYSeriesRenderer.FillOutsideLine(
                XYSeriesRenderer.FillOutsideLine.Type.ABOVE);
        shineFill.setColor(0x33000000);
        renderer.addFillOutsideLine(shineFill);
        topRenderer.addSeriesRenderer(renderer);
        bottomRenderer.addSeriesRenderer(renderer);

        for (int i = 0; i < hours.getDaytimeFlags().length; i++) {
            if (!hours.getDaytimeFlags()[i]) {
                topShadeSeries.add(i, topRenderer.getYAxisMin());
                bottomShadeSeries.add(i, 0);
            } else {
                topShadeSeries.add(i, Double.MAX_VALUE);
                bottomShadeSeries.add(i, Double.MAX_VALUE);
            }
        }
    }

    /**
     * Marks the end of the attached history hours with a one-hour-wide rectangle drawn through
     * four points per chart. For example, 72 history hours span x from 71 to 72. It reads the y
     * axis bounds, so it must run after refreshSeries() sets them.
     */
    private void addBackgroundSeries() {
        XYSeries bottomSeriesLarge = new XYSeries("");
        XYSeries bottomSeriesSmall = new XYSeries("");
        topSeries.addSeries(bottomSeriesLarge);
        bottomSeries.addSeries(bottomSeriesSmall);
        XYSeriesRenderer renderer = new XYSeriesRenderer();
        renderer.setLineWidth(0);
        renderer.setColor(getResources().getColor(R.color.app_bg));
        XYSeriesRenderer.FillOutsideLine shineFill = new XYSeriesRenderer.FillOutsideLine(
                XYSeriesRenderer.FillOutsideLine.Type.ABOVE);
        // The fill above the outline is ARGB 0x70ffffff, white at alpha 0x70.
        shineFill.setColor(0x70ffffff);
        renderer.addFillOutsideLine(shineFill);
        topRenderer.addSeriesRenderer(renderer);
        bottomRenderer.addSeriesRenderer(renderer);
        int total = hours.getParent().getHourCount();
        bottomSeriesLarge.add(total - 1, topRenderer.getYAxisMax());
        bottomSeriesLarge.add(total - 1, topRenderer.getYAxisMin());
        bottomSeriesLarge.add(total, topRenderer.getYAxisMin());
        bottomSeriesLarge.add(total, topRenderer.getYAxisMax());
        bottomSeriesSmall.add(total - 1, bottomRenderer.getYAxisMax());
        bottomSeriesSmall.add(total - 1, 0);
        bottomSeriesSmall.add(total, 0);
        bottomSeriesSmall.add(total, bottomRenderer.getYAxisMax());

    }

    /**
     * Datasets and renderers are cleared together, since achartengine pairs a series with a
     * renderer by index.
     */
    private void clearSeries() {
        topSeries.clear();
        bottomSeries.clear();
        topRenderer.removeAllRenderers();
        bottomRenderer.removeAllRenderers();
    }

    /**
     * True only when history is wanted, hours exist and the attached parent has at least one hour.
     */
    private boolean hasHistoryData() {
        return historicalCheck.isChecked() && hours != null
                && hours.hasParent() && hours.getParent().getHourCount() > 0;
    }

    /**
     * Removes the first annotation found in the series, scanning item indexes. Each tap adds one
     * label to one series, and each touch-down clears all series again.
     */
    private void clearSelection(XYSeries series) {
        if (series.getAnnotationCount() > 0) {
            for (int i = 0; i < series.getItemCount(); i++) {
                if (series.getAnnotationAt(i) != null) {
                    series.removeAnnotation(i);
                    break;
                }
            }
        }
    }

    /**
     * Sets the look and behaviour shared by both charts. It is rerun when the font or legend
     * filters change, since it reads textScale and chartLegendCheck. It also sets the initial x
     * window from -1 to periodHours, with zoom and pan on x only.
     */
    private void configureRenderers() {

        topRenderer.setAntialiasing(true);
        bottomRenderer.setAntialiasing(true);

        topRenderer.setPointSize(3);
        bottomRenderer.setBarSpacing(0.5);

        topRenderer.setMarginsColor(getResources().getColor(R.color.app_bg));
        bottomRenderer.setMarginsColor(getResources().getColor(R.color.app_bg));

        topRenderer.setShowGrid(true);
        bottomRenderer.setShowGrid(true);

        topRenderer.setShowCustomTextGrid(true);
        bottomRenderer.setShowCustomTextGrid(true);

        topRenderer.setGridColor(getResources().getColor(R.color.app_bg_alt));
        bottomRenderer.setGridColor(getResources().getColor(R.color.app_bg_alt));

        topRenderer.setApplyBackgroundColor(true);
        bottomRenderer.setApplyBackgroundColor(true);

        topRenderer.setZoomEnabled(true, false);
        bottomRenderer.setZoomEnabled(true, false);

        // Only the top chart gets a zoom-in limit on x.
        topRenderer.setZoomInLimitX(2.5);
        topRenderer.setPanEnabled(true, false);
        bottomRenderer.setPanEnabled(true, false);

        topRenderer.setShowAxes(true);
        bottomRenderer.setShowAxes(true);

        topRenderer.setXAxisMin(-1);
        bottomRenderer.setXAxisMin(-1);
        topRenderer.setXAxisMax(periodHours);
        bottomRenderer.setXAxisMax(periodHours);

        topRenderer.setLabelsTextSize(14 * textScale);
        bottomRenderer.setLabelsTextSize(14 * textScale);
        topRenderer.setXLabelsAlign(Paint.Align.CENTER);
        bottomRenderer.setXLabelsAlign(Paint.Align.CENTER);
        // Zero numeric x labels leaves only the text labels set by updateXLabels().
        topRenderer.setXLabels(0);
        bottomRenderer.setXLabels(0);
        topRenderer.setLegendTextSize(14 * textScale);
        bottomRenderer.setLegendTextSize(14 * textScale);

        topRenderer.setFitLegend(true);
        bottomRenderer.setFitLegend(true);

        // Only the third margin depends on the legend. With the legend it is max(32 * textScale -
        // 24, 10), so textScale 2 gives 40 and textScale 1 gives 10.
        int[] margins = new int[]{20, 30, chartLegendCheck.isChecked() ?
                (int) Math.max(32 * textScale - 24, 10) : 10, 20};

        topRenderer.setMargins(margins);
        bottomRenderer.setMargins(margins);
    }

    /**
     * Adds a series for each checked filter, then sets pan and zoom limits and fits the y ranges
     * to the data. Only after that are the shading and history series added, because they read the
     * fitted axis bounds. Nothing is done without hours or an activity.
     */
    private void refreshSeries() {
        if (hours == null || getActivity() == null) return;
        updateFilterStrikes();
        Units aUnits = Units.getInstance();
        String temperatureUnit = "(" + aUnits.getTemperatureUnitName() + ")";
        String speedUnit = "(" + aUnits.getSpeedUnitName() + ")";
        String distanceUnit = "(" + aUnits.getPrecipitationUnit() + ")";
        if (tempCheck.isChecked()) {
            addTopSeries("Temperature " + temperatureUnit, getResources().getColor(R.color.temp),
                    hours.convertTemperatures(hours.getTemperatures()));
        }
        if (feelsLikeCheck.isChecked()) {
            addTopSeries("Feels Like " + temperatureUnit, getResources().getColor(R.color.feels_like),
                    hours.convertTemperatures(hours.getFeelsLikeTemps()));
        }
        if (dewPointCheck.isChecked()) {
            addTopSeries("Dew Point " + temperatureUnit, getResources().getColor(R.color.dewpoint),
                    hours.convertTemperatures(hours.getDewPoints()));
        }
        if (windSpeedCheck.isChecked()) {
            addTopSeries("Wind Speed " + speedUnit, getResources().getColor(R.color.wind_speed),
                    hours.convertWindSpeeds(hours.getWindSpeeds()));
        }
        if (windGustsCheck.isChecked()) {
            addTopSeries("Wind Gusts " + speedUnit, getResources().getColor(R.color.wind_gusts),
                    hours.convertWindSpeeds(hours.getWindGusts()));
        }
        if (chanceRainCheck.isChecked()) {
            addTopSeries("Probability of Precipitation (%)", getResources().getColor(R.color.chance_rain),
                    hours.getPrecipProbabilities());
        }
        if (cloudCheck.isChecked()) {
            addTopSeries("Cloud Amount (%)", getResources().getColor(R.color.cloud_amount),
                    hours.getCloudCovers());
        }
        if (humidityCheck.isChecked()) {
            addTopSeries("Humidity (%)", getResources().getColor(R.color.humidity),
                    hours.getHumidities());
        }
        if (pressureCheck.isChecked()) {
            addTopSeries("Pressure (" + aUnits.getPressureUnitName() + ")", getResources().getColor(R.color.pressure),
                    hours.convertPressures(hours.getBarometricPressures()));
        }

        // The snow series is added before the rain series, so in the combined chart snow takes bar
        // slot 0 when both are present.
        if (snowCheck.isChecked()) {
            addBottomSeries("Snow Estimate " + distanceUnit, getResources().getColor(R.color.snow_estimate), hours.convertPrecipitations(hours.getSnowAccumulations()));
        }

        if (rainAmountCheck.isChecked()) {
            addBottomSeries("Liquid Precipitation Amount (QPF) " + distanceUnit, getResources().getColor(
                    R.color.rain_amount), hours.convertPrecipitations(hours.getPrecipAmounts()));
        }

        // Only the x limits are set: pan from -1 to one past the last hour, zoom from 0 to the
        // hour count. The y entries stay 0.
        double[] panLimits = new double[4];
        panLimits[0] = -1;
        panLimits[1] = hours.getHourCount() + 1;
        topRenderer.setPanLimits(panLimits);
        bottomRenderer.setPanLimits(panLimits);
        double[] zoomLimits = new double[4];
        zoomLimits[1] = hours.getHourCount();
        topRenderer.setZoomLimits(zoomLimits);
        bottomRenderer.setZoomLimits(zoomLimits);
        // The y range covers every top series. It is padded by one tenth of the span plus 0.5:
        // half of that below and the whole of it above. For example, data from 10 to 30 gives a
        // pad of 2.5 and a range of 8.75 to 32.5.
        if (topSeries.getSeriesCount() > 0) {
            topRenderer.setYAxisMin(topSeries.getSeriesAt(0).getMinY());
            topRenderer.setYAxisMax(topSeries.getSeriesAt(0).getMaxY());
            for (XYSeries serie : topSeries.getSeries()) {
                if (serie.getMinY() < topRenderer.getYAxisMin()) {
                    topRenderer.setYAxisMin(serie.getMinY());
                }
                if (serie.getMaxY() > topRenderer.getYAxisMax()) {
                    topRenderer.setYAxisMax(serie.getMaxY());
                }
            }
            double yOffset = (topRenderer.getYAxisMax() - topRenderer.getYAxisMin()) / 10 + 0.5;
            topRenderer.setYAxisMin(topRenderer.getYAxisMin() - yOffset / 2.0);
            topRenderer.setYAxisMax(topRenderer.getYAxisMax() + yOffset);
        }
        // Only the bottom maximum is fitted, padded by a tenth plus 0.01. For example, a maximum
        // of 5 becomes 5.51.
        if (bottomSeries.getSeriesCount() > 0) {
            bottomRenderer.setYAxisMax(bottomSeries.getSeriesAt(0).getMaxY());

            for (XYSeries serie : bottomSeries.getSeries()) {
                if (serie.getMaxY() > bottomRenderer.getYAxisMax()) {
                    bottomRenderer.setYAxisMax(serie.getMaxY());
                }
            }
            double yOffset = bottomRenderer.getYAxisMax() / 10 + 0.01;
            bottomRenderer.setYAxisMax(bottomRenderer.getYAxisMax() + yOffset);
        }
        if (sunStateCheck.isChecked()) {
            addNightShading();
        }
        if (hasHistoryData()) {
            addBackgroundSeries();
        }
        updateXLabels(true);
    }

    /**
     * Records the raw index as startOffset (it may be -1) but clamps it to 0 for the day label.
     * Callers from list scrolling pass true to move the seek bar, and other callers pass false to
     * scroll the list to that position.
     */
    private void setCurrentDay(int index, boolean updateSeekBar) {
        if (hours == null) return;
        startOffset = index;
        if (index < 0) index = 0;
        String dayName = hours.getDateLabels()[index];
        if (!dayName.equals(currentDayText.getText().toString())) {
            currentDayText.setText(dayName);
        }
        if (updateSeekBar) {
            daySeekBar.setProgress(hours.getDayIndex(index));
        } else {
            layoutManager.scrollToPositionWithOffset(index, 0);
        }
    }

    /**
     * Moves one chart's window to rangeStart and updates the shared startOffset, the day label and
     * optionally the seek bar. The width is first capped at the hour count, then the start is
     * capped so the window ends at the last hour. For example, 168 hours, a 24 hour window and a
     * start of 150 give 144.
     */
    private void moveToOffset(XYMultipleSeriesRenderer iGraphRenderer, double rangeStart, GraphicalView updateChart, boolean updateSeek) {
        if (periodHours > hours.getHourCount()) {
            setGraphPeriods(hours.getHourCount());
        }
        double offsetDouble;
        if (rangeStart > hours.getHourCount() - periodHours) {
            offsetDouble = hours.getHourCount() - periodHours;
        } else {
            offsetDouble = rangeStart;
        }
        startOffset = offsetDouble;
        // A start at or below 0, including -1, labels the first hour. Otherwise the truncated
        // offset picks the hour whose day label is shown.
        int selectedIndex = (rangeStart > 0) ? (int) offsetDouble : 0;
        String dayName = hours.getDateLabels()[selectedIndex];
        if (!dayName.equals(currentDayText.getText().toString())) {
            currentDayText.setText(dayName);
        }
        if (updateSeek) {
            int max = hours.getDayChangeIndexes().length - (int) (periodHours / 24);
            daySeekBar.setMax(max > 0 ? max : 1);
            daySeekBar.setProgress(hours.getDayIndex(selectedIndex));
        }
        iGraphRenderer.setXAxisMin(startOffset);
        iGraphRenderer.setXAxisMax(startOffset + periodHours);
        if (updateChart != null) {
            updateChart.repaint();
        }
    }

    // FILTER STUFF
    public void onFilterChanged(CheckBox filterCheck) {
        String text = filterCheck.getText().toString();
        if (text.startsWith("Include") && text.endsWith("history")) {
            prefs.edit().putBoolean("Include history", filterCheck.isChecked()).apply();
        } else {
            prefs.edit().putBoolean(text, filterCheck.isChecked()).apply();
            if (text.equals("Use large fonts")) {
                updateTextScale(filterCheck.isChecked());
                configureRenderers();
            } else if (text.equals("Show legend")) {
                configureRenderers();
            } else if (text.equals("Snow Estimate") && !prefs.contains("snowEstimateHelpShown")) {
                String message = getResources().getString(R.string.snow_estimate_help);
                host.showMessage("Warning!", message, 0);
                prefs.edit().putBoolean("snowEstimateHelpShown", true).apply();
            }
        }
        if (hours != null && hours.hasDates()) {
            refresh();
        }
    }

    /**
     * Strikes out filters whose data has no values. The history filter is struck only when it is
     * checked and no history is attached.
     */
    private void updateFilterStrikes() {
        if (hours != null) {
            setStrikethrough(tempCheck, hours.hasAnyValue(hours.getTemperatures()));
            setStrikethrough(feelsLikeCheck, hours.hasAnyValue(hours.getFeelsLikeTemps()));
            setStrikethrough(dewPointCheck, hours.hasAnyValue(hours.getDewPoints()));
            setStrikethrough(windSpeedCheck, hours.hasAnyValue(hours.getWindSpeeds()));
            setStrikethrough(windGustsCheck, hours.hasAnyValue(hours.getWindGusts()));
            setStrikethrough(chanceRainCheck, hours.hasAnyValue(hours.getPrecipProbabilities()));
            setStrikethrough(cloudCheck, hours.hasAnyValue(hours.getCloudCovers()));
            setStrikethrough(humidityCheck, hours.hasAnyValue(hours.getHumidities()));
            setStrikethrough(rainAmountCheck, hours.hasAnyValue(hours.getPrecipAmounts()));
            setStrikethrough(snowCheck, hours.hasAnyValue(hours.getSnowAccumulations()));
            setStrikethrough(pressureCheck, hours.hasAnyValue(hours.getBarometricPressures()));
            setStrikethrough(historicalCheck, !historicalCheck.isChecked() || hasHistoryData());
        }
    }

    private void setStrikethrough(CheckBox check, boolean visible) {
        check.setPaintFlags(visible ? defaultPaintFlags :
                (defaultPaintFlags | Paint.STRIKE_THRU_TEXT_FLAG));
    }

    /**
     * For example, density 2 with large fonts gives 3.0, and without them 2.0.
     */
    private void updateTextScale(boolean largeFonts) {
        textScale = (float) (getResources().getDisplayMetrics().density * (largeFonts ? 1.5 : 1));
    }

    /**
     * Stored as raw long bits to match the longBitsToDouble read in onActivityCreated().
     */
    private void setGraphPeriods(double d) {
        periodHours = d;
        prefs.edit().putLong("graphPeriods", Double.doubleToRawLongBits(periodHours)).apply();
    }

    /**
     * The step is periodHours / 6 rounded and kept between 1 and 24. Below 12, every step-th hour
     * gets its getDayNames() label, so a 24 hour window labels every 4th hour. From 12 up, only
     * hours whose label equals the midnight text are labelled, using getShortDayNames(). All other
     * hours lose their label.
     */
    private synchronized void updateXLabels(final boolean force) {
        long labelStep = Math.min(Math.max(Math.round(periodHours / 6), 1), 24);
        if (labelStep != lastGraphSteps || force) {
            lastGraphSteps = labelStep;
            String midnightLabel = (DateParser.use24HourFormat ? "00:00" : "12am");
            int hoursCount = hours.getHourCount();
            for (int i = 0; i < hoursCount; i++) {
                if (labelStep < 12 && i % labelStep == 0) {
                    topRenderer.addXTextLabel(i, hours.getDayNames()[i]);
                    bottomRenderer.addXTextLabel(i, hours.getDayNames()[i]);
                } else if (labelStep >= 12 && hours.getDayNames()[i].equals(midnightLabel)) {
                    topRenderer.addXTextLabel(i, hours.getShortDayNames()[i]);
                    bottomRenderer.addXTextLabel(i, hours.getShortDayNames()[i]);
                } else {
                    topRenderer.removeXTextLabel(i);
                    bottomRenderer.removeXTextLabel(i);
                }
            }
        }
    }

    /**
     * Finds the views and attaches their listeners. Filter states are restored from prefs keyed by
     * each checkbox's text, using each filter's own default. It needs prefs to be set and the view
     * to exist, and returns early without a view.
     */
    private void bindViews() {
        View root = getView();
        if (root == null) return;

        statusLayout = root.findViewById(R.id.lStatusLayout);
        statusView = root.findViewById(R.id.lStatusView);
        progressBar = root.findViewById(R.id.lProgressView);
        currentDayText = root.findViewById(R.id.hourlyCurrentDay);
        daySeekBar = root.findViewById(R.id.hourlyDaySeekBar);
        daySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("HourlyFragment", "onProgressChanged: " + progress);
                if (!fromUser || hours == null || hours.getDayChangeIndexes() == null) return;

                if (progress <= hours.getDayChangeIndexes().length) {
                    int targetIndex = progress <= 0 ? -1 : hours.getDayChangeIndexes()[progress - 1];
                    moveToOffset(topRenderer, targetIndex, topChart, false);
                    moveToOffset(bottomRenderer, targetIndex, bottomChart, false);
                    // The list is only scrolled once an adapter has been set.
                    if (recyclerView.getAdapter() != null) {
                        setCurrentDay(targetIndex, false);
                    }
                } else {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putInt("progress", progress);
                        bundle.putInt("seekBar.getMax()", seekBar.getMax());
                        bundle.putInt("hours.getDayCountMap().length", hours.getDayChangeIndexes().length);
                        bundle.putBoolean("bIncludeHistorical.isChecked()", historicalCheck.isChecked());
                        bundle.putDouble("graphPeriods", periodHours);
                        Analytics.logItemList("HourlyFragment", "onProgressChanged", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dayLayout = root.findViewById(R.id.hourlyDayLayout);
        switchButton = root.findViewById(R.id.hourlyButtonSwitch);
        // The button shows the icon of the mode it switches to, so list mode shows the graph icon.
        if (prefs.getBoolean("showList", false)) {
            switchButton.setImageResource(R.drawable.ic_button_graph);
        }
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the stored mode, shows the icon of the other mode and rebuilds the view
                // when dated hours exist.
                boolean showList = prefs.getBoolean("showList", false);
                switchButton.setImageResource(showList ? R.drawable.ic_button_list : R.drawable.ic_button_graph);
                prefs.edit().putBoolean("showList", !showList).apply();
                if (hours != null && hours.hasDates()) {
                    refresh();
                }
            }
        });
        zoomResetButton = root.findViewById(R.id.hourlyZoomReset);
        zoomResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomResetButton.setVisibility(View.GONE);
                // This re-centres a 24 hour window on the middle of the current one. For example,
                // startOffset 10 and getXAxisMax() 70 give a centre of 40, so the new start is 28.
                double rangeEnd = (topRenderer.getXAxisMax() - startOffset) / 2 + startOffset - 24 / 2.0;
                // The window width returns to 24 hours and both charts move to the new start with
                // the seek bar, then labels are rebuilt for the new step.
                setGraphPeriods(24);
                moveToOffset(topRenderer, rangeEnd, topChart, true);
                moveToOffset(bottomRenderer, rangeEnd, bottomChart, true);
                updateXLabels(true);
            }
        });
        filtersDrawerLayout = root.findViewById(R.id.hourlyFiltersDrawerLayout);
        filtersDrawerLayout.setFocusable(false);
        filtersDrawer = root.findViewById(R.id.hourlyFiltersDrawer);

        tempCheck = root.findViewById(R.id.hourlyFilterTemp);
        tempCheck.setChecked(prefs.getBoolean(tempCheck.getText().toString(), true));
        feelsLikeCheck = root.findViewById(R.id.hourlyFilterFeelsLike);
        feelsLikeCheck.setChecked(prefs.getBoolean(feelsLikeCheck.getText().toString(), false));
        dewPointCheck = root.findViewById(R.id.hourlyFilterDewpoint);
        dewPointCheck.setChecked(prefs.getBoolean(dewPointCheck.getText().toString(), false));
        windSpeedCheck = root.findViewById(R.id.hourlyFilterWindSpeed);
        windSpeedCheck.setChecked(prefs.getBoolean(windSpeedCheck.getText().toString(), true));
        windGustsCheck = root.findViewById(R.id.hourlyFilterWindGusts);
        windGustsCheck.setChecked(prefs.getBoolean(windGustsCheck.getText().toString(), false));
        chanceRainCheck = root.findViewById(R.id.hourlyFilterChanceRain);
        chanceRainCheck.setChecked(prefs.getBoolean(chanceRainCheck.getText().toString(), true));
        humidityCheck = root.findViewById(R.id.hourlyFilterHumidity);
        humidityCheck.setChecked(prefs.getBoolean(humidityCheck.getText().toString(), false));
        cloudCheck = root.findViewById(R.id.hourlyFilterCloudAmount);
        cloudCheck.setChecked(prefs.getBoolean(cloudCheck.getText().toString(), false));
        rainAmountCheck = root.findViewById(R.id.hourlyFilterRainAmount);
        rainAmountCheck.setChecked(prefs.getBoolean(rainAmountCheck.getText().toString(), false));
        snowCheck = root.findViewById(R.id.hourlyFilterSnowEstimate);
        snowCheck.setChecked(prefs.getBoolean(snowCheck.getText().toString(), false));
        pressureCheck = root.findViewById(R.id.hourlyFilterPressure);
        pressureCheck.setChecked(prefs.getBoolean(pressureCheck.getText().toString(), false));
        sunStateCheck = root.findViewById(R.id.hourlyFilterSunState);
        sunStateCheck.setChecked(prefs.getBoolean(sunStateCheck.getText().toString(), true));
        chartValuesCheck = root.findViewById(R.id.hourlyShowChartValues);
        chartValuesCheck.setChecked(prefs.getBoolean(chartValuesCheck.getText().toString(), true));
        chartLegendCheck = root.findViewById(R.id.hourlyShowChartLegend);
        chartLegendCheck.setChecked(prefs.getBoolean(chartLegendCheck.getText().toString(), true));
        largeFontsCheck = root.findViewById(R.id.hourlyShowLargeFonts);
        largeFontsCheck.setChecked(prefs.getBoolean(largeFontsCheck.getText().toString(), false));
        horizontalListCheck = root.findViewById(R.id.hourlyHorizontalList);
        horizontalListCheck.setChecked(prefs.getBoolean(horizontalListCheck.getText().toString(), false));
        historicalCheck = root.findViewById(R.id.hourlyIncludeHistorical);
        historicalCheck.setChecked(prefs.getBoolean("Include history", false));
        historicalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (hours != null && loader.getHistory() != null) {
                        hours.setParent(loader.getHistory());
                        startOffset += hours.getParent().getHourCount();
                        setGraphPeriods(periodHours > hours.getHourCount() ? hours.getHourCount() : periodHours);
                        refresh();
                    } else if (loader.getLocation() != null) {
                        load(loader.getLocation(), false);
                    }
                } else {
                    // Remove historical data series if currently shown
                    if (hours != null && hours.hasParent()) {
                        startOffset =
                                startOffset > hours.getParent().getHourCount() ?
                                        startOffset - hours.getParent()
                                                .getHourCount() : -1;
                        hours.setParent(null);
                        setGraphPeriods(periodHours > hours.getHourCount() ? hours.getHourCount() : periodHours);
                    }
                    refresh();
                }
            }
        });
        historicalDaysSeek = root.findViewById(R.id.hourlyHistoricalDays);
        historicalDaysSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SpannableString dayCount =
                        new SpannableString(String.valueOf(historicalDaysSeek.getProgress() + 1));
                dayCount.setSpan(new StyleSpan(Typeface.BOLD), 0, dayCount.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dayCount.setSpan(new ForegroundColorSpan(0xffffffff), 0, dayCount.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableStringBuilder customCheckLabel =
                        new SpannableStringBuilder("Include ").append(dayCount).append(" day history");
                historicalCheck.setText(customCheckLabel);
                prefs.edit().putInt("historyDays", historicalDaysSeek.getProgress()).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Set after the listener is attached, so a stored value that differs from the current
        // progress also rewrites the label.
        historicalDaysSeek.setProgress(prefs.getInt("historyDays", 3));
        useLocalTime = root.findViewById(R.id.hourlyUseLocalTime);
        useLocalTime.setChecked(prefs.getBoolean(useLocalTime.getText().toString(), false));
        useLocalTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (hours != null) {
                    load(loader.getLocation(), false);
                }
            }
        });
        // Read after the checkboxes are bound and before any strikethrough is applied.
        defaultPaintFlags = tempCheck.getPaintFlags();

        // Lists

        listLayout = root.findViewById(R.id.hourlyList);
        listHeaderVertical = root.findViewById(R.id.hourlyListHeaderV);
        listHeaderHorizontal = root.findViewById(R.id.hourlyListHeaderH);
        listHeaderHorizontalScroll = listHeaderVertical.findViewById(R.id.hourlyListHorizontalScrollView);
        listHeaderScroll = listHeaderHorizontal.findViewById(R.id.hourlyListScrollView);
        recyclerView = root.findViewById(R.id.hourlyRecyclerView);
        recyclerView.addItemDecoration(new ListDividerDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(root.getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Scrolling the list moves the day label and seek bar to the first visible item, then
        // brings every visible row's inner scroll back in line with the adapter.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                setCurrentDay(layoutManager.findFirstVisibleItemPosition(), true);
                syncScrollRunnable.run();
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Header scrolling is the source of truth: its position is written to the adapter and then
        // copied to the visible rows.
        listHeaderHorizontalScroll.setScrollViewListener(new ObservableHorizontalScrollView.OnScrollListener() {
            @Override
            public void onScrolled(ObservableHorizontalScrollView scrollView, int l, int t, int oldl, int oldt) {
                adapter.setScrollX(l);
                syncScrollRunnable.run();
            }
        });
        listHeaderScroll.setScrollViewListener(new ObservableScrollView.OnScrollListener() {
            @Override
            public void onScrolled(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {
                adapter.setScrollY(t);
                syncScrollRunnable.run();
            }
        });
        // These holders wrap the header scroll views so updateView() can show or hide header cells
        // to match the filters.
        horizontalHolder = new HourlyAdapter.HourlyViewHolder(listHeaderHorizontalScroll);
        verticalHolder = new HourlyAdapter.HourlyViewHolder(listHeaderScroll);
    }
}
