package com.solriria.weatherhere.alerts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.solriria.weatherhere.WeatherApplication;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.json.JsonParser;
import app.json.JsonValue;
import app.json.ParseException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's side of its alerts server, which pushes alerts for the places that this device's
 * token (default preference "alertsToken") watches. A place is named by its Location's provider
 * without the "Saved" prefix; the tracked device location is "autoLocation".
 */
public class AlertManager {
    /**
     * The push registration address; the server's other endpoints replace its "register".
     */
    public static String alertServerUrl = "https://www.app-host.example/register";

    /**
     * Set from remote config at start: the alert server's version, and the secondary Firebase
     * project that can carry the pushes instead, with one app id per build (beta, free, pro).
     */
    public static String serverVersion;
    public static String alertsProjectId;
    public static String apiKey;
    public static String defaultAppId;
    public static String alternateAppId;
    public static String otherAppId;

    static final String ALERTS_CHANNEL = "alerts_channel";
    static final String REGISTRATION_CHANNEL = "registration_channel";

    public static String getAlertServerUrl() {
        return alertServerUrl;
    }

    /**
     * Adds ("post") or removes ("delete") one watched place. Nothing is sent without a token or a
     * location.
     */
    public static void sendLocationUpdate(Context context, String method, Location location) {
        sendLocation(context, method, location, location != null && !locationName(location).equals("autoLocation"), false);
    }

    /**
     * As sendLocationUpdate; a saved place goes by its name, any other location is the tracked
     * "autoLocation". Blocking sends on the calling thread and waits for the answer.
     */
    public static void sendLocation(Context context, String method, Location location, boolean saved, boolean blocking) {
        if (context == null || location == null) {
            return;
        }
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("alertsToken", null);
        if (token == null) {
            return;
        }
        String name = saved ? locationName(location) : "autoLocation";
        String url = getAlertServerUrl().replace("register", "location");
        String body = token + "\n" + name + "\n" + location.getLatitude() + "," + location.getLongitude();
        if (!blocking) {
            sendRequestAsync(url, method, body);
            return;
        }
        try (Response response = new OkHttpClient().newCall(request(url, method, body)).execute()) {
            Log.d("AlertManager", method + " " + url + ": " + response.code());
        } catch (IOException e) {
            Log.e("AlertManager", "request failed: " + url, e);
        }
    }

    /**
     * A saved place's name is its provider without the "Saved" prefix; any other location is the
     * tracked "autoLocation".
     */
    private static String locationName(Location location) {
        String provider = location.getProvider() == null ? "" : location.getProvider();
        return provider.startsWith("Saved") ? provider.substring("Saved".length()) : "autoLocation";
    }

    private static Request request(String url, String method, String body) {
        return new Request.Builder().url(url)
                .method(method.toUpperCase(Locale.US), RequestBody.create(body, MediaType.get("text/plain; charset=utf-8")))
                .build();
    }

    /**
     * A GET of one of the server's endpoints for this device's token; null without a token or on
     * a failed request.
     */
    private static String fetch(Context context, String endpoint) {
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("alertsToken", null);
        if (token == null) {
            return null;
        }
        HttpUrl url = HttpUrl.get(getAlertServerUrl().replace("register", endpoint)).newBuilder()
                .addQueryParameter("token", token).build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (IOException e) {
            Log.e("AlertManager", "request failed: " + url, e);
            return null;
        }
    }

    /**
     * The places the server watches for this device, each {"name", "location": {"latitude",
     * "longitude"}}. Blocking: call it off the main thread.
     */
    public static List<JsonValue> fetchAlerts(Context context) {
        String text = fetch(context, "locations");
        try {
            return text == null ? null : Arrays.asList(new JsonParser().parse(text, JsonValue[].class));
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The server's word on this device's registration. Blocking: call it off the main thread.
     */
    public static String fetchRegistrationStatus(Context context) {
        return fetch(context, "status");
    }

    /**
     * No notification of the event for the place until the given time.
     */
    public static void hideAlertEvent(Context context, Location location, String event, long untilMillis) {
        context.getSharedPreferences("hiddenAlerts", Context.MODE_PRIVATE).edit()
                .putLong(locationName(location) + "," + event, untilMillis).apply();
    }

    /**
     * Sends a text/plain body with the given method ("post", "delete") off the calling thread;
     * the answer is only logged.
     */
    public static void sendRequestAsync(String url, String method, String body) {
        new OkHttpClient().newCall(request(url, method, body)).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("AlertManager", "request failed: " + url, e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                Log.d("AlertManager", method + " " + url + ": " + response.code());
                response.close();
            }
        });
    }

