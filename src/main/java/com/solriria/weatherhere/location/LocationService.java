/*
 * Keeps one background location tracker running by combining fused location updates, an optional
 * GPS provider request, optional activity-transition updates and WorkManager jobs, with settings
 * and runtime state in one SharedPreferences file. Fixes reach LocationServiceReceiver through a
 * single broadcast PendingIntent, pass the accuracy, age and distance filters in
 * handleLocationUpdate, and go to the app's stored callback or are deferred to
 * LocationUpdateWorker. Power use alternates between a low-power request at the current interval
 * and high-accuracy bursts, each burst's end scheduling the next. loadConfig must run before
 * settings are read, and priority or interval changes only apply through a later requestUpdates
 * call.
 */
package com.solriria.weatherhere.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.solriria.weatherhere.util.FileLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton whose mutable state (interval, priority, cached settings, last fix,
 * error) is shared by the receiver and the three workers; the methods that change that state from
 * several threads are synchronized on the instance.
 */
@SuppressLint("ObsoleteSdkInt")
public class LocationService {

    /**
     * Current low-priority update interval in milliseconds, persisted under "interval". It stays 0
     * until loadConfig or stopListening assigns it, and checkErrors treats 0 as a fatal error, so
     * requestUpdates refuses to run before one of them.
     */
    private long interval; //updateInterval

    /**
     * Only PRIORITY_NO_POWER and PRIORITY_HIGH_ACCURACY are ever assigned; the value is persisted
     * so a restarted process resumes the same mode, and requestFusedUpdates reads it when building
     * each request.
     */
    private int priority;

    /**
     * Application context taken in init, so the singleton never pins the caller's component.
     */
    private Context context;

    /**
     * Built in loadConfig only when useActivityRecognition is on, so it can be null; stopListening
     * checks for that before removing activity updates.
     */
    private PendingIntent activityUpdateIntent;
    /**
     * One broadcast shared by the fused request and the LocationManager GPS request, so both
     * deliver to LocationServiceReceiver and removing this one PendingIntent stops both.
     */
    private PendingIntent locationUpdateIntent;
    /**
     * The app's location callback, rebuilt by loadConfig from the stored component and action. It
     * is null when no callback is stored or creation failed; sending it then throws
     * NullPointerException, which handleLocationUpdate catches and treats as a failed delivery.
     */
    private PendingIntent locationChangedIntent;

    /**
     * Transition request listing six activity types, built in loadConfig alongside
     * activityUpdateIntent.
     */
    private ActivityTransitionRequest activityTransitionRequest;

    /**
     * Read from preferences in init with the current uptime as fallback; stopListening removes its
     * key.
     */
    private long highPriorityUpdateTime;

    /**
     * Single preferences file "LocationService" that holds both the saved Settings keys and
     * runtime state such as isListening, interval, priority and the last fix, so clearState wipes
     * both together.
     */
    private SharedPreferences prefs;

    /**
     * True once the start-up high-accuracy burst has been tried or is disabled. While false,
     * scheduleHighPriorityUpdate uses a one-second delay instead of the full interval.
     */
    private boolean triedFirstUpdate;

    /**
     * Last fix that was delivered to the callback, used as the baseline for the distance filter.
     * When restored from preferences in init it carries only provider, coordinates and accuracy.
     */
    private Location lastLocation;

    /**
     * Cached configuration; null means loadConfig must rebuild it from preferences, which
     * saveSettings, clearState and the callback setters force by nulling it.
     */
    private Settings settings;

    /**
     * Created lazily by getInstance.
     */
    private static LocationService instance;
    /**
     * Holds at most one pending error between detection in requestUpdates and the report sent by
     * notifyServiceFailure.
     */
    private ErrorState errorState;


    /**
     * Private so every instance goes through getInstance, which calls init immediately afterwards.
     */
    private LocationService() {
        log(LocationService.class.getSimpleName(), "LocationTracker() called");
    }

    /**
     * Inverse of locationToData for LocationUpdateWorker input. Missing keys fall back to 0,
     * accuracy is narrowed back from double to float, and elapsedRealtimeNanos is carried over so
     * isRecent still measures age from the original fix rather than from when the worker runs.
     */
    private static Location locationFromData(Data input) {
        Location location = new Location(input.getString("provider"));

        location.setLatitude(input.getDouble("latitude", 0));
        location.setLongitude(input.getDouble("longitude", 0));
        location.setAccuracy((float)input.getDouble("accuracy", 0));
        location.setAltitude(input.getDouble("altitude", 0));
        location.setTime(input.getLong("time", 0));

        location.setElapsedRealtimeNanos(input.getLong("elapsedRealtimeNanos", 0));

        return location;
    }

    /**
     * Chooses the PendingIntent kind from the target class: a Service subclass gets getService, a
     * BroadcastReceiver subclass or an Intent with only an action gets getBroadcast, anything else
     * getActivity. For example a component naming a receiver class yields a broadcast
     * PendingIntent with request code 42. Returns null when the class cannot be loaded or the
     * Intent has neither component nor action.
     */
    private static PendingIntent createPendingIntent(Intent intent, Context context) {
        try {
            Class<?> targetClass;
            if (intent.getComponent() != null) {
                // Class.forName loads the named class so isAssignableFrom can test its type; a
                // class that is not present in this process throws ClassNotFoundException.
                targetClass = Class.forName(intent.getComponent().getClassName());
            } else if (intent.getAction() != null) {
                targetClass = BroadcastReceiver.class;
            } else {
                // neither a component nor an action to target
                throw new NullPointerException("Called createPendingIntent with an Intent without a component or action");
            }

            int flags;

            // FLAG_UPDATE_CURRENT makes a PendingIntent that already exists for the same Intent
            // and request code take the newest extras; FLAG_MUTABLE lets the sender fill in
            // extras, which handleLocationUpdate relies on when it passes its own Intent to send.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            if (Service.class.isAssignableFrom(targetClass)) {
                return PendingIntent.getService(context, 42, intent, flags);
            } else if (BroadcastReceiver.class.isAssignableFrom(targetClass)) {
                return PendingIntent.getBroadcast(context, 42, intent, flags);
            } else {
                return PendingIntent.getActivity(context, 42, intent, flags);
            }
        } catch (ClassNotFoundException | NullPointerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Activity recognition became a runtime permission in Android 10 (Q), so below that level the
     * check counts as granted.
     */
    private static boolean hasActivityPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || checkPermission(Manifest.permission.ACTIVITY_RECOGNITION, context);
    }

