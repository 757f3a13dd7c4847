package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
    @Test
    public void startsWithTheStatusLineAndTracksBusyTabs() {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        activity.setLocationName("Here");
        assertEquals("Here", ((TextView) activity.findViewById(R.id.locationName)).getText().toString());
        activity.setLoading("forecast", true);
        activity.setLoading("hourly", true);
        activity.setLoading("forecast", false);
        assertTrue(activity.isLoading());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingProgress).getVisibility());
    }
}
