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
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.settings.SettingsActivity;
import com.solriria.weatherhere.util.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.nws.NwsUrls;

/** The main screen's options menu: which items show, what each one starts, the unit choices. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {
    private WeatherActivity activity;
    private SharedPreferences prefs;
    private Menu menu;

    @Before
    public void setUp() {
        // the start looks for the device; with the permission given it asks for nothing
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        menu = new PopupMenu(activity, activity.findViewById(R.id.locationName)).getMenu();
        activity.onCreateOptionsMenu(menu);
    }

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
        prefs.edit().putBoolean("noaaStandard", true).putBoolean("showTabOptionsButton", true).putBoolean("showAlertsButton", false).commit();
        activity.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.noaaStandard));
        assertNotNull(menu.findItem(R.id.alerts));
        assertNull(menu.findItem(R.id.tabOptions));
    }

    @Test
    public void eachItemStartsItsScreen() throws Exception {
        for (String page : new String[]{"noaaStandard", "noaaHourly", "noaaWPCNFC", "noaaTidePredictions"}) {
            prefs.edit().putBoolean(page, true).commit();
        }
        assertEquals("market://details?id=com.solriria.weatherhere", select(R.id.upgrade).getDataString());
        assertEquals(SettingsActivity.class.getName(), select(R.id.settings).getComponent().getClassName());
        // no location yet: the general NOAA page, or a message
        Intent standard = select(R.id.noaaStandard);
        assertEquals("https://www.weather.gov", standard.getStringExtra("url"));
        assertNull(select(R.id.noaaHourly));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("location"));

        Location here = new Location("Saved Home");
        here.setLatitude(39.74);
        here.setLongitude(-104.99);
        activity.onLocated(here);
        Intent share = select(R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(NwsUrls.getShareText(here), share.getStringExtra(Intent.EXTRA_TEXT));
        Intent charts = select(R.id.noaaWPCNFC);
        assertEquals(WebViewActivity.class.getName(), charts.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, charts).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(NwsUrls.wpcChartsUrl(), shadowOf(web).getLastLoadedUrl());

        // the tide page needs the nearest station first, looked up off the main thread
        StandIn.serve();
        select(R.id.noaaTidePredictions);
        Intent tides = null;
        for (int i = 0; i < 100 && tides == null; i++) {
            Thread.sleep(50);
            tides = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(tides.getStringExtra("url").startsWith(NwsUrls.tidePredictionsUrl("")));
        assertEquals(NwsUrls.tidePredictionsUrl("").length() + 7, tides.getStringExtra("url").length());
    }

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
