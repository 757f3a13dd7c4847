/*
 * Loads and composes weather condition icons as bitmaps from bundled assets, deriving asset paths
 * from an icon URL. Each instance holds a source URL and produces its bitmap on demand through
 * ensureLoaded, loadAsync or loadIntoViews, which all run loadImage. URLs with an "/icons/" path,
 * a day or night segment and one or two comma-labelled codes are built by buildSimpleIcon or
 * buildDualIcon. Plain file URLs and DualImage.php queries go to buildIconFromUrl or
 * buildDualImageFromQuery. Any failure falls back to a network fetch and then the placeholder. The
 * overlays, scratch bitmaps, output pool and iconSize are static, set by initResources, which
 * every load entry point calls first.
 */
package com.solriria.weatherhere.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.solriria.weatherhere.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.ElapsedTimer;
import analytics.IOManager;

import app.util.WeatherTextUtils;

/**
 * Only source, bitmap and the loading flag belong to an instance; everything decoded from assets
 * is static and shared by all icons.
 */
public class Icon implements Parcelable {

    /**
     * Every bitmap this class allocates uses this config, including pool entries and the badged
     * copy in withWarningBadge.
     */
    private static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
    /**
     * Only read through substring in buildResourcePath, which cuts off the leading "icons/" to get
     * the "land/" or "marine/" folder.
     */
    private static final String LAND_RESOURCE_PATH = "icons/land/";
    private static final String MARINE_RESOURCE_PATH = "icons/marine/";
    private static final String DAY_PATH_SEGMENT = "/day/";
    private static final String NIGHT_PATH_SEGMENT = "/night/";
    private static final String ICON_PATH_SEGMENT = "/icons/";
    private static final String QUERY_MARKER = "?";
    private static final String PNG_EXT = ".png";
    private static final String COMMA = ",";
    /**
     * getTens checks HUNDRED_SUFFIX first because "100.png" also ends with "0.png" and would
     * otherwise yield "00".
     */
    private static final String TEN_SUFFIX = "0.png";
    private static final String HUNDRED_SUFFIX = "100.png";
    /**
     * Number of output bitmaps initResources preallocates when pooling is enabled. Nothing in this
     * class puts a bitmap back, so once all 14 are taken each build allocates a new one.
     */
    private static final int MAX_POOL_SIZE = 14;
    /**
     * Shared by every instance; isPlaceholder compares against this exact reference.
     */
    private static Bitmap placeholder;
    private static Bitmap warningBitmap;
    /**
     * Taken from the divider overlay's height and used as width and height of every composed icon.
     * It stays 0 until initResources runs, and Bitmap.createBitmap rejects a 0 size, so builders
     * need initResources first.
     */
    private static int iconSize;
    private static Bitmap bannerOverlay, arrowOverlay, divOverlay;
    /**
     * Scratch decode targets reused across calls. Each builder copies them onto a separate output
     * bitmap, so a returned icon never aliases them. This shared use is why the builders are
     * synchronized.
     */
    private static Bitmap cachedImage, primaryLayer, secondaryLayer, rightOverlay, leftOverlay, digitOverlay;
    private static Vector<Bitmap> bitmapPool;
    private static boolean poolEnabled;
    /**
     * Keyed by primary file name such as "ra.png"; composeIcon divides iconSize by the value to
     * get a horizontal shift for the left half of a dual icon.
     */
    private static final Map<String, Integer> iconOffsets = buildOffsetMap();
    /**
     * Codes with only a day image; buildResourcePath uses the day folder for them even when the
     * URL is a night URL.
     */
    private static final String[] dayOnlyKeys = {"cold", "haze", "hot", "ts_hurr_warn", "ts_warn", "ts_watch"};

