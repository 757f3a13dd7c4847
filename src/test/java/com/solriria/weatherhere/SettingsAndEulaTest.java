/*
 * Tests SettingsActivity's preference screen and the EULA dialog shown when WeatherActivity
 * starts. The settings test clicks a menu-page preference and then the clear-widgets button, found
 * by its label through a recursive view search. It then confirms that the confirmation dialog
 * closes. The EULA test builds WeatherActivity three times. It checks that acceptance is stored
 * per version code and that a higher version code asks again.
 */
package com.solriria.weatherhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.preference.PreferenceFragmentCompat;

import com.solriria.weatherhere.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen with "Clear all widgets", and the EULA at the main screen's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class SettingsAndEulaTest {
    /**
     * These are the application's default preferences, the same store that both activities read
     * and write.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void settingsHoldTheMenuPagesAndClearAllWidgets() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling lets the preference fragment attach, so findFragmentById can return it.
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        screen.findPreference("noaaWPCNFC").performClick();
        assertTrue(prefs.getBoolean("noaaWPCNFC", false));

        // The button sits inside the preference list's view tree and is reached by its exact
        // label.
        Button clear = find(screen.getListView(), "Clear all widgets");
        clear.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("You must also manually remove all widgets"));
        // Confirming and then idling the looper must dismiss the dialog.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(confirm.isShowing());
    }

    /**
     * Depth-first search that returns the first Button whose text equals the given text, or null
     * if none does. The loop ends at once for views that are not ViewGroups.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theEulaShowsOncePerVersion() {
        Robolectric.buildActivity(WeatherActivity.class).setup();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Weather Here v1.0", shadowOf(eula).getTitle().toString());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting stores a key suffixed with the version code, here 1, so later starts of the
        // same version skip the dialog.
        assertTrue(prefs.getBoolean("eula_1", false));

        // reset clears the recorded latest dialog, so the null check below sees only dialogs from
        // the second start.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(WeatherActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the next version asks again, and declining closes the app
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.solriria.weatherhere").versionCode = 2;
        // With the version code raised to 2, the stored eula_1 key no longer matches, so the
        // dialog appears again; its negative button finishes the activity.
        WeatherActivity next = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(next.isFinishing());
    }
}
