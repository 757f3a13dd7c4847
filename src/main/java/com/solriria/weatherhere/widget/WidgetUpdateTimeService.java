/*
 * Updates only the "last updated" text of one widget from its stored lastUpdate time, without
 * loading a forecast. The intent must carry appWidgetId and layoutId extras, and a new RemoteViews
 * built from that layout is pushed with the formatted time.
 */
package com.solriria.weatherhere.widget;

import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.util.TimeFormater;
import com.solriria.weatherhere.util.Timer;

public class WidgetUpdateTimeService extends IntentService {

	public WidgetUpdateTimeService() {
		super("WidgetUpdateTimerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Timer t = new Timer();
		t.start();
		
		// Without both extras, it returns before the timing log.
		if(intent == null || !intent.hasExtra("appWidgetId") || !intent.hasExtra("layoutId"))
			return;
		
		int appWidgetId = intent.getIntExtra("appWidgetId", -1);
		int layoutId = intent.getIntExtra("layoutId", -1);
		
		SharedPreferences settings = getSharedPreferences("appWidget", Context.MODE_PRIVATE);
		
		long lastUpdate = settings.getLong(appWidgetId + ".lastUpdate", -1);
		
		// The -1 default means the widget has never updated successfully, so nothing is pushed.
		if(lastUpdate >= 0){
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			
			RemoteViews views = new RemoteViews(this.getPackageName(), layoutId);
			
			views.setTextViewText(R.id.widgetUpdateTime, TimeFormater.getTimeFrom(lastUpdate));
			
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		
		WeatherActivity.log("Updating widget time took " + t.stop());
	}
}
