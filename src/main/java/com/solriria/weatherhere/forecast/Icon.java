/*
 * Turns forecast icon URLs into square weather icon bitmaps by assembling bundled asset images,
 * and downloads the URL only when assembly yields nothing. loadResources must run before any
 * composing: it decodes the shared overlays and sets iconSize from the divider overlay's height.
 * The static scratch bitmaps and pool are shared by every instance, so the composing entry points
 * are synchronized on the class. Instances fetch on a background thread and hand results back
 * through a Handler created on the calling thread. An instance holds its URL, its bitmap and an
 * in-flight flag, and only the URL survives parceling.
 */
package com.solriria.weatherhere.forecast;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.widget.ImageView;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.util.BitmapUtils;
import com.solriria.weatherhere.util.Stopwatch;
import com.solriria.weatherhere.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each instance pairs one icon URL with the bitmap built for it, and the loading flag stops two
 * fetches from running for the same instance at once.
 */
public class Icon implements Parcelable {

    private static Bitmap naBitmap = null;
    private static Bitmap warningBitmap = null;
    private static Bitmap bannerOverlay = null;
    private static Bitmap arrowOverlay = null;
    private static Bitmap divOverlay = null;
    /**
     * Stays zero until loadResources has run, so every icon composed before then would be
     * requested at zero size.
     */
    private static int iconSize = 0;
    /**
     * The scratch bitmaps below serve as decode targets for loadAssetReusing, and each composing
     * method overwrites them, which is why those methods hold the class lock.
     */
    private static Bitmap bufferBitmap;
    private static Bitmap dualBitmapA;
    private static Bitmap dualBitmapB;
    private static Bitmap overlayR;
    private static Bitmap overlayL;
    private static Bitmap overlayS;
    /**
     * Each composed icon takes the bitmap at the front of the pool, and once the pool is empty or
     * absent a fresh bitmap is allocated instead.
     */
    private static Vector<Bitmap> bitmapPool;
    private static final int POOL_SIZE = 14;
    /**
     * Read only inside loadResources, so changing it takes effect on the next loadResources call.
     */
    private static boolean poolEnabled = false;
    private String url;
    private Bitmap bitmap;
    /**
     * True from the moment a fetch is claimed until it finishes, and shared between the caller
     * thread and the worker thread.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    private static final Map<String, Integer> iconOffsets = buildOffsets();
    /**
     * Only the URL is carried through a Parcel, so an icon rebuilt here has no bitmap and must be
     * loaded again.
     */
    public static final Creator<Icon> CREATOR = new Creator<Icon>() {
        @Override
        public Icon createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        @Override
        public Icon[] newArray(int i) {
            return newIconArray(i);
        }

        public Icon fromParcel(Parcel in) {
            return new Icon(in);
        }

        public Icon[] newIconArray(int size) {
            return new Icon[size];
        }
    };

    public Icon() {

    }

