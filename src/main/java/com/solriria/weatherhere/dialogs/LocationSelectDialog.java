/*
 * Lists the location names supplied by the host activity and reports the tapped row's index back
 * to it. The host must implement LocationListListener, since it is cast to that type when the
 * dialog is built.
 */
package com.solriria.weatherhere.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class LocationSelectDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LocationListListener listener = (LocationListListener) getActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose Location");
		builder.setItems(listener.getLocations(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into the array that getLocations returned.
				listener.selectLocation(which);
			}
		});

		return builder.create();
	}
	
	/* Required methods for a parent Activity */
	public static interface LocationListListener {
		public String[] getLocations();

		public void selectLocation(int position);
	}
}
