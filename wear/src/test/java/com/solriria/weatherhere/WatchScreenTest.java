/*
 * Tests the watch WeatherActivity screen against a Phone connection on Robolectric. The static
 * start injects the client into the activity and runs it to visible. It then calls onConnected and
 * waits for three enqueued calls. The tests check that stored items are restored and that sent
 * items are shown, and that days arriving before current conditions leave empty text. Two more
 * cover retry: it appears ten seconds after a request, at once on an error item, and sends a
 * further request when pressed.
 */
package com.solriria.weatherhere;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataMapRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WatchScreenTest {
    GoogleApiClient phone;
    WeatherActivity activity;

    /**
     * Starts the screen on a connection to the phone (WatchStart does the same): Play services
     * calls onConnected, the screen restores the stored items and asks the phone.
     */
    static WeatherActivity start(GoogleApiClient phone) throws Exception {
        // The client is set between create and start, replacing whatever the field held after
        // create, so start, resume and onConnected all use the phone connection.
        ActivityController<WeatherActivity> controller = Robolectric.buildActivity(WeatherActivity.class).create();
        Field client = WeatherActivity.class.getDeclaredField("apiClient");
        client.setAccessible(true);
        client.set(controller.get(), phone);
        controller.start().resume().visible();
        controller.get().onConnected(null);
        // addListener, getDataItems and the /app/request put
        verify(phone, timeout(5000).atLeast(3)).enqueue(any());
        return controller.get();
    }

    /** Runs the main looper until the background threads' work has shown. */
    static void idleUntil(BooleanSupplier shown) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds; if nothing shows by then it returns
        // quietly and the caller's assertions fail instead.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    void start(PutDataMapRequest... stored) throws Exception {
        phone = Phone.connection(stored);
        activity = start(phone);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void restoresTheStoredItemsAndAsksThePhone() throws Exception {
        start(Phone.current("/app"), Phone.currentIcon("/app"));
        ImageView icon = activity.findViewById(R.id.currentIcon);
        // The icon is decoded from the asset stream off the main thread, so the test polls for the
        // drawable rather than idling once.
        idleUntil(() -> icon.getDrawable() != null);

        assertNotNull(icon.getDrawable());
        assertEquals("Springfield", text(R.id.locationText));
        // the request is still out
        assertEquals(View.VISIBLE, shown(R.id.loadingProgress));
    }

    @Test
    public void showsTheItemsThePhoneSends() throws Exception {
        start();
        activity.onDataChanged(Phone.events(Phone.current("/app")));
        // Eleven seconds runs past the ten-second point at which a request with no reply shows the
        // retry layout.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertEquals("Springfield", text(R.id.locationText));
        assertEquals("72°F", text(R.id.tempText));
        // The wind text joins windDirShort and wind with a space: "NW" and "10 mph".
        assertEquals("NW 10 mph", text(R.id.windText));
        assertEquals("Partly Cloudy", text(R.id.conditionsText));
        assertEquals(View.VISIBLE, shown(R.id.hazardLayout));
        // the reply came in time: no retry screen
        assertEquals(View.GONE, shown(R.id.loadingProgress));
        assertEquals(View.GONE, shown(R.id.retryLayout));
    }

    @Test
    public void daysBeforeTheCurrentConditionsShowNoNullText() throws Exception {
        start();
        // The item carries only a timestamp, and no current item has come before it; the fields
        // are expected empty rather than "null".
        activity.onDataChanged(Phone.events(Phone.item("/app/days")));
        shadowOf(getMainLooper()).idle();

        assertEquals("", text(R.id.tempText));
        assertEquals("", text(R.id.windText));
    }

    @Test
    public void timeoutShowsRetryAndRetryAsksAgain() throws Exception {
        start();
        // Exactly ten seconds with no reply is enough to turn the progress indicator into the
        // retry layout.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, shown(R.id.retryLayout));
        assertEquals(View.GONE, shown(R.id.loadingProgress));

        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, shown(R.id.retryLayout));
        assertEquals(View.VISIBLE, shown(R.id.loadingProgress));
        // Three calls come from start and the fourth is the request that the retry button sends.
        verify(phone, times(4)).enqueue(any());
    }

    @Test
    public void errorItemShowsRetryAtOnce() throws Exception {
        start();
        // Only the pending main-looper work is run, with no simulated time passing, so retry here
        // does not come from the ten-second timeout.
        activity.onDataChanged(Phone.events(Phone.item("/app/error")));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, shown(R.id.retryLayout));
    }
}
