/*
 * Asks the user to confirm clearing all widgets when the button is clicked. ConfirmListener later
 * reads the stored context to do the removal.
 */
package com.solriria.weatherhere.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

class ClearAllListener implements View.OnClickListener 
{
	final Context context;
	ClearAllListener(ClearWidgetsPreference wp, Context ctx)
	{
		context=ctx;
	}
	
	@Override
	public void onClick(View v) {
		  
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
	    builder.setMessage("You must also manually remove all widgets from the home screen and re-add them.  Are you sure?");
	    builder.setPositiveButton("Yes", new ConfirmListener(this));
	    // A null listener only dismisses the dialog.
	    builder.setNegativeButton("Cancel", null);
	    builder.show();
	}
}