    /**
     * Pairs of code and description, each day code listed before its "n"-prefixed night twin, so
     * codeForDescription returns the day code for a shared description.
     */
    private static final String[][] conditionCodes = {
            {"skc", "Fair"},                                                                              {"nskc", "Fair"},
            {"few", "A Few Clouds"},                                                                      {"nfew", "A Few Clouds"},
            {"sct", "Partly Cloudy"},                                                                     {"nsct", "Partly Cloudy"},
            {"bkn", "Mostly Cloudy"},                                                                     {"nbkn", "Mostly Cloudy"},
            {"ovc", "Overcast"},                                                                          {"novc", "Overcast"},
            {"sn", "Snow"},                                                                               {"nsn", "Snow"},
            {"ra_sn", "Rain Snow"},                                                                       {"nra_sn", "Rain Snow"},
            {"raip", "Rain / Ice Pellets"},                                                               {"nraip", "Rain / Ice Pellets"},
            {"fzra", "Freezing Rain"},                                                                    {"nfzra", "Freezing Rain"},
            {"ra_fzra", "Freezing Rain / Rain"},                                                          {"nra_fzra", "Freezing Rain / Rain"},
            {"fzra_sn", "Freezing Rain / Snow"},                                                          {"nfzra_sn", "Freezing Rain / Snow"},
            {"ip", "Ice Pellets"},                                                                        {"nip", "Ice Pellets"},
            {"snip", "Snow / Ice Pellets"},                                                               {"nsnip", "Snow / Ice Pellets"},
            {"minus_ra", "Light Rain"},
            {"ra", "Rain"},                                                                               {"nra", "Rain"},
            {"shra", "Rain Showers"},                                                                     {"nshra", "Rain Showers"},
            {"hi_shwrs", "Showers in Vicinity"},                                                          {"hi_nshwrs", "Showers in Vicinity"},
            {"tsra", "Thunderstorm"},                                                                     {"ntsra", "Thunderstorm"},
            {"hi_tsra", "Thunderstorm in Vicinity"},                                                      {"hi_ntsra", "Thunderstorm in Vicinity"},
            {"scttsra", "Scattered Thunderstorms"},                                                       {"nscttsra", "Scattered Thunderstorms"},
            {"fc", "Funnel Cloud"},                                                                       {"nfc", "Funnel Cloud"},
            {"tor", "Tornado"},                                                                           {"ntor", "Tornado"},
            {"hur_warn", "Hurricane Warning"},
            {"hur_watch", "Hurricane Watch"},
            {"ts_warn", "Tropical Storm Warning"},
            {"ts_watch", "Tropical Storm Watch"},
            {"ts_nowarn", "Tropical Storm Conditions presently exist w/Hurricane Warning in effect"},
            {"wind_skc", "Windy"},                                                                        {"nwind_skc", "Windy"},
            {"wind_few", "A Few Clouds and Windy"},                                                       {"nwind_few", "A Few Clouds and Windy"},
            {"wind_sct", "Partly Cloudy and Windy"},                                                      {"nwind_sct", "Partly Cloudy and Windy"},
            {"wind_bkn", "Mostly Cloudy and Windy"},                                                      {"nwind_bkn", "Mostly Cloudy and Windy"},
            {"wind_ovc", "Overcast and Windy"},                                                           {"nwind_ovc", "Overcast and Windy"},
            {"du", "Dust"},                                                                               {"ndu", "Dust"},
            {"fu", "Smoke"},                                                                              {"nfu", "Smoke"},
            {"hz", "Haze"},
            {"hot", "Hot"},
            {"cold", "Cold"},                                                                             {"ncold", "Cold"},
            {"blizzard", "Blizzard"},                                                                     {"nblizzard", "Blizzard"},
            {"fg", "Fog/Mist"},                                                                           {"nfg", "Fog/Mist"}
    };

    /**
     * Suffix-to-summary table for getSummary, which takes the first suffix that matches. Compound
     * keys such as "rain_snow" and "wind_skc" come before the shorter keys they end with.
     */
    private static final String[][] summaryCodes = {
            {"wind_skc", "Fair/clear and windy"},
            {"wind_few", "A few clouds and windy"},
            {"wind_sct", "Partly cloudy and windy"},
            {"wind_bkn", "Mostly cloudy and windy"},
            {"wind_ovc", "Overcast and windy"},
            {"rain_snow", "Rain/snow"},
            {"snow", "Snow"},
            {"rain_sleet", "Rain/sleet"},
            {"snow_sleet", "Snow/sleet"},
            {"rain_fzra", "Rain/freezing rain"},
            {"fzra", "Freezing Rain"},
            {"sleet", "Sleet"},
            {"rain", "Rain"},
            {"rain_showers", "Rain showers (high cloud cover)"},
            {"rain_showers_hi", "Rain showers (low cloud cover)"},
            {"tsra", "Thunderstorm (high cloud cover)"},
            {"tsra_sct", "Thunderstorm (medium cloud cover)"},
            {"tsra_hi", "Thunderstorm (low cloud cover)"},
            {"skc", "Fair/clear"},
            {"few", "A few clouds"},
            {"sct", "Partly cloudy"},
            {"bkn", "Mostly cloudy"},
            {"ovc", "Overcast"},
            {"tornado", "Tornado"},
            {"hur_warn", "Hurricane warning"},
            {"hur_watch", "Hurricane watch"},
            {"ts_warn", "Tropical storm warning"},
            {"ts_watch", "Tropical storm watch"},
            {"ts_hurr_warn", "Tropical storm with hurricane warning in effect"},
            {"dust", "Dust"},
            {"smoke", "Smoke"},
            {"haze", "Haze"},
            {"hot", "Hot"},
            {"cold", "Cold"},
            {"blizzard", "Blizzard"},
            {"fog", "Fog/mist"},
    };

    private String source;
    private Bitmap bitmap;
    /**
     * Set while a load is in flight so that only one load runs per instance; compareAndSet in the
     * load methods claims it.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    public Icon() {
    }

    /**
     * Only source is restored; the bitmap must be loaded again after unparcelling.
     */
    public Icon(Parcel in) {
        source = in.readString();
    }

