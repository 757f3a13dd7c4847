/*
 * Shows one day's forecast on a Wear screen, built from a DayForecast passed in the launching
 * intent. Views are looked up only after the WatchViewStub reports its layout inflated. A day
 * temperature containing "--" selects a single page showing only the name and night data;
 * otherwise the two-part page also gets the day temperature and icon.
 */
package com.solriria.weatherhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WatchViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NoteForecastActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_note_forecast);
        WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub_note);
        // Views inside the stub exist only after this callback, so every lookup has to happen here
        // and not directly in onCreate.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                Intent intent = getIntent();
                // Requires the launching intent to carry a parcelable DayForecast under the key
                // "day".
                DayForecast day = intent.getParcelableExtra("day");
                TextView dayName, dayTemp;
                TextView nightTemp;
                ImageView dayIcon, nightIcon;

                // For example, a day temperature of "--" picks the single page, while "18" picks
                // the two-part page.
                if (day.dayTemp.contains("--")) { //single page
                    RelativeLayout forecastSingle = (RelativeLayout) findViewById(R.id.forecastPageSingle);
                    RelativeLayout forecastDouble = (RelativeLayout) findViewById(R.id.forecastPageDouble);
                    forecastSingle.setVisibility(RelativeLayout.VISIBLE);
                    // GONE rather than INVISIBLE, so the hidden page takes no space.
                    forecastDouble.setVisibility(RelativeLayout.GONE);

                    dayName = (TextView) findViewById(R.id.dayNameSingle);
                    nightTemp = (TextView) findViewById(R.id.nightTempSingle);
                    nightIcon = (ImageView) findViewById(R.id.nightIconSingle);

                } else { //two-part page
                    // Only this branch sets the day temperature and icon; the single page shows
                    // neither.
                    dayTemp = (TextView) findViewById(R.id.dayTemp);
                    dayIcon = (ImageView) findViewById(R.id.dayIcon);
                    dayTemp.setText(day.dayTemp);
                    dayIcon.setImageBitmap(day.dayIcon);

                    dayName = (TextView) findViewById(R.id.dayName);
                    nightTemp = (TextView) findViewById(R.id.nightTemp);
                    nightIcon = (ImageView) findViewById(R.id.nightIcon);
                }

                // These three references point into whichever page the branch chose, so the shared
                // fields are filled once for both cases.
                dayName.setText(day.dayName);
                nightTemp.setText(day.nightTemp);
                nightIcon.setImageBitmap(day.nightIcon);

            }
        });
    }
}
