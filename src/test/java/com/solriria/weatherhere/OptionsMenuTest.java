/*
 * Drives WeatherActivity's options menu under Robolectric, with the location permission granted.
 * Each test builds the activity, fills a PopupMenu's Menu through onCreateOptionsMenu, then
 * changes default shared preferences and calls onPrepareOptionsMenu to check which items exist.
 * The helper select prepares the menu again, fires one item and returns the activity that
 * Robolectric recorded as started next. That result is null when the item shows a dialog instead.
 * Later steps pass a location in through onLocated. For the tide page, they also point network
 * hosts at the server from StandIn.serve and poll for the started activity.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solriria.weatherhere.alerts.AlertsFragment;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.settings.SettingsActivity;
import com.solriria.weatherhere.util.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.nws.NwsUrls;
import ui.ForecastSource;

/** The main screen's options menu: which items show, what each one starts, the unit choices. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    private ActivityController<WeatherActivity> controller;
    private WeatherActivity activity;
    private SharedPreferences prefs;
    private Menu menu;

    @Before
    public void setUp() {
        // the start looks for the device; with the permission given it asks for nothing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(WeatherActivity.class).setup();
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A PopupMenu supplies a concrete Menu for onCreateOptionsMenu to fill; the location name
        // view is its anchor.
        menu = new PopupMenu(activity, activity.findViewById(R.id.locationName)).getMenu();
        activity.onCreateOptionsMenu(menu);
    }

    /**
     * Preparing first makes visibility follow the current preferences. The assertion requires the
     * item to be handled. A null return means nothing was started, as when a dialog is shown.
     */
    private Intent select(int id) {
        activity.onPrepareOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(id)));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theFreeBuildKeepsUpgradeAndSettingsPickThePages() {
        activity.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.upgrade));
        assertNotNull(menu.findItem(R.id.tabOptions));
        assertNull(menu.findItem(R.id.alerts));
        assertNull(menu.findItem(R.id.noaaStandard));
        // commit writes synchronously, so the next onPrepareOptionsMenu sees the new values: the
        // two hidden items appear and tabOptions disappears.
        prefs.edit().putBoolean("noaaStandard", true).putBoolean("showTabOptionsButton", true).putBoolean("showAlertsButton", false).commit();
        activity.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.noaaStandard));
        assertNotNull(menu.findItem(R.id.alerts));
        assertNull(menu.findItem(R.id.tabOptions));
    }

    /**
     * The buttons follow their settings when the activity resumes, so the test changes preferences
     * and runs pause then resume instead of rebuilding the activity.
     */
    @Test
    public void theTabOptionsAndAlertsButtonsFollowTheirSettings() {
        View options = activity.findViewById(R.id.tabOptionsButton);
        View alerts = activity.findViewById(R.id.alertsButton);
        assertEquals(View.GONE, options.getVisibility());
        assertEquals(View.VISIBLE, alerts.getVisibility());
        alerts.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper lets the fragment transaction commit before the fragment tagged
        // tab5 is looked up.
        Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("tab5");
        assertTrue(shown instanceof AlertsFragment && shown.isVisible());
        // back from the settings with the other choices
        prefs.edit().putBoolean("showTabOptionsButton", true).putBoolean("showAlertsButton", false).commit();
        controller.pause().resume();
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(View.GONE, alerts.getVisibility());
        ((ViewGroup) activity.findViewById(R.id.tabStrip)).getChildAt(0).performClick();
        options.performClick();
        for (int i = 0; i < 3; i++) {   // the drawer slides open as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        }
        assertTrue(((ForecastSource) activity.getSupportFragmentManager().findFragmentByTag("tab0")).isFiltersOpen());
    }

    @Test
    public void eachItemStartsItsScreen() throws Exception {
        // All four page items are enabled so that each one exists when select prepares the menu.
        for (String page : new String[]{"noaaStandard", "noaaHourly", "noaaWPCNFC", "noaaTidePredictions"}) {
            prefs.edit().putBoolean(page, true).commit();
        }
        assertEquals("market://details?id=com.solriria.weatherhere", select(R.id.upgrade).getDataString());
        assertEquals(SettingsActivity.class.getName(), select(R.id.settings).getComponent().getClassName());
        // no location yet: the general NOAA page, or a message
        Intent standard = select(R.id.noaaStandard);
        assertEquals("https://www.weather.gov", standard.getStringExtra("url"));
        // With no location, the hourly item starts nothing and shows a dialog whose message
        // mentions location instead.
        assertNull(select(R.id.noaaHourly));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("location"));

        Location here = new Location("Saved Home");
        here.setLatitude(39.74);
        here.setLongitude(-104.99);
        // After onLocated, the share, chart and tide items can build their targets from this
        // place.
        activity.onLocated(here);
        // Share starts a chooser that wraps the real intent in EXTRA_INTENT; that intent's text
        // must equal NwsUrls.getShareText for the same place.
        Intent share = select(R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(NwsUrls.getShareText(here), share.getStringExtra(Intent.EXTRA_TEXT));
        Intent charts = select(R.id.noaaWPCNFC);
        assertEquals(WebViewActivity.class.getName(), charts.getComponent().getClassName());
        // Building the started WebViewActivity from the intent checks the URL actually loaded into
        // the WebView, the first child of the content view.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, charts).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(NwsUrls.wpcChartsUrl(), shadowOf(web).getLastLoadedUrl());

        // the tide page needs the nearest station first, looked up off the main thread
        StandIn.serve();
        // The station lookup finishes on another thread, so select's own result is ignored. The
        // loop then polls up to 100 times at 50 ms, about five seconds.
        select(R.id.noaaTidePredictions);
        Intent tides = null;
        for (int i = 0; i < 100 && tides == null; i++) {
            Thread.sleep(50);
            tides = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(tides.getStringExtra("url").startsWith(NwsUrls.tidePredictionsUrl("")));
        // Besides the prefix, the length check requires the appended station part to be exactly
        // seven characters.
        assertEquals(NwsUrls.tidePredictionsUrl("").length() + 7, tides.getStringExtra("url").length());
    }

    /**
     * Before any place is known, both items return no started activity and show an error dialog;
     * the story item's message names the regional site.
     */
    @Test
    public void theTideAndStoryPagesShowAnErrorBeforeAPlaceIsKnown() {
        prefs.edit().putBoolean("noaaTidePredictions", true).putBoolean("noaaWeatherStory", true).commit();
        assertNull(select(R.id.noaaTidePredictions));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("location"));
        assertNull(select(R.id.noaaWeatherStory));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("regional site"));
    }

    /**
     * Selecting stores the choice in preferences and updates the Units singleton. After Celsius is
     * picked, Fahrenheit is unchecked, while menu_us stays checked alongside menu_mps.
     */
    @Test
    public void aUnitChoiceIsSavedAndShown() {
        select(R.id.menu_celsius);
        select(R.id.menu_mps);
        assertEquals("Celsius", prefs.getString("tempUnits", null));
        assertEquals(Units.TemperatureUnit.CELSIUS, Units.getInstance().temperatureUnit);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_celsius).isChecked());
        assertFalse(menu.findItem(R.id.menu_fahrenheit).isChecked());
        assertTrue(menu.findItem(R.id.menu_mps).isChecked());
        assertTrue(menu.findItem(R.id.menu_us).isChecked());
    }
}
