/*
 * Shows a looping sequence of radar images in a zoomable view and drives their download. A
 * RadarLoader fills a RadarDrawable in the background, and both share the fragment's UI Handler:
 * the drawable posts onUpdate to redraw the current frame, and the loader posts onLoadFinished
 * when it ends or is stopped. load and stopLoading start and halt the loader, onVisible decides
 * whether a reload is needed, and updateView turns loader and drawable state into status text, a
 * progress bar and playback buttons. setupViews in onActivityCreated fills the view fields that
 * load, stopLoading and updateView read. Loader, drawable, zoom and status are saved in
 * onSaveInstanceState and restored in onActivityCreated.
 */
package com.solriria.weatherhere.radar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.solriria.weatherhere.ContentFragment;
import com.solriria.weatherhere.ContentListener;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.util.IOManager;
import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.LongPressZoomListener;

public class RadarFragment extends Fragment implements ContentFragment {

    private RadarLoader radarLoader;
    private RadarDrawable radarDraw;
    private ContentListener activity;
    private ProgressBar progressView;
    private ProgressBar lProgressView;
    private LinearLayout statusLayout;
    private LinearLayout lStatusLayout;
    private LinearLayout contentLayout;
    private TextView lStatusView;
    private TextView statusView;
    private ImageZoomView radarView;
    private ImageButton loop;
    private ImageButton back;
    private ImageButton forward;
    private Drawable play;
    private Drawable pause;
    private Handler uiHandler = new Handler();
    private ZoomControls zoomControls;
    private DynamicZoomControl zoomControl;
    private LongPressZoomListener zoomListener;
    private RadarViewState viewState;
    /**
     * Cap on stored frames, handed to both the loader and the drawable; onActivityCreated lowers
     * it to 8 when the heap limit is 16 MB or less, so it is not a constant.
     */
    private int MAX_IMAGES = 10;
    /**
     * Running count for the "new images" toast. If a finish arrives while the loader is still
     * loading, it is set to minus the loader's index so the next finish counts only later frames.
     * Example: index 6 with 1 failure gives 5 new; if still loading it becomes -6, and a later
     * finish at index 10 with 1 failure reports -6 + 9 = 3.
     */
    private int newImages;

    /**
     * Posted by the loader and by stopLoading. It polls every 100 ms until the loader reports
     * finished, then toasts the result, resets the status view, redraws and checks station health.
     */
    private Runnable onLoadFinished = new Runnable() {
        public void run() {
            activity.onSetUpdating("radar", false);
            lStatusView.setText("Canceling Update...");
            // Because it reposts itself, load removes pending copies before starting a new run so
            // polls do not pile up.
            if (!radarLoader.isFinished()) {
                uiHandler.postDelayed(onLoadFinished, 100);
            } else if (radarDraw != null && getActivity() != null) {
                final SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                // Empty shows "No images"; several frames show the count; a single frame shows "1
                // new image"; otherwise a warning appears only when the user has not chosen
                // current-only radar.
                if (radarDraw.isEmpty()) {
                    Toast.makeText(getActivity(), "No images available",
                            Toast.LENGTH_SHORT).show();
                } else if (radarDraw.size() > 1) {
                    newImages += radarLoader.getCurrentIndex()
                            - radarLoader.getFailedCount();
                    Toast.makeText(getActivity(), newImages + " new images",
                            Toast.LENGTH_SHORT).show();
                    newImages = radarLoader.isLoading() ? -radarLoader
                            .getCurrentIndex() : 0;

                    // Animation starts on its own only when the startAnimated preference is on and
                    // it is not already running.
                    if (!radarDraw.isAnimated()
                            && sp.getBoolean("startAnimated", false)) {
                        setAnimated(true);
                    }
                } else if (radarDraw.getNumberOfFrames() == 1) {
                    Toast.makeText(getActivity(), "1 new image",
                            Toast.LENGTH_LONG).show();
                } else if (!sp.getBoolean("currentRadarOnly", false)) {
                    Toast.makeText(getActivity(),
                            "Only current image available", Toast.LENGTH_SHORT)
                            .show();
                }
                // onVisible checks for this exact text to decide on an auto-update instead of a
                // full load.
                lStatusView.setText("No Content");
                lProgressView.setVisibility(View.GONE);
                updateView();
                checkForRadarProblems();
            } else {
                WeatherActivity.log("Null at RadarFragment.onFinished");
            }
        }
    };

