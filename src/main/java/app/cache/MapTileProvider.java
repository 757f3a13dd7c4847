/*
 * Supplies Google Maps tiles. A subclass builds each tile URL; the bitmap is fetched through
 * IOManager, faded by the opacity seek bar and returned as PNG bytes. getTile calls loadTile,
 * which checks a shared LRU cache keyed by cacheKey, then fetches directly or through
 * acquirePermitAndFetch when the subclass is rate limited. Static state is shared by every
 * instance: the limiter and counter (built once by the first constructor), the cancel flag, the
 * download counters and rateLimitHit. rateLimitHit stops further downloads until statusUpdater,
 * posted to the UI thread, reports it and clears it once no download is active.
 */
package app.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherApplication;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import analytics.IOManager;
import analytics.RateCounter;
import ratelimit.RateLimiterFactory;
import ratelimit.SmoothRateLimiter;
import ui.DialogActivity;

/**
 * Retrieves map tiles from various sources.
 */
public abstract class MapTileProvider implements TileProvider {

    // Maximum number of requests per second
    public static int maxRequestsPerSecond = 8;
    /**
     * Passed with maxRequestsPerSecond to RateLimiterFactory only when the first provider is
     * constructed; changing either later does not alter the limiter already built.
     */
    public static int burstAllowance = 0;

    /**
     * While logLimiter has counted fewer than this many requests, fetchTile treats a rate-limit
     * signal as false and only logs it.
     */
    public static int falseLimitThreshold = 10;
    /**
     * When true, each granted permit is recorded in logLimiter; it also picks the counter's
     * constructor argument.
     */
    public static boolean limiterEnabled = true;
    /**
     * Number of seconds over which the LOG_LIMITER strategy measures the request rate.
     */
    public static int logLimiterScale = 1;
    /**
     * Picks the waiting strategy in acquirePermitAndFetch; any value other than LOG_LIMITER or
     * SMOOTH_BURSTY_RATE_LIMITER fetches without waiting.
     */
    public static String rateLimiterType = "SMOOTH_BURSTY_RATE_LIMITER";
    /**
     * Only guards writes to tileCache; loadTile reads the cache regardless, so entries stored
     * while enabled are still served after it is turned off.
     */
    public static boolean cacheEnabled = false;

    /**
     * Shared by all providers and built lazily in the constructor under the placeholderBitmap
     * lock.
     */
    public static SmoothRateLimiter rateLimiter;
    /**
     * Feeds the LOG_LIMITER wait, the false-limit check and the beta status line.
     */
    private static RateCounter logLimiter;
    /**
     * Counter summary captured when a limit is detected; statusUpdater reports it and sets it back
     * to null.
     */
    private static String lastLimitDetail;

