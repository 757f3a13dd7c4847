/*
 * Checks WeatherActivity's location line and the loading indicator fed by named busy flags. It
 * also checks that each tab label fits on one line at a phone-sized width.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
    @Test
    public void startsWithTheStatusLineAndTracksBusyTabs() {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        activity.setLocationName("Here");
        assertEquals("Here", ((TextView) activity.findViewById(R.id.locationName)).getText().toString());
        // Loading is tracked by key. After forecast switches off, hourly still holds it on, so
        // isLoading stays true and the progress view stays visible.
        activity.setLoading("forecast", true);
        activity.setLoading("hourly", true);
        activity.setLoading("forecast", false);
        assertTrue(activity.isLoading());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingProgress).getVisibility());
    }

    /**
     * Native graphics and the 411dp width give real text measurement, so getLineCount reflects how
     * each label actually wraps.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h840dp")
    public void tabLabelsReadWholeAtPhoneWidth() {
        WeatherActivity activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        ViewGroup strip = activity.findViewById(R.id.tabStrip);
        for (int i = 0; i < strip.getChildCount(); i++) {
            assertEquals(1, ((TextView) strip.getChildAt(i)).getLineCount());
        }
    }
}
