/*
 * Robolectric tests that put widget settings into the "appWidget" preferences and register a
 * widget id with the shadow AppWidgetManager. Each test then calls a provider's onUpdate and runs
 * the scheduled update job by hand through runJob. Assertions read back the views the shadow
 * manager holds for that id, plus the activities, services and notification that were started or
 * posted. Settings keys are the widget id, a dot and a field name, such as "7.lat". The
 * notification uses AppBootstrap.NOTIFICATION_ID in place of a widget id. StandIn.serve runs
 * before every test.
 */
package com.solriria.weatherhere.widget;

import com.solriria.weatherhere.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.util.function.BooleanSupplier;

import app.bootstrap.AppBootstrap;

/**
 * The widgets and the weather notification: updated by the job service from the stand-in server,
 * offline from their saved values, configured, and the notification posted.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each widget's settings live in this file under keys prefixed by its id. The notification's
     * settings use its notification id as the prefix.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("appWidget", 0);
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @Before
    public void pointAtStandIn() {
        StandIn.serve();
    }

    /** A widget the home screen has placed, as the system knows it. */
    private int addWidget(int id, Class<?> provider) {
        // Registering the id with its provider class lets the shadow manager keep the views drawn
        // for it, which later getViewFor calls read back.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, provider);
        shadowOf(manager).putWidgetInfo(id, info);
        return id;
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1500 rounds, 10 ms apart (about 15 s), idling the main looper each round so
        // posted callbacks run. On timeout it returns quietly, so the caller's next assertion is
        // what fails.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Runs the one-off job that WidgetJobStarter scheduled, as the system would, to its end. */
    private WidgetUpdateJobService runJob() throws Exception {
        // Stays null when no pending job carries a true fromUser extra; a caller that passes the
        // result to shadowOf then gets null.
        WidgetUpdateJobService last = null;
        // Idling first lets scheduling that was posted to the main looper happen before the
        // pending jobs are listed.
        ShadowLooper.idleMainLooper();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Only user-initiated jobs run here. Jobs without the flag, such as the periodic one
            // read at getPendingJob(id) below, stay pending.
            if (!job.getExtras().getBoolean("fromUser")) continue;
            // Cancelling first removes the job from the pending list, so a later runJob call does
            // not run it a second time.
            scheduler.cancel(job.getId());
            // the system's constructor, with the job's id and extras
            Constructor<?> c = JobParameters.class.getConstructors()[0];
            // Every parameter gets a neutral value: 0 for int, false for boolean, null for
            // anything else. This only works while the constructor's primitive parameters are int
            // or boolean.
            Object[] args = new Object[c.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> t = c.getParameterTypes()[i];
                args[i] = t == int.class ? 0 : t == boolean.class ? false : null;
            }
            JobParameters params = (JobParameters) c.newInstance(args);
            // The constructor received zeros and nulls, so the scheduled job's id and extras are
            // written in by reflection. After that, getJobId and getExtras return the real values.
            ReflectionHelpers.setField(params, "jobId", job.getId());
            ReflectionHelpers.setField(params, "extras", job.getExtras());
            WidgetUpdateJobService service = Robolectric.setupService(WidgetUpdateJobService.class);
            // Under the JobService contract, true means work continues after onStartJob returns,
            // so the test waits for jobFinished. False means the job ended inside the call.
            if (service.onStartJob(params))
                waitFor(() -> shadowOf(service).getIsJobFinished());
            last = service;
        }
        return last;
    }

    private String text(int widgetId, int viewId) {
        // Reads the views the shadow manager holds for the widget. The cast fails if viewId is not
        // a TextView.
        return ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** A medium widget at a saved location, updated by the system's update broadcast. */
    private int updatedWidget() throws Exception {
        int id = addWidget(7, WeatherAppWidgetProviderMedium.class);
        // Settings for a saved place: Denver's coordinates as strings, the name "Home", and
        // reconfigure false.
        prefs.edit().putString(id + ".locationType", "saved").putString(id + ".lat", "39.75").putString(id + ".lon", "-104.99")
                .putString(id + ".name", "Home").putBoolean(id + ".reconfigure", false).commit();
        // Calls the provider directly, in place of the system's update broadcast. The provider
        // schedules the fromUser job that runJob then runs.
        new WeatherAppWidgetProviderMedium().onUpdate(app, manager, new int[]{id});
        runJob();
        return id;
    }

    @Test
    public void aWidgetShowsTheForecastFromTheServerAndOpensTheApp() throws Exception {
        int id = updatedWidget();
        assertEquals("Home", text(id, R.id.widgetLocation));
        // Accepts a whole number with an optional minus and a degree sign, such as "72°" or "-5°".
        assertTrue(text(id, R.id.widgetCurrentTemp).matches("-?\\d+°"));
        // the first period is a night one in the evening, and then the high is not known
        assertTrue(text(id, R.id.widgetHighTemp).matches("-?\\d+°|--"));
        assertEquals(View.VISIBLE, shadowOf(manager).getViewFor(id).findViewById(R.id.widgetUpdate).getVisibility());

        // The tap goes through the click area's pending intent. The started intent names
        // WeatherActivity and carries the widget's place as a Location, whose latitude is the
        // stored 39.75.
        shadowOf(manager).getViewFor(id).findViewById(R.id.click_area_app).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(39.75, ((Location) opened.getParcelableExtra("widgetLocation")).getLatitude(), 1e-9);
    }

    @Test
    public void offlineAWidgetShowsItsSavedForecastAndARefreshFails() throws Exception {
        int id = updatedWidget();
        // Taken before going offline, so the offline redraw can be compared against them.
        String temp = text(id, R.id.widgetCurrentTemp), high = text(id, R.id.widgetHighTemp);
        // With no active network the device counts as offline for this and every later step of the
        // test.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // the system's next update: offline, the saved values are drawn again
        new WeatherAppWidgetProviderMedium().onUpdate(app, manager, new int[]{id});
        runJob();
        assertEquals("Home", text(id, R.id.widgetLocation));
        assertEquals(temp, text(id, R.id.widgetCurrentTemp));
        assertEquals(high, text(id, R.id.widgetHighTemp));

        // a tap on refresh: the update fails and says so
        shadowOf(manager).getViewFor(id).findViewById(R.id.click_area_update).performClick();
        // The refresh tap schedules another fromUser job, which runJob runs while still offline.
        runJob();
        assertEquals("Update Error", text(id, R.id.widgetLocation));
    }

    @Test
    public void aRefreshThatFailsOnlineEndsItsJob() throws Exception {
        // the device's place, without the permission to find it
        int id = addWidget(8, WeatherAppWidgetProviderMedium.class);
        // Only the location type is stored, and no location permission is granted.
        prefs.edit().putString(id + ".locationType", "geoLocate").commit();
        new WeatherAppWidgetProviderMedium().onUpdate(app, manager, new int[]{id});
        // Checks that the service reached jobFinished even though this update could not succeed.
        assertTrue(shadowOf(runJob()).getIsJobFinished());
    }

    @Test
    public void theConfigurationIsSavedAndShownAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        int id = addWidget(9, WeatherAppWidgetProviderLarge.class);
        WidgetConfiguration config = Robolectric.buildActivity(WidgetConfiguration.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((RadioButton) config.findViewById(R.id.widgetUseApp)).setChecked(true);
        ((CheckBox) config.findViewById(R.id.widgetUseShortName)).setChecked(true);
        // Index 1 of each spinner is what the reopened screen is expected to show below: "30
        // minutes", "Celsius", "kph" and "Metric".
        for (int spinner : new int[]{R.id.widgetInterval, R.id.widgetUnits, R.id.widgetSpeedUnits, R.id.widgetLengthUnits})
            ((Spinner) config.findViewById(spinner)).setSelection(1);
        // Runs the completion handler directly; the null stands for the clicked view.
        config.configurationComplete(null);

        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals("useAppLocation", prefs.getString(id + ".locationType", null));
        // The periodic job is stored under the widget id. 1800000 ms is 30 × 60 × 1000, matching
        // the "30 minutes" interval chosen above.
        assertEquals(1800000, app.getSystemService(JobScheduler.class).getPendingJob(id).getIntervalMillis());

        // offline, the first update fails; a tap on the widget reopens the configuration
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        runJob();
        shadowOf(manager).getViewFor(id).findViewById(R.id.click_area_app).performClick();
        // The intent the tap started is used to build a second configuration screen, whose
        // controls are then checked against the saved choices.
        WidgetConfiguration again = Robolectric.buildActivity(WidgetConfiguration.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.widgetUseApp)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.widgetUseShortName)).isChecked());
        assertEquals("30 minutes", ((Spinner) again.findViewById(R.id.widgetInterval)).getSelectedItem());
        assertEquals("Celsius", ((Spinner) again.findViewById(R.id.widgetUnits)).getSelectedItem());
        assertEquals("kph", ((Spinner) again.findViewById(R.id.widgetSpeedUnits)).getSelectedItem());
        assertEquals("Metric", ((Spinner) again.findViewById(R.id.widgetLengthUnits)).getSelectedItem());
    }

    @Test
    public void theNotificationIsSetUpFromItsShortcutAndPosted() throws Exception {
        // The notification's settings use this id as their key prefix, just as a widget uses its
        // own id.
        int note = AppBootstrap.NOTIFICATION_ID;
        prefs.edit().putString(note + ".locationType", "saved").putString(note + ".lat", "39.75")
                .putString(note + ".lon", "-104.99").putString(note + ".name", "Home").commit();
        // Only created, not resumed; its job is to start WidgetConfiguration, which is picked up
        // from the next started activity.
        Robolectric.buildActivity(NoteLauncherActivity.class).create();
        WidgetConfiguration config = Robolectric.buildActivity(WidgetConfiguration.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The stored "saved" location type is what checks this radio button on open.
        assertTrue(((RadioButton) config.findViewById(R.id.widgetUseSaved)).isChecked());
        config.configurationComplete(null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("showNotification", false));

        runJob();
        // The posted notification is looked up by the same id that keyed its settings.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(note);
        assertEquals("Home", posted.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("-?\\d+°.*"));
        // Besides the notification, the job starts a service whose intent has the wearable sync
        // action and carries the forecast as a parcelable extra.
        Intent toWatch = shadowOf(app).getNextStartedService();
        assertEquals("com.solriria.weatherhere.SYNC_NOTE_WEARABLE", toWatch.getAction());
        assertNotEquals(null, toWatch.getParcelableExtra("forecast"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWideWidgetAtTheAppsDefaultPlaceShowsEveryValueAtItsSize() throws Exception {
        // Boston saved and set as the default on the locations page, and the setting on
        app.getSharedPreferences("locations", 0).edit().putString("0,42.36,-71.06", "Boston<seperator><seperator>false").commit();
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        ViewGroup strip = activity.findViewById(R.id.tabStrip);
        // Finds the tab button labelled "locations" by its text and clicks it to open the
        // locations page.
        for (int i = 0; i < strip.getChildCount(); i++)
            if (((Button) strip.getChildAt(i)).getText().equals("locations")) strip.getChildAt(i).performClick();
        RecyclerView list = activity.findViewById(R.id.locationList);
        // Measuring and laying out the list makes it bind its rows; without this,
        // findViewHolderForAdapterPosition(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.locationOptions).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener with the "set as default" item directly, as a tap on that
        // menu entry would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_default));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useDefaultLocation", true).commit();

        int id = addWidget(5, WeatherAppWidgetProviderWide.class);
        // The widget follows the app's place. With useDefaultLocation on, that resolves to the
        // default set above, so the location text reads "Boston".
        prefs.edit().putString(id + ".locationType", "useAppLocation").putBoolean(id + ".reconfigure", false).commit();
        new WeatherAppWidgetProviderWide().onUpdate(app, manager, new int[]{id});
        runJob();
        assertEquals("Boston", text(id, R.id.widgetLocation));

        // at its declared 250x40dp each value is inside, and the speed stands apart from the direction
        ViewGroup widget = (ViewGroup) shadowOf(manager).getViewFor(id);
        float dp = app.getResources().getDisplayMetrics().density;
        // Converts the declared dp size to pixels. For example, at density 2 this gives 500 × 80.
        Rect size = new Rect(0, 0, Math.round(250 * dp), Math.round(40 * dp));
        widget.measure(View.MeasureSpec.makeMeasureSpec(size.right, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(size.bottom, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, size.right, size.bottom);
        for (int value : new int[]{R.id.widgetLocation, R.id.widget_current_image, R.id.widgetCurrentTemp, R.id.widgetHighTemp,
                R.id.widgetLowTemp, R.id.windSpeedLeft, R.id.windSpeed, R.id.widgetUpdateTime}) {
            Rect at = new Rect();
            widget.findViewById(value).getDrawingRect(at);
            // Moves each child's drawing rect into the widget's own coordinates, so contains can
            // test it against the widget's full size.
            widget.offsetDescendantRectToMyCoords(widget.findViewById(value), at);
            assertTrue(size.contains(at));
        }
        // Matches text such as "Wind:  North" beside "12 mph".
        assertTrue(text(id, R.id.windSpeedLeft).matches("Wind: +[A-Z][a-z]+") && text(id, R.id.windSpeed).matches("\\d+ mph"));
        // Positive left padding on the speed keeps it visually apart from the direction text.
        assertTrue(((TextView) widget.findViewById(R.id.windSpeed)).getTotalPaddingLeft() > 0);
    }
}
