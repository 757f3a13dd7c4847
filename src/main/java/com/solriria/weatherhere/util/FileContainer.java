/*
 * Keeps a small in-memory cache of text downloads, keyed by the URL that is fetched. Each key has
 * its own state: loading, loaded, the last request time and a history of request times. load
 * starts a thread that fetches the page with retries, stores the text in the entry and posts the
 * caller's Runnable on the Handler given at construction. Callers then read the result through
 * getContent and the state queries. The cache can travel in a Parcel, but an instance rebuilt from
 * one has no Handler, so its callbacks are logged and dropped.
 */
package com.solriria.weatherhere.util;

import android.location.Location;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import analytics.IOManager;

/*
 * This class expects the files to be fairly small, so loads directly to memory
 * Also, this only provides ability to download raw text
 */
public class FileContainer implements Parcelable {
    private Handler handler;
    private Location location;
    private HashMap<String, Entry> entries;

    /**
     * Runs callbacks on the handler's thread rather than the loader thread. With no handler or no
     * callback nothing runs and only a debug line is logged.
     */
    private void postCallback(Runnable callback) {
        if(handler != null && callback != null)
            handler.post(callback);
        else {
            if (handler == null)
                Log.d("FileContainer", "FC - Null handler");
            else if (callback == null)
                Log.d("FileContainer", "FC - Null runnable");
        }
    }

    /**
     * Sums, over all keys, how many network loads started at or after time, given in
     * System.currentTimeMillis milliseconds.
     */
    public int countUpdatesSince(long time) {
        int count = 0;
        for(Entry entry : entries.values())
            count += entry.countRequestsSince(time);
        return count;
    }

    /**
     * Per-key state. loading and loaded are volatile because the loader thread writes them while
     * other threads read them without the container's lock.
     */
    private static class Entry {
        private Runnable callback;
        private String content;
        /**
         * Time the latest network load started, not when it finished.
         */
        private long timestamp;
        private volatile boolean loading = false;
        private volatile boolean loaded = false;
        /**
         * Start times of network loads, appended in call order so they never decrease.
         */
        private ArrayList<Long> requestTimes = new ArrayList<>();

        /**
         * Finds the first time at or after the cutoff and counts it and all later ones. Example:
         * times [100, 200, 300] with time 150 stop at index 1 and return 3 - 1 = 2.
         */
        private int countRequestsSince(long time) {
            int size = requestTimes.size();
            for(int i = 0; i < size; i++)
                if(requestTimes.get(i) >= time)
                    return size - i;
            return 0;
        }

        private boolean hasUsableContent() {
            // A fetch that gave null or empty text counts as loaded but not usable.
            return loaded && content != null && content.length() > 0;
        }
    }

    public boolean hasCachedContent(String key) {
        return entries.containsKey(key) && entries.get(key).hasUsableContent();
    }

    public boolean isEmptyResult(String key) {
        // True once a load has finished without usable text, which lets callers tell a failed
        // fetch from one still pending.
        return isLoaded(key) && !hasCachedContent(key);
    }

    public boolean isLoaded(String key) {
        return entries.containsKey(key) && entries.get(key).loaded;
    }

    public boolean isRequested(String key) {
        // True from the moment a load starts and stays true after it ends, whatever the fetch
        // returned.
        return entries.containsKey(key) && (entries.get(key).loading || entries.get(key).loaded);
    }

    public boolean isLoading(String key) {
        return entries.containsKey(key) && entries.get(key).loading;
    }

    public String getContent(String key) {
        if(!entries.containsKey(key))
            return null;
        // Null both for an unknown key and for a load that is still running or returned nothing.
        return entries.get(key).content;
    }

    public int minutesSinceUpdate(String key) {
        if(!entries.containsKey(key))
            return Integer.MAX_VALUE;
        // Whole minutes, rounded down, since the last network load started. An unknown key gives
        // Integer.MAX_VALUE, so it always looks stale.
        return (int) ((System.currentTimeMillis() - entries.get(key).timestamp) / 1000 / 60);
    }

    public boolean isAnyLoading() {
        for(Entry entry : entries.values())
            if(entry.loading)
                return true;
        return false;
    }

