/*
 * Checks what WeatherApplication sets at start, and how Firebase remote config values and push
 * messages change the static settings and preferences. The values land in static fields on loaders
 * and managers, which the tests read right after idling the main looper. push builds a raw message
 * intent from key-value pairs and starts MyFirebaseMessagingService with it. The last test also
 * points hosts at StandIn's server to see a new token registered by POST.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solriria.weatherhere.forecast.StationLoader;
import com.solriria.weatherhere.hourly.HourlyLoader;
import com.solriria.weatherhere.location.LocationSearcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Set;

import analytics.IOManager;
import api.ForecastFragmentLoader;
import app.nws.NwsUrls;
import stubs.server.StandInServer;

/** The application's start: flags, Firebase set-up, remote config into the static settings; push configuration. */
@RunWith(RobolectricTestRunner.class)
public class WeatherApplicationTest {
    /**
     * This is the application Robolectric created for the test; the cast reaches getRemoteConfig.
     */
    private final WeatherApplication app = (WeatherApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void startPutsTheDefaultsInPlace() {
        // Idling lets start-up work posted to the main looper finish before the defaults are read.
        ShadowLooper.idleMainLooper();
        assertTrue(WeatherApplication.isFree);
        assertFalse(WeatherApplication.isPro || WeatherApplication.isBeta);
        assertEquals(15000, IOManager.connectTimeoutMs);
        assertEquals(10, StationLoader.maxStations);
        assertEquals("arcgis", LocationSearcher.primarySource);
        assertEquals("https://www.app-host.example/alerts", NwsUrls.ALERTS_BASE_URL);
        assertTrue(ForecastFragmentLoader.cacheFirst);
        // The topics are read from the preference file named for Firebase messaging, where the
        // subscriptions made at start are kept.
        assertEquals(Set.of("updateConfig", "newAPI", "autoSwitchAPI"),
                app.getSharedPreferences("com.google.firebase.messaging", 0).getStringSet("topics", null));
        String id = prefs.getString("firebaseId", "no_id");
        assertNotEquals("no_id", id);
        // The stored firebaseId must also be set as the analytics user property token.
        assertEquals(id, FirebaseAnalytics.getInstance(app).userProperties.get("token"));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("alerts_channel"));
    }

    @Test
    public void aFetchedValueReplacesTheDefault() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // The fetched connect_timeout is in seconds: 30 becomes 30000 ms, just as the default
        // reads 15000.
        config.putServerValue("connect_timeout", "30");
        config.putServerValue("blocked_user", "true");
        config.putServerValue("blocked_user_message", "Service paused");
        // requiresFetch makes getRemoteConfig fetch again; the key is removed once the fetched
        // values are applied.
        prefs.edit().putBoolean("requiresFetch", true).commit();
        app.getRemoteConfig();
        ShadowLooper.idleMainLooper();
        assertEquals(30000, IOManager.connectTimeoutMs);
        // blocked_user turns on offline mode and the stored error, whose text comes from
        // blocked_user_message.
        assertTrue(HourlyLoader.offlineMode && ForecastFragmentLoader.useStoredError);
        assertEquals("Service paused", ForecastFragmentLoader.storedError);
        assertFalse(prefs.contains("requiresFetch"));
    }

    @Test
    public void pushMessagesSetTheConfigFlags() {
        // updateConfig sets requiresFetch. useNewAPI false is saved as a local override and
        // switches off cache-first, hourly persistence and stations. autoSwitchAPI true sets test
        // mode and its preference.
        push("updateConfig", "", "useNewAPI", "false", "autoSwitchAPI", "true");
        assertTrue(prefs.getBoolean("requiresFetch", false));
        assertTrue(prefs.getBoolean("overrideRemoteConfigUseNewAPI", false));
        assertFalse(ForecastFragmentLoader.cacheFirst || HourlyLoader.persistEnabled || StationLoader.stationsEnabled);
        assertTrue(ForecastFragmentLoader.testMode && prefs.getBoolean("autoSwitchAPI", false));
        // the refetch that the message asked for keeps the local choice
        app.getRemoteConfig();
        ShadowLooper.idleMainLooper();
        assertFalse(ForecastFragmentLoader.cacheFirst);
        // "config" hands the choice back to remote config
        push("useNewAPI", "config");
        assertFalse(prefs.getBoolean("overrideRemoteConfigUseNewAPI", true));
        // Once the override is dropped, the remote value applies again, and cache-first and
        // stations are back on.
        assertTrue(ForecastFragmentLoader.cacheFirst && StationLoader.stationsEnabled);
    }

    @Test
    public void anAlertPushIsShownAndANewTokenRegisters() throws Exception {
        // The notification title is the event name, not the longer title extra.
        push("notificationType", "alert", "event", "Tornado Warning", "title", "Tornado Warning until 6 PM",
                "locationName", "Home", "latitude", "39.74", "longitude", "-104.99");
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Tornado Warning", shown.extras.getString(Notification.EXTRA_TITLE));

        StandInServer server = StandIn.serve();
        // The NEW_TOKEN intent makes the service register its token at the /register base set by
        // StandIn.serve.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.messaging.NEW_TOKEN")).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        String token = prefs.getString("alertsToken", null);
        // Registration finishes on another thread, so this waits up to 100 × 50 ms. Request
        // entries are read as method, path and body, and the body must start with the token line.
        for (int i = 0; i < 100 && server.requests.stream().noneMatch(r -> r[2].startsWith(token + "\n")); i++) {
            Thread.sleep(50);
        }
        assertTrue(server.requests.stream().anyMatch(r -> r[0].equals("POST") && r[1].endsWith("/register") && r[2].startsWith(token + "\n")));
    }

    /**
     * Pairs the arguments as extra key then value, so an odd count throws
     * ArrayIndexOutOfBoundsException. The from extra marks the message as coming from the
     * updateConfig topic.
     */
    private void push(String... data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "/topics/updateConfig");
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }
}
