/*
 * Runs on the dialog's Yes button and removes all app widgets, using the context held by the
 * ClearAllListener that created it.
 */
package com.solriria.weatherhere.settings;

import android.content.DialogInterface;

import com.solriria.weatherhere.widget.BaseWeatherWidgetProvider;

class ConfirmListener implements DialogInterface.OnClickListener 
{
	final ClearAllListener clearListener;
	
	ConfirmListener(ClearAllListener cl)
	{
		clearListener=cl;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    BaseWeatherWidgetProvider.removeAllAppWidgets(clearListener.context);
	}
}