    /**
     * The app id of this build in the alternate Firebase project, or null while the default
     * project carries the pushes ("useAlternateAlertAccount").
     */
    static String getAppId(Context context) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useAlternateAlertAccount", false)) {
            return null;
        }
        return WeatherApplication.isBeta ? defaultAppId : WeatherApplication.isFree ? alternateAppId : otherAppId;
    }

    /**
     * A change of project means a new token, so a device already registered registers again.
     */
    public static void setUseAlternateAccount(Context context, SharedPreferences prefs, boolean useAlternate) {
        if (prefs.getBoolean("useAlternateAlertAccount", false) != useAlternate) {
            prefs.edit().putBoolean("useAlternateAlertAccount", useAlternate).apply();
            if (prefs.contains("alertsToken")) {
                refreshRegistration(context);
            }
        }
    }

    /**
     * Channels exist from Android 8 on; creating an existing one again changes nothing.
     */
    public static void createNotificationChannels(Context context, SharedPreferences prefs) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(ALERTS_CHANNEL, "Weather Alerts", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(REGISTRATION_CHANNEL, "Alert Registration", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Registers this device's push token with the alert server and keeps it as "alertsToken".
     * Body: the token, the server version and the app id ("" for the default project).
     */
    public static void refreshRegistration(Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }
            String token = task.getResult();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("alertsToken", token).apply();
            String appId = getAppId(context);
            sendRequestAsync(getAlertServerUrl(), "post", token + "\n" + serverVersion + "\n" + (appId == null ? "" : appId));
        });
    }

    /**
     * One notification per place and event, so a later push of the same event replaces it.
     */
    public static int notificationId(String locationName, String event) {
        return (locationName + "," + event).hashCode();
    }

    /**
     * An alert push: its fields as AlertActivity's extras; a tap opens the alert, "Hide" silences
     * the event for the place until the end of the day (AlertActivity's AlertReceiver).
     */
    public static void showAlertNotification(Context context, Map<String, String> data) {
        String locationName = data.get("locationName");
        String event = data.get("event");
        if (context.getSharedPreferences("hiddenAlerts", Context.MODE_PRIVATE)
                .getLong(locationName + "," + event, 0) > System.currentTimeMillis()) {
            return;
        }
        int id = notificationId(locationName, event);
        Intent open = new Intent().setClassName(context, "com.solriria.weatherhere.alerts.AlertActivity");
        for (String key : new String[]{"id", "event", "title", "msgType", "areaDesc", "severity", "urgency", "onset",
                "expires", "eventEndingTime", "fips", "latitude", "longitude"}) {
            open.putExtra(key, data.get(key));
        }
        Intent hide = new Intent().setClassName(context, "com.solriria.weatherhere.alerts.AlertActivity$Companion$AlertReceiver")
                .putExtra("event", event).putExtra("locationName", locationName)
                .putExtra("latitude", data.get("latitude")).putExtra("longitude", data.get("longitude"));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, ALERTS_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(event)
                .setContentText(data.get("title"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("title")))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open, flags))
                .addAction(0, "Hide", PendingIntent.getBroadcast(context, id, hide, flags));
        context.getSystemService(NotificationManager.class).notify(id, builder.build());
    }

    /**
     * The server's answer to a registration or deregistration, shown as it came.
     */
    public static void showRegistrationNotification(Context context, RemoteMessage.Notification notification, Map<String, String> data) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, REGISTRATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Alerts " + notification.getTitle())
                .setContentText(notification.getBody());
        context.getSystemService(NotificationManager.class).notify(notification.getTitle().hashCode(), builder.build());
    }
}
