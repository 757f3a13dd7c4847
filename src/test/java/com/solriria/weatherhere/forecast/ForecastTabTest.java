/*
 * Robolectric tests open WeatherActivity at a coordinate, let its forecast tab load from the local
 * server, then read the tab's cards to check the week, current conditions, hazards, the drawer
 * options, station choice, error reporting and rotation. server.faults maps a host or
 * host-and-path prefix to an HTTP status returned instead of data, and reset clears it after each
 * test. open calls onLocated by hand and hands off to loaded, which waits until the activity stops
 * loading "forecast" and then advances the looper two seconds. cards collects one view id across
 * the cards in the forecast layout, so each check runs on the views as drawn.
 */
package com.solriria.weatherhere.forecast;

import com.solriria.weatherhere.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;

import analytics.IOManager;
import app.dialogs.StationPickerMapDialog;
import app.nws.ObservationLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/** The forecast tab as WeatherActivity shows it, loading from the stand-in NWS server. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTabTest {
    private StandInServer server;
    /**
     * Kept so the rotation test can recreate the activity; activity is re-read from it afterwards.
     */
    private ActivityController<WeatherActivity> controller;
    private WeatherActivity activity;

    @Before
    public void serve() {
        server = StandIn.serve();
    }

    @After
    public void reset() {
        // Cleared after every test so no fault outlives the test that set it.
        server.faults.clear();
    }

    /** WeatherActivity started and located at lat, lon, with its forecast tab loaded. */
    private ForecastFragment open(double lat, double lon) throws Exception {
        controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        activity = controller.get();
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Supplies the place by hand instead of waiting for a location provider.
        activity.onLocated(location);
        return loaded();
    }

    private ForecastFragment loaded() throws Exception {
        waitFor(() -> !activity.isLoading("forecast"));
        // Moves the main looper's clock two seconds so delayed posts run before the cards are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return tab();
    }

    private ForecastFragment tab() {
        // The activity's station provider is the forecast fragment; the cast fails if another tab
        // provides stations.
        return (ForecastFragment) activity.getStationProvider();
    }

    /** The views of that id in the tab's cards, top to bottom. */
    private List<View> cards(int id) {
        ViewGroup layout = tab().getView().findViewById(R.id.forecastLayout);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only direct children of forecastLayout count as cards; each is searched for the id
            // and cards without it are skipped, so indexes count matching cards, not all cards.
            View view = layout.getChildAt(i).findViewById(id);
            if (view != null) views.add(view);
        }
        return views;
    }

    private String text(int id) {
        // The first card that has the id.
        return ((TextView) cards(id).get(0)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling then a 20 ms sleep, about ten seconds, before the final
        // assert.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void showsTheWeekAsCardsInThreeExpandModes() throws Exception {
        open(39.75, -104.99);
        List<View> days = cards(R.id.dayDetails);
        assertTrue(days.size() >= 7);
        assertTrue(text(R.id.dayName).length() > 0);
        // The second day card's high must be whole degrees, optionally negative, possibly padded
        // with leading spaces.
        assertTrue(((TextView) cards(R.id.highTemp).get(1)).getText().toString().matches(" *-?\\d+°"));
        assertTrue(((TextView) cards(R.id.lowTemp).get(1)).getText().toString().matches(" *-?\\d+°"));
        Spinner mode = tab().getView().findViewById(R.id.forecastExpandType);
        mode.setSelection(1);                     // All expanded
        shadowOf(Looper.getMainLooper()).idle();
        for (View details : days) assertEquals(View.VISIBLE, details.getVisibility());
        mode.setSelection(0);                     // One at a time
        shadowOf(Looper.getMainLooper()).idle();
        ((View) days.get(1).getParent().getParent()).performClick();
        ((View) days.get(2).getParent().getParent()).performClick();
        // In one-at-a-time mode, opening day 2 closes day 1.
        assertEquals(View.GONE, days.get(1).getVisibility());
        assertEquals(View.VISIBLE, days.get(2).getVisibility());
        mode.setSelection(2);                     // Manual: rows stay open
        shadowOf(Looper.getMainLooper()).idle();
        ((View) days.get(3).getParent().getParent()).performClick();
        // In manual mode, opening day 3 leaves day 2 open.
        assertEquals(View.VISIBLE, days.get(2).getVisibility());
        assertEquals(View.VISIBLE, days.get(3).getVisibility());
    }

    @Test
    public void showsTheCurrentConditionsOfTheNearestStation() throws Exception {
        ForecastFragment tab = open(39.75, -104.99);
        assertTrue(text(R.id.currentTemp).matches("-?\\d+°"));
        // The station line is "name (...)", so splitting on " (" leaves the name.
        assertEquals(tab.getForecast().getStation().getName(), text(R.id.currentStation).split(" \\(")[0]);
        assertTrue(text(R.id.currentDistance).endsWith(" mi away"));
        View details = cards(R.id.currentDetailsLayout).get(0);
        // Current details stay collapsed until the card is clicked.
        assertEquals(View.GONE, details.getVisibility());
        ((View) cards(R.id.currentTemp).get(0).getParent().getParent().getParent()).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
    }

    @Test
    public void showsHazardsTheOutlookAndTheDiscussion() throws Exception {
        open(46.80, -92.10);                      // in the stand-in's winter storm band
        assertEquals("Winter Storm Warning", text(R.id.hazardName));
        List<View> names = cards(R.id.hazardName);
        // The outlook is the last hazard card.
        assertEquals("Hazardous Weather Outlook", ((TextView) names.get(names.size() - 1)).getText().toString());
        ((View) names.get(0).getParent().getParent()).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));   // Copy
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the first hazard's full details on the clipboard.
        assertEquals(tab().getForecast().getHazards()[0].getDetails(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ((CheckBox) tab().getView().findViewById(R.id.forecastDiscussion)).setChecked(true);
        // Each drawer checkbox reloads the tab, so loaded waits again.
        loaded();
        assertEquals(1, cards(R.id.discussionText).size());
        ((View) cards(R.id.discussionText).get(0).getParent().getParent()).performClick();
        // The discussion card shows the discussion text once clicked.
        assertTrue(text(R.id.discussionText).contains("Area Forecast Discussion"));
        ((CheckBox) tab().getView().findViewById(R.id.forecastHWO)).setChecked(false);
        loaded();
        names = cards(R.id.hazardName);
        // With the outlook unchecked, the last hazard card is no longer the outlook.
        assertNotEquals("Hazardous Weather Outlook", ((TextView) names.get(names.size() - 1)).getText().toString());
    }

    @Test
    public void aRefreshWithoutHazardsRemovesTheirCards() throws Exception {
        ForecastFragment tab = open(46.80, -92.10);
        assertEquals("Winter Storm Warning", text(R.id.hazardName));
        tab.getForecast().setHazards(null);       // the warnings have expired
        // Running refreshRunnable redraws from the current forecast without a download, so the
        // null hazards remove their cards.
        tab.refreshRunnable.run();
        assertEquals(0, cards(R.id.hazardName).size());
    }

    @Test
    public void theDrawerOptionsRestyleTheCards() throws Exception {
        open(39.75, -104.99);
        ViewGroup layout = tab().getView().findViewById(R.id.forecastLayout);
        int cards = layout.getChildCount();
        ((CheckBox) tab().getView().findViewById(R.id.forecastStyle)).setChecked(false);     // flat rows with dividers
        // The flat style puts a divider after every card, doubling the layout's child count.
        assertEquals(2 * cards, layout.getChildCount());
        ((CheckBox) tab().getView().findViewById(R.id.forecastShowDate)).setChecked(true);
        // With dates on, day names take a " - " and the date.
        assertTrue(((TextView) cards(R.id.dayName).get(1)).getText().toString().contains(" - "));
    }

    @Test
    public void retriesTheHazardsAfterAnError() throws Exception {
        server.faults.put("api.weather.gov/alerts", 500);
        open(46.80, -92.10);
        // A failed hazard load shows an error card with a visible retry button.
        assertEquals("Error Downloading Weather Hazards", text(R.id.hazardName));
        View retry = cards(R.id.hazardRetry).get(0);
        assertEquals(View.VISIBLE, retry.getVisibility());
        server.faults.clear();
        retry.performClick();                     // android:onClick="retryHazards", on the host
        // Retry reloads only the hazards, so the card is polled until it shows the warning.
        waitFor(() -> text(R.id.hazardName).equals("Winter Storm Warning"));
    }

    @Test
    public void choosesTheStationFromTheListOrTheMap() throws Exception {
        ForecastFragment tab = open(39.75, -104.99);
        cards(R.id.moreStations).get(0).performClick();      // android:onClick="moreStations"
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.stationList);
        // Station 2's observations load asynchronously, so its row is clicked only after they
        // arrive.
        waitFor(() -> tab.getStations().get(2).getObservations() != null);
        shadowOf(Looper.getMainLooper()).idle();
        String chosen = tab.getStations().get(2).getName();
        // Row 2 of the dialog's list is station 2 of the tab.
        list.getChildAt(2).performClick();
        assertEquals(chosen, tab.getForecast().getStation().getName());
        assertEquals(chosen, text(R.id.currentStation).split(" \\(")[0]);
        // The choice is saved for this location.
        assertEquals(chosen, ObservationLoader.getSavedStationId(activity.getLocation(), activity));

        activity.moreStationsMap(null);          // the map button; Play services draws the map
        shadowOf(Looper.getMainLooper()).idle();
        StationPickerMapDialog map = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof StationPickerMapDialog) map = (StationPickerMapDialog) f;
        }
        List<Object> markers = new ArrayList<>();
        for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class}) {
            for (Method init : factory.getDeclaredMethods()) {   // what MapsInitializer does with Play services' factories
                // Picks each factory's static one-argument void method and gives it a proxy
                // delegate; the factories throw when used before being initialized, which building
                // the map's camera and markers would do.
                if (Modifier.isStatic(init.getModifiers()) && init.getReturnType() == void.class && init.getParameterCount() == 1) {
                    init.invoke(null, fake(init.getParameterTypes()[0], null, markers));
                }
            }
        }
        // GoogleMap wraps a proxy delegate, and every addMarker call on it records the marker's
        // delegate in markers.
        map.onMapReady(new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class, null, markers)));
        // Marker's public constructor takes a marker delegate, so wrapping the last recorded one
        // gives a Marker whose title is its options' title.
        Marker last = (Marker) Marker.class.getConstructors()[0].newInstance(markers.get(markers.size() - 1));
        String name = last.getTitle();
        // Clicking a marker's info window chooses that station.
        map.onInfoWindowClick(last);
        assertEquals(name, tab.getForecast().getStation().getName());
    }

    /** Play services' side of a map: markers answer their options' title, the rest empty values. */
    private static Object fake(Class<?> type, MarkerOptions options, List<Object> markers) {
        // String returns give the options' title, or null when no addMarker options apply; boolean
        // and int give false and 0, other classes null, and interfaces another proxy, so chained
        // calls keep working. For example, addMarker(options) returns a proxy whose getTitle
        // answers options.getTitle().
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            Class<?> r = m.getReturnType();
            if (r == String.class) return options == null ? null : options.getTitle();
            if (r == boolean.class) return false;
            if (r == int.class) return 0;
            if (!r.isInterface()) return null;
            Object result = fake(r, m.getName().equals("addMarker") ? (MarkerOptions) args[0] : null, markers);
            if (m.getName().equals("addMarker")) markers.add(result);
            return result;
        });
    }

    @Test
    public void reportsAFailedLoad() throws Exception {
        // Both forecast hosts fail, so the whole load fails.
        server.faults.put("api.weather.gov", 500);
        server.faults.put("forecast.weather.gov", 500);
        open(39.75, -104.99);
        // A failed load shows the retry button and an error dialog.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryButton).getVisibility());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Forecast Update Error", shadowOf(error).getTitle());
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();         // Report
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // Send
        shadowOf(Looper.getMainLooper()).idle();
        // Send starts a chooser, whose EXTRA_INTENT holds the mail intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        // The report includes the failing points URL for this latitude.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("api.weather.gov/points/39.75"));

        // the in-app notice, asked for once the place was known, then the error notice
        assertTrue(shadowOf(activity).getNextStartedService().getStringExtra("url").endsWith("/weather/weather_note"));
        // The second service started asks for the error notice.
        Intent note = shadowOf(activity).getNextStartedService();
        assertTrue(note.getStringExtra("url").endsWith("/weather/weather_error"));
        // DownloadService's reply, which reaches the activity as the result of createPendingResult
        Intent reply = new Intent().putExtra("title", "Notification").putExtra("text", IOManager.fetchWebPage(note.getStringExtra("url")));
        // The reply is delivered by calling onActivityResult directly, with the page fetched from
        // the notice's own URL as its text.
        shadowOf(activity).callOnActivityResult(422, Activity.RESULT_OK, reply);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The notice's text appears as a dialog message.
        assertTrue(message.getText().toString().startsWith("Some forecasts failed to load"));

        server.faults.clear();
        // With faults cleared, retry loads the full forecast.
        activity.findViewById(R.id.retryButton).performClick();
        loaded();
        assertTrue(cards(R.id.dayDetails).size() >= 7);
    }

    @Test
    public void keepsItsStateThroughARotation() throws Exception {
        open(39.75, -104.99);
        ((View) cards(R.id.dayDetails).get(3).getParent().getParent()).performClick();
        String day = text(R.id.dayName);
        // recreate destroys and rebuilds the activity through saved state, so the old activity
        // reference is stale and is replaced.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day, text(R.id.dayName));
        // Day 3's expanded card stays expanded after the rebuild.
        assertEquals(View.VISIBLE, cards(R.id.dayDetails).get(3).getVisibility());
        assertNotNull(tab().getForecast());
    }
}
