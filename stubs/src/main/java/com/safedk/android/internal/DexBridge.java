// Stand-in for SafeDK's DexBridge (com.safedk.android.internal), the hook that SafeDK's build step
// puts at the start of Application.onCreate to start its SDK monitoring. There is no SDK to
// monitor here: it logs the start.
package com.safedk.android.internal;

import android.content.Context;
import android.util.Log;

public class DexBridge {
    public static void appClassOnCreateBefore(Context context) {
        Log.d("SafeDK", "appClassOnCreateBefore " + context.getPackageName());
    }
}
