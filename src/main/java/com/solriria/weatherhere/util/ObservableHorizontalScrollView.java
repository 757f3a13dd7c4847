/*
 * A HorizontalScrollView that reports every scroll change to one optional listener. It passes
 * itself and the new and old scroll offsets, so one listener can serve several views.
 */
package com.solriria.weatherhere.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ObservableHorizontalScrollView extends HorizontalScrollView {
    public interface OnScrollListener {
        void onScrolled(ObservableHorizontalScrollView view, int x, int y, int oldx, int oldy);
    }

    private OnScrollListener listener = null;

    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // The base scroll handling runs first; with no listener set nothing else happens.
        if(listener != null)
            listener.onScrolled(this, x, y, oldx, oldy);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; null stops notifications.
     */
    public void setScrollViewListener(OnScrollListener listener) {
        this.listener = listener;
    }
}
