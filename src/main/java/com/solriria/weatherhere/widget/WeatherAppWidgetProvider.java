/*
 * Defines a home-screen widget provider base class that reacts to widget broadcasts by asking
 * WidgetUpdateService to refresh each widget. The service is told to load from settings when there
 * is no connected network. On deletion, the provider clears the widget's saved preferences, its
 * update alarm and its retry entry. The layout id, width, height and widget class sent with each
 * request come from overridable methods, which return -1 or this class unless a subclass changes
 * them.
 */
package com.solriria.weatherhere.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.solriria.weatherhere.WeatherActivity;

import java.util.Map;

public class WeatherAppWidgetProvider extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Logs every incoming action before the base class dispatches it to onUpdate, onDeleted
		// and the other callbacks.
		WeatherActivity.log("Broadcast " + intent.getAction());
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			WeatherActivity.log("Updating widget " + appWidgetId);
		    ConnectivityManager cm =
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // A null active network counts as offline, so the service is asked to load from
		    // settings instead of fetching.
		    if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
		    	context.startService(getUpdateIntent(context, appWidgetId, false));
		    else
		    	context.startService(getUpdateIntent(context, appWidgetId, true));
		}
	}
	
	/**
	 * The extras carry the sizing and class values of whichever provider runs this, and fromUser
	 * is always false here.
	 */
	public Intent getUpdateIntent(Context context, int appWidgetId, boolean loadFromSettings) {
		Intent appIntent = new Intent(context, WidgetUpdateService.class)
								.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId) 
								.putExtra("widgetClass", getWidgetClass())
								.putExtra("layoutId", getLayoutId())
								.putExtra("width", getWidth())
								.putExtra("height", getHeight())
								.putExtra("fromUser", false)
								.putExtra("loadFromSettings", loadFromSettings);
		return appIntent;
	}
	
	protected void applyLayoutChanges(RemoteViews views) {
		
	}
	
	/**
	 * Subclasses can override this to report their own class in the widgetClass extra.
	 */
	protected Class<?> getWidgetClass() {
		return WeatherAppWidgetProvider.class;
	}

	@Override
	 public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences sp = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE);
		SharedPreferences retrySP = context.getSharedPreferences("appWidgetRetryList", Context.MODE_PRIVATE);
		Editor e = sp.edit();
		for(int appWidgetId : appWidgetIds) {
			WeatherActivity.log("removing widget " + appWidgetId);
			Map<String, ?> map = sp.getAll();
			for (String key : map.keySet()) {
				// The trailing dot keeps widget 4 from matching keys of widget 42: "4.city" is
				// removed but "42.city" is kept.
				if (key.startsWith(appWidgetId+".")) {
					e.remove(key);
				}
			}
			// Commits once per widget, after all of that widget's matching keys are queued.
			e.commit();
			// Uses the widget id as request code and an equivalent intent, so the lookup matches
			// the PendingIntent an alarm for this widget would hold, which cancel then clears.
			PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, getUpdateIntent(context, appWidgetId, false), PendingIntent.FLAG_UPDATE_CURRENT);
	    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    	am.cancel(pendingIntent);
	    	
	    	// Remove from retry list
	    	if (retrySP.contains(String.valueOf(appWidgetId)))
	    		retrySP.edit().remove(String.valueOf(appWidgetId)).commit();
		}
		super.onDeleted(context, appWidgetIds);
	}
	
	/**
	 * Computes and logs the aspect ratio, but returns true whatever it is.
	 */
	protected boolean isLong(Context context) {
		float aspect = getAspectRatio(context);
		WeatherActivity.log("aspect ratio " + aspect);
		return true;
	}
	
	private float getAspectRatio(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		WeatherActivity.log("aspect ratio " + displayMetrics.widthPixels);
		WeatherActivity.log("aspect ratio " + displayMetrics.heightPixels);
		// Divides so that the same device gives the same ratio in both orientations, e.g.
		// 1080x1920 portrait gives 0.5625 and 1920x1080 landscape gives 1080/1920, also 0.5625.
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		    return (float)displayMetrics.widthPixels / (float)displayMetrics.heightPixels;
		} else {
		    return (float)displayMetrics.heightPixels / (float)displayMetrics.widthPixels;
		}
	}
	
	/**
	 * Returns -1 unless a subclass overrides it, and the same holds for getWidth and getHeight.
	 */
	protected int getLayoutId() {
		return -1;
	}
	
	protected int getWidth() {
		return -1;
	}
	
	protected int getHeight() {
		return -1;
	}
	
	public static void removeAllAppWidgets(Context context) {
		removeAllWidgetsFrom(new ComponentName(context, WeatherAppWidgetProviderSmall.class), context);
		removeAllWidgetsFrom(new ComponentName(context, WeatherAppWidgetProviderMedium.class), context);
		removeAllWidgetsFrom(new ComponentName(context, WeatherAppWidgetProviderWide.class), context);
		removeAllWidgetsFrom(new ComponentName(context, WeatherAppWidgetProviderLarge.class), context);
	}
	
	private static void removeAllWidgetsFrom(ComponentName cn, Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] ids = manager.getAppWidgetIds(cn);
        
        // Opens a host with id 0 only to release each widget id found for the component.
        AppWidgetHost host = new AppWidgetHost(context, 0);
        for (int appWidgetId : ids) {
                host.deleteAppWidgetId(appWidgetId);
        }
	}
}
