/*
 * A vertical ScrollView that forwards each scroll change, with itself and the new and old offsets,
 * to a single optional listener.
 */
package com.solriria.weatherhere.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    public interface OnScrollListener {
        void onScrolled(ObservableScrollView view, int x, int y, int oldx, int oldy);
    }

    private OnScrollListener listener = null;

    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Called after the base handling, and skipped while no listener is set.
        if(listener != null)
            listener.onScrolled(this, x, y, oldx, oldy);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only one listener is kept; setting null detaches it.
     */
    public void setScrollViewListener(OnScrollListener listener) {
        this.listener = listener;
    }
}
