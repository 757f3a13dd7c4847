/*
 * Keeps a rolling list of radar frames, each a bitmap with a time string and capped at a maximum
 * count, and builds the bitmap to show by drawing the current frame over a base map, adding up to
 * four more layers and a location marker. Whenever the shown bitmap changes it posts an updater
 * runnable on a handler. init must run before animating or releasing, because it creates the
 * single-thread executor and loads the marker bitmap. Animation is a chain in which startAnimation
 * queues frameAdvancer, and each step advances the index and schedules the next step while
 * animating stays true. Parceling keeps only indices, flags and frame times, so restored frames
 * have no bitmap until composeFrame reloads one from BitmapCache by its time.
 */
package com.solriria.weatherhere.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;
import android.util.Log;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.util.BitmapCache;
import com.solriria.weatherhere.util.Stopwatch;
import com.solriria.weatherhere.util.time.TimeFormatter;

import java.util.LinkedList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds the frames of a radar animation together with optional map layers,
 * composes them into the bitmap that is displayed and steps through the
 * frames on a background executor.
 */
public class RadarDrawable implements Parcelable{

    // Properties
    private int frameIndex;
    /**
     * Marker coordinates; drawLayers draws the marker only when both are zero or more.
     */
    private int markerY;
    private int markerX;
    /**
     * Read by frameAdvancer under the object lock to decide whether to schedule another step.
     */
    private boolean animating = false;
    // true while a frameAdvancer step is queued or running
    private boolean advancing = false;
    /**
     * Set only through enableLayers, which needs at least one layer, and cleared by reset.
     */
    private boolean layersEnabled = false;
    private Context context;
    private Handler handler;
    private Runnable updater;
    private Bitmap currentFrame;
    private Bitmap baseLayer;
    private Bitmap secondLayer;
    private Bitmap thirdLayer;
    private Bitmap fourthLayer;
    private Bitmap fifthLayer;
    /**
     * Decoded in init; drawLayers uses it whenever the marker coordinates are non-negative.
     */
    private Bitmap locationMarker;
    /**
     * Upper bound on the frame list; also sets how much memory hasMemoryFor asks for.
     */
    private int maxFrames;

    // Animation variables
    private ScheduledFuture<?> frameTask;
    /**
     * Single worker thread created in init; frame steps run here, not on the handler's thread.
     */
    private ScheduledThreadPoolExecutor executor;
    /**
     * Milliseconds between steps; frameAdvancer waits five times as long, 1500 ms, on the last
     * frame.
     */
    private static int frameDelay = 300;
    Stopwatch timer = new Stopwatch();

    // Image variables
    public static Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
    /**
     * Shown only while the frame list is empty; getTotalFrameCount counts it as one frame.
     */
    private Frame pendingFrame;
    private LinkedList<Frame> frames;

    public int describeContents() {
        return 0;
    }

    public class Frame {
        /**
         * True once bitmap holds a layered copy, so updateDisplay shows it without composing
         * again.
         */
        private boolean cached;
        private Bitmap bitmap;
        private String time;

        public Frame() {
            cached = false;
        }

        public Frame(Bitmap b, String t) {
            cached = false;
            bitmap = b;
            time = t;
        }

        /**
         * A null argument leaves the current bitmap unchanged.
         */
        protected void setBitmap(Bitmap b) {
            if (b != null) {
                bitmap = b;
            }
        }

        public String getTime() {
            return time;
        }

    }

