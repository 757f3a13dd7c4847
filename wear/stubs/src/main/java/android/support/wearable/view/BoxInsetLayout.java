// Stand-in for the Wearable Support Library's android.support.wearable.view.BoxInsetLayout (not
// served by any registry): a FrameLayout holding one screen of the watch layout.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BoxInsetLayout extends FrameLayout {

    public BoxInsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
