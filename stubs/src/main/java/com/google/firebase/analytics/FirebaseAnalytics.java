// Stand-in for Firebase Analytics' FirebaseAnalytics (firebase-analytics): events and user
// properties are written to the log and kept in memory; nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final Context context;
    /** Stand-in only: what was logged, for tests to read. */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.d("FirebaseAnalytics", "event " + name + " " + params);
        events.add(Pair.create(name, params == null ? null : new Bundle(params)));
    }

    public void setUserProperty(String name, String value) {
        Log.d("FirebaseAnalytics", "user property " + name + "=" + value);
        userProperties.put(name, value);
    }
}
