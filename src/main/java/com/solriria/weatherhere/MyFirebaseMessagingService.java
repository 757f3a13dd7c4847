/*
 * Reacts to Firebase Cloud Messaging pushes in two ways: data-payload keys become stored
 * preferences and static loader flags, and alert or registration messages are handed to
 * AlertManager. The data payload is handled first, one key at a time, and then the notification
 * payload, so a single message can do both. Flags written to the default SharedPreferences stay
 * set across runs. The static fields on ForecastFragmentLoader, HourlyLoader and StationLoader
 * change only the running process. A token refresh just asks AlertManager to renew the
 * registration.
 */
package com.solriria.weatherhere;

import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solriria.weatherhere.alerts.AlertManager;
import com.solriria.weatherhere.forecast.StationLoader;
import com.solriria.weatherhere.hourly.HourlyLoader;

import api.ForecastFragmentLoader;

import java.util.Objects;

/**
 * Each recognised key in the data map returned by getData() is handled on its own, so one message can
 * set several flags at once.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Any exception thrown while handling is caught and printed below, so a bad payload ends
        // handling of this message without leaving the callback. Steps already applied before the
        // exception stay applied.
        try {
            Log.d(TAG, "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + remoteMessage.getData());


                // Only the key's presence matters and its value is ignored; this code only ever
                // sets the flag to true.
                if (remoteMessage.getData().containsKey("updateConfig")) {
                    Log.d(TAG, "setting config refresh ");
                    PreferenceManager
                            .getDefaultSharedPreferences(this)
                            .edit()
                            .putBoolean("requiresFetch", true)
                            .apply();
                }

                if (remoteMessage.getData().containsKey("useNewAPI")) {
                    boolean useNewAPI;
                    // Any value other than "config" pins the setting on the device, stored
                    // together with an override marker. Boolean.parseBoolean returns true only for
                    // "true" in any letter case, so "yes" or "1" stores false. A value of
                    // "config", or a null value, clears the override and reads "use_new_api" from
                    // the app's remote config; in that case useNewAPI itself is not stored.
                    if (remoteMessage.getData().get("useNewAPI") != null &&
                            !remoteMessage.getData().get("useNewAPI").equals("config")) {
                        useNewAPI = Boolean.parseBoolean(remoteMessage.getData().get("useNewAPI"));
                        PreferenceManager
                                .getDefaultSharedPreferences(this)
                                .edit()
                                .putBoolean("overrideRemoteConfigUseNewAPI", true)
                                .putBoolean("useNewAPI", useNewAPI)
                                .apply();
                    } else {
                        WeatherApplication app = ((WeatherApplication) getApplicationContext());
                        useNewAPI = app.getRemoteConfig().getBoolean("use_new_api");
                        PreferenceManager
                                .getDefaultSharedPreferences(this)
                                .edit()
                                .putBoolean("overrideRemoteConfigUseNewAPI", false)
                                .apply();
                    }
                    Log.d(TAG, "useNewAPI: " + useNewAPI);

                    // All three static flags get the same value, so they switch on or off together
                    // for the running process.
                    ForecastFragmentLoader.cacheFirst = useNewAPI;
                    HourlyLoader.persistEnabled = useNewAPI;
                    StationLoader.stationsEnabled = useNewAPI;
                }
                if (remoteMessage.getData().containsKey("autoSwitchAPI")) {
                    // Boolean.parseBoolean returns false for null, so the key with no value turns
                    // the mode off.
                    boolean autoSwitchAPI = Boolean.parseBoolean(remoteMessage.getData().get("autoSwitchAPI"));
                    Log.d(TAG, "setting auto switch api: " + autoSwitchAPI);
                    ForecastFragmentLoader.testMode = autoSwitchAPI;
                    PreferenceManager
                            .getDefaultSharedPreferences(this)
                            .edit()
                            .putBoolean("autoSwitchAPI", autoSwitchAPI)
                            .apply();
                }
                if (remoteMessage.getData().containsKey("notificationType")) {
                    String type = remoteMessage.getData().get("notificationType");
                    // requireNonNull throws on a null value, and the outer catch absorbs it. Any
                    // type other than "alert" is ignored.
                    switch (Objects.requireNonNull(type)) {
                        case "alert":
                            AlertManager.showAlertNotification(this, remoteMessage.getData());
                            break;
                    }
                }

            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());


                // The notification is shown only when the title is exactly "registration" or
                // "deregistration".
                if ("registration".equals(remoteMessage.getNotification().getTitle()) ||
                        "deregistration".equals(remoteMessage.getNotification().getTitle())) {
                    // The data map is passed along with the notification, so the handler sees both
                    // parts of the message.
                    AlertManager.showRegistrationNotification(this, remoteMessage.getNotification(), remoteMessage.getData());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called with a refreshed registration token.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received");

        // The new token string is not passed on; AlertManager receives only this service as
        // context.
        AlertManager.refreshRegistration(this);
    }


}