    public static final Parcelable.Creator<RadarDrawable> CREATOR = new Parcelable.Creator<RadarDrawable>() {
        public RadarDrawable createFromParcel(Parcel in) {
            return new RadarDrawable(in);
        }

        public RadarDrawable[] newArray(int size) {
            return new RadarDrawable[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel writes them. Frames come back with only their
     * time, and a pending frame comes back without a bitmap, which updateDisplay treats as no
     * pending frame.
     */
    private RadarDrawable(Parcel in) {
        frameIndex = in.readInt();
        markerY = in.readInt();
        markerX = in.readInt();
        maxFrames = in.readInt();
        animating = Boolean.parseBoolean(in.readString());
        int numberOfFrames = in.readInt();
        frames = new LinkedList<Frame>();
        for (int i = 0; i < numberOfFrames; i++) {
            frames.add(i, new Frame());
            frames.get(i).time = in.readString();
        }
        boolean hasPending = Boolean.parseBoolean(in.readString());
        if (hasPending) {
            pendingFrame = new Frame();
        }
    }

    // constructor
    public RadarDrawable(int max) {
        maxFrames = max;
        frames = new LinkedList<Frame>();
    }


    // Layer methods
    // Get the number of layers added
    public int getLayerCount() {
        // Counts the non-null fields among the five layer bitmaps.
        int count = 0;
        count += (baseLayer == null ? 0 : 1);
        count += (secondLayer == null ? 0 : 1);
        count += (thirdLayer == null ? 0 : 1);
        count += (fourthLayer == null ? 0 : 1);
        count += (fifthLayer == null ? 0 : 1);
        return count;
    }
    // Check for layers
    private boolean hasLayers() { return (getLayerCount() > 0); }

    public boolean hasBaseLayer() {
        return (baseLayer != null);
    }

    public boolean hasSecondLayer() {
        return (secondLayer != null);
    }

    public boolean hasFourthLayer() {
        return (fourthLayer != null);
    }

    public boolean hasFifthLayer() {
        return (fifthLayer != null);
    }

    private boolean hasMemoryFor(int i) {
        // Requires free memory above about 1 MiB for each remaining frame slot plus 4194304 bytes;
        // e.g. maxFrames 10 with 4 frames needs more than 6291456 + 4194304 = 10485760 bytes.
        if (availableMemory() > ((maxFrames - frames.size()) * (1048576) + 2048 * 2048 * 1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null bitmap is refused with the list unchanged. At the cap the oldest frame is dropped, so
     * the list never grows past maxFrames, and the index moves to the newest frame.
     */
    public synchronized boolean addFrame(Bitmap b, String t) {
        if (b == null) {
            return false;
        }
        // new frame from bitmap
        Frame newFrame = new Frame(b, t);
        // check for too many frames
        if (frames.size() == maxFrames) {
            frames.removeFirst();
        }
        // add the frame
        frames.addLast(newFrame);
        // set frame index
        frameIndex = frames.size() - 1;
        // check for layers and memory for composing to display
        if (layersEnabled && hasMemoryFor(frames.size())) {
            // get composed version of bitmap
            frames.getLast().bitmap = composeFrame(b);
            if (frames.isEmpty()) {
                return false;
            }
            // if composing gave nothing, keep the original bitmap
            if (frames.getLast().bitmap != null){
            } else {
                frames.getLast().bitmap = b;
            }
            // set cached property
            frames.getLast().cached = true;
        }
        // update the display
        updateDisplay();
        return true;
    }

    /**
     * Maximum heap minus used Java heap (total minus free) minus allocated native heap; e.g. max
     * 256 MB, total 100, free 20, native 50 gives 256 - 80 - 50 = 126 MB.
     */
    private long availableMemory() {
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        long native1 = Debug.getNativeHeapAllocatedSize();
        long max = Runtime.getRuntime().maxMemory();
        long availableMemory = max - (total - free) -native1;
        return availableMemory;
    }

    public boolean isEmpty() {
        return (getTotalFrameCount() == 0);
    }

    /**
     * Marker position, the animation flags and the executor are kept.
     */
    public synchronized void reset() {
        clearFrames();
        currentFrame = null;
        pendingFrame = null;
        baseLayer = null;
        secondLayer = null;
        thirdLayer = null;
        fourthLayer = null;
        fifthLayer = null;
        layersEnabled = false;
    }

    // accessors and mutators
    public void setPendingFrame(Bitmap b) {
        if (b != null) {
            pendingFrame = new Frame();
            pendingFrame.setBitmap(b);
        }
        updateDisplay();
    }

    /**
     * Frames already cached keep the composition made with the earlier layers, because
     * updateDisplay reuses cached bitmaps as they are.
     */
    public void setBaseLayer(Bitmap b) {
        if (b != null) {
            baseLayer = b;
        }
        if (layersEnabled) {
            updateDisplay();
        }
    }

    public void setSecondLayer(Bitmap b) {
        if (b != null) {
            secondLayer = b;
        }
        if (layersEnabled) {
            updateDisplay();
        }
    }

    public void setFourthLayer(Bitmap b) {
        if (b != null) {
            fourthLayer = b;
        }
        if (layersEnabled) {
            updateDisplay();
        }
    }

    public void setFifthLayer(Bitmap b) {
        if (b != null) {
            fifthLayer = b;
        }
        if (layersEnabled) {
            updateDisplay();
        }
    }

    /**
     * Does nothing while no layer is set, so layers must be supplied first.
     */
    public void enableLayers() {
        if (hasLayers()) {
            layersEnabled = true;
            updateDisplay();
        }
    }

    /**
     * The pending frame is kept, so the display can fall back to it.
     */
    public synchronized void clearFrames() {
        frames.clear();
        frameIndex = 0;
    }

    public void clearPendingFrame() {
        pendingFrame = null;
    }

    public void setMarkerPosition(int y, int x) {
        markerY = y;
        markerX = x;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    /**
     * After this, updateDisplay logs instead of posting. executor is created in init, so init must
     * have run first.
     */
    public void release() {
        context = null;
        handler = null;
        updater = null;
        stopAnimation();
        executor.shutdown();
    }

    public boolean isAnimating() {
        return animating;
    }

    protected LinkedList<Frame> getFrames() {
        return frames;
    }

    public int getFrameCount() {
        return ((frames == null ? 0 : frames.size()));
    }

    public int getTotalFrameCount() {
        // A pending frame counts even when it holds no bitmap.
        return  ((frames == null ? 0 : frames.size()) + (pendingFrame == null ? 0 : 1));
    }

    public synchronized void nextFrame() {
        // Wraps past the last frame; with 5 frames index 4 becomes 0, and an empty list also gives
        // 0.
        frameIndex = (frameIndex >= frames.size() - 1 ? 0 : frameIndex + 1);
        updateDisplay();
    }

    public synchronized void previousFrame() {
        // Wraps before the first frame; with 5 frames index 0 becomes 4. On an empty list it
        // leaves -1 until nextFrame, addFrame or clearFrames sets it again.
        frameIndex = ((frameIndex <= 0 ? frames.size() : frameIndex) - 1);
        updateDisplay();
    }

    /**
     * Needs init to have created the executor. The first step runs with no delay, so the frame
     * advances at once.
     */
    public synchronized void startAnimation() {
        // A restored drawable may read animating with no step queued.
        if (animating && advancing) {
            return;
        } else {
            animating = true;
        }
        // A step still running after stopAnimation goes on with the same chain.
        if (advancing) {
            return;
        }
        advancing = true;
        // schedule the new task.
        frameTask = executor.schedule(frameAdvancer, 0, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopAnimation() {
        if (!animating) {
            return;
        } else {
            animating = false;
        }
        if (frameTask != null) {
            // A step already running is not interrupted; the chain ends when a step finds
            // animating false. A step still queued is removed, which ends the chain here.
            if (executor.remove((Runnable) frameTask)) {
                advancing = false;
            }
            // false lets a running step finish; that step then sees animating false and clears
            // advancing.
            frameTask.cancel(false);
        }
    }

    public String getCurrentFrameTime() {
        if (frames.isEmpty()) {
            return "Time N/A";
        }
        // frameIndex indexes the list directly, so it must lie within the list here.
        return TimeFormatter.formatTime(frames.get(frameIndex).getTime());
    }

    public String getLastFrameTime() {
        if (frames.isEmpty()) {
            return "Time N/A";
        }
        return TimeFormatter.formatTimestamp(frames.getLast().getTime());
    }

    public int getFrameAgeMinutes () {
        if (frames.isEmpty()) {
            return -1;
        }

        // The time string gets "Z" appended before parsing, and integer division truncates, so
        // 150000 ms gives 2 minutes.
        Time t = TimeFormatter.parseTime(frames.getLast().getTime() + "Z");
        return (int) ((System.currentTimeMillis() - t.toMillis(false)) / 1000 / 60);
    }

    /**
     * Builds the display bitmap only the first time it is asked for; it can still be null when
     * there is nothing to show.
     */
    public Bitmap getCurrentFrame() {
        if (currentFrame == null) {
            updateDisplay();
        }
        return currentFrame;
    }

    /**
     * Must run before startAnimation, stopAnimation or release, since those use the executor.
     */
    public void init(Runnable r, Handler h, Context c) {
        handler = h;
        updater = r;
        context = c;
        locationMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.gps);
        executor = new ScheduledThreadPoolExecutor(1);
        int sdk = Build.VERSION.SDK_INT;
        // Covers API levels 19 through 22.
        if (sdk >= Build.VERSION_CODES.KITKAT && sdk < 23) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
    }

    /**
     * The write order must match the Parcel constructor. Bitmaps, layers and the marker are not
     * written, and the elapsed time is logged.
     */
    public void writeToParcel(Parcel dest, int flags) {
        timer.start();
        dest.writeInt(frameIndex);
        dest.writeInt(markerY);
        dest.writeInt(markerX);
        dest.writeInt(maxFrames);
        dest.writeString(Boolean.toString(animating));
        dest.writeInt(frames.size());
        for (int i = 0; i < frames.size(); i++) {
            dest.writeString(frames.get(i).time);
        }
        dest.writeString(Boolean.toString(pendingFrame != null));
        Log.d("RadarDrawable", "Time writing to disk: " + timer.elapsed());
    }

    /**
     * Pick the bitmap to show and update the display by running the updater runnable.
     */
    protected synchronized void updateDisplay() {
        try {
            if (frames.isEmpty() && (pendingFrame == null || pendingFrame.bitmap == null)) {
                return;
            }
            if (frames.isEmpty()) {
                if (!hasLayers()) {
                    currentFrame = pendingFrame.bitmap;
                } else {
                    currentFrame = composeFrame(pendingFrame.bitmap);
                }
            } else {
                if (layersEnabled) {
                    if (frames.get(frameIndex).cached) {
                        currentFrame = frames.get(frameIndex).bitmap;
                    } else {
                        if (layersEnabled && hasMemoryFor(frameIndex)) {
                            // compose frame and save reference
                            currentFrame = composeFrame(frames.get(frameIndex).bitmap);
                            // set frames bitmap to composed copy of bitmap
                            frames.get(frameIndex).bitmap = currentFrame;
                            // set cached property
                            frames.get(frameIndex).cached = true;
                        } else {
                            if (layersEnabled && !frames.get(frameIndex).cached) {
                                // compose frame without keeping it
                                currentFrame = composeFrame(frames.get(frameIndex).bitmap);
                            } else {
                                currentFrame = frames.get(frameIndex).bitmap;
                            }
                        }
                    }
                } else {
                    currentFrame = frames.get(frameIndex).bitmap;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return;
        }

        // Posting runs the updater on the handler's thread, since this can be called from the
        // executor thread.
        if (handler != null && updater != null) {
            handler.post(updater);
        } else {
            Log.d("RadarDrawable", "couldn't update - no handler or updater");
        }
    }

    // Create a container for the new bitmap, copy bitmap into it
    // as the first frame to work on, and add each additional bitmap layer
    private Bitmap composeFrame(Bitmap toEdit) {
        try {
            if (toEdit == null) {
                toEdit = BitmapCache.load("radarCache_" + frames.get(frameIndex).time, context);
            }
            if (toEdit == null) {
                // With nothing to draw, returns a 500 by 500 placeholder carrying a low memory
                // notice instead of layers.
                toEdit = Bitmap.createBitmap(500, 500, Bitmap.Config.RGB_565);
                toEdit = drawLowMemoryMessage(toEdit);
                return toEdit;
            }

            // create a bitmap with the dimensions of the original
            Bitmap temp = Bitmap.createBitmap(toEdit.getWidth(), toEdit.getHeight(), bitmapConfig);

            // copy bitmap and its layers to temp
            temp = drawLayers(toEdit, temp);

            // return the copy
            return temp;
        } catch (java.lang.OutOfMemoryError e) {
            // Frees the first frame bitmap that is neither the input nor the one on screen and
            // marks it uncached so it can be reloaded later, then tries once more. A second
            // failure returns the input without layers.
            Log.d("RadarDrawable", "OutOfMemoryError adding layers");
            // free the first frame bitmap found and try again
            for (Frame frame : frames) {
                if (frame.bitmap != null && frame.bitmap != toEdit && frame.bitmap != currentFrame) {
                    frame.bitmap.recycle();
                    frame.bitmap = null;
                    frame.cached = false;
                    System.gc();
                    break;
                }
            }
            try {
                if (toEdit == null) {
                    toEdit = Bitmap.createBitmap(500, 500, Bitmap.Config.RGB_565);
                    toEdit = drawLowMemoryMessage(toEdit);
                    return toEdit;
                }
                // create a bitmap with the dimensions of the original
                Bitmap temp = Bitmap.createBitmap(toEdit.getWidth(), toEdit.getHeight(), bitmapConfig);

                // copy bitmap and its layers to temp
                temp = drawLayers(toEdit, temp);

                // return the copy
                return temp;
            } catch (OutOfMemoryError ignore) {
                Log.d("RadarDrawable", "OutOfMemoryError adding layers twice");
                return toEdit;
            }
         }
    }

    /**
     * Draws four red lines of text starting at x 150 onto the given bitmap and returns it.
     */
    private Bitmap drawLowMemoryMessage(Bitmap b) {
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(Color.RED);
        p.setTextSize(22);
        c.drawText("Low Memory Error!", 150, 150, p);
        c.drawText("There was not enough", 150, 220, p);
        c.drawText("memory to display", 150, 250, p);
        c.drawText("this image.", 150, 280, p);
        return b;
    }

    // Copy bitmap layers to temp bitmap
    private Bitmap drawLayers(Bitmap toEdit, Bitmap temp) {
        // create a canvas with tempFrame to work from
        Canvas canvas = new Canvas(temp);

        // base layer is drawn at double scale
        Matrix matrix = new Matrix();
        matrix.setScale(2, 2);

        // add base tile
        if (baseLayer != null) {
            canvas.drawBitmap(baseLayer, matrix, null);
        }
        // add radar frame
        canvas.drawBitmap(toEdit, 0, 0, null);

        // add second layer
        if (secondLayer != null) {
            canvas.drawBitmap(secondLayer, 0, 0, null);
        }

        // THIRD Layer is always null
        if (thirdLayer != null) {
            canvas.drawBitmap(thirdLayer, 0, 0, null);
        }

        // add the fourth layer
        if (fourthLayer != null) {
            canvas.drawBitmap(fourthLayer, 0, 0, null);
        }

        // add any extra layers if they exist
        if (fifthLayer != null) {
            canvas.drawBitmap(fifthLayer, 0, 0, null);
        }

        // add marker overlay
        if (markerY >= 0 && markerX >= 0) {
            // The offset puts the point (markerX, markerY) 16 px right of and 18 px below the
            // marker image's top-left corner.
            canvas.drawBitmap(locationMarker, markerX-16, markerY-18, null);
        }
        return temp;
    }

    // Advances the animation and holds the last frame five times as long
    private Runnable frameAdvancer = new Runnable() {
        // The delay is chosen after advancing; with 6 frames, reaching index 5 waits 1500 ms
        // before wrapping to 0.
        public void run() {
            synchronized (RadarDrawable.this) {
                if (animating) {
                    nextFrame();
                    long delay = (frameIndex >= frames.size() - 1 ? frameDelay * 5 : frameDelay);
                    frameTask = executor.schedule(frameAdvancer, delay, TimeUnit.MILLISECONDS);
                } else {
                    advancing = false;
                }
            }
        }
    };
}
