package com.solriria.weatherhere.maps;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;

import collections.RingBuffer;
import app.cache.MesonetProvider;
import app.cache.NowCoastProvider;
import app.util.DateParser;
import ui.DialogActivity;

/**
 * Keeps up to MESONET_COUNT map frames and their time values in two parallel ring buffers, logical
 * index 0 being the oldest added.
 */
public class AnimatedTileOverlay {

    /**
     * Also caps NowCoast frames and the time array passed to loadFrames.
     */
    private static final int MESONET_COUNT = 15; // Animation frame count

    private Runnable pendingCallback;
    private Handler handler;

    private TileOverlayBuffer overlays;
    private RingBuffer<Long> timestamps;

    /**
     * -1 means nothing has been shown yet, so showFrame has no frame to hide.
     */
    private int selectedIndex = -1;

    /**
     * Set by setPendingCallback as every frame's completion callback. UI work is posted to the
     * handler, while the completion test runs on the calling thread.
     */
    private Runnable frameLoadedCheck = new Runnable() {

        @Override
        public void run() {

            // Show the most recent finished frame, then run the pending callback once
            // all frames are finished.

            handler.post(new Runnable() {
                // All UI code must run in the UI thread.
                @Override
                public void run() {
                    int visibleIndex = 0;
                    try {
                        for (int i = 0; i < overlays.size(); i++) {
                            if (overlays.getFrame(i).isFinished() && isFrameHidden(i)) {
                                setFrameVisible(i, false);
                                visibleIndex = i; // Remember the last matching frame.
                            }
                        }

                        // Show the last frame to finish.
                        setFrameVisible(visibleIndex, true);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        // Swallow this exception
                    }
                }
            });

            // Run the pending callback task if all frames are ready.
            for (int i = 0; i < overlays.size(); i++) {
                // Any unfinished frame postpones the pending callback to a later completion.
                if (!overlays.getFrame(i).isFinished()) {
                    return;
                }
            }

            if (pendingCallback != null) {
                handler.post(pendingCallback);
            }

            // Cleared so completions after the last one don't post it again.
            pendingCallback = null;
        }
    };

    /** Clears the tile cache of every overlay. */
    private void clearTileCache() {
        for (int i = 0; i < overlays.size(); i++) {
            overlays.getOverlay(i).clearTileCache();
        }
    }

    AnimatedTileOverlay(GoogleMap googleMap) {
        this();
        init(googleMap);
    }

    /**
     * Creates the handler, the overlay buffer and the timestamp buffer for the given map.
     * @param googleMap The current google map reference.
     */
    void init(GoogleMap googleMap) {
        // new Handler() binds to the calling thread's Looper, so init must run on the UI thread
        // for the posted work to run there.
        handler = new Handler();
        overlays = new TileOverlayBuffer(googleMap, MESONET_COUNT);
        timestamps = new RingBuffer<>(MESONET_COUNT);
    }

    /**
     * Leaves the overlay uninitialized until init(); isInitialized() reports this.
     */
    AnimatedTileOverlay() {
    }

    /**
     * Returns true if there are no frames, otherwise false.
     * @return True if there are no frames, otherwise false.
     */
    public boolean isEmpty() {
        return overlays.isEmpty();
    }

    /** Returns true if this object is initialized, otherwise false. */
    boolean isAttached() {
        return overlays != null;
    }

    /** Returns the total number of overlays. */
    public int getFrameCount() {
        return overlays.size();
    }

    /**
     * Returns the legend resource ID of the first frame, or -1 if there are no frames.
     * @return The legend resource ID of the first frame, or -1.
     */
    int getLegendImage() {
        if (overlays == null || overlays.isEmpty()) {
            return -1;
        } else {
            return overlays.getFrame(0).getLegendResId();
        }
    }

    /**
     * Returns true if all frames have loaded, otherwise false.
     * @return True if all frames have loaded, otherwise false.
     */
    public boolean allFramesLoaded() {
        if (overlays == null || overlays.isEmpty()) {
            return false;
        }

        for (int i = 0; i < overlays.size(); i++) {
            if (!overlays.getFrame(i).isFinished()) {
                return false;
            }
        }

        return true;
    }

    public void clear() {
        timestamps = new RingBuffer<>(MESONET_COUNT);
        overlays.clear();
    }

    /**
     * If set to a non-null value, the callback runs once all frames have loaded.
     * @param callback A non-null value sets frameLoadedCheck as the completion callback
     *                 of every frame; null removes it.
     */
    void setOnLoadedListener(Runnable callback) {
        // Only frames present now get the completion callback; frames added later by loadFrames
        // get none.
        pendingCallback = callback;
        Runnable foreachCallback = callback == null ? null : frameLoadedCheck;
        if (overlays != null && !overlays.isEmpty()) {
            for (int i = 0; i < overlays.size(); i++) {
                overlays.getFrame(i).setCompletionCallback(foreachCallback);
            }
        }
    }

