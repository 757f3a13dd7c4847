// Stand-in for SafeDK's Logger (com.safedk.android.utils), whose calls SafeDK's build step
// injects into the app to trace SDK calls: writes the line to the log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
