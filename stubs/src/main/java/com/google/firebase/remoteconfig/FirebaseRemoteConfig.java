// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (firebase-config): defaults parsed
// from an XML resource of <entry><key/><value/></entry>, server values set through putServerValue
// (there is no server here; tests set them), fetch() copies them to the fetched set at most once per
// minimum fetch interval, activate() makes the fetched set the active one. No network.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;
    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> server = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private long fetchTimeMillis;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /** One instance per default FirebaseApp. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /** Stand-in only: a value as the Remote Config server would serve it on the next fetch. */
    public synchronized void putServerValue(String key, String value) {
        server.put(key, value);
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String key = null;
            String value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null) {
                        defaults.put(key, value);
                    }
                    key = null;
                    value = "";
                }
            }
            return Tasks.forResult(null);
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
    }

    public synchronized Task<Void> fetch() {
        long now = System.currentTimeMillis();
        if (fetched == null || now - fetchTimeMillis >= settings.getMinimumFetchIntervalInSeconds() * 1000L) {
            fetched = new HashMap<>(server);
            fetchTimeMillis = now;
        }
        return Tasks.forResult(null);
    }

    /** Answers true when fetched values were newly made active. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null || fetched.equals(active)) {
            return Tasks.forResult(false);
        }
        active = new HashMap<>(fetched);
        return Tasks.forResult(true);
    }

    public synchronized Task<FirebaseRemoteConfigInfo> ensureInitialized() {
        long time = fetchTimeMillis;
        // The info here carries only the fetch time, 0 before any fetch; the library's info also
        // gives the last fetch status and the config settings.
        return Tasks.forResult(() -> time);
    }

    public synchronized String getString(String key) {
        String value = value(key);
        return value == null ? "" : value;
    }

    public synchronized boolean getBoolean(String key) {
        String value = value(key);
        // An active value that does not match gives false here, with no fallback; the library
        // falls back to the default when a value is neither true nor false.
        return value != null && TRUE.matcher(value.trim()).matches();
    }

    public synchronized long getLong(String key) {
        try {
            // An active value that does not parse gives 0 here, not the default that the library
            // falls back to.
            return Long.parseLong(value(key).trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private String value(String key) {
        return active.containsKey(key) ? active.get(key) : defaults.get(key);
    }
}
