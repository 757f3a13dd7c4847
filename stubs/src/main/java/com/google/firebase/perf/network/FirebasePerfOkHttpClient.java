// Stand-in for Firebase Performance's FirebasePerfOkHttpClient (firebase-perf): logs the request's
// URL and runs the OkHttp call as it is.
package com.google.firebase.perf.network;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {
    public static Response execute(Call call) throws IOException {
        Log.d("FirebasePerf", "request " + call.request().url());
        return call.execute();
    }
}
