package com.solriria.weatherhere.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.Map;

/**
 * Before Android 6, widgets that could not update while offline are kept in the
 * "appWidgetRetryList" preferences (widget id to provider class name). When a network connects
 * again, each of them is updated once more and the list is cleared. WidgetConfiguration enables
 * this receiver; the manifest has it disabled.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager con = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (con.getActiveNetworkInfo() == null || !con.getActiveNetworkInfo().isConnected())
            return;
        SharedPreferences retryPrefs = context.getSharedPreferences("appWidgetRetryList", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : retryPrefs.getAll().entrySet()) {
            Log.d("NetworkStateReceiver", "retrying widget " + entry.getKey());
            try {
                BaseWeatherWidgetProvider provider = (BaseWeatherWidgetProvider) Class.forName((String) entry.getValue()).newInstance();
                context.startService(provider.createUpdateIntent(context, Integer.parseInt(entry.getKey()), false));
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
        retryPrefs.edit().clear().apply();
    }
}
