/*
 * Builds a confirmation dialog that reads the selected location from its target fragment and shows
 * that location's name. On Yes it asks the same fragment to remove the entry at its current index,
 * and Cancel only dismisses the dialog.
 */
package com.solriria.weatherhere.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.solriria.weatherhere.location.LocationsFragment;

public class RemoveLocation extends DialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LocationsFragment locationsFragment = ((LocationsFragment) getTargetFragment());
		
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle("Confirm Remove");
		adb.setMessage("Are you sure you want to remove the location:\n\n" + locationsFragment.getLocation(locationsFragment.getIndex()).getName());
		adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The index is read again at tap time, so whichever entry the fragment holds as
				// selected at that moment is the one removed.
				locationsFragment.removeLocation(locationsFragment.getIndex());
			}
		});
		adb.setNegativeButton("Cancel", null);
		return adb.create();
	}

}