    /**
     * Pushes the drawable's current bitmap into the zoom view and refreshes the frame label;
     * posted by the drawable when the frame changes and by this fragment after restore or on
     * becoming visible.
     */
    private Runnable onUpdate = new Runnable() {
        public void run() {
            if (radarDraw != null && radarDraw.getBitmap() != null) {
                radarView.setImage(radarDraw.getBitmap());
                updateView();
            } else if (radarDraw == null) {
                WeatherActivity.log("RadarDraw == null while trying to run onUpdate!");
            } else {
                WeatherActivity
                        .log("RadarDraw.getBitmap() == null while trying to run onUpdate!");
            }
        }
    };
    /**
     * Callback for loadStatusMessage. With no frames it shows the station message alone; with
     * frames it is reached only for stale images, so it prefixes an explanation.
     */
    private Runnable onGetStatusMessage = new Runnable() {
        @Override
        public void run() {
            if (radarDraw.isEmpty()) {
                activity.showText("Radar Status", radarLoader.getStatusMessage(), 1);
            } else {
                activity.showText(
                        "Radar Status",
                        "Radar images are more than an hour old.  This is likely due to a " +
                                "temporary outage.  \n\nRadar status message: \n" + radarLoader.getStatusMessage(),
                        1);
            }
        }
    };


