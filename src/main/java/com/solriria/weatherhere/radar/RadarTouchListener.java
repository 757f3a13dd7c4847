/*
 * Touch handler for the radar image. On any touch it shows the zoom in and out buttons and fades
 * out the playback buttons, then, after half the platform zoom-controls timeout with no further
 * input, swaps them back. The zoom buttons scale by 1.5 within the range 1 to 16. setZoomControl
 * must be called before any touch or zoom click, since both read the stored control.
 */
package com.solriria.weatherhere.radar;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ZoomControls;

import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.LongPressZoomListener;
import com.sonyericsson.zoom.ZoomState;

public class RadarTouchListener extends LongPressZoomListener implements View.OnTouchListener {

    private DynamicZoomControl zoomControl;
    private ImageButton loop;
    private ImageButton back;
    private ImageButton forward;
    private ZoomControls zoomControls;
    /**
     * Skipped while the zoom buttons hold focus; every touch or zoom click cancels and reposts it,
     * so the delay restarts.
     */
    private Runnable revert = new Runnable() {
        public void run() {
            if (!zoomControls.hasFocus()) {
                zoomControls.hide();
                show(forward);
                show(back);
                show(loop);
            }
        }
    };

    public RadarTouchListener(Context c, ZoomControls zoomControls) {
        super(c);
        this.zoomControls = zoomControls;
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.removeCallbacks(revert);
                ZoomState zoomState = zoomControl.getZoomState();
                // Example: zoom 12 becomes 18 and is clamped to 16. Zooming out from 1.2 gives
                // 0.8, which is raised to 1.
                zoomState.setZoom((zoomState.getZoom() * 1.5f) > 16.0f ?
                        16.0f :
                        zoomState.getZoom() * 1.5f);
                // Pan limits are recomputed for the new zoom before observers redraw, and the
                // button enable states are refreshed.
                zoomControl.updatePanLimits();
                updateControlButtons();
                zoomState.notifyObservers();
                v.postDelayed(revert, ViewConfiguration.getZoomControlsTimeout() / 2);
            }
        });

        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.removeCallbacks(revert);
                ZoomState zoomState = zoomControl.getZoomState();
                zoomState.setZoom((zoomState.getZoom() / 1.5f) < 1.0f ?
                        1.0f :
                        zoomState.getZoom() / 1.5f);
                zoomControl.updatePanLimits();
                updateControlButtons();
                zoomState.notifyObservers();
                v.postDelayed(revert, ViewConfiguration.getZoomControlsTimeout() / 2);
            }
        });
    }

    /**
     * Null buttons are allowed; show and hide skip nulls, so passing nulls keeps the playback
     * buttons hidden.
     */
    public void setControls(ImageButton forward, ImageButton back, ImageButton loop) {
        this.forward = forward;
        this.back = back;
        this.loop = loop;
    }

    private void updateControlButtons() {
        zoomControls.setIsZoomInEnabled(zoomControl.getZoomState().getZoom() < 16.0f);
        zoomControls.setIsZoomOutEnabled(zoomControl.getZoomState().getZoom() > 1.0f);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        updateControlButtons();
        if (zoomControls.getVisibility() != View.VISIBLE) {
            zoomControls.show();
            hide(forward);
            hide(back);
            hide(loop);
        }

        // Removing before reposting leaves exactly one pending revert per touch.
        v.removeCallbacks(revert);
        v.postDelayed(revert, ViewConfiguration.getZoomControlsTimeout() / 2);

        return super.onTouch(v, event);
    }

    public void show(View v) {
        if (v != null) {
            fade(v, View.VISIBLE, 0.0f, 1.0f);
        }
    }

    public void hide(View v) {
        if (v != null) {
            fade(v, View.GONE, 1.0f, 0.0f);
        }
    }

    /**
     * Visibility changes at once; the 500 ms alpha animation affects only how the change is drawn.
     */
    private void fade(View v, int visibility, float startAlpha, float endAlpha) {
        AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
        anim.setDuration(500);
        v.startAnimation(anim);
        v.setVisibility(visibility);
    }

    @Override
    public void setZoomControl(DynamicZoomControl control) {
        this.zoomControl = control;
        super.setZoomControl(control);
    }

}