    /**
     * Fine location is always required; background location is only checked from Android 10 (Q),
     * where it became a separate permission.
     */
    private static boolean hasLocationPermission(Context context) {
        return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, context));
    }

    /**
     * First method to call
     * @param context Context
     */
    private void init(Context context) {
        // Application context is kept because this singleton outlives any activity or receiver
        // that first calls getInstance.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("LocationService", Context.MODE_PRIVATE);
        // With nothing saved the service starts in PRIORITY_NO_POWER, so a fresh process never
        // begins in high-accuracy mode.
        priority = prefs.getInt("priority", LocationRequest.PRIORITY_NO_POWER);
        highPriorityUpdateTime = prefs.getLong("highPriorityUpdateExecuted", SystemClock.elapsedRealtime());
        triedFirstUpdate = prefs.getBoolean("triedFirstUpdate", false);

        // Coordinates are stored as strings because SharedPreferences has no double type and a
        // float would lose precision. The restored fix gets no time or elapsedRealtimeNanos, so it
        // only acts as the distance baseline.
        if (prefs.contains("latitude")) {
            lastLocation = new Location(prefs.getString("provider", "na"));
            lastLocation.setLatitude(Double.parseDouble(prefs.getString("latitude", "0")));
            lastLocation.setLongitude(Double.parseDouble(prefs.getString("longitude", "0")));
            lastLocation.setAccuracy(prefs.getFloat("accuracy", 0));
        }

        // ErrorState must exist before ensureListeningState. That call can reach startListening
        // and requestUpdates, which read errorState.
        errorState = new ErrorState();

        // Runs last because it can call startListening or stopListening, which need prefs, the
        // restored state and errorState to be in place; it blocks on WorkManager queries.
        ensureListeningState();
    }

    /**
     * getAccuracy is an estimated radius in meters, so smaller is better and the comparison is
     * strict. With accuracyMeters 50, a fix of 30 m passes and one of exactly 50 m is rejected; a
     * null fix always fails.
     */
    private boolean isAccurateEnough(Location location) {
        if (location == null) {
            return false;
        }

        if (settings.accuracyMeters == 0) {
            return true; // for no accuracy filter
        }

        return location.getAccuracy() < settings.accuracyMeters;
    }

    /**
     * A connecting network counts as connected, so a deferred fix can be delivered slightly before
     * the link is fully up.
     */
    private static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        //noinspection ConstantConditions
        log(LocationService.class.getSimpleName(), "isConnected() called with: activeNetwork = [" + activeNetwork + "]");
        // No active network yields false, which sends the fix to delayUpdateUntilConnected when
        // requiresNetwork is set.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Identical coordinates are rejected even when minChangeInMeters is 0, so repeated fixes never
     * reach the callback twice. With minChangeInMeters 100 and a baseline at A, a fix 60 m away is
     * rejected and one 150 m away is accepted; with no baseline any non-null fix is accepted.
     */
    private boolean isDifferentEnough(Location lastLocation, Location newLocation) {
        if (newLocation == null) return false;

        if (lastLocation == null) return true;

        if (lastLocation.getLatitude() == newLocation.getLatitude() && lastLocation.getLongitude() == newLocation.getLongitude()) {
            log(LocationService.class.getSimpleName(), "onLocationChanged: identical location rejected");
            return false;
        }

        log(LocationService.class.getSimpleName(), "onLocationChanged: distance change = [" + lastLocation.distanceTo(newLocation) + "m]");
        if (lastLocation.distanceTo(newLocation) < settings.minChangeInMeters) {
            // new location isn't different enough from last location

            log(LocationService.class.getSimpleName(), "onLocationChanged: location rejected, not different enough");
            return false;
        }

        return true;
    }

    /**
     * A fix counts as recent when it is younger than 80% of the current interval. With the
     * one-hour default (3,600,000 ms) the limit is 2,880,000 ms, about 48 minutes; during a burst
     * with a 1000 ms interval the limit still uses the low-power interval field, not
     * highPriorityInterval.
     */
    private boolean isRecent(Location location) {
        if (location == null) return false;

        // age of the location in milliseconds
        double life = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L;

        return life < interval *.8;
    }

    /**
     * Passing a null receiver reads the sticky battery broadcast without registering anything.
     * Every status other than CHARGING or FULL, including UNKNOWN and a missing broadcast, counts
     * as running on battery.
     */
    private static boolean isOnBattery(Context context) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) : BatteryManager.BATTERY_STATUS_UNKNOWN;
        return status != BatteryManager.BATTERY_STATUS_CHARGING && status != BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * Runs each fix in the batch through the accuracy, age and distance filters, then either
     * delivers the survivor, defers it to WorkManager, or keeps lastLocation. Returns true only
     * when it has just dropped from high accuracy to PRIORITY_NO_POWER. The caller must then call
     * requestUpdates again so the fused request takes on the low-power priority and the normal
     * interval. Synchronized because the receiver and the workers can call it from different
     * threads.
     */
    private synchronized boolean handleLocationUpdate(@NonNull List<Location> location) {
        return handleLocationUpdate(location, false);
    }

    /**
     * ignoreBattery is true only for the deadline worker, so a fix that already waited
     * maxDelayOnBattery is not deferred a second time. Returns false for an empty batch or
     * unloaded settings without touching any state.
     */
    private synchronized boolean handleLocationUpdate(@NonNull List<Location> location, boolean ignoreBattery) {
        if(location.isEmpty()) {
            log(LocationService.class.getSimpleName(), "locationUpdate: Result with empty location");
            return false;
        }

        // sanity check
        if (settings == null) {
            return false;
        }

        log(LocationService.class.getSimpleName(), "locationUpdate: "+location.size()+" locations received");

        // Written for every non-empty batch once settings are loaded, even if all fixes are later
        // rejected, so getLastUpdateTime reports when the provider last delivered anything.
        prefs.edit().putLong("lastUpdateTime",  System.currentTimeMillis()).apply();

        // Reject bad locations
        boolean anyLocation = false;
        boolean anyAccepted = false;
        // Starts from the last delivered fix, so the first survivor must differ from it, and each
        // later survivor is compared with the most recently chosen one: with minChangeInMeters
        // 100, fixes 150 m and 180 m from the baseline pick the first, and the second is only 30 m
        // from it and is dropped.
        Location candidate = lastLocation;

        for (Location element : location) {
            // A null element gets age 0 only for the log; isAccurateEnough rejects it right after.
            long elapsedMs = element == null ? 0 : (SystemClock.elapsedRealtimeNanos() - element.getElapsedRealtimeNanos()) / 1000000L;
            log(LocationService.class.getSimpleName(), "locationUpdate: " + element + (element == null ? "" : "[age=" + elapsedMs + "ms]"));

            if (!isAccurateEnough(element)) {
                log(LocationService.class.getSimpleName(), "locationUpdate: Location not accurate enough");
                continue;
            }

            if (!isRecent(element)) {
                log(LocationService.class.getSimpleName(), "onReceive: Location not new enough");
                continue;
            }

            // Set once a fix is accurate and recent, before the distance check, so a fix that is
            // too close to the baseline still ends the high-accuracy burst and reschedules the
            // next one.
            anyLocation = true;

            if (isDifferentEnough(candidate, element)) {
                candidate = element;
                anyAccepted = true;
            }
        }

        if (anyLocation) {
            // cancel any currently working location update workers
            WorkManager workManager = WorkManager.getInstance(context);

            // Any fix still waiting for charging or connectivity is superseded by this batch, so
            // both deferred jobs are cancelled even when nothing new is accepted.
            workManager.cancelUniqueWork("LOCATION_UPDATE_WORK_ID");
            workManager.cancelUniqueWork("LOCATION_UPDATE_OVERRIDE_DEADLINE_WORK_ID");

            Location accepted = candidate;
            if (anyAccepted) {
                // Battery deferral is checked before network deferral; when both apply, only the
                // charging job is enqueued, and its own constraint also requires a network when
                // requiresNetwork is set.
                if (settings.delayOnBattery && !ignoreBattery && isOnBattery(context)) {
                    delayUpdateUntilCharging(candidate);

                    // keep the previous location until the delayed update is delivered
                    accepted = lastLocation;
                } else if (settings.requiresNetwork && !isConnected(context)) {
                    // A newer deferred fix replaces any waiting one because both enqueue under the
                    // same unique name.
                    delayUpdateUntilConnected(candidate);

                    // keep the previous location until the delayed update is delivered
                    accepted = lastLocation;
                } else {
                    // send callback to receiver
                    try {
                        log(LocationService.class.getSimpleName(), "locationUpdate: accepted = [" + accepted + "]");
                        // Fill-in Intent: its extra is merged into the stored callback Intent by
                        // send, and the value 1 passed to send is its result code.
                        Intent intent = new Intent();
                        intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, accepted);
                        // Preferences are only updated after a successful send, so a failed
                        // delivery leaves the persisted baseline at the previous fix.
                        locationChangedIntent.send(context, 1, intent);

                        // save state
                        prefs.edit()
                                .putString("provider", accepted.getProvider())
                                .putString("latitude", String.valueOf(accepted.getLatitude()))
                                .putString("longitude", String.valueOf(accepted.getLongitude()))
                                .putFloat("accuracy", accepted.getAccuracy())
                                .apply();
                    } catch (PendingIntent.CanceledException | NullPointerException e) {
                        e.printStackTrace();
                        log(LocationService.class.getSimpleName(), "locationUpdate: error = [" + e.getMessage() + "]");
                        // On failure the baseline stays at the previous fix so the same position
                        // can be tried again on the next batch.
                        accepted = lastLocation;
                    }
                }
            }

            // When anyAccepted is false, accepted still equals the old lastLocation, so this line
            // leaves the baseline unchanged.
            lastLocation = accepted;

            // switch to low priority if in high priority
            if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                // A usable fix ends the burst early; setPriority also marks the start-up burst as
                // tried.
                setPriority(LocationRequest.PRIORITY_NO_POWER);
                // Both branches push the next burst one interval away, because
                // scheduleHighPriorityUpdate replaces any pending burst job.
                scheduleHighPriorityUpdate();
                // The true result tells the caller to call requestUpdates so the low-power
                // priority actually reaches the fused provider.
                return true;
            } else {
                scheduleHighPriorityUpdate();
            }
        }

        return false;
    }

    /**
     * Every message goes both to logcat at debug level and to the app's file log through
     * FileLog.appendLine.
     */
    private static void log(String tag, String msg) {
        Log.d(tag, msg);
        FileLog.appendLine(tag, msg);
    }

    /**
     * Sends the stored failure callback, if any, with the error code and fatal flag as extras,
     * then clears the error in every case so the same error is reported only once.
     */
    private void notifyServiceFailure() {
        if (!errorState.hasError()) {
            return;
        }

        log(LocationService.class.getSimpleName(), "notifyServiceFailure() called with: error = [" + errorState.error.getMessage() + "], isFatal = [" + errorState.isFatal + "]");
        errorState.error.printStackTrace();

        // The failure callback is optional; setServiceFailureCallback stores or removes these
        // keys.
        if (prefs.contains("onServiceFailureClass")) {
            Intent intent = new Intent(prefs.getString("onServiceFailureAction", null));
            // unflattenFromString turns the stored "package/class" form back into a ComponentName.
            intent.setComponent(ComponentName.unflattenFromString(prefs.getString("onServiceFailureClass", "")));
            intent.putExtra("EXTRA_SERVICE_FAILURE_REASON", errorState.errorCode);
            intent.putExtra("EXTRA_IS_FATAL_ERROR", errorState.isFatal);

            // createPendingIntent may return null; send then throws NullPointerException, which
            // the catch below logs.
            PendingIntent callback = createPendingIntent(intent, context);
            try {
                log(LocationService.class.getSimpleName(), "notifyServiceFailure: sending intent = [" + intent + "]");
                callback.send();
            } catch (PendingIntent.CanceledException | NullPointerException e) {
                log(LocationService.class.getSimpleName(), "notifyServiceFailure: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            log(LocationService.class.getSimpleName(), "notifyServiceFailure called with no callback");
        }

        // Only the exception is cleared; errorCode and isFatal keep their old values until the
        // next setError.
        errorState.clearError();
    }

    /**
     * Registers for the transitions in activityTransitionRequest, delivered to
     * activityUpdateIntent. A failure is passed to the caller's listener first and is then
     * recorded as a non-fatal error and reported, so activity recognition problems never stop
     * location tracking.
     */
    private void requestActivityUpdates(OnFailureListener failureListener) {
        ActivityRecognition.getClient(context).requestActivityTransitionUpdates(activityTransitionRequest, activityUpdateIntent)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        log(LocationService.class.getSimpleName(), "onFailure: failed listening for activity transition updates");
                        e.printStackTrace();
                        failureListener.onFailure(e);
                        errorState.setFatalError(e, false);
                        errorState.handleError();
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // request for activity updates was successful

                        log(LocationService.class.getSimpleName(), "onSuccess: listening for activity transition updates");
                    }
                });

    }

    /**
     * Synchronized so a worker and the receiver cannot interleave priority reads and request
     * replacements. A pending fatal error or failed precondition is reported through
     * failureListener; a non-fatal one is reported and the request still goes ahead, so both
     * listeners can fire for one call.
     */
    private synchronized void requestUpdates(long interval, OnSuccessListener<Void> successListener, OnFailureListener failureListener) {
        log(LocationService.class.getSimpleName(), "requestUpdates() called with: interval = [" + interval + "]");
        // checkErrors returns true for a new zero interval or a missing permission, and for an
        // error still pending from earlier.
        if (errorState.checkErrors()) {
            failureListener.onFailure(errorState.error);
            errorState.handleError();
            // A fatal error makes handleError call stopListening, which clears the isListening
            // flag, so this returns without requesting anything.
            if (!isListening()) {
                return;
            }
        }

        log(LocationService.class.getSimpleName(), "requestUpdates: requesting from Fused provider");
        // Fused failures go through setError, so their fatality is decided by the message mapping
        // there rather than forced to false.
        requestFusedUpdates(interval, successListener, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                failureListener.onFailure(e);
                errorState.setError(e);
                errorState.handleError();
            }
        });

        // GPS is only added during high-accuracy mode. setPriority removes it again when
        // switching back to PRIORITY_NO_POWER.
        if (settings.useGpsProvider && priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            log(LocationService.class.getSimpleName(), "requestUpdates: requesting updates from GPS provider");

            requestGpsUpdates(interval, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // GPS provider failures are never fatal
                    errorState.setFatalError(e, false);
                    errorState.handleError();
                }
            });
        }
    }

    /**
     * The fused request uses the current priority, asks for at least 1 m displacement and caps the
     * fastest interval at the requested one. With the defaults during a burst, interval 1000 and
     * fastestInterval 300,000 give a fastest interval of 1000 ms; at the one-hour interval the
     * fastest stays 300,000 ms.
     */
    private void requestFusedUpdates(long interval, OnSuccessListener<Void> successListener, OnFailureListener failureListener) {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(priority)
                .setInterval(interval)
                .setFastestInterval(Math.min(settings.fastestInterval, interval))
                .setSmallestDisplacement(1);

        try {
            // Re-registering with the same PendingIntent replaces the previous fused request,
            // which is how priority and interval changes take effect.
            LocationServices.getFusedLocationProviderClient(context)
                    .requestLocationUpdates(locationRequest, locationUpdateIntent)
                    .addOnSuccessListener(successListener)
                    .addOnFailureListener(failureListener);
        } catch (SecurityException e) {
            log(LocationService.class.getSimpleName(), "requestUpdatesFromFusedProvider: " + e.getMessage());
            e.printStackTrace();
            failureListener.onFailure(e);
        }
    }

    /**
     * Uses the platform LocationManager with the same broadcast PendingIntent, so GPS fixes arrive
     * as KEY_LOCATION_CHANGED extras in LocationServiceReceiver. A disabled provider is reported
     * with the message "GPS Disabled".
     */
    private void requestGpsUpdates(long interval, OnFailureListener failureListener) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                // minTime is the given interval in milliseconds and minDistance is 1 m, matching
                // the fused request's displacement.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 1, locationUpdateIntent);
            } catch (SecurityException e) {
                log(LocationService.class.getSimpleName(), "requestUpdatesFromGPSProvider: " + e.getMessage());
                e.printStackTrace();
                failureListener.onFailure(e);
            }
        } else {
            log(LocationService.class.getSimpleName(), "requestUpdatesFromGPSProvider: Failed to request GPS provider updates");

            failureListener.onFailure(new Exception("GPS Disabled"));
        }
    }

    /**
     * Will enqueue a high priority update as a worker
     */
    private void scheduleHighPriorityUpdate() {
        // Guarantees settings and interval are loaded, since a worker may be the first caller
        // after a process restart.
        loadConfig();

        // The next burst starts one low-power interval from now; with the one-hour default that is
        // 3,600,000 ms.
        long delay = interval;

        // handle high priority update on start delay
        if (!triedFirstUpdate && settings.doHighPriorityUpdateWhenStarting) {
            // Until the start-up burst has been tried, the burst is scheduled after one second
            // instead of a full interval.
            delay = 1000;
        }

        log(LocationService.class.getSimpleName(), "scheduleHighPriorityUpdate: latency = [" + delay + "]");

        WorkManager workManager = WorkManager.getInstance(context);

        // With requiresNetwork set, WorkManager holds the burst until a network is available.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(settings.requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                .build();

        OneTimeWorkRequest highPriority = new OneTimeWorkRequest.Builder(HighPriorityWorker.class)
                .addTag("HIGH_PRIORITY_TAG")
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();

        // first cancel any work for the stop high priority update
        workManager.cancelUniqueWork("STOP_HIGH_PRIORITY_WORK_ID");
        // REPLACE means each call restarts the countdown, and the stop job is cancelled first so a
        // burst from an earlier cycle cannot be ended early by its stale stop job.
        workManager.enqueueUniqueWork("HIGH_PRIORITY_WORK_ID", ExistingWorkPolicy.REPLACE, highPriority);
    }

    /**
     * Will enqueue a stop high priority update as a worker
     */
    private void scheduleStopHighPriority() {
        // Schedules the return to low power highPriorityDeadline milliseconds after a burst
        // starts; the default is 60,000 ms.
        loadConfig();

        // A deadline of 0 schedules no stop job, so the burst lasts until handleLocationUpdate
        // sees an accurate, recent fix.
        if (settings.highPriorityDeadline > 0) {
            WorkManager workManager = WorkManager.getInstance(context);

            OneTimeWorkRequest stopHighPriorityWork = new OneTimeWorkRequest.Builder(StopHighPriorityWorker.class)
                    .addTag("STOP_HIGH_PRIORITY_TAG")
                    .setInitialDelay(settings.highPriorityDeadline, TimeUnit.MILLISECONDS)
                    .build();

            workManager.enqueueUniqueWork("STOP_HIGH_PRIORITY_WORK_ID", ExistingWorkPolicy.REPLACE, stopHighPriorityWork);
        }
    }
    
    /**
     * Only stores and persists the value; the running request keeps its old interval until the
     * next requestUpdates.
     */
    private void setInterval(long interval) {
        log(LocationService.class.getSimpleName(), "setInterval() called with: newInterval = [" + interval + "]");
        this.interval = interval;
        prefs.edit().putLong("interval", this.interval).apply();
    }

    /**
     * Only records the priority; a following requestUpdates call has to apply it. The first
     * switch to PRIORITY_NO_POWER marks the start-up burst as tried.
     */
    private void setPriority(int priority) {
        log(LocationService.class.getSimpleName(), "setPriority() called with: newPriority = [" + (priority == LocationRequest.PRIORITY_NO_POWER ? "PRIORITY_NO_POWER" : "PRIORITY_HIGH_ACCURACY") + "]");
        // The new priority reaches the fused provider only through a following requestUpdates
        // call, as in both priority workers.
        this.priority = priority;
        
        if (priority == LocationRequest.PRIORITY_NO_POWER) {
            if (!triedFirstUpdate) {
                triedFirstUpdate = true;
                // Persisted so a restarted process does not repeat the start-up burst.
                prefs.edit().putBoolean("triedFirstUpdate", true).apply();
            }

            // remove current updates for low priority mode
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the LocationManager (GPS) request is removed here. The fused request is
            // replaced by the next requestUpdates call.
            if (locationManager != null) locationManager.removeUpdates(locationUpdateIntent);
        }

        // Stored for init to restore, and removed again by stopListening.
        prefs.edit().putInt("priority", this.priority).apply();
    }
    
    /**
     * Idempotent while settings is cached; besides reading the configuration it rebuilds every
     * PendingIntent and the activity transition request, so nulling settings is enough to force
     * all of them to be recreated.
     */
    private void loadConfig() {
        if (settings != null) return;

        log(LocationService.class.getSimpleName(), "loading configuration and state");

        settings = new Settings();

        // Fallbacks used when nothing has been saved; for the activity intervals the fallback here
        // is one hour, independent of the Settings field initializers.
        settings.defaultInterval = prefs.getLong("defaultInterval", 1000 * 60 * 60);
        settings.fastestInterval = prefs.getLong("fastestInterval", 1000 * 60 * 5);
        settings.highPriorityInterval = prefs.getLong("highPriorityInterval", 1000);
        settings.highPriorityDeadline = prefs.getLong("highPriorityDeadline", 1000 * 60);

        settings.useActivityRecognition = prefs.getBoolean("useActivityRecognition", false);
        settings.stillInterval = prefs.getLong("stillInterval", 1000 * 60 * 60);
        settings.walkingInterval = prefs.getLong("walkingInterval", 1000 * 60 * 60);
        settings.onFootInterval = prefs.getLong("onFootInterval", 1000 * 60 * 60);
        settings.runningInterval = prefs.getLong("runningInterval", 1000 * 60 * 60);
        settings.bikingInterval = prefs.getLong("bikingInterval", 1000 * 60 * 60);
        settings.drivingInterval = prefs.getLong("drivingInterval", 1000 * 60 * 60);

        settings.accuracyMeters = prefs.getFloat("accuracyMeters", 0);
        settings.minChangeInMeters = prefs.getFloat("minChangeInMeters", 0);

        settings.doHighPriorityUpdateWhenStarting = prefs.getBoolean("doHighPriorityUpdateWhenStarting", true);
        settings.useGpsProvider = prefs.getBoolean("useGPSProvider", false);
        settings.requiresNetwork = prefs.getBoolean("requiresNetwork", false);
        settings.delayOnBattery = prefs.getBoolean("delayOnBattery", false);
        settings.maxDelayOnBattery = prefs.getLong("maxDelayOnBattery", 10 * 60 * 1000);
        settings.batteryIntervalModifier = prefs.getFloat("batteryIntervalModifier", 2);

        if (prefs.contains("onLocationChangedClass")) {
            // The stored action may be null, giving an Intent with only a component, which
            // createPendingIntent handles through the component branch.
            Intent intent = new Intent(prefs.getString("onLocationChangedAction", null));
            intent.setComponent(ComponentName.unflattenFromString(prefs.getString("onLocationChangedClass", "")));

            locationChangedIntent = createPendingIntent(intent, context);
            if (locationChangedIntent == null) {
                log(LocationService.class.getSimpleName(), "Failed creating location callback!");
            }
        } else {
            log(LocationService.class.getSimpleName(), "No location change callback!");
        }

        // Explicit intent to this file's receiver; its action is what onReceive switches on.
        Intent intentLocation = new Intent(context, LocationServiceReceiver.class);
        intentLocation.setAction("com.graniteapps.LocationService.LOCATION_FOUND");

        int flags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Request code 6 keeps this PendingIntent distinct from the activity one built from the
        // same receiver class.
        locationUpdateIntent = PendingIntent.getBroadcast(context, 6, intentLocation, flags);

        if (settings.useActivityRecognition) {
            // The same Intent object is reused with a new action and request code 7, so activity
            // events reach the receiver's other switch branch.
            intentLocation.setAction("com.graniteapps.LocationService.ACTION_ACTIVITY_DETECTED");
            activityUpdateIntent = PendingIntent.getBroadcast(context, 7, intentLocation, flags);

            // Only ENTER transitions are requested, so the service reacts when an activity starts
            // and never when one ends.
            activityTransitionRequest = new ActivityTransitionRequest(Arrays.asList(
                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.IN_VEHICLE)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build(),

                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.ON_BICYCLE)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build(),

                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.RUNNING)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build(),

                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.WALKING)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build(),

                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.ON_FOOT)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build(),

                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.STILL)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build()));
        }

        // Read after settings so defaultInterval can serve as the fallback. stopListening removes
        // "interval", so the next start uses the default again.
        interval = prefs.getLong("interval",settings.defaultInterval);

        // With the start-up burst disabled, the flag is set in memory only, which is enough for
        // scheduleHighPriorityUpdate to use the full interval.
        if (!settings.doHighPriorityUpdateWhenStarting) {
            triedFirstUpdate = true;
        }
    }
    
    /**
     * Turns activity events into a new interval. Example with interval 3,600,000 and events
     * IN_VEHICLE then STILL after the first update: result_interval ends at 28,800,000 (STILL),
     * smallest is 900,000, so the interval becomes 900,000 and a burst is scheduled 900,000 ms
     * out; then, because the last event differs from the smallest, the interval is set to
     * 28,800,000.
     */
    private synchronized void handleActivityUpdate(@NonNull Intent intent) {
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

            // An empty result returns early, before the activity timestamp is written.
            if (result == null || result.getTransitionEvents().isEmpty()) {
                log(LocationService.class.getSimpleName(), "activityUpdate: Null result! (or empty)");
                return;
            }

            prefs.edit().putLong("lastActivityUpdateTime", System.currentTimeMillis()).apply();

            long result_interval = interval; // interval for the last event
            long smallest_interval = interval; // smallest interval among the events

            for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                // Age is computed only for the log line.
                long age = (SystemClock.elapsedRealtimeNanos() - event.getElapsedRealTimeNanos()) / 1000000L;

                log(LocationService.class.getSimpleName(), "activityUpdate: event = [" + event + "], age = [" + age + "]");

                // Confidence -1 suppresses the percentage in the log; an activity type with no
                // configured interval returns the current interval.
                result_interval = getIntervalForActivity(event.getActivityType(), -1);

                smallest_interval = Math.min(smallest_interval, result_interval);
            }

            // Only a shorter interval triggers an immediate reschedule, and only after the
            // start-up burst; a longer interval waits for the next regular burst.
            if (smallest_interval < interval && triedFirstUpdate) {
                // a more frequent interval was found after the first update:
                // use it now and schedule a high priority update

                setInterval(smallest_interval);
                scheduleHighPriorityUpdate();
            }

            // Before the first update, the last event's interval is always applied without
            // scheduling anything.
            if (result_interval != smallest_interval || !triedFirstUpdate) {
                setInterval(result_interval);
            }
        }

        // Older-style recognition results only record the timestamp and log the most probable
        // activity with its confidence; the interval is left unchanged.
        if (ActivityRecognitionResult.hasResult(intent)) {
            prefs.edit().putLong("lastActivityUpdateTime", System.currentTimeMillis()).apply();

            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            getIntervalForActivity(result.getMostProbableActivity().getType(), result.getMostProbableActivity().getConfidence());
        }
    }

    /**
     * Enqueues two jobs carrying the same fix: one that waits for charging, and, when
     * maxDelayOnBattery is above 0, one that runs after that delay regardless of charging.
     * LocationUpdateWorker cancels the other job when either runs, so the fix is delivered at most
     * once by this pair.
     */
    private void delayUpdateUntilCharging(Location location) {
        log(LocationService.class.getSimpleName(), "delayLocationUpdateUntilCharging:" + location);

        WorkManager workManager = WorkManager.getInstance(context);

        // The zero delay means the job runs as soon as its charging (and optional network)
        // constraint is met.
        OneTimeWorkRequest locationUpdateWork = new OneTimeWorkRequest.Builder(LocationUpdateWorker.class)
                .setInitialDelay(0, TimeUnit.MILLISECONDS)
                .addTag("DELAYED_UNTIL_CHARGING_TAG")
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(settings.requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                        .setRequiresCharging(true)
                        .build())
                .setInputData(locationToData(location))
                .build();

        // cancel any existing delayed location work, only keep latest
        workManager.enqueueUniqueWork("LOCATION_UPDATE_WORK_ID", ExistingWorkPolicy.REPLACE, locationUpdateWork);

        // With the default of 600,000 ms the fix is delivered at most ten minutes late; setting 0
        // means it waits for charging only.
        if (settings.maxDelayOnBattery > 0) {
            OneTimeWorkRequest locationUpdateWorkDeadline = new OneTimeWorkRequest.Builder(LocationUpdateWorker.class)
                    .setInitialDelay(settings.maxDelayOnBattery, TimeUnit.MILLISECONDS)
                    .addTag("DEADLINE_OVERRIDE_TAG")
                    .setConstraints(new Constraints.Builder()
                            .setRequiredNetworkType(settings.requiresNetwork ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                            .build())
                    .setInputData(locationToData(location))
                    .build();

            // Replaces any earlier deadline job so only the newest deferred fix has a deadline.
            workManager.enqueueUniqueWork("LOCATION_UPDATE_OVERRIDE_DEADLINE_WORK_ID", ExistingWorkPolicy.REPLACE, locationUpdateWorkDeadline);
        }
    }

    /**
     * Waits only for connectivity and has no deadline job; it shares the unique name with the
     * charging job, so whichever deferral was enqueued last is the only one kept under that name.
     */
    private void delayUpdateUntilConnected(Location location) {
        log(LocationService.class.getSimpleName(), "delayLocationUpdateUntilConnected:" + location);

        WorkManager workManager = WorkManager.getInstance(context);

        OneTimeWorkRequest locationUpdateWork = new OneTimeWorkRequest.Builder(LocationUpdateWorker.class)
                .setInitialDelay(0, TimeUnit.MILLISECONDS)
                .addTag("DELAYED_UNTIL_CONNECTED_TAG")
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setInputData(locationToData(location))
                .build();

        // cancel any existing delayed location work, only keep latest
        workManager.enqueueUniqueWork("LOCATION_UPDATE_WORK_ID", ExistingWorkPolicy.REPLACE, locationUpdateWork);
    }

    /**
     * Blocks on WorkManager queries, so it runs on the calling thread during init. Every
     * WorkInfo per tag is inspected. If the flag says listening but no burst or stop work is
     * pending, listening is restarted. If the flag is off but such work exists, everything is
     * stopped. Any exception is logged and swallowed.
     */
    private void ensureListeningState() {
        // Reconciles the persisted isListening flag with WorkManager after a process start. While
        // listening there is always a pending burst or stop job, so having neither means the cycle
        // was lost.
        try {
            WorkManager workManager = WorkManager.getInstance(context);

            // get() blocks the calling thread until WorkManager answers; any failure, including an
            // interrupted wait, ends in the catch below.
            List<WorkInfo> highPriorityInfo = workManager.getWorkInfosByTag("HIGH_PRIORITY_TAG").get();
            List<WorkInfo> stopHighPriorityInfo = workManager.getWorkInfosByTag("STOP_HIGH_PRIORITY_TAG").get();

            boolean isListening = isListening();
            boolean hasHighPriority = hasUnfinished(highPriorityInfo);
            boolean hasStopHighPriority = hasUnfinished(stopHighPriorityInfo);

            log(LocationService.class.getSimpleName(), "ensureListeningState: isListening = [" + isListening + "]");
            log(LocationService.class.getSimpleName(), "ensureListeningState: highPriorityInfo = [" + highPriorityInfo + "]");
            log(LocationService.class.getSimpleName(), "ensureListeningState: stopHighPriorityInfo = [" + stopHighPriorityInfo + "]");

            // Activity recognition is re-registered on every start while listening, even when the
            // location cycle is intact.
            if (isListening) {
                if (!hasHighPriority && !hasStopHighPriority) {
                    log(LocationService.class.getSimpleName(), "ensureListeningState: Listening state mismatch, should be listening!");
                    startListening();
                }

                // Needed on the path where startListening was not called, so settings is non-null
                // before it is read.
                loadConfig();
                if(settings.useActivityRecognition) {
                    log(LocationService.class.getSimpleName(), "ensureListeningState: restarting activity recognition");
                    requestActivityUpdates(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            log(LocationService.class.getSimpleName(), "ensureListeningState: Failed listening for activity transition events");
                        }
                    });
                }
            } else {
                // Stale burst or stop jobs while not listening would turn updates back on, so
                // everything is torn down.
                if (hasHighPriority || hasStopHighPriority) {
                    log(LocationService.class.getSimpleName(), "ensureListeningState: Listening state mismatch, shouldn't be listening!");
                    stopListening();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            log(LocationService.class.getSimpleName(), "ensureListeningState: exception = [" + e.getMessage() + "]");
        }
    }

    /**
     * An empty list yields false; enqueued, running and blocked jobs all count as unfinished.
     */
    private static boolean hasUnfinished(List<WorkInfo> infos) {
        for (WorkInfo info : infos) {
            if (!info.getState().isFinished()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Guards against a null PendingResult and swallows an exception from finish so a double finish
     * cannot crash the receiver.
     */
    private synchronized static void finishResult(final BroadcastReceiver.PendingResult pendingResult) {
        try {
            if(pendingResult != null) pendingResult.finish();
        } catch (Exception e) {
            log(LocationService.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Packs the fix into WorkManager Data so a deferred job can rebuild it after a process
     * restart; accuracy is widened to double because it is stored with putDouble.
     */
    private static Data locationToData(Location location) {
        Data.Builder builder = new Data.Builder();

        builder.putString("provider", location.getProvider())
            .putDouble("latitude", location.getLatitude())
            .putDouble("longitude", location.getLongitude())
            .putDouble("accuracy", location.getAccuracy())
            .putDouble("altitude", location.getAltitude())
            .putLong("time", location.getTime());

        builder.putLong("elapsedRealtimeNanos", location.getElapsedRealtimeNanos());

        return builder.build();
    }

    @NonNull
    public static synchronized LocationService getInstance(Context context) {
        if (instance == null) {
            instance = new LocationService();
            instance.init(context);
        }

        return instance;
    }

    /**
     * Maps a detected activity type to its configured interval. UNKNOWN, TILTING and any other
     * type only log and fall through to the current interval, so they never change the interval.
     */
    private long getIntervalForActivity(int activity, int confidence) {
        loadConfig();

        String confStr = confidence >= 0 ? " [" + confidence + "%]" : "";

        switch (activity) {
            case DetectedActivity.STILL:
                log(LocationService.class.getSimpleName(), "activityUpdate: STILL" + confStr);
                return settings.stillInterval;
            case DetectedActivity.WALKING:
                log(LocationService.class.getSimpleName(), "activityUpdate: WALKING" + confStr);
                return settings.walkingInterval;
            case DetectedActivity.ON_FOOT:
                log(LocationService.class.getSimpleName(), "activityUpdate: ON_FOOT" + confStr);
                return settings.onFootInterval;
            case DetectedActivity.RUNNING:
                log(LocationService.class.getSimpleName(), "activityUpdate: RUNNING" + confStr);
                return settings.runningInterval;
            case DetectedActivity.IN_VEHICLE:
                log(LocationService.class.getSimpleName(), "activityUpdate: IN_VEHICLE" + confStr);
                return settings.drivingInterval;
            case DetectedActivity.ON_BICYCLE:
                log(LocationService.class.getSimpleName(), "activityUpdate: ON_BICYCLE" + confStr);
                return settings.bikingInterval;
            case DetectedActivity.UNKNOWN:
                log(LocationService.class.getSimpleName(), "activityUpdate: UNKNOWN" + confStr);
                break;
            case DetectedActivity.TILTING:
                log(LocationService.class.getSimpleName(), "activityUpdate: TILTING" + confStr);
                break;
            default:
                log(LocationService.class.getSimpleName(), "activityUpdate: activityType = " + activity + confStr);
        }

        // Returning the current interval lets handleActivityUpdate's min comparison treat these
        // types as neutral.
        return interval;
    }

    public long getLastUpdateTime() {
        // Reads preferences directly, so it reflects the last stored value and returns 0 if no
        // batch has ever been handled.
        return context.getSharedPreferences("LocationService", Context.MODE_PRIVATE).getLong("lastUpdateTime", 0);
    }

    /**
     * Activity permission is only required when the caller asks for activity recognition.
     */
    public boolean hasRequiredPermissions(boolean useActivityRecognition) {
        return hasLocationPermission(context) && (!useActivityRecognition || hasActivityPermission(context));
    }

    public boolean isListening() {
        // The persisted flag rather than any in-memory field decides the listening state, so it
        // survives process death and drives ensureListeningState.
        return context.getSharedPreferences("LocationService", Context.MODE_PRIVATE).getBoolean("isListening", false);
    }

    /**
     * Below Android 10 (Q) only fine location can appear in the result; from Q background location
     * and, when requested, activity recognition are added.
     */
    public String[] getMissingPermissions(boolean useActivityRecognition) {
        List<String> permissions = new ArrayList<>(3);

        if (!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context)) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!checkPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, context)) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }

            if (useActivityRecognition && !checkPermission(Manifest.permission.ACTIVITY_RECOGNITION, context)) {
                permissions.add(Manifest.permission.ACTIVITY_RECOGNITION);
            }
        }

        return permissions.toArray(new String[0]);
    }

    /**
     * Does a blocking clear of everything
     */
    @SuppressLint("ApplySharedPref")
    public void clearState() {
        // commit blocks until the preferences are written, so the wiped state is on disk before
        // this returns. Nulling settings makes the next loadConfig rebuild from defaults, and
        // triedFirstUpdate false means the next burst comes after one second.
        prefs.edit().clear().commit();

        settings = null;

        lastLocation = null;
        locationChangedIntent = null;
        triedFirstUpdate = false;
    }

    /**
     * Do a blocking save of the settings
     */
    @SuppressLint("ApplySharedPref")
    public void saveSettings(Settings settings) {
        // Nulling the cache makes the next loadConfig pick up these values. The runtime "interval"
        // key is not touched, so a stored interval keeps overriding a new defaultInterval until
        // stopListening removes it.
        this.settings = null;

        prefs.edit()
                .putLong("defaultInterval", settings.defaultInterval)
                .putLong("fastestInterval", settings.fastestInterval)
                .putLong("highPriorityInterval", settings.highPriorityInterval)
                .putLong("highPriorityDeadline", settings.highPriorityDeadline)
                .putBoolean("useActivityRecognition", settings.useActivityRecognition)
                .putLong("stillInterval", settings.stillInterval)
                .putLong("walkingInterval", settings.walkingInterval)
                .putLong("onFootInterval", settings.onFootInterval)
                .putLong("runningInterval", settings.runningInterval)
                .putLong("bikingInterval", settings.bikingInterval)
                .putLong("drivingInterval", settings.drivingInterval)
                .putFloat("accuracyMeters", settings.accuracyMeters)
                .putFloat("minChangeInMeters", settings.minChangeInMeters)
                .putBoolean("doHighPriorityUpdateWhenStarting", settings.doHighPriorityUpdateWhenStarting)
                .putBoolean("useGPSProvider", settings.useGpsProvider)
                .putBoolean("requiresNetwork", settings.requiresNetwork)
                .putBoolean("delayOnBattery", settings.delayOnBattery)
                .putLong("maxDelayOnBattery", settings.maxDelayOnBattery)
                .putFloat("batteryIntervalModifier", settings.batteryIntervalModifier)
                .commit();
    }

    /**
     * An Intent without a component is ignored and the previous callback stays stored; the action
     * may be null.
     */
    public void setLocationChangedCallback(@NonNull Intent intent) {
        this.settings = null;

        if (intent.getComponent() != null) {
            prefs.edit()
                    .putString("onLocationChangedClass", intent.getComponent().flattenToString())
                    .putString("onLocationChangedAction", intent.getAction())
                    .apply();
        }
    }

    /**
     * A null Intent or one without a component removes the stored callback, after which
     * notifyServiceFailure only logs.
     */
    public void setServiceFailureCallback(Intent intent) {
        this.settings = null;

        if (intent != null && intent.getComponent() != null) {
            prefs.edit()
                    .putString("onServiceFailureClass", intent.getComponent().flattenToString())
                    .putString("onServiceFailureAction", intent.getAction())
                    .apply();
        } else {
            prefs.edit()
                    .remove("onServiceFailureClass")
                    .remove("onServiceFailureAction")
                    .apply();
        }
    }

    /**
     * Call to enable location updates.
     * Useful when user changes location tracking state.
     */
    public void startListening() {
        // Sets the flag first, then requests updates at the current interval. Activity recognition
        // and the first burst are only started once the fused request succeeds.
        log(LocationService.class.getSimpleName(), "startListening() called");

        // Written before requestUpdates so that a fatal error there, which calls stopListening,
        // leaves the flag cleared.
        prefs.edit().putBoolean("isListening", true).apply();

        loadConfig();

        requestUpdates(interval, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                loadConfig();

                if (settings.useActivityRecognition) {
                    requestActivityUpdates(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            log(LocationService.class.getSimpleName(), "startListening: Failed listening for activity transition events");
                        }
                    });
                }

                // On a fresh start triedFirstUpdate is false, so with the default settings the
                // first burst runs about one second later.
                scheduleHighPriorityUpdate();
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                log(LocationService.class.getSimpleName(), "startListening: Failed requesting location updates");
            }
        });
    }

    /**
     * Removes location updates
     * Useful when user changes location tracking state.
     */
    @SuppressLint("NewApi")
    public void stopListening() {
        // Cancels every job, resets interval and priority in memory and preferences, then removes
        // fused, LocationManager and activity registrations. Each step has its own try block so
        // one failure does not skip the rest.
        log(LocationService.class.getSimpleName(), "stopListening() called");

        // cancel all work
        try {
            WorkManager workManager = WorkManager.getInstance(context);
            workManager.cancelUniqueWork("HIGH_PRIORITY_WORK_ID");
            workManager.cancelUniqueWork("STOP_HIGH_PRIORITY_WORK_ID");
            workManager.cancelUniqueWork("LOCATION_UPDATE_WORK_ID");
            workManager.cancelUniqueWork("LOCATION_UPDATE_OVERRIDE_DEADLINE_WORK_ID");

            // Falls back to one hour when settings were never loaded, so checkErrors does not see
            // a zero interval on the next request.
            interval = settings != null ? settings.defaultInterval : 1000 * 60 * 60;
            priority = LocationRequest.PRIORITY_NO_POWER;

            // Removing "interval" and "priority" makes the next start use defaultInterval and
            // PRIORITY_NO_POWER.
            prefs.edit()
                    .remove("interval")
                    .remove("priority")
                    .remove("highPriorityUpdateExecuted")
                    .remove("isListening")
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // remove location updates
        if (locationUpdateIntent != null) {
            try {
                // The fused provider and LocationManager registrations both use
                // locationUpdateIntent, so each must be removed separately.
                LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(locationUpdateIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                service.removeUpdates(locationUpdateIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // remove activity updates
        if (activityUpdateIntent != null) {
            try {
                // Both transition and plain activity registrations are removed, since either kind
                // may have used this PendingIntent.
                ActivityRecognition.getClient(context).removeActivityTransitionUpdates(activityUpdateIntent);
                ActivityRecognition.getClient(context).removeActivityUpdates(activityUpdateIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Long getLastActivityUpdateTime() {
        // Written by handleActivityUpdate; 0 when no activity result has been handled.
        return context.getSharedPreferences("LocationService", Context.MODE_PRIVATE).getLong("lastActivityUpdateTime", 0);
    }

    private static boolean checkPermission(String permission, Context context) {
        // 0 is the value of PackageManager.PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, permission) == 0;
    }

    public Location getLastLocation() {
        // Null until a fix has been delivered or restored from preferences in init.
        return lastLocation;
    }

    /**
     * Plain value holder. saveSettings writes each field to preferences and loadConfig reads them
     * back, with its own fallback for any key not yet saved.
     */
    public static class Settings {
        /**
         * The default update rate to location updated, without using activity recognition.
         * This is also the default interval used when restarting location updates
         * @see #useActivityRecognition
         * @see #startListening()
         */
        public long defaultInterval = 1000 * 60 * 60;

        /**
         * The fastest postInterval we will take any updates at, even if requested.
         */
        public long fastestInterval = 1000 * 60 * 5;

        /**
         * The interval used while in high priority mode.
         * @see #doHighPriorityUpdateWhenStarting
         */
        public long highPriorityInterval = 1000; // 1 second

        /**
         * How long high priority mode lasts before returning to low priority mode.
         * Set to 0 to never schedule the return
         */
        public long highPriorityDeadline = 1000 * 60;

        /**
         * If a high accuracy update should happen right after listening starts
         */
        public boolean doHighPriorityUpdateWhenStarting = true;

        /**
         * Will request location updates from the GPS provider while in high priority mode.
         * This is in addition to the Fused Provider.
         */
        public boolean useGpsProvider = false;

        /**
         * Should location updates only be received when we have a network connection
         */
        public boolean requiresNetwork = false;

        /**
         * Should location updates only be received when the device is plugged in to a power source
         */
        public boolean delayOnBattery = false;

        /**
         * How long to wait for a confirmed new location to be passed back to the app, if the app requested being updated while charging.
         * This allows for changes while on battery if you really care, there will just be a delay.
         * Set to 0 for no override
         * Default: 10 minutes
         */
        public long maxDelayOnBattery = 1000 * 60 * 10;

        /**
         * Saved by saveSettings and read back by loadConfig like the other fields.
         */
        public float batteryIntervalModifier = 2;

        /**
         * Whether to use activity recognition with location updates.
         * If true, then the interval is adjusted based on the user's activity.
         *
         * @see #defaultInterval
         */
        public boolean useActivityRecognition = false;

        /**
         * The postInterval that should be used for this activity
         *
         * @see #useActivityRecognition
         */
        public long stillInterval = 1000 * 60 * 60 * 8;

        /**
         * The postInterval that should be used for this activity
         *
         * @see #useActivityRecognition
         */
        public long walkingInterval = 1000 * 60 * 60 * 8;

        /**
         * The postInterval that should be used for this activity
         *
         * @see #useActivityRecognition
         */
        public long onFootInterval = 1000 * 60 * 60 * 8;

        /**
         * The postInterval that should be used for this activity
         *
         * @see #useActivityRecognition
         */
        public long runningInterval = 1000 * 60 * 60;

        /**
         * The postInterval that should be used for this activity
         *
         * @see #useActivityRecognition
         */
        public long bikingInterval = 1000 * 60 * 30;

        /**
         * The postInterval that should be used for this activity
         *
         * @see #useActivityRecognition
         */
        public long drivingInterval = 1000 * 60 * 15;

        /**
         * The worst acceptable accuracy in meters; a location must be more accurate to be accepted.
         * Set to 0 for no accuracy filter
         *
         * @see #minChangeInMeters
         */
        public float accuracyMeters = 0;

        /**
         * New location must be this different in meters to be accepted
         *
         * @see #accuracyMeters
         */
        public float minChangeInMeters = 0;
    }

    /**
     * Inner class so it can read the outer interval, settings and context. One error is held at a
     * time; a new setError overwrites the previous one.
     */
    private class ErrorState {
        private Exception error;
        private int errorCode;
        private boolean isFatal;

        /**
         * Looks for error state or the locationService state and fixes if possible
         *
         * @return true if service update can't be requested
         */
        private boolean checkErrors() {
            // A fatal error stays in place until notifyServiceFailure clears it, so later
            // requests keep failing fast.
            if (hasError() && isFatal) {
                // A fatal error stays pending until notifyServiceFailure clears it, so requests
                // keep failing without repeating the checks.
                return true;
            }

            // A zero interval can only occur before loadConfig or stopListening has assigned one,
            // and is always fatal.
            if (interval == 0) {
                log(LocationService.class.getSimpleName(), "checkErrors: 0 Interval error");
                setFatalError(new IllegalStateException("0 Interval Error"), true);
                return true;
            }

            // Reads settings, so loadConfig must have run before requestUpdates.
            if (!hasRequiredPermissions(settings.useActivityRecognition)) {
                log(LocationService.class.getSimpleName(), "checkErrors: Location permission not granted");
                // Missing activity permission alone is non-fatal; missing location permission is
                // fatal and stops listening.
                setFatalError(new SecurityException("Permission Not Granted"), !LocationService.hasLocationPermission(context));
                return true;
            }

            return hasError();
        }

        /**
         * If any error was set from the service, do the callback and clear it once acted on
         */
        private void handleError() {
            // Fatal errors stop listening before the app is notified, so the callback sees the
            // service already stopped.
            if (hasError()) {
                if (isFatal) {
                    // stop location updates completely
                    stopListening();
                }

                // notify application
                notifyServiceFailure();
            }
        }

        /**
         * Saves the error state from an error (only saves one at a time)
         * <p>
         * This variable is to indicate an error with the service itself, so that users can act on it.
         */
        private void setError(Exception error) {
            // A message is guaranteed so the switch below never receives null; the replacement's
            // message is the original class name.
            if (error.getMessage() == null) {
                error = new Exception(error.getClass().getSimpleName());
            }

            // extract the real message if applicable
            if (error instanceof ApiException && error.getMessage().contains("SecurityException")) {
                error = new SecurityException("Permission Not Granted");
            }

            this.error = error;
            log(LocationService.class.getSimpleName(), "setError: message = " + error.getMessage());

            // Codes sent as EXTRA_SERVICE_FAILURE_REASON: 1 for a zero interval, 0 for missing
            // permission, 2 for disabled GPS, -1 for anything else.
            switch (error.getMessage()) {
                case "0 Interval Error":
                    errorCode = 1;
                    isFatal = true;
                    break;
                case "Permission Not Granted":
                    errorCode = 0;
                    // Fatal only when location permission is missing; the missing permissions are
                    // logged for diagnosis.
                    isFatal = !LocationService.hasLocationPermission(context);

                    try {
                        String[] permissions = getMissingPermissions(settings.useActivityRecognition);

                        for (String permission : permissions) {
                            log(LocationService.class.getSimpleName(), "setError: missing permission " + permission);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "GPS Disabled":
                    errorCode = 2;
                    isFatal = false;
                    break;
                default:
                    errorCode = -1;
                    isFatal = false;
                    break;
            }
        }

        /**
         * The explicit flag overrides whatever setError derived from the message; for example GPS
         * failures are always non-fatal.
         */
        private void setFatalError(Exception exception, boolean isFatal) {
            setError(exception);
            this.isFatal = isFatal;
        }

        private void clearError() {
            // Leaves errorCode and isFatal in place; hasError only looks at the exception.
            error = null;
        }

        private boolean hasError() {
            return error != null;
        }
    }

    /**
     * Ends a high-accuracy burst: drops to PRIORITY_NO_POWER, re-requests at the normal interval
     * and, once that succeeds, schedules the next burst. The job succeeds or fails with the fused
     * request.
     */
    public static class StopHighPriorityWorker extends ListenableWorker {

        /**
         * @param appContext   The application {@link Context}
         * @param workerParams Parameters to setup the internal state of this worker
         */
        public StopHighPriorityWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
            super(appContext, workerParams);
        }

        @NonNull
        @Override
        public ListenableFuture<Result> startWork() {
            log(StopHighPriorityWorker.class.getSimpleName(), "startWork: STOP_HIGH_PRIORITY_WORK_ID");

            // getInstance may create and init the singleton here when WorkManager starts the
            // process.
            LocationService locationService = LocationService.getInstance(getApplicationContext());
            locationService.loadConfig();

            // Also removes the GPS registration and marks the start-up burst as tried.
            locationService.setPriority(LocationRequest.PRIORITY_NO_POWER);

            return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
                @Nullable
                @Override
                public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<Result> completer) {
                    // The future completes only when one of the listeners runs; the first call to
                    // set fixes the worker's result.
                    locationService.requestUpdates(locationService.interval, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // The next burst is scheduled only after a successful switch to low
                            // power.
                            completer.set(Result.success());
                            locationService.scheduleHighPriorityUpdate();
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            log(StopHighPriorityWorker.class.getSimpleName(), "startWork: switching to low priority mode failed");

                            completer.set(Result.failure());
                        }
                    });

                    return null;
                }
            });
        }

        @Override
        public void onStopped() {
            log(StopHighPriorityWorker.class.getSimpleName(), "onStopped: STOP_HIGH_PRIORITY_WORK_ID");
        }
    }

    /**
     * Starts a high-accuracy burst: raises the priority, requests updates every
     * highPriorityInterval and, on success, schedules StopHighPriorityWorker after the deadline.
     * With the defaults that means 1000 ms updates for up to 60,000 ms.
     */
    public static class HighPriorityWorker extends ListenableWorker {

        /**
         * @param appContext   The application {@link Context}
         * @param workerParams Parameters to setup the internal state of this worker
         */
        public HighPriorityWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
            super(appContext, workerParams);
        }

        @NonNull
        @Override
        public ListenableFuture<Result> startWork() {
            log(HighPriorityWorker.class.getSimpleName(), "startWork: HIGH_PRIORITY_WORK_ID");

            LocationService locationService = LocationService.getInstance(getApplicationContext());
            locationService.loadConfig();

            locationService.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
                @Nullable
                @Override
                public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<Result> completer) {
                    // The interval field is left unchanged, so after the burst
                    // StopHighPriorityWorker re-requests at the normal interval.
                    locationService.requestUpdates(locationService.settings.highPriorityInterval, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            completer.set(Result.success());
                            // The stop job is scheduled only when the high-accuracy request
                            // succeeded.
                            locationService.scheduleStopHighPriority();
                        }
                    }, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            log(HighPriorityWorker.class.getSimpleName(), "startWork: high priority update failed");

                            completer.set(Result.failure());
                        }
                    });

                    return null;
                }
            });
        }

        @Override
        public void onStopped() {
            log(HighPriorityWorker.class.getSimpleName(), "onStopped: HIGH_PRIORITY_WORK_ID");
        }
    }

    /**
     * Delivers a fix that was deferred for charging or connectivity by replaying it through
     * handleLocationUpdate. A fix whose original age now exceeds 80% of the interval is dropped
     * there by isRecent.
     */
    public static class LocationUpdateWorker extends ListenableWorker {

        /**
         * @param appContext   The application {@link Context}
         * @param workerParams Parameters to setup the internal state of this worker
         */
        public LocationUpdateWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
            super(appContext, workerParams);
        }

        @NonNull
        @Override
        public ListenableFuture<Result> startWork() {
            log(LocationUpdateWorker.class.getSimpleName(), "startWork: LOCATION_UPDATE_WORK_ID [" + getTags() + "]");

            LocationService locationService = LocationService.getInstance(getApplicationContext());
            locationService.loadConfig();

            return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
                @Nullable
                @Override
                public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<Result> completer) {

                    // Whichever of the charging job and deadline job runs first cancels its
                    // partner, so the same fix is not replayed twice.
                    if (getTags().contains("DEADLINE_OVERRIDE_TAG")) {
                        WorkManager.getInstance(getApplicationContext()).cancelUniqueWork("LOCATION_UPDATE_WORK_ID");
                    } else if (getTags().contains("DELAYED_UNTIL_CHARGING_TAG")) {
                        WorkManager.getInstance(getApplicationContext()).cancelUniqueWork("LOCATION_UPDATE_OVERRIDE_DEADLINE_WORK_ID");
                    }

                    Location location = locationFromData(getInputData());

                    List<Location> l = Collections.singletonList(location);
                    // The deadline job passes true so the fix is delivered even on battery; a true
                    // result means a burst just ended and the low-power request must be re-applied
                    // before the job completes.
                    if (locationService.handleLocationUpdate(l, getTags().contains("DEADLINE_OVERRIDE_TAG"))) {
                        locationService.requestUpdates(locationService.interval, new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                completer.set(Result.success());
                            }
                        }, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                completer.set(Result.failure());
                            }
                        });
                    } else {
                        // With no priority change there is nothing to re-request, so the job
                        // succeeds immediately.
                        completer.set(Result.success());
                    }

                    return null;
                }
            });
        }

        @Override
        public void onStopped() {
            log(LocationUpdateWorker.class.getSimpleName(), "onStopped: LOCATION_UPDATE_WORK_ID [" + getTags() + "]");
        }
    }

    /**
     * Class for handling position/activity updates
     */
    public static class LocationServiceReceiver extends BroadcastReceiver {

        /**
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Entry point for both fused and LocationManager fixes and for activity events,
            // distinguished by the action loadConfig set on each PendingIntent. Intents without an
            // action are ignored.
            log(LocationService.class.getSimpleName(), "onReceive() called with: intent = [" + intent + "]");

            if (intent != null && intent.getAction() != null) {
                // Check state

                final List<Location> location;

                LocationService locationService = LocationService.getInstance(context);
                // Ensures settings and the PendingIntents exist before handling, since this may be
                // the first call in a new process.
                locationService.loadConfig();

                switch (intent.getAction()) {
                    case "com.graniteapps.LocationService.LOCATION_FOUND":
                        // Get location

                        if (LocationResult.hasResult(intent)) {
                            log(LocationService.class.getSimpleName(), "onReceive: Location from LocationResult");
                            // The fused provider can batch several fixes in one result, which
                            // handleLocationUpdate filters in order.
                            location = LocationResult.extractResult(intent).getLocations();
                        } else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
                            log(LocationService.class.getSimpleName(), "onReceive: Location from LocationManager");
                            // The GPS request from requestGpsUpdates delivers one fix per
                            // broadcast under this extra.
                            Location temp = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
                            location = Collections.singletonList(temp);
                        } else if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
                            // Provider enable and status broadcasts are only logged; they carry no
                            // fix.
                            log(LocationService.class.getSimpleName(), "onReceive: KEY_PROVIDER_ENABLED = [" + intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false) + "]");
                            return;
                        } else if (intent.hasExtra(LocationManager.KEY_STATUS_CHANGED)) {
                            log(LocationService.class.getSimpleName(), "onReceive: KEY_STATUS_CHANGED = [" + intent.getIntExtra(LocationManager.KEY_STATUS_CHANGED, -1) + "]");
                            return;
                        } else {
                            log(LocationService.class.getSimpleName(), "onReceive: Extras = [" + intent.getExtras() + "]");
                            return;
                        }

                        // A true result means the burst just ended; the request must be re-applied
                        // at low power before the broadcast is finished.
                        if (locationService.handleLocationUpdate(location)) {
                            final PendingResult pendingResult = goAsync();// prevent Android sending our app to sleep
                            // requestUpdates can call both the failure and success listeners for
                            // one call, so the flag makes finishResult run once only.
                            final AtomicBoolean handled = new AtomicBoolean(false);

                            locationService.requestUpdates(locationService.interval, new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    if (handled.compareAndSet(false, true)) {
                                        finishResult(pendingResult);
                                    }
                                }
                            }, new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    if (handled.compareAndSet(false, true)) {
                                        finishResult(pendingResult);
                                    }
                                }
                            });
                        }

                        break;
                    case "com.graniteapps.LocationService.ACTION_ACTIVITY_DETECTED":
                        // Activity events only change the interval; the new value is applied at
                        // the next requestUpdates.
                        locationService.handleActivityUpdate(intent);
                        break;
                }
            }
        }
    }
}
