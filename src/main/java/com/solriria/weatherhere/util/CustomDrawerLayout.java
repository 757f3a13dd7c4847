/*
 * A DrawerLayout whose touch interception can be narrowed for a dual-pane layout, plus a helper
 * that sets a dim scrim. After setDualPaneMode(true), touches to the right of an open drawer pass
 * through to the content instead of being captured by the drawer layout.
 */
package com.solriria.weatherhere.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {

    private boolean dualPaneMode = false;

    public CustomDrawerLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Outside dual-pane mode the stock DrawerLayout behaviour applies unchanged.
        if(!dualPaneMode) {
            return super.onInterceptTouchEvent(ev);
        }
        else {
            boolean onscreen = false;
            try {
                // The drawer is taken to be the second child. If that child is missing or is not a
                // drawer, the exception is logged and the touch is not intercepted.
                View drawerView = getChildAt(1);
                // With the drawer open, an event at or past the drawer's right edge is not
                // intercepted, so views beside the drawer get it.
                if (!(isDrawerOpen(drawerView) && ev.getX() >= drawerView.getRight())) {
                    if (super.onInterceptTouchEvent(ev)) {
                        onscreen = true;
                    }
                }
            } catch (Exception e) {
                Log.d("CustomDrawerLayout", "onInterceptTouchEvent: " + e.getMessage());
            }
            return onscreen;
        }
    }

    public boolean getDualPaneMode() {
        return  dualPaneMode;
    }

    public void applyDimScrim() {
        // Semi-transparent black in ARGB form.
        setScrimColor(0x99000000);
    }

    public void setDualPaneMode(boolean dualPaneMode) {
        this.dualPaneMode = dualPaneMode;
    }
}