    /**
     * Needs getView() to be non-null, so it can run only after onCreateView. The buttons act
     * directly on the drawable, and RadarTouchListener owns the zoom state and swaps the playback
     * buttons for the zoom buttons while the user touches the image.
     */
    private void setupViews() {
        lStatusLayout = (LinearLayout) getView().findViewById(
                R.id.lStatusLayout);
        lStatusView = (TextView) getView().findViewById(R.id.lStatusView);
        lProgressView = (ProgressBar) getView().findViewById(
                R.id.lProgressView);

        contentLayout = (LinearLayout) getView().findViewById(
                R.id.contentLayoutRadar);

        statusLayout = (LinearLayout) getView()
                .findViewById(R.id.statusLayout);
        statusView = (TextView) getView().findViewById(R.id.statusView);
        radarView = (ImageZoomView) getView().findViewById(R.id.radarView);
        progressView = (ProgressBar) getView()
                .findViewById(R.id.progressView);
        loop = (ImageButton) getView().findViewById(R.id.loopControl);
        back = (ImageButton) getView().findViewById(R.id.backControl);
        forward = (ImageButton) getView().findViewById(R.id.forwardControl);
        loop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setAnimated(!radarDraw.isAnimated());
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radarDraw.showPrevious();
            }
        });
        forward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                radarDraw.showNext();
            }
        });
        play = getResources().getDrawable(R.drawable.ic_media_play);
        pause = getResources().getDrawable(R.drawable.ic_media_pause);

        zoomControls = (ZoomControls) getView().findViewById(
                com.solriria.weatherhere.R.id.zoomControls);
        // Starts hidden; the touch listener shows the zoom buttons on first touch.
        zoomControls.hide();
        zoomControl = new DynamicZoomControl();
        zoomListener = new RadarTouchListener(getActivity(), zoomControls);
        ((RadarTouchListener) zoomListener).setControls(forward, back, loop);
        zoomListener.setZoomControl(zoomControl);
        radarView.setZoomState(zoomControl.getZoomState());
        radarView.setOnTouchListener(zoomListener);
        // Links the view's proportions to the zoom math so pan limits match the image shape.
        zoomControl.setAspectQuotient(radarView.getAspectQuotient());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (ContentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ContentListener");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.radar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
        // Keeps this instance across configuration changes.
        setRetainInstance(true);
        // keep fewer frames on low-memory devices
        if (Runtime.getRuntime().maxMemory() / (1024 * 1024) <= 16) {
            MAX_IMAGES = 8;
        }
        setupViews();
        if (icicle != null) {
            WeatherActivity.log("recreate radar fragment");
            viewState = icicle.getParcelable("viewState");

            radarLoader = icicle.getParcelable("radarLoader");
            radarDraw = icicle.getParcelable("radarDraw");
            back.setVisibility(icicle.getInt("back"));
            forward.setVisibility(icicle.getInt("forward"));
            loop.setVisibility(icicle.getInt("loop"));
            radarView.setVisibility(icicle.getInt("radarView"));
            newImages = icicle.getInt("newImages");
        } else {
            WeatherActivity.log("no saved state radar fragment");
        }

        // Builds fresh objects only when none were restored from the bundle.
        if (radarLoader == null) {
            radarLoader = new RadarLoader(MAX_IMAGES);
        }
        if (radarDraw == null) {
            radarDraw = new RadarDrawable(MAX_IMAGES);
        }
        // Attach runs for new and restored objects alike so both call back into this fragment's
        // handler and runnables.
        radarDraw.attach(onUpdate, uiHandler, getActivity());
        radarLoader.attach(getActivity(), radarDraw, uiHandler, onLoadFinished);

        // A restored drawable can hold frame data without bitmaps; the loader rebuilds them in
        // that case.
        if (icicle != null && !radarDraw.isEmpty()
                && radarDraw.getBitmap() == null) {
            radarLoader.populateBitmaps(getActivity());
        }

        // Restores status, zoom and animation from the saved state. Without saved state it hides
        // the controls and starts centred (pan 0.5, 0.5) at zoom 1.75.
        if (viewState != null) {
            lStatusView.setText(viewState.lStatusView);
            lProgressView.setVisibility(viewState.lProgressViewVisibility);
            zoomControl.getZoomState().setPanX(viewState.panX);
            zoomControl.getZoomState().setPanY(viewState.panY);
            zoomControl.getZoomState().setZoom(viewState.zoom);
            setAnimated(viewState.isAnimated);
            uiHandler.post(onUpdate);
        } else {
            statusLayout.setVisibility(View.GONE);
            back.setVisibility(View.GONE);
            forward.setVisibility(View.GONE);
            loop.setVisibility(View.GONE);
            zoomControl.getZoomState().setPanX(0.5f);
            zoomControl.getZoomState().setPanY(0.5f);
            zoomControl.getZoomState().setZoom(1.75f);
        }
        // Pushes the zoom state just set to the view.
        zoomControl.getZoomState().notifyObservers();

        updateView();

        // Requests stored in the arguments before the views existed (see setSearching) run once
        // here and are then removed.
        Bundle args = getArguments();
        if (args != null && args.containsKey("setSearching")) {
            setSearching();
            args.remove("setSearching");
        }
        if (args != null && args.containsKey("loadOnCreate")) {
            activity.load();
            args.remove("loadOnCreate");
        }
    }

    /**
     * The checks run in order, and only the first match acts. A different location (or no loader
     * location, since isSame is then false) triggers a load. A "No Content" status asks for an
     * auto-update check. No frames or an update in progress triggers a load. Otherwise the current
     * frame is just redrawn.
     */
    public void onVisible(Location location) {
        WeatherActivity.log("Calling RadarFragment.onVisible");
        if (WeatherActivity.KARMA && activity != null) {
            updateView();
        } else if (activity != null && location != null) {

            if (radarDraw != null) {
                activity.onUpdateDisplayDetails(radarDraw.getLastUpdate(), this);
            }
            if (radarLoader != null
                    && !isSame(radarLoader.getLocation(), location)) {
                activity.load();
            } else if (lStatusView != null
                    && lStatusView.getText().toString().equals("No Content")) {
                activity.checkAutoUpdate();
            } else if (radarDraw != null && radarDraw.isEmpty()) {
                activity.load();
            } else if (radarDraw != null) {
                if (activity.isUpdating("radar")) {
                    activity.load();
                } else {
                    uiHandler.post(onUpdate);
                }
            }
        }

    }

    /**
     * Does nothing without a location or in KARMA mode. On a location change the loader is reset
     * first so frames from two places are never mixed.
     */
    public void load(Location location) {
        if (location != null && !WeatherActivity.KARMA) {
            activity.onSetUpdating("radar", true);
            uiHandler.removeCallbacks(onLoadFinished);
            if (!isSame(radarLoader.getLocation(), location)) {
                WeatherActivity.log("Changing locations");
                newImages = 0;
                radarLoader.reset();
                radarLoader.setLocation(location);
            }
            radarLoader.start();
            lStatusView.setText("Loading Radar...");
            lProgressView.setVisibility(View.VISIBLE);
            updateView();
        }
    }

    /**
     * Uses exact double equality, so any coordinate change counts as a new place; null on either
     * side counts as different.
     */
    public static boolean isSame(Location oldLocation, Location newLocation) {
        return oldLocation != null
                && newLocation != null
                && oldLocation.getLatitude() == newLocation.getLatitude()
                && oldLocation.getLongitude() == newLocation.getLongitude();
    }

    /**
     * A running loader is stopped and onLoadFinished is posted so partial results are still
     * reported; otherwise the status is reset directly.
     */
    public void stopLoading() {
        WeatherActivity.log("stoping update");
        if (!radarLoader.isFinished()) {
            radarLoader.stop();
            uiHandler.post(onLoadFinished);
        } else {
            activity.onSetUpdating("radar", false);
            updateView();
            lStatusView.setText("No Content");
            lProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * lProgressView is assigned only in setupViews, so this reports whether the views exist yet.
     */
    public boolean isCreated() {
        return lProgressView != null;
    }

    /**
     * True from start until the loader reports finished, including the phase before per-image
     * loading begins.
     */
    public boolean isLoading() {
        return radarLoader != null
                && (radarLoader.isLoading() || !radarLoader.isFinished());
    }

    public String getName() {
        return "radar";
    }

    /**
     * Before the views exist, the request is stored in the arguments for onActivityCreated to
     * replay.
     */
    public void setSearching() {
        if (lStatusView == null) {
            Bundle args = getArguments();
            if (args == null) {
                args = new Bundle();
                args.putBoolean("setSearching", true);
                this.setArguments(args);
            } else {
                args.putBoolean("setSearching", true);
            }
        } else {
            WeatherActivity.log("radar fragment setting searching");
            lStatusView.setText("Searching for Location...");
            lProgressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless the fragment is added. KARMA mode replaces everything with a bundled
     * asset image.
     */
    private void updateView() {
        if (isAdded()) {
            if (WeatherActivity.KARMA) {
                lStatusLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                back.setVisibility(View.GONE);
                forward.setVisibility(View.GONE);
                loop.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                statusView.setVisibility(View.GONE);
                radarView.setImage(IOManager.getAssetBitmap("karma.jpg",
                        getActivity()));
            } else {
                if (radarDraw.isEmpty()) {
                    lStatusLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                } else {
                    lStatusLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                }
                statusLayout.setVisibility(View.VISIBLE);
                // There are three loader phases: per-image progress while loading, placeholder
                // text with an empty bar once started but not yet loading, and playback controls
                // once finished.
                if (radarLoader.isLoading()) {
                    // Failed images are left out of the position. Example: current index 5 with 1
                    // failure shows "Loading image 4 of total".
                    int index = radarLoader.getCurrentIndex()
                            - radarLoader.getFailedCount();
                    statusView.setText("Loading image " + index + " of "
                            + radarLoader.getTotal());
                    progressView.setMax(radarLoader.getTotal());
                    progressView.setProgress(index);

                } else if (!radarLoader.isFinished()) {
                    statusView.setText("Loading images...");
                    progressView.setMax(0);
                    progressView.setProgress(0);
                } else {
                    activity.onUpdateDisplayDetails(radarDraw.getLastUpdate(),
                            this);
                    // With one frame or current-only mode, the controls are hidden and detached
                    // from the touch listener so a touch cannot fade them back in.
                    if (PreferenceManager
                            .getDefaultSharedPreferences(getActivity())
                            .getBoolean("currentRadarOnly", false)
                            || radarDraw.size() == 1) {
                        statusLayout.setVisibility(View.GONE);
                        back.setVisibility(View.GONE);
                        forward.setVisibility(View.GONE);
                        loop.setVisibility(View.GONE);
                        ((RadarTouchListener) zoomListener).setControls(null,
                                null, null);
                    } else {
                        ((RadarTouchListener) zoomListener).setControls(forward, back, loop);
                        // Buttons are shown only when the zoom buttons are gone, because the touch
                        // listener hides them while zoom is active.
                        if (zoomControls.getVisibility() == View.GONE) {
                            back.setVisibility(View.VISIBLE);
                            forward.setVisibility(View.VISIBLE);
                            loop.setVisibility(View.VISIBLE);
                        }

                        // Progress and label are one-based: frame index 2 of 8 shows progress 3 of
                        // 8 and "Image 3".
                        progressView.setMax(radarDraw.getNumberOfFrames());
                        progressView.setProgress(radarDraw.getCurrentIndex());
                        progressView.setProgress(radarDraw.getCurrentIndex() + 1);
                        statusView.setText("Image "
                                + (radarDraw.getCurrentIndex() + 1) + " - "
                                + radarDraw.getTime());
                    }
                }

            }
        }
    }

    /**
     * The loader's "noStationID" value gets an offline message. Otherwise the station's status is
     * fetched when images are over 70 minutes old and loading has stopped, over 160 minutes old in
     * any case, or missing.
     */
    private void checkForRadarProblems() {
        if (radarLoader.getStationID() != null) {
            if (radarLoader.getStationID().equals("noStationID")) {
                activity.showText(
                        "Radar Status Message",
                        "There was an error contacting your radar station.\nIt's likly that your station is currently offline.",
                        0);
            } else if ((!radarLoader.isLoading() && radarDraw
                    .getMinutesSinceLastUpdate() > 70)
                    || radarDraw
                    .getMinutesSinceLastUpdate() > 160
                    || radarDraw.isEmpty()) {
                radarLoader.loadStatusMessage(radarLoader.getStationID(),
                        onGetStatusMessage);
            }
        }

    }

    /**
     * The loop icon shows the opposite action: pause while playing, play while stopped.
     */
    private void setAnimated(boolean animate) {
        if (animate) {
            radarDraw.start();
            loop.setImageDrawable(pause);
        } else {
            radarDraw.stop();
            loop.setImageDrawable(play);
        }
    }

    /**
     * Reads the state from the loop icon rather than the drawable. onPause stops the drawable
     * without changing the icon, so onResume can restart the animation.
     */
    private boolean isAnimated() {
        return loop.getDrawable() == null ? false : loop.getDrawable().equals(
                pause);
    }

    /**
     * Captures status, zoom and animation in a RadarViewState, along with the loader, drawable and
     * button visibilities, for onActivityCreated to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewState = new RadarViewState();
        viewState.lStatusView = lStatusView.getText().toString();
        viewState.lProgressViewVisibility = lProgressView.getVisibility();
        viewState.panX = zoomControl.getZoomState().getPanX();
        viewState.panY = zoomControl.getZoomState().getPanY();
        viewState.zoom = zoomControl.getZoomState().getZoom();
        viewState.isAnimated = isAnimated();

        outState.putParcelable("viewState", viewState);

        outState.putParcelable("radarLoader", radarLoader);
        outState.putParcelable("radarDraw", radarDraw);
        outState.putInt("statusLayout", statusLayout.getVisibility());
        outState.putInt("back", back.getVisibility());
        outState.putInt("forward", forward.getVisibility());
        outState.putInt("loop", loop.getVisibility());
        outState.putInt("radarView", radarView.getVisibility());
        outState.putInt("newImages", newImages);
    }

    @Override
    public void onPause() {
        // Only the drawable is stopped; the icon keeps the play state so onResume resumes it.
        radarDraw.stop();
        WeatherActivity.log("NoaaRadar.onPause called");
        super.onPause();
    }

    public void onResume() {
        setAnimated(isAnimated());
        WeatherActivity.log("NoaaRadar.onResume called");
        super.onResume();
    }

    /**
     * Clears the updating flag, stops the loader and detaches every callback and observer so
     * nothing posts into this fragment after it is gone.
     */
    public void onDestroy() {

        if (activity != null) {
            activity.onSetUpdating("radar", false);
        }

        if (radarLoader != null) {
            radarLoader.stop();
            radarLoader.detach();
        }
        if (radarDraw != null) {
            radarDraw.detach();
        }
        if (radarView != null) {
            radarView.setOnTouchListener(null);
        }
        if (zoomControl != null) {
            zoomControl.getZoomState().deleteObservers();
        }

        WeatherActivity.log("NoaaRadar.onDestroy called");
        super.onDestroy();
    }

}
