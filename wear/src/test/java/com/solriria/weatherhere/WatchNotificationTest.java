/*
 * Feeds NotificationUpdateService the phone's current and forecast items and checks the
 * notification the watch shows. The test waits for one notification with two wearable pages. It
 * checks the title and text, then opens each page's display intent as NoteForecastActivity and
 * reads its views. Last, it sends a remove item and expects no notification to be left.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchNotificationTest {

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The page's display intent is a PendingIntent; the shadow's saved Intent is the one the
     * service built with the "day" extra, and setup runs the activity through create, start and
     * resume.
     */
    static Activity open(Notification page) {
        return Robolectric.buildActivity(NoteForecastActivity.class,
                shadowOf(new NotificationCompat.WearableExtender(page).getDisplayIntent()).getSavedIntent()).setup().get();
    }

    @Test
    public void mirrorsThePhoneNotificationWithAPagePerDay() throws Exception {
        NotificationUpdateService service = Robolectric.setupService(NotificationUpdateService.class);
        // Replaced after onCreate has built a client, so the service's icon loads go through
        // Phone's connection.
        service.apiClient = Phone.connection();
        ShadowNotificationManager manager = shadowOf(service.getSystemService(NotificationManager.class));

        service.onDataChanged(Phone.events(Phone.current("/notification"), Phone.forecast()));
        // The notification is posted through the service's main-thread handler, so the looper must
        // run; the wait ends only once both forecast pages are present.
        WatchScreenTest.idleUntil(() -> manager.size() == 1
                && new NotificationCompat.WearableExtender(manager.getAllNotifications().get(0)).getPages().size() == 2);

        Notification note = manager.getAllNotifications().get(0);
        // The title is temp, tempDegree, a space and location: "72" + "°F" + " " + "Springfield".
        assertEquals("72°F Springfield", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Partly Cloudy", note.extras.getString(Notification.EXTRA_TEXT));
        List<Notification> pages = new NotificationCompat.WearableExtender(note).getPages();

        // a night without a day part has a page of its own
        Activity tonight = open(pages.get(0));
        assertEquals(View.VISIBLE, tonight.findViewById(R.id.forecastPageSingle).getVisibility());
        assertEquals("Tonight", text(tonight, R.id.dayNameSingle));
        assertEquals("58°F", text(tonight, R.id.nightTempSingle));
        Activity tuesday = open(pages.get(1));
        assertEquals("Tuesday", text(tuesday, R.id.dayName));
        assertEquals("75°F", text(tuesday, R.id.dayTemp));
        assertEquals("60°F", text(tuesday, R.id.nightTemp));

        // Removal cancels inside onDataChanged itself, so no looper run is needed before the
        // check.
        service.onDataChanged(Phone.events(Phone.item("/notification/remove")));
        assertTrue(manager.getAllNotifications().isEmpty());
    }
}
