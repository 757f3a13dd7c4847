/*
 * Robolectric tests drive the weather-alerts features end to end against the local HTTP server
 * from StandIn.serve(), whose recorded requests the tests search to prove what the app sent. Each
 * entry is read as method, path, then body. Each test seeds shared preferences with an alerts
 * token and saved places, grants or denies permissions on the shadow application, then clicks
 * views or calls receivers, services and workers directly. setUp clears the static singletons of
 * WorkManager and LocationService so one test's application never leaks into the next. await polls
 * a condition while draining the main looper, because replies handled on background threads post
 * their results back to it.
 */
package com.solriria.weatherhere.alerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;
import com.solriria.weatherhere.MyFirebaseMessagingService;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.StandIn;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.location.LocationService;
import com.solriria.weatherhere.util.FileLog;
import com.solriria.weatherhere.util.PermissionRequestActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import alert.Alert;
import databinding.AlertDashboardBinding;
import stubs.server.StandInServer;

/** The alerts jobs: the tab, an alert's details, push alerts, the background location, the sync, the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * The Robolectric application, shared by preferences, system services and the singletons that
     * setUp resets.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = StandIn.serve();
        // URL root for the named host, used only by the dashboard test to build the /register
        // address.
        base = server.base("www.app-host.example");
        // the process name that WorkManager runs work in (Robolectric leaves it out)
        context.getApplicationInfo().processName = context.getPackageName();
        // singletons of an earlier test's application
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            // The field names are looked up reflectively, so getDeclaredField throws
            // NoSuchFieldException and setUp fails if WorkManagerImpl no longer has them.
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Clearing the cached instance makes LocationService.getInstance build a new one on this
        // test's context, so isListening reads this test's preferences.
        Field instance = LocationService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Checks up to 100 times with 50 ms sleeps, about five seconds in all, idling the main looper
     * between checks so posted callbacks run; the final assert fails the test if the condition
     * never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String token() {
        // nanoTime makes each token unique, so a request body from one test can never match
        // another test's token; reading it back returns exactly what the app will read.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("alertsToken", "tok" + System.nanoTime()).commit();
        return PreferenceManager.getDefaultSharedPreferences(context).getString("alertsToken", null);
    }

    private static AlertsFragment alertsTab(WeatherActivity activity) {
        // Switches to the alerts tab with a null view argument, then finds the tab among the
        // activity's fragments, failing with an AssertionError if none is an AlertsFragment.
        activity.alerts(null);
        for (androidx.fragment.app.Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab instanceof AlertsFragment) return (AlertsFragment) tab;
        }
        throw new AssertionError("no alerts tab");
    }

    /** The rows' texts (event or message), all rows laid out. */
    private static List<String> texts(RecyclerView list) {
        // A 20000 px exact height lets the RecyclerView lay out every row at once; with a
        // screen-sized height only visible rows would exist as children and getChildAt would miss
        // the rest.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView event = list.getChildAt(i).findViewById(R.id.alertListEvent);
            TextView area = list.getChildAt(i).findViewById(R.id.alertListArea);
            // Section header rows hide the event view and carry the place name in the area view,
            // so the result interleaves place names and alert events in list order.
            texts.add(event.getVisibility() == View.VISIBLE ? event.getText().toString() : area.getText().toString());
        }
        return texts;
    }

    @Test
    public void theTabListsTheAlertsOfTheDeviceAndOfTheAlertingPlaces() throws Exception {
        // Taken first because each request body starts with this token.
        String token = token();
        // Saved places are keyed "index,lat,lon" and end in a true/false flag that the tab's
        // switch reflects: Seattle starts on, Denver off.
        context.getSharedPreferences("locations", 0).edit()
                .putString("0,47.6062,-122.3321", "Seattle<seperator><seperator>true")
                .putString("1,39.7392,-104.9903", "Denver<seperator><seperator>false").commit();
        // LocationService's preferences say it is listening and hold a Miami position, which gives
        // the list its "Current Location" section.
        context.getSharedPreferences("LocationService", 0).edit().putBoolean("isListening", true)
                .putString("latitude", "25.7617").putString("longitude", "-80.1918").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        WeatherActivity activity = Robolectric.setupActivity(WeatherActivity.class);
        AlertsFragment tab = alertsTab(activity);
        RecyclerView list = tab.getView().findViewById(R.id.alertList);
        await(() -> texts(list).contains("Seattle"));
        // The device section with its one alert comes first, then Seattle with its one alert;
        // Denver is absent because its flag is false.
        assertEquals(List.of("Current Location", "Dense Fog Advisory", "Seattle", "Winter Storm Warning"), texts(list));

        // Denver's switch: the server watches it, its section comes in
        tab.getView().<android.widget.Spinner>findViewById(R.id.locationSpinner).setSelection(1);
        // Lets the spinner's selection listener run so the switch reflects Denver before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        tab.getView().findViewById(R.id.locationAlertSwitch).performClick();
        await(() -> texts(list).contains("Denver"));
        // Rows 0 to 3 are the earlier sections and row 4 is Denver's header, so row 5 is Denver's
        // empty-section message.
        assertEquals("No alerts", texts(list).get(5));
        // The expected body is token, place name and "lat,lon" on three lines, the format every
        // location request in these tests uses.
        await(() -> server.requests.stream().anyMatch(r -> r[2].equals(token + "\nDenver\n39.7392,-104.9903")));

        // an alert opens its details; "You are here" shows the device on a map
        list.getChildAt(1).performClick();
        // The details intent carries the serialized Alert plus the device's latitude, which the
        // details screen needs for its "You are here" marker.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("Dense Fog Advisory", ((alert.Alert) details.getSerializableExtra("alert")).event);
        assertEquals("25.7617", details.getStringExtra("latitude"));
        // Building AlertActivity from that same intent proves the extras alone are enough to
        // render the alert, with the event as the title.
        AlertActivity shown = Robolectric.buildActivity(AlertActivity.class, details).setup().get();
        assertEquals("Dense Fog Advisory", shown.getSupportActionBar().getTitle());
        tab.getView().findViewById(R.id.currentLocationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button adds a map as a child fragment of the tab.
        assertNotNull(tab.getChildFragmentManager().getFragments().get(0));
    }

    @Test
    public void theDeviceSwitchAsksForThePermissionsThenStartsTheServiceAndTheSync() throws Exception {
        String token = token();
        WeatherActivity activity = Robolectric.setupActivity(WeatherActivity.class);
        AlertsFragment tab = alertsTab(activity);
        // Nothing is granted yet, so the switch starts PermissionRequestActivity instead of the
        // service.
        tab.getView().findViewById(R.id.alertSwitch).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        String[] needed = request.getStringArrayExtra("EXTRA_PERMISSIONS_NEEDED");
        // assertArrayEquals also checks order: fine location first, then background location.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, needed);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        PermissionRequestActivity asking = Robolectric.buildActivity(PermissionRequestActivity.class, request).setup().get();
        // Robolectric shows no system dialog, so the grant result is delivered to the activity
        // directly.
        asking.onRequestPermissionsResult(42, needed, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocationService.getInstance(context).isListening());
        // The sync is unique work named "SyncAlertsWorker"; the check passes if any of its entries
        // is enqueued.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("SyncAlertsWorker").get().stream()
                .anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED));

        // off: the server forgets the device's place
        tab.getView().findViewById(R.id.alertSwitch).performClick();
        // Stopping is immediate, but the DELETE for the device's place is sent asynchronously and
        // so is awaited.
        assertFalse(LocationService.getInstance(context).isListening());
        await(() -> server.requests.stream().anyMatch(r -> r[0].equals("DELETE") && r[2].startsWith(token + "\nautoLocation\n")));
    }

    @Test
    public void anAlertShowsItsFullTextItsMapAndGoesUp() throws Exception {
        // The id is event code, latitude, longitude and the current hour since the epoch
        // (milliseconds divided by 3600000); the server is expected to have details for it, unlike
        // the "gone" id below.
        String id = "WSW_47.6062_-122.3321_" + System.currentTimeMillis() / 3600000L;
        Intent fromNotification = new Intent(context, AlertActivity.class).putExtra("id", id)
                .putExtra("event", "Winter Storm Warning").putExtra("severity", "Severe")
                .putExtra("latitude", "47.6062").putExtra("longitude", "-122.3321");
        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, fromNotification).setup().get();
        TextView description = activity.findViewById(R.id.description);
        // The full description arrives from the server after setup, so it is polled for.
        await(() -> description.getText().toString().contains("Heavy snow"));
        // The "Severe" extra is shown upper-cased.
        assertEquals("SEVERE", activity.<TextView>findViewById(R.id.severity).getText().toString());

        activity.findViewById(R.id.mapButton).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlertMapActivity.class.getName(), map.getComponent().getClassName());
        // The map screen takes an array of alerts; here it holds just this one.
        assertEquals(id, ((alert.Alert[]) map.getSerializableExtra("alerts"))[0].id);
        Robolectric.buildActivity(AlertMapActivity.class, map).setup();

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Up from the details screen starts WeatherActivity.
        assertEquals(WeatherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // an alert that is gone
        activity = Robolectric.buildActivity(AlertActivity.class, new Intent(fromNotification).putExtra("id", "gone")).setup().get();
        // An effectively final copy, since the lambda cannot capture the reassigned variable.
        AlertActivity gone = activity;
        await(() -> gone.<TextView>findViewById(R.id.description).getText().toString().startsWith("Details unavailable"));
    }

    @Test
    public void theLoadedAlertShowsTheTitleThatItsNotificationLacked() throws Exception {
        // No severity or title extra here, as in a notification that lacked them; the title view
        // must fill in once the alert loads.
        Intent fromNotification = new Intent(context, AlertActivity.class).putExtra("id", "WSW_47.6062_-122.3321_" + System.currentTimeMillis() / 3600000L)
                .putExtra("event", "Winter Storm Warning").putExtra("latitude", "47.6062").putExtra("longitude", "-122.3321");
        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, fromNotification).setup().get();
        TextView title = activity.findViewById(R.id.title);
        await(() -> title.getText().length() > 0);
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    @Test
    public void aPushAlertIsShownUntilHiddenForTheDay() throws Exception {
        Bundle message = new Bundle();
        // Pairs are copied into a Bundle because RemoteMessage is built from one, the same shape
        // as a push's data payload.
        for (String[] pair : new String[][]{{"notificationType", "alert"}, {"id", "NPW_25.7617_-80.1918_1"},
                {"event", "Dense Fog Advisory"}, {"title", "Dense Fog Advisory until 9 AM"}, {"locationName", "Miami"},
                {"latitude", "25.7617"}, {"longitude", "-80.1918"}}) {
            message.putString(pair[0], pair[1]);
        }
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The notification's text is the message's "title" field.
        assertEquals("Dense Fog Advisory until 9 AM", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("NPW_25.7617_-80.1918_1", open.getStringExtra("id"));

        // The first action hides the alert for the day: it cancels the notification, and the same
        // message again shows nothing.
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).size());
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals(0, shadowOf(manager).size());
        message.putString("event", "Tornado Warning");
        // The id is unchanged and only the event differs, yet this one is shown, so hiding for the
        // day goes by event rather than by id alone.
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void theTrackedLocationGoesToTheServerAndAMissingPermissionIsAskedFor() throws Exception {
        String token = token();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        // Starts the location service directly instead of through the tab's switch.
        AlertsFragment.Companion.startLocationService(context, false, false);
        Location fix = new Location("fused");
        fix.setLatitude(41.8781);
        fix.setLongitude(-87.6298);
        fix.setAccuracy(20);
        // Stamped with the current elapsed time so the fix is zero seconds old.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix is delivered to the receiver by hand, under the key the platform uses for a
        // changed location.
        new LocationService.LocationServiceReceiver().onReceive(context,
                new Intent("com.graniteapps.LocationService.LOCATION_FOUND").putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));
        shadowOf(Looper.getMainLooper()).idle();
        // The device's place is posted under the name "autoLocation" with the fix's exact
        // coordinates.
        await(() -> server.requests.stream().anyMatch(r -> r[0].equals("POST") && r[2].equals(token + "\nautoLocation\n41.8781,-87.6298")));
        // The received fix also becomes the service's last location.
        assertEquals(41.8781, LocationService.getInstance(context).getLastLocation().getLatitude(), 0);

        // a permission taken away: a notification that asks for it again
        new LocationServiceReceiver().onReceive(context, new Intent("com.solriria.weatherhere.SERVICE_FAILURE")
                .putExtra("EXTRA_SERVICE_FAILURE_REASON", 0));
        // Failure reason 0 makes the receiver post notification 42, read back from the shadow
        // manager.
        Notification missing = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(42);
        assertEquals("Missing weather alert permissions", missing.extras.getString(Notification.EXTRA_TITLE));
        // Background location is denied before the tap so the request lists only that permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The notification's content intent is itself a broadcast for this receiver, so it is
        // delivered here by hand.
        new LocationServiceReceiver().onReceive(context, shadowOf(missing.contentIntent).getSavedIntent());
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, request.getStringArrayExtra("EXTRA_PERMISSIONS_NEEDED"));

        // refused for good: alerts for the device end
        new LocationServiceReceiver().onReceive(context, new Intent("com.solriria.weatherhere.DISABLE_SERVICE"));
        // DISABLE_SERVICE stops the service, ending alerts for the device.
        assertFalse(LocationService.getInstance(context).isListening());
    }

    @Test
    public void theSyncPutsTheServerInStepWithTheSavedPlaces() throws Exception {
        String token = token();
        // Only Seattle is saved, with its alerts flag on.
        context.getSharedPreferences("locations", 0).edit().putString("0,47.6062,-122.3321", "Seattle<seperator><seperator>true").commit();
        // Registers on the server a place that is not among the saved ones; the sync is expected
        // to DELETE it under the name "Old".
        AlertManager.sendLocation(context, "post", com.solriria.weatherhere.location.GeoLocator.createLocation(30.0, -90.0, "SavedOld"), true, true);
        // ensureAlertState runs on its own thread and is joined, so it has finished before the
        // checks, and the await still covers requests that complete later.
        Thread sync = new Thread(() -> SyncAlertsWorker.Companion.ensureAlertState(context));
        sync.start();
        sync.join();
        await(() -> server.requests.stream().anyMatch(r -> r[0].equals("DELETE") && r[2].startsWith(token + "\nOld\n")));
        // Seattle, saved with alerts on, is posted with its saved coordinates.
        assertTrue(server.requests.stream().anyMatch(r -> r[0].equals("POST") && r[2].equals(token + "\nSeattle\n47.6062,-122.3321")));
    }

    @Test
    public void theDashboardShowsTheStateAndKeepsTheLog() throws Exception {
        String token = token();
        // a validated network, which WorkManager waits for before the upload
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Without a validated network the upload work would stay waiting on its network constraint
        // and the log await would time out.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // Registers the token so the dashboard can later report it as registered.
        AlertManager.sendRequestAsync(base + "/register", "post", token);
        await(() -> server.requests.stream().anyMatch(r -> r[2].equals(token)));
        ActivityController<AlertDashboardActivity> controller = Robolectric.buildActivity(AlertDashboardActivity.class).setup();
        AlertDashboardActivity activity = controller.get();
        // The activity keeps its own binding, so a second one is bound to the root of the content
        // view to reach the same views.
        AlertDashboardBinding binding = AlertDashboardBinding.bind(((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(token, binding.tokenText.getText().toString());
        // No LocationService is listening in this test, so the service shows as disabled.
        assertEquals("Disabled", binding.serviceStatusText.getText().toString());
        await(() -> binding.registrationStatusText.getText().toString().startsWith("Registered"));

        // The first click turns file logging on and the last click turns it off; FileLog is
        // static, so both checks read the same log.
        binding.fileLoggingSwitch.performClick();
        FileLog.appendLine("AlertsTest", "a line");
        // Refresh re-reads the log file into logText.
        binding.refreshButton.performClick();
        assertTrue(binding.logText.getText().toString().contains("a line"));
        binding.uploadLogButton.performClick();
        // The upload posts the log's text to a path ending in "/log".
        await(() -> server.requests.stream().anyMatch(r -> r[0].equals("POST") && r[1].endsWith("/log") && r[2].contains("a line")));
        binding.deleteServerLogButton.performClick();
        await(() -> server.requests.stream().anyMatch(r -> r[0].equals("DELETE") && r[1].endsWith("/log")));
        binding.clearLogButton.performClick();
        // Clearing leaves the log with zero lines.
        assertEquals(0, FileLog.getLineCount());
        binding.fileLoggingSwitch.performClick();
        assertFalse(FileLog.isOpen());
    }

    @Test
    public void anAreaWithOneUnreadableCornerStillHoldsItsMiddle() {
        Alert alert = new Alert();
        // Corners are "lat,lon" pairs; "39,x" cannot be parsed, and the remaining corners still
        // bound latitude 39 to 41 and longitude -105 to -104.
        alert.setPolygon("39,-105 39,x 41,-105 41,-104 39,-104");
        // Latitude 40 and longitude -104.5 lie inside those bounds, so the alert applies there
        // despite the bad corner.
        assertTrue(alert.isInEffectFor(40, -104.5));
    }
}
