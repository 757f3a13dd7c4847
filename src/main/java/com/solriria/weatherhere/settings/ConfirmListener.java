package com.solriria.weatherhere.settings;

import android.content.DialogInterface;

import com.solriria.weatherhere.widget.a_2;

class ConfirmListener implements DialogInterface.OnClickListener 
{
	final ClearAllListener clearListener;
	
	ConfirmListener(ClearAllListener cl)
	{
		clearListener=cl;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    // Runs only when Yes is pressed, because Cancel has no listener.
	    a_2.h(clearListener.context);
	}
}
