package analytics;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider after each item: under each row of a vertical list, right of
 * each column of a horizontal one. The orientation is read at every pass, so a list that switches
 * orientation keeps its dividers.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public ListDividerDecoration(Context context) {
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = attributes.getDrawable(0);
        attributes.recycle();
    }

    private static boolean isHorizontal(RecyclerView parent) {
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        return layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.HORIZONTAL;
    }

    /**
     * A divider without an own size (a plain colour) is one pixel thick.
     */
    private int thickness(boolean horizontal) {
        return Math.max(1, horizontal ? divider.getIntrinsicWidth() : divider.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        boolean horizontal = isHorizontal(parent);
        outRect.set(0, 0, horizontal ? thickness(true) : 0, horizontal ? 0 : thickness(false));
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        boolean horizontal = isHorizontal(parent);
        int size = thickness(horizontal);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (horizontal) {
                divider.setBounds(child.getRight(), child.getTop(), child.getRight() + size, child.getBottom());
            } else {
                divider.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + size);
            }
            divider.draw(canvas);
        }
    }
}
