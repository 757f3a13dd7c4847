/*
 * Tracks, for each string tag, whether an update is running and when the latest one started. The
 * state can be written to and restored from a Parcel. Callers mark a tag busy and then idle with
 * setUpdating, and query it with isUpdating or isExpired. Every method that touches the map is
 * synchronized on the instance. The parcel layout is a count, then key, active flag as an int, and
 * timestamp for each entry; the Parcel constructor reads them in that same order.
 */
package com.solriria.weatherhere;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.HashMap;

public class UpdateManager implements Parcelable {
    /**
     * A tag is absent from the map until setUpdating is first called for it.
     */
    private final HashMap<String,UpdateState> updateStates = new HashMap<>();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count goes first so the reading constructor knows how many entries follow. The order
        // of writes below must match the order of reads in the Parcel constructor.
        dest.writeInt(updateStates.size());
        for (String key : updateStates.keySet()) {
            dest.writeString(key);
            dest.writeInt(updateStates.get(key).active ? 1 : 0);
            dest.writeLong(updateStates.get(key).timestamp);
        }

    }

    private class UpdateState {
        private boolean active;
        private long timestamp;
    }

    UpdateManager() {

    }

    /**
     * Reached only through CREATOR.
     */
    private UpdateManager(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readString();
            UpdateState state = new UpdateState();
            state.active = (in.readInt() == 1);
            state.timestamp = in.readLong();
            updateStates.put(key, state);
        }
    }

    synchronized boolean isUpdating(String tag) {
        return updateStates.containsKey(tag) && updateStates.get(tag).active;
    }

    /** Whether an update of any tag is running. */
    synchronized boolean isUpdating() {
        for (UpdateState state : updateStates.values()) {
            if (state.active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 for a tag never started, which isExpired treats as "no start time".
     */
    private synchronized long getLastUpdateTime(String tag) {
        if (!updateStates.containsKey(tag)) {
            return 0;
        } else {
            return updateStates.get(tag).timestamp;
        }
    }

    /**
     * A tag is expired only when it has a start time and more than period milliseconds have
     * passed. For example, with a start at 1,000,000 and a period of 600,000, it expires once the
     * clock passes 1,600,000. A tag never started always returns false. The logged figure is whole
     * minutes since the start, using integer division.
     */
    synchronized boolean isExpired(String tag, long period) {
        long lastUpdate = getLastUpdateTime(tag);
        Log.d("UpdateManager", "time from " + tag + " is " + ((System.currentTimeMillis() -
                lastUpdate) / 1000 / 60));
        return (lastUpdate > 0 && System.currentTimeMillis() - lastUpdate > period);
    }

    /**
     * Only starting (true) refreshes the timestamp; finishing keeps it. Expiry is therefore
     * measured from when the latest update began.
     */
    synchronized void setUpdating(String tag, boolean updating) {
        UpdateState state;
        if (updateStates.containsKey(tag)) {
            state = updateStates.get(tag);
        } else {
            state = new UpdateState();
        }
        if (updating) {
            // reset timestamp
            state.timestamp = System.currentTimeMillis();
        }
        state.active = updating;
        updateStates.put(tag, state);
    }

    public static final Parcelable.Creator<UpdateManager> CREATOR
            = new Parcelable.Creator<UpdateManager>() {
        public UpdateManager createFromParcel(Parcel in) {
            return new UpdateManager(in);
        }

        public UpdateManager[] newArray(int size) {
            return new UpdateManager[size];
        }
    };
}
