package com.solriria.weatherhere;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The watch app's start in its host here, Robolectric: the watch WeatherActivity is created on a
 * connection to the phone (Phone), asks it for the weather, shows the items that the phone sends,
 * prints the texts that its screen shows and writes the screen as a PNG (-Dscreen=file, default
 * target/watch.png).
 * Run in wear/: mvn -q test -Dtest=WatchStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round")
public class WatchStart {
    @Test
    public void start() throws Exception {
        WeatherActivity activity = WatchScreenTest.start(Phone.connection());
        activity.onDataChanged(Phone.events(Phone.current("/app"), Phone.currentIcon("/app")));
        ImageView icon = activity.findViewById(R.id.currentIcon);
        WatchScreenTest.idleUntil(() -> icon.getDrawable() != null);

        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screen", "target/watch.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
