// Stand-in for margaritov's net.margaritov.preference.colorpicker.ColorPickerView (colour picker
// library not served by any registry): a saturation/value square, a hue bar at its right and, when
// shown, an alpha bar below. A touch or drag sets the colour and reports it to the listener.
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF svRect = new RectF(), hueRect = new RectF(), alphaRect = new RectF();
    private final float[] hsv = {0, 0, 0};
    private int alpha = 0xff;
    private boolean alphaSliderVisible;
    private RectF touched;
    private OnColorChangedListener listener;

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The inset of the drawing area from the view's edges, in pixels. */
    public float getDrawingOffset() {
        return 10 * density;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setColor(int color, boolean callback) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        invalidate();
        if (callback && listener != null) listener.onColorChanged(color);
    }

    /**
     * This is private here; the library's view exposes the colour through a public getColor().
     */
    private int color() {
        return Color.HSVToColor(alpha, hsv);
    }

    private void layout() {
        float offset = getDrawingOffset(), bar = 30 * density, gap = 10 * density;
        float bottom = getHeight() - offset - (alphaSliderVisible ? bar + gap : 0);
        svRect.set(offset, offset, getWidth() - offset - bar - gap, bottom);
        hueRect.set(svRect.right + gap, offset, getWidth() - offset, bottom);
        alphaRect.set(offset, bottom + gap, getWidth() - offset, bottom + gap + bar);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layout();
        int hue = Color.HSVToColor(new float[]{hsv[0], 1, 1});
        paint.setShader(new LinearGradient(svRect.left, 0, svRect.right, 0, Color.WHITE, hue, Shader.TileMode.CLAMP));
        canvas.drawRect(svRect, paint);
        paint.setShader(new LinearGradient(0, svRect.top, 0, svRect.bottom, 0, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(svRect, paint);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{360 - i * 60, 1, 1});
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        if (alphaSliderVisible) {
            int opaque = color() | 0xff000000;
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque & 0xffffff, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(svRect.left + hsv[1] * svRect.width(), svRect.top + (1 - hsv[2]) * svRect.height(), 5 * density, paint);
        float hueY = hueRect.top + (1 - hsv[0] / 360) * hueRect.height();
        canvas.drawLine(hueRect.left, hueY, hueRect.right, hueY, paint);
        if (alphaSliderVisible) {
            float alphaX = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawLine(alphaX, alphaRect.top, alphaX, alphaRect.bottom, paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Only touch input moves the colour here; the library's view also responds to trackball
     * events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        layout();
        float x = event.getX(), y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touched = svRect.contains(x, y) ? svRect : hueRect.contains(x, y) ? hueRect
                    : alphaSliderVisible && alphaRect.contains(x, y) ? alphaRect : null;
        }
        if (touched == null || event.getAction() == MotionEvent.ACTION_CANCEL) return true;
        float fx = Math.max(0, Math.min(1, (x - touched.left) / touched.width()));
        float fy = Math.max(0, Math.min(1, (y - touched.top) / touched.height()));
        if (touched == svRect) {
            hsv[1] = fx;
            hsv[2] = 1 - fy;
        } else if (touched == hueRect) {
            hsv[0] = (1 - fy) * 360;
        } else {
            alpha = Math.round(fx * 255);
        }
        invalidate();
        if (listener != null) listener.onColorChanged(color());
        return true;
    }
}