    /**
     * Synchronized so two calls for the same key cannot both start a loader; the getters are not
     * synchronized. The new callback replaces any earlier one. When the key is already loading,
     * the running loader posts the new callback and the replaced one is not run. retries is the
     * number of extra attempts after the first.
     */
    public synchronized void load(final String key, Runnable callback, final boolean preferCache, final int retries) {
        final Entry entry;
        if(entries.containsKey(key))
            entry = entries.get(key);
        else
            entry = new Entry();
        if(entry.callback != null)
            Log.d("FileContainer", "replacing exiting callback for " + key);
        entry.callback = callback;
        if(!entries.containsKey(key))
            entries.put(key, entry);
        else if(entry.loading) {
            Log.d("FileContainer", "already loading: " + key);
            return;
        }

        // A cache hit needs preferCache, usable text and an age under 29 minutes. It posts the
        // callback without touching timestamp or requestTimes.
        if(preferCache && entry.hasUsableContent() && !needsRefresh(key)) {
            Log.d("FileContainer", "loading from cache: " + key);
            postCallback(entry.callback);
            return;
        }

        // if no cached content or not preferred, load from server
        entry.loading = true;
        // With loading now set, later load calls for this key return early until the loader clears
        // it. The time is taken at the start, so minutesSinceUpdate counts from the request.
        entry.timestamp = System.currentTimeMillis();
        entry.requestTimes.add(entry.timestamp);
        final Entry capturedEntry = entry;

        new Thread(new Runnable() {
            @Override
            public void run() {
                int attempts = 0;
                String content = null;
                // attempts is compared before it is incremented, so the loop makes at most retries
                // + 1 fetches and stops at the first non-empty text. Example: with retries 2 and
                // every fetch empty, it tries three times and keeps the last, empty, result.
                while(attempts++ <= retries && (content == null || content.length() == 0))
                    content = IOManager.fetchWebPage(key);

                // content and loaded are written before loading is cleared, so isRequested stays
                // true throughout the hand-over.
                capturedEntry.content = content;
                capturedEntry.loaded = true;
                capturedEntry.loading = false;

                // The callback is read when the load finishes, so one swapped in by a later load
                // call is the one posted.
                postCallback(capturedEntry.callback);
            }
        }).start();
    }

    public void fetch(String key, Runnable callback) {
        // Always goes to the network, with a single attempt.
        load(key, callback, false, 0);
    }

    public void loadPreferCache(String key, Runnable callback, boolean refresh) {
        // Single attempt; the refresh flag decides whether a fresh cached copy may be used.
        load(key, callback, refresh, 0);
    }

    public boolean needsRefresh(String key) {
        int updateInterval = 30;
        int minutesSinceUpdate = minutesSinceUpdate(key);
        Log.d("FileContainer", "Minutes till next update = " + (updateInterval - minutesSinceUpdate));
        // Stale at 29 minutes or more. A key that was never loaded is always stale because
        // minutesSinceUpdate returns Integer.MAX_VALUE.
        return minutesSinceUpdate >= updateInterval - 1;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Each entry is written as key, content, timestamp, loading byte, loaded byte, request count,
     * then that many times. The Parcel constructor must read the same fields in the same order.
     * The handler and callbacks are not written.
     */
    public void writeToParcel(Parcel d, int flags) {
        d.writeParcelable(location, flags);
        d.writeInt(entries.size());
        for(String key : entries.keySet()) {
            Entry entry = entries.get(key);
            d.writeString(key);
            d.writeString(entry.content);
            d.writeLong(entry.timestamp);
            d.writeByte(entry.loading ? (byte)1 : (byte)0);
            d.writeByte(entry.loaded ? (byte)1 : (byte)0);
            d.writeInt(entry.requestTimes.size());
            for(Long rt : entry.requestTimes)
                d.writeLong(rt);
        }
    }

    /**
     * Rebuilds the entries in writeToParcel's order. The handler stays null, so callbacks of loads
     * started on this copy are not posted.
     */
    private FileContainer(Parcel p) {
        location = p.readParcelable(getClass().getClassLoader());
        entries = new HashMap<>();
        int size = p.readInt();
        for(int i = 0; i < size; i++) {
            String key = p.readString();
            Entry entry = new Entry();
            entry.content = p.readString();
            entry.timestamp = p.readLong();
            // The loading flag is read but not restored, since no loader thread survives parceling.
            p.readByte();
            entry.loading = false;
            entry.loaded = p.readByte() == 1;
            int requestCount = p.readInt();
            entry.requestTimes = new ArrayList<>(requestCount);
            for(int j = 0; j < requestCount; j++)
                entry.requestTimes.add(p.readLong());
            entries.put(key, entry);
        }
    }

    public FileContainer(Handler handler) {
        // Callbacks from load are posted to this handler.
        this.handler = handler;
        entries = new HashMap<>();
    }

    public static final Creator<FileContainer> CREATOR = new Creator<FileContainer>() {
        public FileContainer createFromParcel(Parcel p) {
            return new FileContainer(p);
        }

        public FileContainer[] newArray(int size) {
            return new FileContainer[size];
        }
    };
}
