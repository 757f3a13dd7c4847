package com.solriria.weatherhere.hourly;

import com.solriria.weatherhere.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.TimeZone;

import stubs.server.StandInServer;

/**
 * The hourly tab as the main screen hosts it, loading Denver from the stand-in NWS server: one
 * test per job of the tab, then its error path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp")
public class HourlyFragmentTest {
    private StandInServer server;
    private ActivityController<WeatherActivity> controller;
    private WeatherActivity activity;
    /**
     * Set again by showHourlyTab after a recreate, because the rebuilt activity holds a new
     * fragment with a new view.
     */
    private HourlyFragment hourly;
    private View root;

    @Before
    public void start() {
        // Fixing the default zone to UTC makes the hour labels independent of the machine running
        // the tests; the local-time test relies on Denver's time differing from it.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server = StandIn.serve();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tab strip is searched.
        controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        showHourlyTab();
    }

    @After
    public void reset() {
        server.faults.clear();
        HourlyLoader.offlineMode = false;
    }

    private void showHourlyTab() {
        activity = controller.get();
        ViewGroup strip = activity.findViewById(R.id.tabStrip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Tabs are matched by their label, not by their position in the strip.
            if (((Button) strip.getChildAt(i)).getText().toString().equals("hourly")) strip.getChildAt(i).performClick();
        }
        // If no HourlyFragment is attached, hourly keeps its previous value, which is null on the
        // first call, so getView below throws.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HourlyFragment) hourly = (HourlyFragment) f;
        }
        root = hourly.getView();
        settle();
    }

    /** Runs what is posted and draws the screen, as a device would (the drawer slides as it draws). */
    private void settle() {
        // Two rounds give 800 ms of looper time in all, and the draw in between lets work posted
        // while drawing run in the second idle.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            draw(activity.getWindow().getDecorView());
        }
    }

    private void findDenver() throws InterruptedException {
        Location denver = new Location("gps");
        denver.setLatitude(39.74);
        denver.setLongitude(-104.99);
        activity.onLocated(denver);
        // Checked before the looper runs, so the status text must be set synchronously by
        // onLocated.
        assertEquals("Downloading Hourly Weather...", text(R.id.lStatusView));
        waitForLoad();
    }

    private void waitForLoad() throws InterruptedException {
        // At most 1000 polls of 10 ms, about 10 seconds; the looper is idled to deliver results
        // posted back from the load, and the sleep gives the background work time to progress.
        for (int i = 0; i < 1000 && hourly.isLoading(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails if the fragment is still loading once the cap is reached.
        assertFalse(hourly.isLoading());
        settle();
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        settle();
    }

    private View chart(int index) {
        return ((ViewGroup) root.findViewById(R.id.hourlyChart)).getChildAt(index);
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out, since Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The pixels of the chart drawn in exactly the colour of the given series. */
    private int pixels(View view, int colorRes) {
        Bitmap bitmap = draw(view);
        int[] all = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(all, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int color = activity.getColor(colorRes), count = 0;
        // Only exact ARGB matches count, so anti-aliased or blended edge pixels are left out; the
        // counts are compared with each other rather than with fixed numbers.
        for (int pixel : all) {
            if (pixel == color) count++;
        }
        return count;
    }

    private static boolean shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null && text.getText().toString().equals(message)) return true;
        }
        return false;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void drawsTheLinesAndTheBars() throws Exception {
        findDenver();
        // The default series share a single chart.
        assertEquals(1, ((ViewGroup) root.findViewById(R.id.hourlyChart)).getChildCount());
        assertTrue(pixels(chart(0), R.color.temp) > 0);
        assertTrue(pixels(chart(0), R.color.wind_speed) > 0);
        assertTrue(pixels(chart(0), R.color.chance_rain) > 0);
        // Turning on rain amount and snow estimate adds a second chart, and choosing snow estimate
        // also opens a help dialog, which is found by its message text.
        click(R.id.hourlyFilterRainAmount);
        click(R.id.hourlyFilterSnowEstimate);
        assertTrue(shown(activity.getString(R.string.snow_estimate_help)));
        assertEquals(2, ((ViewGroup) root.findViewById(R.id.hourlyChart)).getChildCount());
        assertTrue(pixels(chart(1), R.color.rain_amount) > 0);
        assertTrue(pixels(chart(1), R.color.snow_estimate) > 0);
    }

    @Test
    public void listsTheHoursInRowsOrColumns() throws Exception {
        findDenver();
        // The first three clicks turn on more series; the last switches to the list, after which
        // the chart container has no children.
        for (int id : new int[] {R.id.hourlyFilterFeelsLike, R.id.hourlyFilterDewpoint, R.id.hourlyFilterWindGusts, R.id.hourlyButtonSwitch}) click(id);
        assertEquals(0, ((ViewGroup) root.findViewById(R.id.hourlyChart)).getChildCount());
        RecyclerView list = root.findViewById(R.id.hourlyRecyclerView);
        View row = list.getChildAt(1);
        // An hour label is digits followed by am or pm, for example "3pm".
        assertTrue(((TextView) row.findViewById(R.id.hourlyListTime)).getText().toString().matches("\\d+(am|pm)"));
        View header = root.findViewById(R.id.hourlyListHeaderV).findViewById(R.id.hourlyListHorizontalScrollView);
        // No settle comes between the header scroll and the check, so the row's scroll view must
        // follow the header synchronously.
        header.scrollTo(100, 0);
        assertTrue(header.getScrollX() > 0);
        assertEquals(header.getScrollX(), row.findViewById(R.id.hourlyListHorizontalScrollView).getScrollX());
        boolean night = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            // A night row is recognised by a background of exactly 0x33000000; each row background
            // is cast to ColorDrawable, so any other background type throws ClassCastException.
            night |= ((ColorDrawable) list.getChildAt(i).getBackground()).getColor() == 0x33000000;
        }
        assertTrue("night rows are shaded", night);
        // The horizontal layout shows its own header and hides the vertical one.
        click(R.id.hourlyHorizontalList);
        assertEquals(RecyclerView.HORIZONTAL, ((LinearLayoutManager) list.getLayoutManager()).getOrientation());
        assertEquals(View.VISIBLE, root.findViewById(R.id.hourlyListHeaderH).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.hourlyListHeaderV).getVisibility());
    }

    @Test
    public void theFilterDrawerPicksSeriesValuesLegendAndFonts() throws Exception {
        findDenver();
        ((ViewGroup) activity.findViewById(R.id.tabStrip)).getChildAt(1).performClick();   // the hourly tab
        // Clicking the selected tab first, then tabOptions opens the filter drawer; settle lets it
        // finish sliding before it is checked.
        activity.tabOptions(null);
        settle();
        assertTrue(hourly.isFiltersOpen());
        CheckBox pressure = root.findViewById(R.id.hourlyFilterPressure);
        // The strike-through bit is tested by masking the checkbox's paint flags.
        assertTrue("a series without data is struck through", (pressure.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        click(R.id.hourlyFilterTemp);
        // With temperature unchecked, no pixel of its colour remains.
        assertEquals(0, pixels(chart(0), R.color.temp));
        // Each count below is compared with the one before it: larger fonts add wind-coloured
        // pixels, and hiding the values and then the legend removes some, so both are drawn in the
        // series colour.
        int wind = pixels(chart(0), R.color.wind_speed);
        click(R.id.hourlyShowLargeFonts);
        int large = pixels(chart(0), R.color.wind_speed);
        assertTrue(large > wind);
        click(R.id.hourlyShowChartValues);
        int noValues = pixels(chart(0), R.color.wind_speed);
        assertTrue(noValues < large);
        click(R.id.hourlyShowChartLegend);
        assertTrue(pixels(chart(0), R.color.wind_speed) < noValues);
        // The back press closes the drawer rather than leaving the activity.
        activity.onBackPressed();
        settle();
        assertFalse(hourly.isFiltersOpen());
    }

    @Test
    public void pansZoomsResetsJumpsToADayAndTellsAPointsValue() throws Exception {
        findDenver();
        View top = chart(0);
        SeekBar days = root.findViewById(R.id.hourlyDaySeekBar);
        String today = text(R.id.hourlyCurrentDay);
        // a drag across the chart (over 25 hours, so even from midnight) moves a day on
        touch(top, MotionEvent.ACTION_DOWN, top.getWidth() - 5, 200);
        touch(top, MotionEvent.ACTION_MOVE, 5, 200);
        touch(top, MotionEvent.ACTION_UP, 5, 200);
        assertNotEquals(today, text(R.id.hourlyCurrentDay));
        // The seek bar follows the day shown.
        assertTrue(days.getProgress() > 0);
        // the seek bar jumps back to the first day
        shadowOf(days).getOnSeekBarChangeListener().onProgressChanged(days, 0, true);
        assertEquals(today, text(R.id.hourlyCurrentDay));
        // a pinch zooms out; the reset button brings back 24 hours
        long now = SystemClock.uptimeMillis();
        // The second pointer gets id 1; the first keeps the default id 0.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 150; at[1].x = 250; at[0].y = at[1].y = 200;
        // The first event carries one pointer and the second adds pointer index 1, which is
        // encoded in the action above bit 8.
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointers start 100 px apart and end 20 px apart, a fifth of the span, which zooms
        // out.
        at[0].x = 190; at[1].x = 210;
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        settle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.hourlyZoomReset).getVisibility());
        click(R.id.hourlyZoomReset);
        assertEquals(View.GONE, root.findViewById(R.id.hourlyZoomReset).getVisibility());
        // graphPeriods is kept as the long bits of a double, so it is read back with
        // longBitsToDouble; a tolerance of 0 requires exactly 24.0.
        assertEquals(24.0, Double.longBitsToDouble(activity.getSharedPreferences("hourlyFilters", 0).getLong("graphPeriods", 0)), 0);
        // a tap on a point of the temperature line labels it with its value; it is at the middle of
        // a 3x3 square of that colour, which only a dot no other series' dot covers can show
        Bitmap bitmap = draw(top);
        int color = activity.getColor(R.color.temp), before = pixels(top, R.color.temp);
        // Both loops leave a 1 px margin so that every 3x3 neighbourhood lies inside the bitmap.
        for (int x = 60; x < bitmap.getWidth() - 1; x++) {
            for (int y = 1; y < bitmap.getHeight() - 1; y++) {
                int square = 0;
                // i % 3 - 1 and i / 3 - 1 give offsets from -1 to 1; for example, i = 5 checks (x
                // + 1, y).
                for (int i = 0; i < 9; i++) square += bitmap.getPixel(x + i % 3 - 1, y + i / 3 - 1) == color ? 1 : 0;
                if (square == 9) {
                    touch(top, MotionEvent.ACTION_DOWN, x, y);
                    touch(top, MotionEvent.ACTION_UP, x, y);
                    settle();
                    // The value label adds pixels of the temperature colour.
                    assertTrue(pixels(top, R.color.temp) > before);
                    return;
                }
            }
        }
        throw new AssertionError("no temperature drawn");
    }

    @Test
    public void addsTheObservedHistoryAndUsesLocalTime() throws Exception {
        findDenver();
        ((SeekBar) root.findViewById(R.id.hourlyHistoricalDays)).setProgress(1);
        assertEquals("Include 2 day history", text(R.id.hourlyIncludeHistorical));
        click(R.id.hourlyIncludeHistorical);
        waitForLoad();
        boolean asked = false;
        // Each request's second entry holds its URL; a limit of 48 covers two days of 24 hours.
        for (String[] request : server.requests) asked |= request[1].matches(".*/stations/\\w+/observations\\?limit=48");
        assertTrue(asked);
        CheckBox pressure = root.findViewById(R.id.hourlyFilterPressure);
        // The observations supply pressure, so its checkbox is no longer struck through.
        assertEquals(0, pressure.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        // the list opens at now, the last observed hour marked
        click(R.id.hourlyButtonSwitch);
        RecyclerView list = root.findViewById(R.id.hourlyRecyclerView);
        // Row 0 is the last observed hour, marked by a background of exactly 0x40FFFFFF.
        assertEquals(0x40FFFFFF, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        String first = ((TextView) list.getChildAt(1).findViewById(R.id.hourlyListTime)).getText().toString();
        // Because the default zone is UTC, switching to Denver's local time changes the label of
        // the same row after the reload.
        click(R.id.hourlyUseLocalTime);
        waitForLoad();
        list = root.findViewById(R.id.hourlyRecyclerView);
        assertNotEquals(first, ((TextView) list.getChildAt(1).findViewById(R.id.hourlyListTime)).getText().toString());
    }

    @Test
    public void aFailedLoadAfterAPausedServiceSaysTheForecastIsUnavailable() throws Exception {
        // offlineMode and offlineMessage are static on HourlyLoader; reset sets offlineMode back
        // to false after each test.
        HourlyLoader.offlineMode = true;
        HourlyLoader.offlineMessage = "Service paused";
        Location denver = new Location("gps");
        denver.setLatitude(39.74);
        denver.setLongitude(-104.99);
        activity.onLocated(denver);
        settle();
        assertTrue(shown("Service paused"));
        HourlyLoader.offlineMode = false;
        // Faults are keyed by host and path, and make the server answer those requests with status
        // 500.
        server.faults.put("api.weather.gov/points", 500);
        server.faults.put("forecast.weather.gov/MapClick.php", 500);
        // Both endpoints fail, so the error dialog appears once the reload finishes.
        activity.reload();
        waitForLoad();
        assertTrue(shown("The hourly forecast is currently unavailable for this location."));
    }

    @Test
    public void showsStatusAndErrorsAndKeepsItsStateThroughARotation() throws Exception {
        // With no location yet, the status shows "No Content".
        assertEquals("No Content", text(R.id.lStatusView));
        server.faults.put("api.weather.gov/points", 500);
        server.faults.put("forecast.weather.gov/MapClick.php", 500);
        findDenver();
        assertTrue(shown("The hourly forecast is currently unavailable for this location."));
        server.faults.clear();
        HourlyLoader.offlineMode = true;
        HourlyLoader.offlineMessage = "Service paused";
        // reload reruns the load for the same location, here under the offline switch.
        activity.reload();
        settle();
        assertTrue(shown("Service paused"));
        HourlyLoader.offlineMode = false;
        activity.reload();
        waitForLoad();
        assertTrue(pixels(chart(0), R.color.temp) > 0);
        // recreate destroys and rebuilds the activity, so showHourlyTab has to find the new
        // fragment and root again.
        controller.recreate();
        showHourlyTab();
        assertEquals("No Content", text(R.id.lStatusView));
        // Nothing is awaited after the recreate, so the charts must come from kept state rather
        // than from a new download.
        assertTrue("the charts are back without a reload", pixels(chart(0), R.color.temp) > 0);
    }
}