    /**
     * Lazily decodes the shared placeholder; the same object initResources would decode.
     */
    public static Bitmap getPlaceholder(Context context) {
        if (placeholder == null) {
            placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_na);
        }
        return placeholder;
    }

    /**
     * Returns the text after the first comma, trimmed, or null when there is no comma or nothing
     * follows it. For example "tsra,60" gives "60" and "tsra," gives null.
     */
    public static String getLabel(String iconUrl) {
        if (!hasLabel(iconUrl))
            return null;
        else {
            String label = iconUrl.substring(iconUrl.indexOf(COMMA) + 1).trim();
            return label.equals("") ? null : label;
        }
    }

    /**
     * Extracts the percentage label glued to a file name. For example "ra60.png" has length 8, its
     * char at index 2 is '6', so the result is "60". "ra100.png" gives "100", and a name not
     * ending in "0.png" gives null.
     */
    private static String getTens(String path) {
        if (path.endsWith(HUNDRED_SUFFIX)) {
            return "100";
        } else if (path.endsWith(TEN_SUFFIX)) {
            return "" + path.charAt(path.length() - 6) + "0";
        }
        return null;
    }

    /**
     * Absolute difference of two numeric labels, or -1 when either is missing or not an integer.
     * Callers compare against 30, so -1 never marks a spread.
     */
    private static int parsedDifference(String a, String b) {
        if (a == null || b == null)
            return -1;
        else
            try {
                return Math.abs(Integer.parseInt(a) - Integer.parseInt(b));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return -1;
            }
    }

    /**
     * Builds a single-condition icon from an "/icons/" URL. The code after the day or night
     * segment, minus any label, selects the asset; for example "…/day/ra,40" decodes
     * "icons/land/day/ra.png" and adds a right-hand "40" banner. Returns null when the asset
     * cannot be decoded.
     */
    public static synchronized Bitmap buildSimpleIcon(String sourceText, Context context) {
        String extracted = extractPath(sourceText);
        String rawCode = stripLabel(extracted);
        String label = getLabel(extracted);

        Bitmap output = null;

        if (bitmapPool != null && !bitmapPool.isEmpty()) {
            // use a previously allocated bitmap
            output = bitmapPool.remove(0);
        } else {
            output = Bitmap.createBitmap(iconSize, iconSize, bitmapConfig);
        }

        // Decodes into the shared cachedImage buffer and keeps the returned reference as the new
        // buffer for the next call.
        cachedImage = IOManager.decodeAssetBitmapReuse(cachedImage, buildResourcePath(sourceText, rawCode), context);

        if (cachedImage == null) {
            return null;
        }

        Canvas canvas = new Canvas(output);
        Matrix emptyMatrix = new Matrix();

        // Copying onto output keeps the returned bitmap independent of cachedImage, which the next
        // call overwrites.
        canvas.drawBitmap(cachedImage, emptyMatrix, null);

        // drawSideOverlay can return null on failure, so a labelled icon can come back null even
        // though the base image decoded.
        return label != null ? drawSideOverlay(output, label, context) : output;
    }

    /**
     * Builds an icon from a plain image URL using only the last path segment. For example
     * "…/nra60.jpg" becomes "nra60.png", getTens gives "60", stripSuffix gives "nra.png",
     * toLandPath maps that to "icons/land/night/rain.png", and a "60" banner is drawn on it.
     */
    public static synchronized Bitmap buildIconFromUrl(String sourceText, Context context) {
        String icon = sourceText.substring(sourceText.lastIndexOf("/") + 1);

        // Assets are PNG only, so a ".jpg" name is renamed and a name with no ".png" gets one
        // appended.
        if (icon.endsWith("jpg")) icon = icon.substring(0, icon.length() - 3) + "png";
        else if (!icon.endsWith(PNG_EXT)) icon = icon + PNG_EXT;

        String tensDigit = getTens(icon);
        // The label must come off before toLandPath, whose table matches bare codes like "ra.png".
        if (tensDigit != null) icon = stripSuffix(icon, tensDigit);

        Bitmap output;

        if (bitmapPool != null && !bitmapPool.isEmpty()) {
            output = bitmapPool.remove(0);
        } else {
            output = Bitmap.createBitmap(iconSize, iconSize, bitmapConfig);
        }

        String resourcePath = toLandPath(icon);
        cachedImage = IOManager.decodeAssetBitmapReuse(cachedImage, resourcePath, context);
        if (cachedImage == null) {
            return null;
        }
        Canvas canvas = new Canvas(output);
        Matrix emptyMatrix = new Matrix();
        canvas.drawBitmap(cachedImage, emptyMatrix, null);

        return tensDigit != null ? drawSideOverlay(output, tensDigit, context) : output;
    }

    /**
     * True unless the code is listed in dayOnlyKeys; the comparison is exact and case-sensitive.
     */
    private static boolean isNightCapable(String code) {
        for (String nightless : dayOnlyKeys) {
            if (nightless.equals(code)) return false;
        }
        return true;
    }

    /**
     * Idempotent setup: each shared bitmap is decoded or allocated only while it is still null, so
     * repeated calls from the load methods are cheap. It must run before any builder because it
     * sets iconSize and the overlays the builders draw.
     */
    public static synchronized void initResources(Context context) {
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        if (placeholder == null) {
            placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_na);
        }
        if (warningBitmap == null) {
            warningBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.warning);
        }
        if (bannerOverlay == null) {
            bannerOverlay = IOManager.decodeAssetBitmap("icons/overlays/banner.png", context);
        }
        if (arrowOverlay == null) {
            arrowOverlay = IOManager.decodeAssetBitmap("icons/overlays/arrow.png", context);
        }
        if (divOverlay == null) {
            divOverlay = IOManager.decodeAssetBitmap("icons/overlays/div.png", context);
        }

        // All composed icons are square at the divider overlay's height, so overlays and icon
        // assets are expected to share that size.
        iconSize = divOverlay.getHeight();

        // The pool and scratch buffers are created only by a call made while pooling is enabled;
        // otherwise the scratch fields stay null and each decode allocates its own bitmap.
        if (poolEnabled) {
            if (bitmapPool == null) {
                bitmapPool = new Vector<Bitmap>(MAX_POOL_SIZE);
                for (int i = 0; i < MAX_POOL_SIZE; i++) {
                    bitmapPool.add(Bitmap.createBitmap(iconSize, iconSize, bitmapConfig));
                }
            }
            if (cachedImage == null) {
                cachedImage = Bitmap.createBitmap(iconSize, iconSize, bitmapConfig);
            }
            if (primaryLayer == null) {
                primaryLayer = Bitmap.createBitmap(iconSize, iconSize, bitmapConfig);
            }
            if (secondaryLayer == null) {
                secondaryLayer = Bitmap.createBitmap(iconSize, iconSize, bitmapConfig);
            }
            if (rightOverlay == null) {
                rightOverlay = Bitmap.createBitmap(iconSize, iconSize, bitmapConfig);
            }
            if (leftOverlay == null) {
                leftOverlay = Bitmap.createBitmap(iconSize, iconSize, bitmapConfig);
            }
            if (digitOverlay == null) {
                digitOverlay = Bitmap.createBitmap(iconSize, iconSize, bitmapConfig);
            }
        }
        // Logs the setup time only when it took at least one millisecond, which keeps the
        // already-initialised case quiet.
        if (timer.getElapsedMillis() > 0)
            Log.d("Icon", timer.getElapsedMillis() + " for init");
    }

    /**
     * Draws the banner and then the right-aligned label image, for example
     * "icons/overlays/40r.png", over the whole output. It decodes into the shared rightOverlay and
     * so relies on its synchronized callers.
     */
    private static Bitmap drawSideOverlay(Bitmap output, String label, Context context) {
        try {
            Bitmap iconLabel = IOManager.decodeAssetBitmapReuse(
                    rightOverlay,
                    ICON_PATH_SEGMENT.substring(1) + "overlays/" + label + "r" + PNG_EXT,
                    context);
            // A missing label asset makes the whole icon fail rather than showing it without a
            // label.
            if (iconLabel == null) {
                return null;
            }
            Canvas canvas = new Canvas(output);
            Matrix emptyMatrix = new Matrix();
            canvas.drawBitmap(bannerOverlay, emptyMatrix, null);
            canvas.drawBitmap(iconLabel, emptyMatrix, null);
            return output;
        } catch (NullPointerException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a bare icon file name to its land asset path. Listed codes are renamed to asset names,
     * with a leading "n" choosing the night folder; for example "nraip.png" becomes
     * "icons/land/night/rain_sleet.png". Returns null only for null input.
     */
    private static String toLandPath(String icon) {
        if (icon == null) return null;
        else if (icon.equals("ip" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "sleet" + PNG_EXT;
        else if (icon.equals("nip" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "sleet" + PNG_EXT;
        else if (icon.equals("tor" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "tornado" + PNG_EXT;
        else if (icon.equals("ntor" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "tornado" + PNG_EXT;
        else if (icon.equals("hz" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "haze" + PNG_EXT;
        else if (icon.equals("nhz" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "haze" + PNG_EXT;
        else if (icon.equals("fg" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "fog" + PNG_EXT;
        else if (icon.equals("nfg" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "fog" + PNG_EXT;
        else if (icon.equals("du" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "dust" + PNG_EXT;
        else if (icon.equals("ndu" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "dust" + PNG_EXT;
        else if (icon.equals("fu" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "smoke" + PNG_EXT;
        else if (icon.equals("nfu" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "smoke" + PNG_EXT;
        else if (icon.equals("shra" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "rain_showers" + PNG_EXT;
        else if (icon.equals("nshra" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "rain_showers" + PNG_EXT;
        else if (icon.equals("hi_shwrs" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "rain_showers_hi" + PNG_EXT;
        else if (icon.equals("hi_nshwrs" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "rain_showers_hi" + PNG_EXT;
        else if (icon.equals("hi_tsra" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "tsra_hi" + PNG_EXT;
        else if (icon.equals("hi_ntsra" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "tsra_hi" + PNG_EXT;
        else if (icon.equals("sn" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "snow" + PNG_EXT;
        else if (icon.equals("nsn" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "snow" + PNG_EXT;
        else if (icon.equals("scttsra" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "tsra_sct" + PNG_EXT;
        else if (icon.equals("nscttsra" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "tsra_sct" + PNG_EXT;
        else if (icon.equals("ra" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "rain" + PNG_EXT;
        else if (icon.equals("nra" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "rain" + PNG_EXT;
        else if (icon.equals("ra_sn" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "rain_snow" + PNG_EXT;
        else if (icon.equals("nra_sn" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "rain_snow" + PNG_EXT;
        else if (icon.equals("raip" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + DAY_PATH_SEGMENT + "rain_sleet" + PNG_EXT;
        else if (icon.equals("nraip" + PNG_EXT))
            return ICON_PATH_SEGMENT.substring(1) + "land" + NIGHT_PATH_SEGMENT + "rain_sleet" + PNG_EXT;
        else {
            // Unlisted names keep their code. Any name starting with "n" goes to the night folder
            // with that letter removed, so "nsct.png" becomes "icons/land/night/sct.png" and
            // "sct.png" becomes "icons/land/day/sct.png".
            boolean night = icon.startsWith("n");
            return ICON_PATH_SEGMENT.substring(1) + "land/" + (night ? NIGHT_PATH_SEGMENT.substring(1) : DAY_PATH_SEGMENT.substring(1)) + (night ? icon.substring(1) : icon);
        }
    }

    /**
     * Built once at class load and wrapped unmodifiable. Day and night variants of a code share
     * the same divisor.
     */
    private static Map<String, Integer> buildOffsetMap() {
        Map<String, Integer> map = new HashMap<>();
        map.put("du" + PNG_EXT, -4);
        map.put("ndu" + PNG_EXT, -4);
        map.put("fg" + PNG_EXT, -2);
        map.put("nfg" + PNG_EXT, -2);
        map.put("fzra" + PNG_EXT, -5);
        map.put("nfzra" + PNG_EXT, -5);
        map.put("fzra_sn" + PNG_EXT, -4);
        map.put("nfzra_sn" + PNG_EXT, -4);
        map.put("hi_shwrs" + PNG_EXT, -2);
        map.put("hi_nshwrs" + PNG_EXT, -2);
        map.put("mix" + PNG_EXT, -4);
        map.put("nmix" + PNG_EXT, -4);
        map.put("ra" + PNG_EXT, -3);
        map.put("nra" + PNG_EXT, -3);
        map.put("ra_fzra" + PNG_EXT, -3);
        map.put("nra_fzra" + PNG_EXT, -3);
        map.put("raip" + PNG_EXT, -4);
        map.put("nraip" + PNG_EXT, -4);
        map.put("ra_sn" + PNG_EXT, -4);
        map.put("nra_sn" + PNG_EXT, -4);
        map.put("scttsra" + PNG_EXT, -4);
        map.put("nscttsra" + PNG_EXT, -4);
        map.put("shra" + PNG_EXT, -6);
        map.put("nshra" + PNG_EXT, -6);
        map.put("tsra" + PNG_EXT, -8);
        map.put("ntsra" + PNG_EXT, -8);
        map.put("wind_bkn" + PNG_EXT, -12);
        map.put("wind_few" + PNG_EXT, -12);
        map.put("wind_ovc" + PNG_EXT, -12);
        map.put("wind_sct" + PNG_EXT, -12);
        map.put("wind_skc" + PNG_EXT, -12);
        map.put("nwind_bkn" + PNG_EXT, -12);
        map.put("nwind_few" + PNG_EXT, -12);
        map.put("nwind_ovc" + PNG_EXT, -12);
        map.put("nwind_sct" + PNG_EXT, -12);
        map.put("nwind_skc" + PNG_EXT, -12);
        return Collections.unmodifiableMap(map);
    }

    /**
     * True when the extracted path holds two codes, as in "ra,40/tsra,60", which loadImage builds
     * as a dual icon. Needs a non-null URL because extractPath reads its length.
     */
    public static boolean hasSubpath(String sourceText) {
        String extracted = extractPath(sourceText);
        return extracted != null && extracted.contains("/");
    }

    /**
     * Picks a builder by URL shape and catches any exception so that a bad URL still reaches the
     * network fallback. Runs on whatever thread calls it, including the worker threads of
     * loadAsync and loadIntoViews.
     */
    private void loadImage(Context context) {
        // Names ending in ".png" or URLs without "/icons/" are not in the "/icons/" path form, so
        // they take the file-name and query route.
        if (isDirectFile(source)) {
            loadRemoteImage(context);
            return;
        }

        ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        try {
            if (hasSubpath(source)) {
                bitmap = buildDualIcon(source, context);
            } else {
                bitmap = buildSimpleIcon(source, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If composition failed or threw, the source URL itself is fetched.
        if (bitmap == null) {
            bitmap = IOManager.fetchBitmapHttps(source);
        }
        Log.d("Icon", timer.getElapsedMillis() + " for " + source);
    }

    /**
     * Handles file URLs and DualImage.php queries, then falls back to fetching the URL over https.
     * As a last resort it retries a DualImage.php URL with "forecast" replaced by
     * "dualicons-forecast".
     */
    private void loadRemoteImage(Context context) {
        ElapsedTimer timer = new ElapsedTimer();
        timer.start();
        try {
            if (source.contains("DualImage.php?")) {
                bitmap = buildDualImageFromQuery(source, context);
            } else {
                bitmap = buildIconFromUrl(source, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bitmap == null) {
            // The https form is stored back into source, so getSource and the parcel carry it from
            // here on.
            source = source.replace("http:", "https:");
            bitmap = IOManager.fetchBitmap(source);
        }

        if (bitmap == null) {
            if (source.contains("DualImage.php?")) {
                bitmap = IOManager.fetchBitmap(source.replace("forecast", "dualicons-forecast"));
            }
        }

        Log.d("Icon", timer.getElapsedMillis() + " for " + source);
    }

    /**
     * Returns a new bitmap the size of the input with the warning image scaled into the
     * bottom-right corner, leaving the input untouched. Needs initResources to have decoded
     * warningBitmap.
     */
    public static Bitmap withWarningBadge(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap badged = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmapConfig);
        Canvas canvas = new Canvas(badged);
        Matrix matrix = new Matrix();

        canvas.drawBitmap(bitmap, matrix, null);

        Rect warningRect = new Rect();
        // The badge spans the right third and bottom quarter; for a 60×60 icon the rectangle is
        // (40, 45, 60, 60).
        warningRect.set(bitmap.getWidth() - (bitmap.getWidth() / 3), bitmap.getHeight() - (bitmap.getHeight() / 4), bitmap.getWidth(), bitmap.getHeight());

        canvas.drawBitmap(warningBitmap, null, warningRect, null);
        return badged;
    }

    /**
     * Builds a two-condition icon from a path like "ra,40/tsra,60": "ra" on the left with a "40"
     * banner and "tsra" on the right with a "60" banner. When both codes match, one image is drawn
     * full width with only the second label on the right.
     */
    private static synchronized Bitmap buildDualIcon(String sourceText, Context context) {
        String extracted = extractPath(sourceText);
        String primarySnippet = getFirstSegment(extracted);
        String secondarySnippet = stripRoot(extracted);
        String primaryCode = stripLabel(primarySnippet);
        String secondaryCode = stripLabel(secondarySnippet);

        Bitmap primary = IOManager.decodeAssetBitmapReuse(primaryLayer, buildResourcePath(sourceText, primaryCode), context);
        // Reusing the same reference when the codes match is what composeIcon checks with == to
        // draw a single full-width image.
        Bitmap secondary = primaryCode.equals(secondaryCode) ? primary : IOManager.decodeAssetBitmapReuse(secondaryLayer, buildResourcePath(sourceText, secondaryCode), context);

        if (primary == null || secondary == null)
            return null;
        else {
            String primaryLabel = getLabel(primarySnippet);
            String secondaryLabel = getLabel(secondarySnippet);

            // A "100" label is wider, so composeIcon draws it further left.
            boolean threeDigitLabel = secondaryLabel != null && secondaryLabel.equals("100");

            boolean spreadFar = false;
            // For example labels "20" and "60" differ by 40, which adds the arrow overlay; a
            // difference of 30 is the smallest that does.
            int difference = parsedDifference(primaryLabel, secondaryLabel);
            if (difference >= 30) {
                spreadFar = true;
            }

            // Only labels of two or three characters get an overlay; others are drawn without one.
            Bitmap labelA = (primaryLabel != null && (primaryLabel.length() == 2 || primaryLabel.length() == 3)) ? IOManager.decodeAssetBitmapReuse(leftOverlay, ICON_PATH_SEGMENT.substring(1) + "overlays/" + primaryLabel + "l" + PNG_EXT, context) : null;
            // With a single full-width image the second label sits on the right ("r"); with two
            // halves it uses the left-aligned asset ("l"), which composeIcon shifts into the right
            // half.
            String sideIndicator = primary == secondary ? "r" + PNG_EXT : "l" + PNG_EXT;
            Bitmap labelB = (secondaryLabel != null && (secondaryLabel.length() == 2 || secondaryLabel.length() == 3)) ? IOManager.decodeAssetBitmapReuse(digitOverlay, ICON_PATH_SEGMENT.substring(1) + "overlays/" + secondaryLabel + sideIndicator, context) : null;

            return composeIcon(primary, secondary, labelA, labelB, spreadFar, primaryCode + PNG_EXT, threeDigitLabel);
        }
    }

    /**
     * Builds a dual icon from query parameters, with i and j naming the two codes and ip and jp
     * their labels. For example "…DualImage.php?i=ra&j=tsra&ip=40&jp=60" composes rain and
     * thunderstorm with "40" and "60" banners.
     */
    private static synchronized Bitmap buildDualImageFromQuery(String sourceText, Context context) {
        String identifier = "DualImage.php?";
        // The appended "&" gives the last parameter a terminator for the "&"-delimited lookups
        // below.
        String fullPath = sourceText.substring(sourceText.lastIndexOf(identifier) + identifier.length()) + "&";
        String file1 = WeatherTextUtils.extractBetween(fullPath, "i=", "&", 0) + PNG_EXT;
        String file2 = WeatherTextUtils.extractBetween(fullPath, "j=", "&", 0) + PNG_EXT;

        String dualPath1 = toLandPath(file1);
        String dualPath2 = toLandPath(file2);

        if (dualPath1.equals(PNG_EXT) || dualPath2.equals(PNG_EXT)) {
            return null;
        }

        Bitmap icon1 = IOManager.decodeAssetBitmapReuse(primaryLayer, dualPath1, context);
        // As in buildDualIcon, identical paths reuse one reference so composeIcon draws a single
        // image.
        Bitmap icon2 = dualPath1.equals(dualPath2) ? icon1 : IOManager.decodeAssetBitmapReuse(secondaryLayer, dualPath2, context);

        if (icon1 == null || icon2 == null)
            return null;
        else {
            String code1 = WeatherTextUtils.extractBetween(fullPath, "ip=", "&", 0);
            String code2 = WeatherTextUtils.extractBetween(fullPath, "jp=", "&", 0);

            boolean spreadFar = parsedDifference(code1, code2) >= 30;

            Bitmap labelA = (code1 != null && (code1.length() == 2 || code1.length() == 3)) ? IOManager.decodeAssetBitmapReuse(leftOverlay, ICON_PATH_SEGMENT.substring(1) + "overlays/" + code1 + "l" + PNG_EXT, context) : null;
            String sideIndicator = icon1 == icon2 ? "r" + PNG_EXT : "l" + PNG_EXT;
            Bitmap labelB = (code2 != null && (code2.length() == 2 || code2.length() == 3)) ? IOManager.decodeAssetBitmapReuse(digitOverlay, ICON_PATH_SEGMENT.substring(1) + "overlays/" + code2 + sideIndicator, context) : null;

            // The three-digit shift is never applied on this path, so a "100" second label is
            // placed like a two-digit one.
            return composeIcon(icon1, icon2, labelA, labelB, spreadFar, file1, false);
        }
    }

    /**
     * Returns the text before the first comma, or the input unchanged when there is no comma; for
     * example "ra,40" gives "ra".
     */
    public static String stripLabel(String snippet) {
        return hasLabel(snippet) ? snippet.substring(0, snippet.indexOf(COMMA)) : snippet;
    }

    /**
     * Draws the layers onto a fresh or pooled square in a fixed order, each later layer covering
     * earlier ones: the primary image, the left banner and label, the secondary on the right half,
     * the right banner and label, the divider, then the arrow. Changing the order changes which
     * layer is visible.
     */
    private static Bitmap composeIcon(Bitmap primary, Bitmap secondary, Bitmap labelA, Bitmap labelB, boolean spreadFar, String key, boolean threeDigitLabel) {
        try {
            Bitmap output = null;

            if (bitmapPool != null && !bitmapPool.isEmpty()) {
                // use a previously allocated bitmap
                output = bitmapPool.remove(0);
            } else {
                output = Bitmap.createBitmap(iconSize, iconSize, bitmapConfig);
            }

            Canvas canvas = new Canvas(output);
            Matrix emptyMatrix = new Matrix();

            // The == identity set up by the callers decides between one full-width image and a
            // split icon.
            if (primary == secondary) {
                canvas.drawBitmap(primary, emptyMatrix, null);
            } else {
                // Integer division with a negative divisor shifts the left image leftward; with
                // iconSize 60 and "tsra.png" (-8), 60 / -8 is -7, so it is drawn 7 pixels left.
                // Keys not in the map are not shifted.
                float offset = iconOffsets.containsKey(key) ? iconSize / iconOffsets.get(key) : 0;
                canvas.drawBitmap(primary, offset, 0, null);
            }

            if (labelA != null) {
                canvas.drawBitmap(bannerOverlay, emptyMatrix, null);
                canvas.drawBitmap(labelA, emptyMatrix, null);
            }

            if (primary != secondary) {
                // The secondary image starts at the midpoint, covering the right half of the
                // primary image.
                canvas.drawBitmap(secondary, (float) (iconSize / 2), 0, null);
            }

            if (labelB != null) {
                if (primary != secondary) {
                    canvas.drawBitmap(bannerOverlay, (float) (iconSize / 2), 0, null);
                    // The label is placed at iconSize / 1.5, or iconSize / 1.7 for "100"; with
                    // iconSize 60 that is x = 40 or about 35.3.
                    canvas.drawBitmap(labelB, iconSize / (threeDigitLabel ? 1.7f : 1.5f), 0, null);
                } else
                    canvas.drawBitmap(labelB, emptyMatrix, null);
            }

            // The divider is drawn only when there are two halves to separate.
            if (primary != secondary) {
                canvas.drawBitmap(divOverlay, emptyMatrix, null);
            }

            if (spreadFar) {
                canvas.drawBitmap(arrowOverlay, emptyMatrix, null);
            }

            return output;
        } catch (NullPointerException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Case-insensitive lookup from a description to its asset file name; for example "fair" gives
     * "skc.png". Returns null when nothing matches and needs a non-null argument.
     */
    public static String codeForDescription(String sourceText) {
        for (int i = 0; i < conditionCodes.length; i++) {
            if (sourceText.equalsIgnoreCase(conditionCodes[i][1])) {
                return conditionCodes[i][0] + PNG_EXT;
            }
        }
        return null;
    }

    /**
     * The comma separates a code from its label, as in "ra,40".
     */
    public static boolean hasLabel(String iconUrl) {
        return iconUrl != null && iconUrl.contains(COMMA);
    }

    public static boolean hasQuery(String iconUrl) {
        return iconUrl != null && iconUrl.contains(QUERY_MARKER);
    }

    public static boolean isDay(String iconUrl) {
        return iconUrl != null && iconUrl.contains(DAY_PATH_SEGMENT);
    }

    public static boolean isMarine(String iconUrl) {
        return iconUrl != null && iconUrl.contains("/marine/");
    }

    public static boolean isNight(String iconUrl) {
        return iconUrl != null && iconUrl.contains(NIGHT_PATH_SEGMENT);
    }

    /**
     * True for URLs ending in ".png" or lacking "/icons/"; these go to loadRemoteImage.
     */
    public static boolean isDirectFile(String iconUrl) {
        return iconUrl != null && (iconUrl.endsWith(PNG_EXT) || !iconUrl.contains(ICON_PATH_SEGMENT));
    }

    /**
     * Returns the part after the first "/day/" or "/night/", cut at any "?"; for example
     * "…/icons/land/night/sct,20?size=medium" gives "sct,20". Returns null when neither segment is
     * present, and throws on a null URL because the length is read before any check.
     */
    public static String extractPath(String iconUrl) {
        int length = hasQuery(iconUrl) ? iconUrl.indexOf(QUERY_MARKER) : iconUrl.length();
        if (isDay(iconUrl))
            return iconUrl.substring(iconUrl.indexOf(DAY_PATH_SEGMENT) + DAY_PATH_SEGMENT.length(), length);
        else if (isNight(iconUrl))
            return iconUrl.substring(iconUrl.indexOf(NIGHT_PATH_SEGMENT) + NIGHT_PATH_SEGMENT.length(), length);
        else
            return null;
    }

    /**
     * Text before the first "/"; throws when there is none, so callers check hasSubpath first.
     */
    public static String getFirstSegment(String iconFile) {
        return iconFile.substring(0, iconFile.indexOf("/"));
    }

    /**
     * Builds an asset path from the URL's day/night segment and a bare code; for example a night
     * URL with "sct" gives "icons/land/night/sct.png". A night URL with "hot" still uses the day
     * folder because of isNightCapable.
     */
    private static String buildResourcePath(String sourceText, String code) {
        return ICON_PATH_SEGMENT.substring(1) +
                (isMarine(sourceText) && isMarineName(code) ? MARINE_RESOURCE_PATH.substring(ICON_PATH_SEGMENT.length() - 1) : LAND_RESOURCE_PATH.substring(ICON_PATH_SEGMENT.length() - 1)) +
                (isNight(sourceText) && isNightCapable(code) ? NIGHT_PATH_SEGMENT.substring(1) : DAY_PATH_SEGMENT.substring(1)) +
                code +
                PNG_EXT;
    }

    /**
     * Text after the first "/"; with no "/" indexOf is -1, so the whole string is returned.
     */
    public static String stripRoot(String iconFile) {
        return iconFile.substring(iconFile.indexOf("/") + 1);
    }

    private static boolean isMarineName(String code) {
        return false;
    }

    /**
     * Removes the label and ".png" and then adds ".png" back; for "ra60.png" with "60" the offset
     * is -6, so "ra" plus ".png" gives "ra.png".
     */
    private static String stripSuffix(String label, String tensDigit) {
        int offset = -4 + -tensDigit.length();
        return label.substring(0, label.length() + offset) + PNG_EXT;
    }

    /**
     * Maps the source's file name to a text summary by suffix, returning "" when no suffix in
     * summaryCodes matches. Needs a non-null source.
     */
    public String getSummary() {
        String url = source;
        int last = url.lastIndexOf(".");

        // The extension is cut only when the dot is past index 1 and at least three characters
        // follow it; for "x/ra.png" the dot is at 4 and 4 < 5, so the name becomes "x/ra".
        if (last > 1 && last < url.length() - 3)
            url = url.substring(0, last);

        for (int i = 0; i < summaryCodes.length; i++) {
            if (url.endsWith(summaryCodes[i][0])) {
                return summaryCodes[i][1];
            }
        }

        return "";
    }

    /**
     * Returns a new bitmap scaled by the multiplier, for example 60×60 at 1.5 gives 90×90. Returns
     * the shared placeholder when nothing is loaded, and null if memory runs out.
     */
    public Bitmap getScaledBitmap(float multiplier) {
        if (bitmap == null) {
            return placeholder;
        } else {
            try {
                return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * multiplier), (int) (bitmap.getHeight() * multiplier), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Loads on the calling thread. If another thread already holds the loading flag it returns at
     * once, so the bitmap may still be null afterwards.
     */
    public void ensureLoaded(Context context) {
        initResources(context);
        if (bitmap == null) {
            if (loading.compareAndSet(false, true)) {
                loadImage(context);

                // A failed load stores the placeholder, so later calls see a bitmap and do not
                // retry.
                if (bitmap == null) {
                    bitmap = Icon.placeholder;
                }

                loading.set(false);
            }
        }
    }

    /**
     * Loads on a new thread and posts onDone to the calling thread. Only the call that starts the
     * load, or one that finds the bitmap already set, runs onDone; a call made while another load
     * is running does not.
     */
    public void loadAsync(final Runnable onDone, final Context context) {
        initResources(context);
        // A Handler created with no arguments binds to the calling thread's Looper, so this must
        // be called from a thread that has one, such as the main thread.
        final Handler handler = new Handler();

        if (bitmap == null) {
            if (loading.compareAndSet(false, true)) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadImage(context);

                        if (bitmap == null) {
                            bitmap = Icon.placeholder;
                        }

                        loading.set(false);

                        if (onDone != null) {
                            handler.post(onDone);
                        }
                    }
                });
                thread.start();
            }
        } else if (onDone != null) {
            onDone.run();
        }
    }

    public void loadInto(ImageView v) {
        loadInto(v, null);
    }

    public void loadInto(ImageView v, Runnable onDone) {
        loadIntoViews(new ImageView[]{v}, onDone);
    }

    /**
     * Shows the bitmap in all given views, loading it on a worker thread first if needed. The
     * context comes from the first view, so the array must not be empty. Does nothing to these
     * views if another load already holds the loading flag.
     */
    public void loadIntoViews(final ImageView[] views, final Runnable onDone) {
        initResources(views[0].getContext());
        // Runs on the calling thread's Looper. It creates one rounded drawable with a corner
        // radius of 4, sets it on every view, and releases the loading flag only after the views
        // are updated.
        final Runnable applyTask = new Runnable() {
            @Override
            public void run() {
                if (bitmap == null) {
                    bitmap = Icon.placeholder;
                }

                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(views[0].getResources(), bitmap);
                circularBitmapDrawable.setCornerRadius(4.0f);

                for (ImageView view : views) {
                    view.setImageDrawable(circularBitmapDrawable);
                }

                loading.set(false);

                if (onDone != null) {
                    onDone.run();
                }
            }
        };

        // The flag is claimed before checking the bitmap, so even the already-loaded path holds it
        // until applyTask clears it.
        if (loading.compareAndSet(false, true)) {
            if (bitmap == null) {
                final Handler handler = new Handler();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loadImage(views[0].getContext());
                        handler.post(applyTask);
                    }
                });
                thread.start();
            } else {
                // Already loaded, so the views are updated synchronously, with no thread and no
                // posting.
                applyTask.run();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSource() {
        return source;
    }

    public boolean hasSource() {
        return source != null;
    }

    public boolean hasBitmap() {
        return bitmap != null;
    }

    public boolean isLoading() {
        return loading.get();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isPlaceholder() {
        return bitmap == placeholder;
    }

    /**
     * Ready means a source is set and no load is in flight; the bitmap may still be null if no
     * load has been started.
     */
    public boolean isReady() {
        return hasSource() && !isLoading();
    }

    /**
     * Writes only source, matching the Parcel constructor, which reads just that string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(source);
    }

    public static final Creator<Icon> CREATOR = new Creator<Icon>() {
        @Override
        public Icon createFromParcel(Parcel in) {
            return new Icon(in);
        }

        @Override
        public Icon[] newArray(int size) {
            return new Icon[size];
        }
    };

    public void setSource(String source) {
        this.source = source;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Takes effect on the next initResources call, which creates the pool and scratch buffers only
     * if this is true and they are still null.
     */
    public static void setPoolEnabled(boolean enabled) {
        poolEnabled = enabled;
    }
}
