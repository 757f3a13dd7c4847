/*
 * Loads weather radar imagery for one location into a RadarDrawable on background threads and
 * reports back through a Handler. load() first resolves a radar station ID from cached or fetched
 * location data, then fetches the frame directory listing, keeps only frames newer than the last
 * list seen, and downloads each frame into the drawable and the disk cache. It then loads map
 * overlays and a marker position for the user's location. The idle and cancelled flags coordinate
 * the threads, and a second load() call made while busy is queued behind a polling thread.
 * attach() must run before load(), because later steps read prefs and the drawable without null
 * checks.
 */
package com.solriria.weatherhere.radar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import com.solriria.weatherhere.WeatherApp;
import com.solriria.weatherhere.forecast.WeatherStations;
import com.solriria.weatherhere.service.LocationKey;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.util.BitmapCache;
import com.solriria.weatherhere.util.FileContainer;
import com.solriria.weatherhere.util.Stopwatch;

import java.util.LinkedList;

import org.json.JSONObject;

public class RadarLoader implements Parcelable {
    private Context context;
    private RadarDrawable drawable;
    private Handler handler;
    private Runnable finishedCallback;
    private SharedPreferences prefs;

    private int maxFrames = 10;
    /**
     * Set false while a lookup or frame load runs, and set true again on every exit path so that a
     * queued load can proceed.
     */
    private volatile boolean idle = true;

    public static String radarProduct = "N0R";
    /**
     * Static, so every instance shares these. load() rebuilds them from radarProduct on each call.
     */
    private static String baseUrl;
    private static String imageSuffix;
    private static String gfwSuffix;