    // LRU cache for encoded tiles, sized to an eighth of the maximum heap in KB
    public static final LruCache<String, byte[]> tileCache = new LruCache<String, byte[]>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        // Measure tile size as number of KB that the tile bytes use
        @Override
        protected int sizeOf(@NonNull String key, byte[] bitmap) {
            // Tiles under 1024 bytes measure as 0 and don't count toward the limit. With a 512 MB
            // heap the limit is 536870912 / 1024 / 8 = 65536 KB.
            return bitmap.length / 1024;
        }
    };

    // Used to cancel outstanding http requests
    public static volatile boolean cancelled = false;
    /**
     * Counts fetches that got past the rate-limit check, including those whose image was null.
     */
    public static AtomicInteger totalDownloads = new AtomicInteger(0);

    /**
     * Tiles currently inside getTile across all providers; the loading indicator stays on while
     * this is above zero.
     */
    private static final AtomicInteger activeDownloads = new AtomicInteger();

    /**
     * True sends cache misses through acquirePermitAndFetch instead of fetching at once.
     */
    protected abstract boolean isRateLimited();

    /**
     * The callback runs once, after the next tile this provider finishes in getTile, and is then
     * cleared.
     */
    public void setCompletionCallback(Runnable callback) {
        synchronized (this) {
            this.completionCallback = callback;
        }
    }

    private Bitmap applyAlpha(Bitmap bitmap, int alpha) {
        if (bitmap == null) {
            return null;
        }
        // Create a mutable bitmap with the tile dimensions
        Bitmap bitmapWithAlpha = Bitmap.createBitmap(getTileWidth(), getTileHeight(), Bitmap.Config.ARGB_8888);

        // Draw the original bitmap onto the new bitmap with the desired alpha
        Canvas canvas = new Canvas(bitmapWithAlpha);
        // alphaPaint is one static Paint shared by every provider and tile thread, so setting its
        // alpha and drawing must happen under one lock, or another thread could change the alpha
        // in between.
        synchronized (alphaPaint) {
            alphaPaint.setAlpha(alpha); // Set alpha value (0-255)
            canvas.drawBitmap(bitmap, 0, 0, alphaPaint);
        }

        return bitmapWithAlpha;
    }

    private byte[] fetchTile(String url) {
        // IOManager signals a rate-limited response by returning the shared placeholderBitmap, so
        // the check below compares identity, not pixels.
        Bitmap image = IOManager.fetchMapTile(url, isRateLimited());

        if (image == placeholderBitmap) {
            // When few requests have been counted, a limit signal is logged and reported as false;
            // the tile is skipped and rateLimitHit stays clear.
            if (logLimiter.count() < falseLimitThreshold) {
                Log.d("MapTileProvider", "False rate limit error: Log count = " + logLimiter.count() + ", loadingTotal = " + totalDownloads.get() + ", loadingCount = " + activeDownloads.get());
                FirebaseCrashlytics.getInstance().recordException(new IllegalAccessError("False rate limit error: Log count = " + logLimiter.count() + ", loadingTotal = " + totalDownloads.get() + ", loadingCount = " + activeDownloads.get()));
                return null;
            }

            Log.d("MapTileProvider", "getTile: rate limiting detected - " + logLimiter.toString());
            // From here every cache miss in loadTile returns null and getTile answers NO_TILE,
            // until statusUpdater clears the flag.
            rateLimitHit.set(true);
            lastLimitDetail = logLimiter.toString();
            return null;
        }
        totalDownloads.incrementAndGet();
        // Progress 10 gives alpha 255, and 5 gives 1275 / 10 = 127 by integer division; a null
        // image passes through applyAlpha and encodePng as null.
        return encodePng(applyAlpha(image, opacitySeekBar.getProgress() * 255 / 10));
    }

    private byte[] acquirePermitAndFetch(String url) {
        Log.d("MapTileProvider", "getTile: requesting permit");
        // Blocks the calling tile thread until a permit is granted or cancelled is set.
        switch (rateLimiterType) {
            case "LOG_LIMITER":
                // Polls with a random sleep of 0 to 1 s so that waiting threads don't all retry
                // together; an interrupt is only printed and the wait goes on.
                while (!cancelled && logLimiter.rateOverSeconds(logLimiterScale) > maxRequestsPerSecond) {
                    waitingCount.incrementAndGet();
                    try {
                        Thread.sleep((long) (Math.random() * 1000)); // sleep between 0-1000 ms
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    waitingCount.decrementAndGet();
                }
                break;
            case "SMOOTH_BURSTY_RATE_LIMITER":
                boolean acquired = false;
                while (!cancelled && !acquired) {
                    waitingCount.incrementAndGet();
                    // Each try waits up to 5 s for a permit, then pauses 1 s before retrying, so
                    // cancelled is checked again at least every 6 s.
                    acquired = rateLimiter.tryAcquire(5, TimeUnit.SECONDS);
                    if (!acquired) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                    waitingCount.decrementAndGet();
                }
                break;
        }
        // Needed after both loops, since either one ends on cancel without a permit.
        if (cancelled) {
            Log.d("MapTileProvider", "downloadImage: CANCELED");
            return null;
        }
        Log.d("MapTileProvider", "getTile: permit granted");
        // The request is recorded before the fetch, so the counted rate covers requests started,
        // not completed.
        if (limiterEnabled) {
            logLimiter.record(true);
        }
        return fetchTile(url);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Log.d("getTile", "Getting tile " + x + ", " + y + ", " + zoom + ", " + timeParam + ", " + getTileWidth() + "x" + getTileHeight() );
        // The count goes up before the post so that statusUpdater turns the loading indicator on;
        // the post after the decrement lets it turn off when the last tile ends.
        activeDownloads.getAndIncrement();
        opacitySeekBar.post(statusUpdater);
        byte[] tileBytes = loadTile(buildTileUrl(x, y, zoom, timeParam));
        activeDownloads.getAndDecrement();
        opacitySeekBar.post(statusUpdater);
        finished = true;
        lastTileEmpty = tileBytes == null;
        // Taking and clearing the callback under the lock lets only one tile thread run it, and it
        // runs outside the lock.
        Runnable callback;
        synchronized (this) {
            callback = completionCallback;
            completionCallback = null;
        }
        if (callback != null) {
            callback.run();
        }
        // Checked after loading, so bytes already fetched are dropped if a cancel or a limit
        // happened meanwhile.
        if (cancelled || rateLimitHit.get()) {
            return TileProvider.NO_TILE; // cancel by returning NO_TILE
        }
        // Returns null rather than NO_TILE when nothing loaded for another reason, such as a null
        // URL or a failed fetch.
        return tileBytes == null ? null : new Tile(getTileWidth(), getTileHeight(), tileBytes);
    }

    public boolean isFinished() {
        return finished;
    }

    private byte[] encodePng(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Build the uri to handle downloading a tile with the specified (x,y) coordinates and zoom level.
     */
    protected abstract String buildTileUrl(int x, int y, int zoom, String time);

    public int getTileWidth() {
        return 256;
    }

    public int getTileHeight() {
        return 256;
    }

    /**
     * With a time parameter the URL is the key. Without one, the shown query-style URLs end in
     * System.currentTimeMillis(); dropping the last 6 digits makes the key change only every
     * 1,000,000 ms, about 16.7 minutes. A URL without '?' gets no key and is not cached.
     */
    private String cacheKey(String url) {
        if (timeParam != null) {
            return url;
        }
        if (!url.contains("?") || url.length() <= 6) {
            return null;
        }
        return url.substring(0, url.length() - 6);
    }

    /**
     * A cache hit is served even while limited; a miss returns null while rateLimitHit is set,
     * otherwise it fetches and caches the result if allowed.
     */
    private byte[] loadTile(String url) {
        // Check cache
        if (url == null) {
            return null;
        }
        String key = cacheKey(url);
        byte[] cachedBytes = key == null ? null : tileCache.get(key);
        if (cachedBytes == null) {
            if (rateLimitHit.get()) {
                return null;
            }
            byte[] result = isRateLimited() ? acquirePermitAndFetch(url) : fetchTile(url);
            if (cacheEnabled && key != null && result != null) {
                tileCache.put(key, result);
            }
            return result;
        } else {
            Log.d("MapTileProvider", "tileCache: " + key);
            return cachedBytes;
        }
    }

    private final Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread through post and reads counters that tile threads change;
            // setLoading is called only when the state differs.
            boolean enabled = activeDownloads.get() > 0;
            if (activity.isLoading("maps") != enabled) {
                activity.setLoading("maps", enabled);
            }

            if (statusView != null) {
                statusView.setText(String.format(Locale.US, "Downloading: %s / %s / %s   RPS: %.1f/s, %.1f/s, %.1f/m", waitingCount.get(), activeDownloads.get(), totalDownloads.get(), logLimiter.currentRate(), logLimiter.maxRate(), logLimiter.rateOverSeconds(60)));
            }
            // getAndSet clears the flag in the same step, so the message shows once per episode
            // and only after every active download has ended; clearing it also lets loadTile fetch
            // again.
            if (!enabled && rateLimitHit.getAndSet(false)) {
                activity.showMessage("Rate Limit Exceeded", "NOAA servers are temporarily blocking requests and you will have to wait a little while before you can view further images.\n\nThe app tries to avoid this by limiting how fast it downloads images but it appears to have exceeded the limit or the limit has been reduced.\n\nYou can switch to Mesonet image type in the tab options for now since Mesonet doesn't have this limit, and also disable the hazard layers.", 1);
                Log.d("MapTileProvider", "Rate Limit Exceeded: " + lastLimitDetail);
                FirebaseCrashlytics.getInstance().recordException(new SecurityException("Rate Limit Exceeded: " + lastLimitDetail));
                lastLimitDetail = null;
            }
        }
    };
    private boolean finished = false;
    private final DialogActivity activity;
    private final SeekBar opacitySeekBar;
    private boolean lastTileEmpty = false;
    private TextView statusView;
    private Runnable completionCallback;
    /**
     * A 1x1 sentinel that IOManager returns on a rate limit; it is also the lock that keeps the
     * constructor's static setup from running twice at once.
     */
    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /**
     * Threads currently waiting for a permit in acquirePermitAndFetch.
     */
    private static final AtomicInteger waitingCount = new AtomicInteger();

    /**
     * Passed to buildTileUrl as given; whether it is null decides how cacheKey builds keys.
     */
    private String timeParam;

    /**
     * Shared by all providers, so a limit hit on one stops downloads on all of them.
     */
    private static AtomicBoolean rateLimitHit = new AtomicBoolean(false);

    public abstract void setLayer(String layer);

    public abstract String[] getLayerNames();

    public abstract int getLegendResId();

    public abstract boolean supportsAnimation();

    public int getMaxZoom() {
        return -1;
    }

    /**
     * A larger legend that a tap on the small one shows, or -1 when the layer has none.
     */
    public int getExpandedLegendResource() {
        return -1;
    }

    public boolean hasExpandedLegend() {
        return getExpandedLegendResource() != -1;
    }

    /**
     * A wide legend is placed below the my-location button instead of beside it.
     */
    public boolean isWideLegend() {
        return false;
    }

    MapTileProvider(String timeParam, SeekBar opacitySeekBar, DialogActivity activity) {
        super();
        synchronized (placeholderBitmap) {
            // A non-positive rate is reported and replaced with 8 before the limiter is built from
            // it.
            if (maxRequestsPerSecond <= 0) {
                FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException("MAX_REQUESTS_PER_SECOND was " + maxRequestsPerSecond + ", but must be positive"));
                maxRequestsPerSecond = 8;
            }
            // Built once for the process from the static settings at that moment; later providers
            // reuse it.
            if (rateLimiter == null) {
                rateLimiter = RateLimiterFactory.create(maxRequestsPerSecond, burstAllowance);
            }
            if (logLimiter == null) {
                // The counter's argument depends on build and settings; with LOG_LIMITER and the
                // limiter disabled it is maxRequestsPerSecond * logLimiterScale * 2, which is 8 *
                // 1 * 2 = 16 with the defaults.
                if (WeatherApplication.isBeta) {
                    logLimiter = new RateCounter(10000); // track all downloads - don't let this make a difference
                } else if (limiterEnabled) {
                    logLimiter = new RateCounter(1000);
                } else {
                    if (rateLimiterType.equals("LOG_LIMITER")) {
                        int maxRequestsPerSecondScaled = (maxRequestsPerSecond * logLimiterScale * 2);
                        logLimiter = new RateCounter(maxRequestsPerSecondScaled); // don't let this make a difference, rely on the rateLimiter
                    } else {
                        logLimiter = new RateCounter(10);
                    }
                }
            }
        }
        this.timeParam = timeParam;
        this.opacitySeekBar = opacitySeekBar;
        this.activity = activity;
        // In beta builds the status view must exist in the seek bar's root view; it is made
        // visible here and filled by statusUpdater.
        if (WeatherApplication.isBeta) {
            statusView = opacitySeekBar.getRootView().findViewById(R.id.tileDownloadStatus);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isOpaque() {
        return true;
    }

    /**
     * NowCoastHazardProvider overrides this to return true.
     */
    public boolean isOverlay() {
        return false;
    }

    private static final Paint alphaPaint = new Paint();
}
