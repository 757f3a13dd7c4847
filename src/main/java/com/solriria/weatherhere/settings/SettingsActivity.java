/*
 * Shows the settings screen by putting a SettingsFragment, which builds its preference screens
 * from R.xml.settings, into the activity's content view.
 */
package com.solriria.weatherhere.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.solriria.weatherhere.R;

/**
 * The app settings screen: the preferences of res/xml/settings.xml, kept in the default
 * preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start: after a recreation the fragment manager has already restored the
        // fragment, and a second replace would drop it and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