    private Stopwatch stopwatch = new Stopwatch();
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            load();
        }
    };
    private int listRetries = 0;
    private int gfwRetries = 0;
    /**
     * Static count of pending waitForLoad threads across all loaders; load() starts a new waiter
     * only when it is zero.
     */
    private volatile static int waitingThreads;
    private volatile boolean cancelled;

    /**
     * Reads the marker file for the current station and places the marker. If the file is missing
     * or unparsable, it asks fileContainer to fetch it again, giving up after three failures.
     */
    private Runnable markerRunnable = new Runnable() {
        @Override
        public void run() {
            if (cancelled) return ;
            String gfwUrl = baseUrl + stationId + gfwSuffix;
            int[] coords = toMarkerPixels(location.getLatitude(), location.getLongitude(), fileContainer.getContent(gfwUrl));

            if (coords != null) {
                drawable.setMarkerPixels(coords[0], coords[1]);

                Log.d("RadarLoader", "LatPixels=" + coords[0] + ", LonPixels=" + coords[1]);
            } else {
                gfwRetries++;
                if (gfwRetries >= 3) return;
                Log.d("RadarLoader", "retrying gfw file");
                fileContainer.fetchUrl(gfwUrl, this, false);
            }
        }
    };

    /**
     * previousFrames holds the full last listing, frames holds the trimmed slice being downloaded,
     * and backupFrames holds the listing before previousFrames, kept so an early single-frame
     * update can be undone.
     */
    private String[] frames, previousFrames, backupFrames;
    private int frameIndex, failedCount;
    private String stationId, info;
    private String stationKey;
    private Location location;

    private boolean processing;
    private FileContainer fileContainer;

    /**
     * Builds absolute frame URLs by splitting the station's directory listing on each link whose
     * name begins with the station ID and an underscore, then taking the text up to the closing
     * quote. The timestamp query parameter changes on every request. Returns null when there is no
     * response or no matching link.
     */
    private String[] fetchFrameUrls() {
        String response = BitmapCache.downloadString(baseUrl + stationId + "/?" + System.currentTimeMillis());

        if (cancelled) return null;

        if (response == null) return null;

        String[] html = response.split("<a href=\"" + stationId + "_");

        // split yields one chunk before the first link, so the link count is length minus one.
        String[] res = new String[html.length - 1];

        if (res.length < 1) {
            return null;
        }

        for (int i = 0; i < res.length; i++) {
            int start = 0;
            res[i] = baseUrl + stationId + "/" + stationId + "_" + html[i+1].substring(start, html[i+1].indexOf("\">"));
        }

        return res;
    }

    /**
     * Returns at most maxFrames entries from start onward, keeping the newest (the tail). For
     * example, with 15 frames, start 3 and maxFrames 10, 12 remain, so count is 10 and offset is 3
     * + 2 = 5, which copies frames[5..14].
     */
    private String[] trimFrames(String[] frames, int start, int maxFrames) {
        if (frames == null || start >= frames.length) {
            return new String[0];
        }

        int count = frames.length - start > maxFrames ? maxFrames : frames.length - start;
        int offset = start;

        if (frames.length - start > maxFrames) {
            offset += frames.length - start - maxFrames;
        }

        String[] res = new String[count];

        System.arraycopy(frames, offset, res, 0, res.length);

        return res;
    }

    /**
     * Converts a position to pixel offsets from the image's top-left corner. The text's first line
     * is read as degrees per pixel, the fifth as the top-left longitude and the sixth as the
     * top-left latitude. For example, with 0.01 per pixel, a top-left latitude of 40.0 and a
     * position at 39.5 give 0.5 / 0.01 = 50 pixels. The result is {latitude pixels, longitude
     * pixels}, or null when the text is missing, has fewer than six lines or fails to parse.
     */
    private int[] toMarkerPixels(double myLatitude, double myLongitude, String gfw) {
        if (gfw == null) {
            return null;
        }
        String[] lines = gfw.split("\n");
        double horiz, topleftlon, topleftlat;

        if (lines.length < 6) return null;

        try {
            horiz = Double.parseDouble(lines[0]);
            topleftlat = Double.parseDouble(lines[5]);
            topleftlon = Double.parseDouble(lines[4]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }

        double latdiff = Math.abs(topleftlat - myLatitude);
        double lonDiff = Math.abs(topleftlon - myLongitude);
        int latPixels = (int) Math.round(latdiff / horiz);
        int lonPixels = (int) Math.round(lonDiff / horiz);

        int[] res = new int[2];

        res[0] = latPixels;
        res[1] = lonPixels;

        return res;
    }

    /**
     * Reads properties.radarStation from the JSON. A four-letter ID starting with K or P loses its
     * first letter, so "KABC" becomes "ABC". If parsing fails, it takes the nearest entry from the
     * bundled station list, searching from a point shifted by +3 latitude and -3 longitude with a
     * limit of 100. It returns "noStationID" when nothing is found.
     */
    private String resolveStationId(String jsonStr) {
        try {
            JSONObject response = new JSONObject(jsonStr);
            JSONObject properties = response.getJSONObject("properties");
            String station = properties.getString("radarStation");

            if (station.length() == 4 && (station.startsWith("K") || station.startsWith("P"))) {
                return station.substring(1);
            }

            return station;
        } catch (Exception e) {
            e.printStackTrace();

            // fall back to the nearest known radar station
            WeatherStations stations = new WeatherStations("radarstations");
            stations.load(context);
            Station station = stations.findNearest(GeoLocator.createLocation(location.getLatitude() + 3, location.getLongitude() - 3), 100);

            if (station != null) {
                return station.getId();
            }
        }

        return "noStationID";
    }

    /**
     * Joins the pieces after the first and second underscores of the URL with a "T" and appends
     * "00". This value names both the drawable frame and its disk cache file.
     */
    private String parseTimestamp(String frameUrl) {
        String[] parts = frameUrl.split("_");
        return parts[1] + "T" + parts[2] + "00";
    }

    private int indexOfFrame(String[] frames, String url) {
        if (frames == null) {
            return -1;
        }

        for (int i=0; i<frames.length; i++) {
            if (frames[i].equals(url)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Fetches the listing on a fresh thread, retrying on another new thread up to three times in
     * total before posting the finished callback.
     */
    private void refreshFrameList() {
        listRetries = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    idle = true;
                    return ;
                }

                frames = fetchFrameUrls();

                if (frames == null) {
                    listRetries++;
                    if (listRetries >= 3) {
                        idle = true;
                        if (handler != null) {
                            handler.post(finishedCallback);
                        }
                        return;
                    }
                    new Thread(this).start();
                    return ;
                }

                // trimIndex points just past the newest frame already seen, so only newer frames
                // get downloaded. It stays 0 when there is no earlier listing.
                int trimIndex = 0;
                if (previousFrames != null && previousFrames.length > 0) {
                    trimIndex = indexOfFrame(frames, previousFrames[previousFrames.length-1]);
                    trimIndex++;
                }
                // If neither the last nor the second-to-last known frame appears in the new
                // listing, the listing is treated as stale and nothing is downloaded.
                // previousFrames is kept, so the next refresh compares against the same frames.
                if (previousFrames != null && trimIndex <= 0 && (previousFrames.length <= 1 || indexOfFrame(frames, previousFrames[previousFrames.length-2]) < 0)) {
                    frames = new String[0];
                    Log.d("RadarLoader", "NOAA gave old update, ignoring");
                } else {
                    backupFrames = previousFrames;
                    previousFrames = frames;
                    frames = trimFrames(previousFrames, trimIndex, maxFrames);
                }

                // Resets the resume point, since loadFrames continues from the current frameIndex.
                frameIndex = 0;
                failedCount = 0;

                loadFrames();
            }
        }).start();
    }

    /**
     * Downloads frames starting at frameIndex. A load() that finds processing still true calls
     * this directly, so an interrupted pass resumes where it stopped. When the currentRadarOnly
     * preference is set, it clears the frames instead and shows only the newest image.
     */
    private void loadFrames() {
        processing = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    idle = true;
                    return ;
                }

                if (!prefs.getBoolean("currentRadarOnly", false)) {
                    drawable.beginFrames();

                    if (cancelled || frames == null) {
                        idle = true;
                        return ;
                    }

                    int targetCount = frames.length;  //hold onto the size so if the frames array gets changed during processing, it won't mess up for loop counters

                    for (; frameIndex < targetCount; frameIndex++) {
                        Log.d("RadarLoader", "Processing Image:" + frameIndex + " of " + (targetCount - 1));

                        if (cancelled || frames == null || targetCount != frames.length) {
                            idle = true;
                            return ;
                        }

                        // Parsed before the download, because it is needed as both the cache file
                        // name and the frame label.
                        String timeStamp = parseTimestamp(frames[frameIndex]);

                        Bitmap bitmap = BitmapCache.downloadBitmap(frames[frameIndex]);

                        if (cancelled) {
                            idle = true;
                            return;
                        }
                        BitmapCache.saveBitmap(bitmap, "radarCache_" + timeStamp, context);

                        if (cancelled) {
                            idle = true;
                            return ;
                        }

                        boolean success = drawable.addFrame(bitmap, timeStamp);

                        if (!success) {
                            failedCount++;
                        }

                        Log.d("RadarLoader", "Image " + frameIndex + " loaded: " + success);

                        // When the only new frame fails, the listing is rolled back so that the
                        // next refresh asks again for frames after the older listing.
                        if (targetCount == 1 && !success) {
                            previousFrames = backupFrames;
                            Log.d("RadarLoader", "NOAA gave new image too early, reseting from backup");
                        }
                    }
                } else {
                    drawable.clearFrames();
                    previousFrames = null;
                }

                // With no animation frames available, it falls back to the single newest image,
                // cached as "radarCache_newest".
                if (drawable != null && drawable.getFrameCount() == 0) {
                    Bitmap newestBitmap = BitmapCache.fetchCachedBitmap(baseUrl + stationId + imageSuffix, "radarCache_newest", context);

                    if (cancelled) {
                        idle = true;
                        return ;
                    }

                    drawable.setNewestImage(newestBitmap);
                }

                processing = false;

                if (handler != null) {
                    handler.post(finishedCallback);
                }
                idle = true;

                Log.d("RadarLoader", "All Images Loaded - " + (frameIndex - failedCount));

                // Called after idle is already true, so a queued load can start while overlays are
                // still downloading.
                loadOverlays(false);
            }
        }).start();
    }

    /**
     * Fetches each overlay that the drawable lacks (or all of them when force is set), caching
     * each under a fixed name that restoreFromDisk reads back. cancelled is checked before each
     * overlay.
     */
    private void loadOverlays(final boolean force) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!cancelled && drawable != null && (force || !drawable.hasTopoOverlay())) {
                    Bitmap topo = BitmapCache.fetchCachedJpeg("https://radar.weather.gov/ridge/Overlays/Topo/Short/" + stationId +  "_Topo_Short.jpg", "radarCache_topo", context, true);
                    drawable.setTopoOverlay(topo);
                }

                if (!cancelled && drawable != null && (force || !drawable.hasCountyOverlay())) {
                    Bitmap county = BitmapCache.fetchCachedBitmap("https://radar.weather.gov/ridge/Overlays/County/Short/" + stationId +  "_County_Short.gif", "radarCache_county", context);
                    drawable.setCountyOverlay(county);
                }

                if (!cancelled && drawable != null && (force || !drawable.hasHighwaysOverlay())) {
                    Bitmap highways = BitmapCache.fetchCachedBitmap("https://radar.weather.gov/ridge/Overlays/Highways/Short/" + stationId +  "_Highways_Short.gif", "radarCache_highways", context);
                    drawable.setHighwaysOverlay(highways);
                }

                if (!cancelled && drawable != null && (force || !drawable.hasCitiesOverlay())) {
                    Bitmap cities = BitmapCache.fetchCachedBitmap("https://radar.weather.gov/ridge/Overlays/Cities/Short/" + stationId +  "_City_Short.gif", "radarCache_cities", context);
                    drawable.setCitiesOverlay(cities);
                }

                if (!cancelled && drawable != null) {
                    drawable.updateOverlays();
                }
            }
        }).start();
    }

    /**
     * Looks up the location's station data under its LocationKey, using the cached content when
     * present and fetching it otherwise. On success, it records stationKey and posts load() again.
     * This second pass passes the station check and goes on to download frames.
     */
    private void lookupStation() {
        idle = false;

        final String key = LocationKey.forLocation(location);

        Runnable lookupRunnable = new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    idle = true;
                    return ;
                }
                String response = fileContainer.getContent(key);

                stationId = resolveStationId(response);
                Log.d("RadarLoader", "Radar Station ID: " + stationId);
                idle = true;
                if (stationId != null && !stationId.equals("noStationID")) {
                    stationKey = key;
                    handler.post(loadRunnable);
                } else if (handler != null) {
                    handler.post(finishedCallback);
                }
            }
        };

        if (fileContainer.hasContent(key)) {
            handler.post(lookupRunnable);
        } else {
            fileContainer.fetch(key, lookupRunnable);
        }
    }

    /**
     * Polls idle every 100 ms on a background thread, then posts load() on the handler. The loop
     * has no timeout and ignores cancellation.
     */
    private void waitForLoad() {
        waitingThreads++;

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!idle) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                waitingThreads--;
                handler.post(loadRunnable);
            }
        }).start();
    }

    /**
     * Attaches the loader to a context, the drawable it fills and the handler used for callbacks.
     */
    public void attach(Context context, RadarDrawable drawable, Handler handler, Runnable callback) {
        this.context = context;
        this.drawable = drawable;
        this.handler = handler;
        this.finishedCallback = callback;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        idle = true;
    }
    public void detach() {
        context = null;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public Location getLocation() {
        return location;
    }

    public String getStationId() {
        return stationId;
    }

    public String getInfo() {
        return info != null ? info : "No info available";
    }

    public int getFrameCount() {
        return frames == null ? 0 : frames.length;
    }

    public boolean isIdle() {
        return idle;
    }

    public boolean isProcessing() {
        return processing;
    }

    public void fetchStationInfo(final String stationId, final Runnable callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                info = BitmapCache.downloadString("http://radar2pub.bldr.ncep.noaa.gov/site/k" + stationId.toLowerCase() + ".html");

                if (info != null) {
                    info = info.replaceAll("</td></tr>", "</td></tr><br>");
                    info = Html.fromHtml(info).toString();
                }

                if (handler != null) {
                    handler.post(callback);
                }
            }
        }).start();
    }

    /**
     * Repopulates the drawable's existing frames and overlays from the disk cache, using the same
     * names the loaders wrote. No network access is involved, so the frame list must already be in
     * the drawable.
     */
    public void restoreFromDisk(Context context) {
        stopwatch.start();

        LinkedList<RadarDrawable.Frame> frames = drawable.getFrames();

        for (int i=0; i<frames.size(); i++) {
            Bitmap bitmap = BitmapCache.readCachedBitmap("radarCache_" + frames.get(i).getTimestamp(), context);
            frames.get(i).setBitmap(bitmap);
        }

        drawable.setNewestImage(BitmapCache.readCachedBitmap("radarCache_newest", context));
        drawable.setTopoOverlay(BitmapCache.readCachedJpeg("radarCache_topo", context, true));
        drawable.setCountyOverlay(BitmapCache.readCachedBitmap("radarCache_county", context));
        drawable.setCitiesOverlay(BitmapCache.readCachedBitmap("radarCache_cities", context));
        drawable.setHighwaysOverlay(BitmapCache.readCachedBitmap("radarCache_highways", context));
        drawable.updateOverlays();

        Log.d("RadarLoader", "Time reading from disk: " + stopwatch.elapsed());
    }

    /**
     * Clears the station and frame history, so the next load() does a fresh lookup and treats the
     * next listing as having no earlier frames.
     */
    public void reset() {
        fileContainer = null;
        drawable.reset();
        previousFrames = null;
        stationId = null;
        info = null;
        processing = false;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * A call while busy is deferred to a single waiter thread, and further calls are dropped.
     * Otherwise the order is: rebuild URLs, obtain a fileContainer (the application's if a context
     * is attached, else a new one on the handler), resolve the station if needed, then start the
     * overlay, marker and frame loads.
     */
    public void load() {
        if (!idle) {
            if (waitingThreads == 0) {
                waitForLoad();
            } else {
                Log.d("RadarLoader", "Thread already waiting");
            }
            return;
        }

        cancelled = false;
        idle = false;

        baseUrl = "https://radar.weather.gov/ridge/RadarImg/" + radarProduct + "/";
        imageSuffix = "_" + radarProduct + "_0.gif";
        gfwSuffix = "_" + radarProduct + "_0.gfw";

        // The cast assumes the attached context is the WeatherApp application object.
        if (fileContainer == null && context != null) {
            fileContainer = ((WeatherApp) context).getFileContainer();
        }

        if (fileContainer == null) {
            fileContainer = new FileContainer(handler);
        }

        final String locationKey = LocationKey.forLocation(location);

        // Without a station ID, or without cached lookup data for a location whose station has
        // not been resolved, a lookup runs first and posts load() again once it finishes.
        if (stationId == null || !(locationKey.equals(stationKey) || fileContainer.hasContent(locationKey))) {
            lookupStation();
            return;
        } else {
            loadOverlays(false);
        }

        if (cancelled) return ;

        if (prefs != null && prefs.getBoolean("showRadarMarker", true)) {
            gfwRetries = 0;
            fileContainer.fetchUrl(baseUrl + stationId + gfwSuffix, markerRunnable, true);
        } else if (drawable != null) {
            drawable.setMarkerPixels(0,0);
        }

        if (cancelled) return;

        // processing still true means an earlier frame pass was interrupted, so it resumes instead
        // of fetching a new listing.
        if (processing || (prefs != null && prefs.getBoolean("currentRadarOnly", false))) {
            loadFrames();
        } else {
            refreshFrameList();
        }
    }

    /**
     * Only sets a flag. Running threads see it at their next check and return, setting idle to
     * true.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match RadarLoader(Parcel). Booleans are written as strings, and context,
     * drawable, handler and prefs are not written, so a restored loader needs attach() again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(maxFrames);
        dest.writeString(stationId);
        dest.writeParcelable(location, flags);
        dest.writeStringArray(previousFrames);
        dest.writeStringArray(frames);
        dest.writeStringArray(backupFrames);
        dest.writeInt(frameIndex);
        dest.writeInt(failedCount);
        dest.writeString(Boolean.toString(processing));
        dest.writeString(Boolean.toString(idle));
    }

    public RadarLoader(int maxFrames) {
        this.maxFrames = maxFrames;
    }

    public RadarLoader(Parcel in) {
        maxFrames = in.readInt();
        stationId = in.readString();
        location = in.readParcelable(RadarLoader.class.getClassLoader());
        previousFrames = in.createStringArray();
        frames = in.createStringArray();
        backupFrames = in.createStringArray();
        frameIndex = in.readInt();
        failedCount = in.readInt();
        processing = Boolean.valueOf(in.readString());
        idle = Boolean.valueOf(in.readString());
    }

    public static final Creator<RadarLoader> CREATOR = new Creator<RadarLoader>() {
        @Override
        public RadarLoader createFromParcel(Parcel in) {
            return new RadarLoader(in);
        }

        @Override
        public RadarLoader[] newArray(int size) {
            return new RadarLoader[size];
        }
    };
}
