/*
 * Finds the device's location through a GeoLocator and hands it to the host DialogActivity, acting
 * as the "locate" forecast source. The host is captured in onAttach, and onActivityCreated creates
 * or restores the locator. startLocating wires three callbacks into it: a found fix goes through
 * fixedLocationTask to the host, and a timeout shows a notification bar that opens
 * LocationOptionsDialog. load() either feeds in a known location or starts or refreshes locating,
 * and it is deferred through the "loadOnCreate" argument when no locator exists yet. onStop
 * releases the locator but keeps its listening flag, so that onStart can resume it.
 */
package com.solriria.weatherhere.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solriria.weatherhere.R;

import app.dialogs.LocationOptionsDialog;
import ui.DialogActivity;
import ui.ForecastSource;

public class LocateFragment extends Fragment implements ForecastSource {

    private DialogActivity contentListener;
    private LocateViewState viewState;

    private LinearLayout notificationBar;

    private GeoLocator geo;
    private Handler handler = new Handler();

    /**
     * Set as the locator's found callback in startLocating. It stops locating first so no further
     * fixes arrive, then removes the options dialog that the bar's click listener added under the
     * "notification" tag. Last, it passes the best location to the host and clears the "locate"
     * loading flag that load() set.
     */
    final Runnable fixedLocationTask = new Runnable() {
        @Override
        public void run() {
            geo.stopLocating();

            if (getActivity() == null) {
                return; // Check it here because we can't guarantee activity or context.
            }

            LocationOptionsDialog frag = (LocationOptionsDialog)
                    getActivity().getSupportFragmentManager().findFragmentByTag("notification");;
            if (frag != null) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction().remove(frag).commitAllowingStateLoss();
            }

            contentListener.onLocated(geo.getBestLocation());
            contentListener.setLoading("locate", false);
        }
    };

    /**
     * Set as the partial-location callback, so partial fixes cause no action here.
     */
    final Runnable noopTask = new Runnable() {
        @Override
        public void run() {
            // Do nothing here.
        }
    };

    /**
     * Set as the timeout callback; the bar appears only if the locator is still listening, so a
     * timeout after a fix or a stop leaves it hidden.
     */
    final Runnable showIfLocating = new Runnable() {
        @Override
        public void run() {
            if (isLoading()) {
                setBarVisible(true);
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.locate, container, false);
    }

    /**
     * Needs the inflated view because it uses getView(), so it is called from onActivityCreated.
     * The dialog is added under the same "notification" tag that fixedLocationTask looks up to
     * remove it.
     */
    private void setupNotificationBar() {
        notificationBar = getView().findViewById(R.id.notificationBar);
        notificationBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity() == null) {
                    return;
                }

                LocationOptionsDialog dialog = new LocationOptionsDialog();

                dialog.setTargetFragment(LocateFragment.this, 0);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(dialog, "notification")
                        .commitAllowingStateLoss();
            }
        });
    }

    /**
     * Does work only while the locator has no context, so the repeated calls from
     * onActivityCreated, onStart and load neither re-register callbacks nor reinitialize.
     * Callbacks must be set before initialize, and the fragment's single handler is passed along
     * with the activity.
     */
    private void startLocating() {
        if (!geo.hasContext()) {

            // Hook up the callbacks before initializing the locator.
            geo.setLocationFoundCallback(fixedLocationTask);
            geo.setPartialLocationCallback(noopTask);
            geo.setTimeoutCallback(showIfLocating);

            geo.initialize(getActivity(), handler);
        }
    }

    /**
     * Each step is null-checked, so this can run before the locator, the bar or the host exists.
     */
    @Override
    public void setNoContent() {
        if (geo != null) {
            geo.stopLocating();
        }
        if (notificationBar != null) {
            notificationBar.setVisibility(View.GONE);
        }
        if (contentListener != null) {
            contentListener.setLoading("locate", false);
        }
    }

    /**
     * The location argument is not used; the host is only asked to reload.
     */
    public void onLocationChanged(Location location) {
        if (contentListener != null) {
            contentListener.reload();
        }
    }

    @Override
    public boolean isLoading() {
        // False while geo is null, that is, before onActivityCreated or after onDestroy.
        return geo != null && geo.isListening();
    }

    /**
     * Pull-to-refresh is turned off, which is why onRefresh does nothing.
     */
    public boolean canPullRefresh() {
        return false;
    }

    public void onRefresh() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The instance is retained, so geo survives configuration changes and the geo == null
        // branch below runs only on first creation or after onDestroy.
        setRetainInstance(true);

        setupNotificationBar();

        // Without a saved bundle, viewState keeps whatever the retained field already holds from
        // an earlier onSaveInstanceState.
        if (savedInstanceState != null) {
            viewState = savedInstanceState.getParcelable("viewState");
        }

        // Restore state.
        if (viewState != null) {
            notificationBar.setVisibility(viewState.barVisibility);
        }

        // A bundle holds the locator parceled in onSaveInstanceState; otherwise a new one is
        // built. In either case startLocating then wires callbacks if the locator lacks a context.
        if (geo == null) {
            if (savedInstanceState != null) {
                geo = savedInstanceState.getParcelable("geo");
            } else {
                geo = new GeoLocator();
            }

            startLocating();
        }

        if (getArguments() != null && getArguments().containsKey("loadOnCreate")) {
            // load() was called before the locator existed, so run it now.
            contentListener.load();
            // Removing the key makes the deferred load run only once.
            getArguments().remove("loadOnCreate");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a DialogActivity; any other context fails the cast, which is rethrown
        // with the context in the message.
        try {
            contentListener = (DialogActivity) context;
        } catch (ClassCastException e){
            throw new ClassCastException(
                    context.toString() + " must implement ContentListener");
        }
    }

    @Override
    public void onDestroy() {
        Log.d("LocateFragment", "LocateFragment.onDestroy()");
        // With geo null, isLoading() returns false and load() defers itself.
        geo = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Both values written here are read back in onActivityCreated.
        viewState = new LocateViewState();
        viewState.barVisibility = notificationBar.getVisibility();

        outState.putParcelable("viewState", viewState);
        outState.putParcelable("geo", geo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        Log.d("LocateFragment", "LocateFragment.onStart()");

        // Runs before the isListening check so that a locator lacking a context is initialized
        // first.
        startLocating();

        // If location updates were previously stopped due to activity state changes, restart them.
        if (geo.isListening()) {
            geo.startLocating();
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("LocateFragment", "LocateFragment.onStop()");
        // release() stops updates; the listening flag is put back after it, so onStart can tell
        // that locating was interrupted and restart it.
        boolean listening = geo.isListening();
        // The loading flag is cleared while stopped, even though the listening flag itself is
        // kept.
        contentListener.setLoading("locate", false);
        geo.release();
        geo.setListening(listening);
        super.onStop();
    }

    /**
     * Tries sources in order: the given loc, then LocationService's last location if that service
     * is listening, then a refresh if the locator is already listening, else a fresh start. The
     * "locate" loading flag is set before any of them and cleared by fixedLocationTask or
     * setNoContent.
     */
    @Override
    public void load(Location loc, boolean forceNetwork) {
        if (geo == null) {
            Log.d("LocateFragment", "load: geo == null");

            // Defer the load until the fragment is created.
            try {
                Bundle args = new Bundle();
                args.putBoolean("loadOnCreate", true);
                // Fragment.setArguments throws IllegalStateException once the fragment's state is
                // saved; in that case only the stack trace is printed and the deferred load is not
                // recorded.
                setArguments(args);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            return;
        }

        contentListener.setLoading("locate", true);
        // Ensures the callbacks are wired before a location is fed in, so fixedLocationTask can
        // receive it.
        startLocating();

        if (loc != null) {
            geo.onLocationFound(loc);
        } else {
            // Reuse the location the LocationService already has, if any.
            LocationService locationService = LocationService.getInstance(getContext());
            if (locationService.isListening() && locationService.getLastLocation() != null) {
                Log.d("LocateFragment", "Location from LocationService");
                geo.onLocationFound(locationService.getLastLocation());
            } else if (geo.isListening()) {
                geo.refreshLocation();
            } else {
                geo.startLocating();
            }
        }
    }

    @Override
    public String getName() {
        return "locate";
    }

    public void onPageHidden() {
        // Do nothing.
    }

    @Override
    public void onVisible(Location location) {
        // Do nothing.
    }

    @Override
    public void setSearching() {
    }

    @Override
    public void toggleFilters() {
    }

    @Override
    public void closeFilters() {
    }

    @Override
    public boolean isFiltersOpen() {
        return false;
    }

    public boolean isBarVisible() {
        // False while the bar has not been looked up yet.
        return notificationBar != null && notificationBar.getVisibility() == View.VISIBLE;
    }

    public void setBarVisible(boolean visible) {
        if (notificationBar != null) {
            notificationBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Unlike setNoContent, this neither stops locating nor clears the loading flag.
     */
    public void hideAndStop() {
        setBarVisible(false);
        if (geo != null) {
            geo.clearLocations();
        }
    }

    /**
     * Null before onActivityCreated and after onDestroy, so callers must check.
     */
    public GeoLocator getGeo() {
        return geo;
    }
}
