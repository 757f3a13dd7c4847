// Stand-in for Firebase Performance's FirebasePerfUrlConnection (firebase-perf): logs the URL of
// the connection it is given and hands the same connection back, unwrapped.
package com.google.firebase.perf.network;

import android.util.Log;

import java.io.IOException;
import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) throws IOException {
        if (connection instanceof URLConnection) {
            Log.d("FirebasePerf", "request " + ((URLConnection) connection).getURL());
        }
        return connection;
    }
}