    /**
     * Time value 0 gives "Current", values up to 60 are minutes (15 gives "15 min"), and larger
     * values go to DateParser.
     */
    public String getFrameTimeText(int index, Context context) {

        if (timestamps.get(index) == 0) {
            return "Current";
        } else if (timestamps.get(index) <= 60) {
            return timestamps.get(index) + " min";
        } else {
            return DateParser.formatTime(timestamps.get(index), context);
        }
    }

    String[] getFrameNames() {
        return overlays.getFrame(0).getLayerNames();
    }

    /**
     * Load the image frames from the earliest time to the latest.
     * @param times This is an array of Mesonet or NowCoast tile times.
     */
    public void loadFrames(long[] times, SeekBar sb, String layerName,
                           DialogActivity contentListener, String century, String context) {

        // The clone keeps the caller's array intact. Truncation keeps the first 15 entries, and
        // the reversal then loads them last to first; 20 times load entries 14 down to 0.
        times = truncateArray(times.clone(), MESONET_COUNT);
        reverseArray(times);
        long[] fresh = times;

        if (layerName.equals("Mesonet")) {
            // Mesonet frames are created only once; later loads clear the tile cache instead.
            if (isEmpty()) {
                for (int i = 0; i < fresh.length; i++) {
                    MesonetProvider provider = (MesonetProvider) MapsFragment.createLayer(
                            layerName, fresh[i] == 5l ? "-m05m" : (fresh[i] > 0) ? "-m" + fresh[i] + "m" : "",
                            context, sb, contentListener);
                    provider.setLayer(century);
                    overlays.add(provider);
                    timestamps.add(fresh[i]);
                }
            } else { // Already loaded; only clear the cache.
                clearTileCache();
            }
        } else {
            int overlap = 0; // Default to load-all.

            /* Determine if the frames overlap by locating the most recent old timestamp in the new
             * times array.
             */
            if (!timestamps.isEmpty()) {
                // Starts after the newest buffered time. If it sits at index 9 of fresh, overlap
                // is 10 and only fresh[10..] loads; if it is absent, -1 + 1 = 0 loads all.
                overlap = indexOfTime(fresh, timestamps.get(timestamps.size() - 1)) + 1;
            }

            /* Load only the frames newer than the buffered ones. */
            Log.d("MapsFragment", "overlap: " + overlap);
            Log.d("MapsFragment", "times.length: " + fresh.length);
            // Adding past capacity overwrites the oldest entry in both buffers, keeping them
            // aligned.
            for (int i = overlap; i < fresh.length; i++) {
                NowCoastProvider provider = (NowCoastProvider) MapsFragment.createLayer(layerName,
                        fresh[i] + "", context, sb, contentListener);
                provider.setLayer(century);
                overlays.add(provider);
                timestamps.add(fresh[i]);
            }
        }
    }

    /**
     * Short arrays and null are returned as is, not copied.
     */
    private long[] truncateArray(long[] vals, int length) {
        if (vals == null || vals.length <= length) {
            return vals;
        } else {
            long[] shortened = new long[length];
            System.arraycopy(vals, 0, shortened, 0, length);
            return shortened;
        }
    }

    private void reverseArray(long[] vals) {
        for (int i = 0; i < vals.length / 2; i++) {
            long temp = vals[i];
            vals[i] = vals[vals.length - i - 1];
            vals[vals.length - i - 1] = temp;
        }
    }

    /**
     * Exact match only; -1 if absent or if times is null.
     */
    private int indexOfTime(long[] times, long time) {
        if (times == null) {
            return -1;
        }

        for (int i = 0; i < times.length; i++) {
            if (times[i] == time) {
                return i;
            }
        }

        return -1;
    }

    /** Makes all frames invisible. */
    void stopLoading() {
        for (int i = 0; i < overlays.size(); i++) {
            setFrameVisible(i, false);
        }
    }

    /** Returns true if the frame's transparency is 0. */
    private boolean isFrameHidden(int index) {
        return overlays.getOverlay(index).getTransparency() == 0f;
    }

    /** Shows or hides the frame at the given index. */
    private void setFrameVisible(int i, boolean visible) {
        overlays.getOverlay(i).setTransparency(visible ? 0f : 1f);
    }

    /**
     * Shows the new frame and hides the currently selected frame.
     * @param newFrame The new frame to be set to visible.
     * @param callback A runnable UI callback to be run after rendering a frame.
     */
    public void showFrame(int newFrame, Runnable callback) {

        // An out-of-range index is ignored and the selection stays the same.
        if (newFrame < 0 || newFrame >= getFrameCount()) {
            Log.d("AnimatedTileOverlay", "Invalid index " + newFrame);
            return;
        }

        // Draw the frame.
        setFrameVisible(newFrame, true);

        // Hide the current frame.
        if (selectedIndex != -1 && selectedIndex != newFrame) {
            // The new frame is shown before the old one is hidden, so no moment passes without a
            // visible frame.
            setFrameVisible(selectedIndex, false);
        }

        selectedIndex = newFrame;

        if (callback != null) {
            callback.run();
        }
    }
}