    /**
     * Reads back the single string that writeToParcel writes.
     */
    public Icon(Parcel in) {
        url = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Safe to call repeatedly: each resource is decoded once, but iconSize is recomputed from the
     * divider overlay height on every call.
     */
    public static synchronized void loadResources(Context context) {
        final Stopwatch timer = new Stopwatch();
        timer.start();
        if (naBitmap == null) {
            naBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_na);
        }
        if (warningBitmap == null) {
            warningBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.warning);
        }
        if (bannerOverlay == null) {
            bannerOverlay = BitmapUtils.loadAsset("icons/overlays/banner.png", context);
        }
        if (arrowOverlay == null) {
            arrowOverlay = BitmapUtils.loadAsset("icons/overlays/arrow.png", context);
        }
        if (divOverlay == null) {
            divOverlay = BitmapUtils.loadAsset("icons/overlays/div.png", context);
        }
        // Every composed icon is a square of this size, and the pool and scratch bitmaps are
        // allocated at the same size.
        iconSize = divOverlay.getHeight();
        if (poolEnabled) {
            if (bitmapPool == null) {
                bitmapPool = new Vector<Bitmap>(POOL_SIZE);
                for (int i = 0; i < POOL_SIZE; i++) {
                    bitmapPool.add(Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888));
                }
            }
            // Below API 19 the scratch bitmaps stay null and are passed to loadAssetReusing as
            // null.
            if (Build.VERSION.SDK_INT >= 19) {
                if (bufferBitmap == null) {
                    bufferBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                }
                if (dualBitmapA == null) {
                    dualBitmapA = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                }
                if (dualBitmapB == null) {
                    dualBitmapB = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                }
                if (overlayR == null) {
                    overlayR = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                }
                if (overlayL == null) {
                    overlayL = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                }
                if (overlayS == null) {
                    overlayS = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
                }
            }
        }
        if (timer.elapsed() > 0) {
            Log.d("Icon", timer.elapsed() + " for init");
        }
    }

    /**
     * If a bitmap is already held, the callback runs at once on the caller's thread. If a fetch is
     * already in flight, this call does nothing and its callback never runs. Otherwise the
     * callback is posted to the Handler of the calling thread.
     */
    public void loadAsync(final Runnable callback, final Context context) {
        loadResources(context);
        final Handler handler = new Handler();
        if (bitmap == null && loading.compareAndSet(false, true)) {
            new Thread(new Runnable() {
                public void run() {
                    fetchBitmap(context);
                    // The flag is cleared before posting so that the callback already sees
                    // isLoading return false.
                    loading.set(false);
                    handler.post(callback);
                }
            }).start();
        } else if (bitmap != null) {
            callback.run();
        }
    }

    /**
     * Blocks the caller while it composes or downloads. If another fetch is in flight it returns
     * at once, and the bitmap may still be null.
     */
    public void loadSync(Context context) {
        loadResources(context);
        if (bitmap == null && loading.compareAndSet(false, true)) {
            fetchBitmap(context);
            loading.set(false);
        }
    }

    public void loadInto(ImageView imageView) {
        loadIntoWithCallback(imageView, null);
    }

    public void loadIntoWithCallback(ImageView imageView, Runnable callback) {
        ImageView[] array = new ImageView[1];
        array[0] = imageView;
        loadIntoViews(array, callback);
    }

    /**
     * Uses the first view's context and resources, so the array must hold at least one view. The
     * loading flag is claimed here and cleared by the updater, and a call made while it is set is
     * dropped together with its callback.
     */
    public void loadIntoViews(final ImageView[] imageViews, final Runnable callback) {
        loadResources(imageViews[0].getContext());
        final Runnable updater = new Runnable() {
            public void run() {
                // A failed fetch leaves the placeholder stored as the bitmap, so later loads show
                // it without fetching again.
                if (bitmap == null) {
                    bitmap = naBitmap;
                }
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageViews[0].getResources(), bitmap);
                // One drawable with a 4 px corner radius is shared by all the views.
                drawable.setCornerRadius(4f);
                for (ImageView imageView : imageViews) {
                    imageView.setImageDrawable(drawable);
                }
                loading.set(false);
                if (callback != null) {
                    callback.run();
                }
            }
        };
        if (loading.compareAndSet(false, true)) {
            if (bitmap != null) {
                updater.run();
            } else {
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    public void run() {
                        fetchBitmap(imageViews[0].getContext());
                        handler.post(updater);
                    }
                }).start();
            }
        }
    }

    /**
     * Any exception thrown while composing, as well as a null result, falls through to downloading
     * the URL itself. For example, a URL containing "DualImage.php?i=ra&j=sn" takes the dual path.
     */
    private void fetchBitmap(final Context context) {
        Stopwatch timer = new Stopwatch();
        timer.start();
        try {
            if (url.contains("DualImage.php?")) {
                bitmap = composeDualImage(url, context);
            } else {
                bitmap = composeIcon(bitmap, url, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            bitmap = BitmapUtils.download(url);
        }
        Log.d("Icon", timer.elapsed() + " for " + url);
    }

    /**
     * Maps the URL's last path segment to an asset name. For example, "tsra80.png" yields
     * overlayCode "8"+"0" = "80" from the sixth character from the end, then base "tsra.png".
     * "ra100.jpg" first becomes "ra100.png" and then "ra.png" with code "100". "skc" becomes
     * "skc.png".
     */
    public static synchronized Bitmap composeIcon(Bitmap icon, String url, Context context) {
        String file = url.substring(url.lastIndexOf("/") + 1);
        if (file.endsWith("jpg")) {
            file = file.substring(0, file.length() - 3) + "png";
        } else if (!file.endsWith(".png")) {
            file += ".png";
        }
        // a trailing "100" or "x0" in the file name selects a banner overlay and is stripped from the base icon name
        String overlayCode = null;
        if (file.endsWith("100.png")) {
            overlayCode = "100";
        } else if (file.endsWith("0.png")) {
            overlayCode = file.charAt(file.length() - 6) + "0";
        }
        if (overlayCode != null) {
            file = file.substring(0, file.length() - (4 + overlayCode.length())) + ".png";
        }
        final Bitmap newIcon;
        if (bitmapPool == null || bitmapPool.isEmpty()) {
            newIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        } else {
            newIcon = bitmapPool.remove(0);
        }
        // The base icon is decoded into the shared scratch bitmap and then drawn into newIcon, so
        // the scratch bitmap can be reused by the next call. A null result makes fetchBitmap fall
        // back to a download.
        bufferBitmap = BitmapUtils.loadAssetReusing(bufferBitmap, "icons/" + file, context);
        if (bufferBitmap == null) {
            return null;
        }
        new Canvas(newIcon).drawBitmap(bufferBitmap, new Matrix(), null);
        if (overlayCode != null) {
            return drawOverlay(newIcon, overlayCode, context);
        }
        return newIcon;
    }

    /**
     * Draws in place on the given bitmap: first the banner, then the label asset "<code>r.png", so
     * code "80" loads "icons/overlays/80r.png". It returns null when the label is missing, or on a
     * NullPointerException or OutOfMemoryError.
     */
    private static Bitmap drawOverlay(Bitmap bitmap, String overlayCode, Context context) {
        try {
            Bitmap overlay = BitmapUtils.loadAssetReusing(overlayR, "icons/overlays/" + overlayCode + "r.png", context);
            if (overlay == null) {
                return null;
            }
            final Canvas newCanvas = new Canvas(bitmap);
            Matrix matrix = new Matrix();
            newCanvas.drawBitmap(bannerOverlay, matrix, null);
            newCanvas.drawBitmap(overlay, matrix, null);
        } catch (NullPointerException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    /**
     * The trailing "&" gives the last parameter a terminator. For example,
     * "...DualImage.php?i=ra&j=sn&ip=40&jp=70" gives dualUrl "i=ra&j=sn&ip=40&jp=70&", i "ra.png"
     * and j "sn.png". If either name comes back empty, the method returns null.
     */
    private static synchronized Bitmap composeDualImage(String url, Context context) {
        String dualUrl = url.substring(url.lastIndexOf("DualImage.php?") + 14) + "&";
        String i = StringUtils.extractBetween(dualUrl, "i=", "&", 0) + ".png";
        String j = StringUtils.extractBetween(dualUrl, "j=", "&", 0) + ".png";
        if (i.equals(".png") || j.equals(".png")) {
            return null;
        }
        Bitmap iMap = BitmapUtils.loadAssetReusing(dualBitmapA, "icons/" + i, context);
        Bitmap jMap;
        if (i.equals(j)) {
            // Reusing the same object is how combineLayers recognizes a single full-width icon,
            // since it compares the two bitmaps by identity.
            jMap = iMap;
        } else {
            jMap = BitmapUtils.loadAssetReusing(dualBitmapB, "icons/" + j, context);
        }
        if (iMap == null || jMap == null) {
            return null;
        }
        String ip = StringUtils.extractBetween(dualUrl, "ip=", "&", 0);
        String jp = StringUtils.extractBetween(dualUrl, "jp=", "&", 0);
        // With ip 40 and jp 70, |40-70| = 30 and the arrow is drawn. A missing or non-numeric
        // value gives -1, so no arrow.
        boolean vis = absDifference(ip, jp) >= 30;
        Bitmap ipMap = null;
        // Labels are loaded only for values of two or three characters.
        if (ip != null && (ip.length() == 2 || ip.length() == 3)) {
            ipMap = BitmapUtils.loadAssetReusing(overlayL, "icons/overlays/" + ip + "l.png", context);
        }
        // When both halves show the same icon, the right label uses the "r" variant drawn at the
        // origin. Otherwise it uses the "l" variant, which is shifted into the right half.
        String jMapString = (iMap == jMap) ? "r.png" : "l.png";
        Bitmap jpMap = null;
        if (jp != null && (jp.length() == 2 || jp.length() == 3)) {
            jpMap = BitmapUtils.loadAssetReusing(overlayS, "icons/overlays/" + jp + jMapString, context);
        }
        return combineLayers(iMap, jMap, ipMap, jpMap, vis, i);
    }

    /**
     * Layers are drawn in this order: left icon, left banner and label, right icon over the right
     * half, right banner and label, divider, and arrow. Any later layer covers an earlier one.
     */
    private static Bitmap combineLayers(Bitmap iMap, Bitmap jMap, Bitmap ipMap, Bitmap jpMap, boolean vis, String filename) {
        try {
            final Bitmap newIcon;
            if (bitmapPool == null || bitmapPool.isEmpty()) {
                newIcon = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            } else {
                newIcon = bitmapPool.remove(0);
            }
            final Canvas newCanvas = new Canvas(newIcon);
            Matrix matrix = new Matrix();
            if (iMap == jMap) {
                newCanvas.drawBitmap(iMap, matrix, null);
            } else {
                // some icons are shifted horizontally so their subject stays visible in the left half
                newCanvas.drawBitmap(iMap, iconOffsets.containsKey(filename) ? (float) (iconSize / iconOffsets.get(filename)) : 0f, 0, null);
            }
            if (ipMap != null) {
                newCanvas.drawBitmap(bannerOverlay, matrix, null);
                newCanvas.drawBitmap(ipMap, matrix, null);
            }
            if (iMap != jMap) {
                newCanvas.drawBitmap(jMap, iconSize / 2, 0, null);
            }
            if (jpMap != null) {
                if (iMap != jMap) {
                    newCanvas.drawBitmap(bannerOverlay, iconSize / 2, 0, null);
                    // The label starts at iconSize / 1.5, which is about 53.3 px for an 80 px
                    // icon, to the right of where the banner starts.
                    newCanvas.drawBitmap(jpMap, iconSize / 1.5f, 0, null);
                } else {
                    newCanvas.drawBitmap(jpMap, matrix, null);
                }
            }
            if (iMap != jMap) {
                newCanvas.drawBitmap(divOverlay, matrix, null);
            }
            if (vis) {
                newCanvas.drawBitmap(arrowOverlay, matrix, null);
            }
            return newIcon;
        } catch (NullPointerException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns -1 when either value is null or fails to parse, which callers treat as below any
     * threshold.
     */
    private static int absDifference(String a, String b) {
        int result = -1;
        if (a != null && b != null) {
            try {
                result = Math.abs(Integer.parseInt(a) - Integer.parseInt(b));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Leaves the input untouched and returns a same-size copy, or null for null input. The warning
     * image is scaled into the bottom-right box one third wide and one quarter high: for 80x80 the
     * box is (54, 60, 80, 80). It needs loadResources to have run first.
     */
    public static Bitmap addWarningBadge(Bitmap bitmap) {
        Bitmap newBitmap = null;
        if (bitmap != null) {
            newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas newCanvas = new Canvas(newBitmap);
            Matrix matrix = new Matrix();
            newCanvas.drawBitmap(bitmap, matrix, null);
            Rect rect = new Rect();
            rect.set(bitmap.getWidth() - (bitmap.getWidth() / 3), bitmap.getHeight() - (bitmap.getHeight() / 4),
                    bitmap.getWidth(), bitmap.getHeight());
            newCanvas.drawBitmap(warningBitmap, null, rect, null);
        }
        return newBitmap;
    }

    /**
     * With no bitmap it returns the placeholder unscaled. Otherwise the size is truncated to an
     * int, so scale 0.5 on an 80 px icon gives 40 px. An OutOfMemoryError yields null.
     */
    public Bitmap getScaled(float scale) {
        Bitmap newBM = null;
        if (bitmap == null) {
            newBM = naBitmap;
        } else {
            try {
                newBM = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return newBM;
    }

    /**
     * The placeholder is itself null until loadResources has run.
     */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            return naBitmap;
        }
        return bitmap;
    }

    /**
     * Does not touch the loading flag, so a fetch in flight can later overwrite this bitmap.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static void setPoolEnabled(boolean enabled) {
        poolEnabled = enabled;
    }

    public boolean isLoading() {
        return loading.get();
    }

    /**
     * Ignores whether a bitmap is already held, and only checks for a URL and an idle flag.
     */
    public boolean needsFetch() {
        return hasUrl() && !isLoading();
    }

    public boolean hasUrl() {
        return url != null;
    }

    public String getUrl() {
        return url;
    }

    /**
     * url must be non-null. The extension is dropped only when at least three characters follow
     * the dot. The table entry with the longest key that is a suffix of the name wins. No
     * match returns an empty string.
     */
    public String getCondition() {
        // For ".../ntsra.png" the name becomes ".../ntsra", which matches "ra", "tsra" and
        // "ntsra", and the longest of these gives "Thunderstorm". A name ending in digits, such as
        // "ra80", matches no key.
        String file = url;
        int dot = file.lastIndexOf(".");
        if (dot > 1 && dot < file.length() - 3) {
            file = file.substring(0, dot);
        }
        String condition = "";
        int matchLength = -1;
        for (int i = 0; i < conditionTable.length; i++) {
            if (file.endsWith(conditionTable[i][0]) && conditionTable[i][0].length() > matchLength) {
                condition = conditionTable[i][1];
                matchLength = conditionTable[i][0].length();
            }
        }
        return condition;
    }

    /**
     * Keys keep their ".png" because combineLayers looks them up with the first dual-image name,
     * extension included. The returned map cannot be modified.
     */
    @SuppressWarnings("serial")
    private static Map<String, Integer> buildOffsets() {
        Map<String, Integer> offsets = new HashMap<String, Integer>() {{
            put("du.png", -4);
            put("ndu.png", -4);
            put("fg.png", -2);
            put("nfg.png", -2);
            put("fzra.png", -5);
            put("nfzra.png", -5);
            put("fzra_sn.png", -4);
            put("nfzra_sn.png", -4);
            put("hi_shwrs.png", -2);
            put("hi_nshwrs.png", -2);
            put("mix.png", -4);
            put("nmix.png", -4);
            put("ra.png", -3);
            put("nra.png", -3);
            put("ra_fzra.png", -3);
            put("nra_fzra.png", -3);
            put("raip.png", -4);
            put("nraip.png", -4);
            put("ra_sn.png", -4);
            put("nra_sn.png", -4);
            put("scttsra.png", -4);
            put("nscttsra.png", -4);
            put("shra.png", -6);
            put("nshra.png", -6);
            put("tsra.png", -8);
            put("ntsra.png", -8);
            put("wind_bkn.png", -12);
            put("wind_few.png", -12);
            put("wind_ovc.png", -12);
            put("wind_sct.png", -12);
            put("wind_skc.png", -12);
            put("nwind_bkn.png", -12);
            put("nwind_few.png", -12);
            put("nwind_ovc.png", -12);
            put("nwind_sct.png", -12);
            put("nwind_skc.png", -12);
        }};

        return Collections.unmodifiableMap(offsets);
    }

    /**
     * Keys are matched as suffixes of the icon name, and the longest matching key wins.
     */
    private final static String[][] conditionTable = {
            {"skc", "Fair"},
            {"nskc", "Fair"},
            {"few", "A Few Clouds"},
            {"nfew", "A Few Clouds"},
            {"sct", "Partly Cloudy"},
            {"nsct", "Partly Cloudy"},
            {"bkn", "Mostly Cloudy"},
            {"nbkn", "Mostly Cloudy"},
            {"ovc", "Overcast"},
            {"novc", "Overcast"},
            {"sn", "Snow"},
            {"nsn", "Snow"},
            {"ra_sn", "Rain Snow"},
            {"nra_sn", "Rain Snow"},
            {"raip", "Rain / Ice Pellets"},
            {"nraip", "Rain / Ice Pellets"},
            {"fzra", "Freezing Rain"},
            {"nfzra", "Freezing Rain"},
            {"ra_fzra", "Freezing Rain / Rain"},
            {"nra_fzra", "Freezing Rain / Rain"},
            {"fzra_sn", "Freezing Rain / Snow"},
            {"nfzra_sn", "Freezing Rain / Snow"},
            {"ip", "Ice Pellets"},
            {"nip", "Ice Pellets"},
            {"snip", "Snow / Ice Pellets"},
            {"nsnip", "Snow / Ice Pellets"},
            {"minus_ra", "Light Rain"},
            {"ra", "Rain"},
            {"nra", "Rain"},
            {"shra", "Rain Showers"},
            {"nshra", "Rain Showers"},
            {"hi_shwrs", "Showers in Vicinity"},
            {"hi_nshwrs", "Showers in Vicinity"},
            {"tsra", "Thunderstorm"},
            {"ntsra", "Thunderstorm"},
            {"hi_tsra", "Thunderstorm in Vicinity"},
            {"hi_ntsra", "Thunderstorm in Vicinity"},
            {"scttsra", "Scattered Thunderstorms"},
            {"nscttsra", "Scattered Thunderstorms"},
            {"fc", "Funnel Cloud"},
            {"nfc", "Funnel Cloud"},
            {"tor", "Tornado"},
            {"ntor", "Tornado"},
            {"hur_warn", "Hurricane Warning"},
            {"hur_watch", "Hurricane Watch"},
            {"ts_warn", "Tropical Storm Warning"},
            {"ts_watch", "Tropical Storm Watch"},
            {"ts_nowarn", "Tropical Storm Conditions presently exist w/Hurricane Warning in effect"},
            {"wind_skc", "Windy"},
            {"nwind_skc", "Windy"},
            {"wind_few", "A Few Clouds and Windy"},
            {"nwind_few", "A Few Clouds and Windy"},
            {"wind_sct", "Partly Cloudy and Windy"},
            {"nwind_sct", "Partly Cloudy and Windy"},
            {"wind_bkn", "Mostly Cloudy and Windy"},
            {"nwind_bkn", "Mostly Cloudy and Windy"},
            {"wind_ovc", "Overcast and Windy"},
            {"nwind_ovc", "Overcast and Windy"},
            {"du", "Dust"},
            {"ndu", "Dust"},
            {"fu", "Smoke"},
            {"nfu", "Smoke"},
            {"hz", "Haze"},
            {"hot", "Hot"},
            {"cold", "Cold"},
            {"ncold", "Cold"},
            {"blizzard", "Blizzard"},
            {"nblizzard", "Blizzard"},
            {"fg", "Fog/Mist"},
            {"nfg", "Fog/Mist"},
    };
}
