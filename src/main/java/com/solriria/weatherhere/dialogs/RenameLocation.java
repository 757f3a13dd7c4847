/*
 * Shows a single-line text field prefilled with the selected location's name, which it reads from
 * the target fragment. On Rename it hides the soft keyboard and passes the field's text to the
 * fragment's rename method for the current index.
 */
package com.solriria.weatherhere.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.solriria.weatherhere.location.LocationsFragment;

public class RenameLocation extends DialogFragment {
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LocationsFragment locationsFragment = ((LocationsFragment) getTargetFragment());
		
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		final EditText et = new EditText(getActivity());
		et.setText(locationsFragment.getLocation(locationsFragment.getIndex()).getName());
		// Keeps the name to one line, so Enter cannot add line breaks to it.
		et.setSingleLine();
		adb.setView(et);
		adb.setMessage("Enter a new name for this location");
		adb.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the text field's window token to close the soft keyboard it opened, before
				// the fragment applies the new name.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				
				// The text is passed exactly as typed, so it may be empty or unchanged.
				locationsFragment.renameLocation(locationsFragment.getIndex(), et.getText().toString());
			}
		});
		adb.setNegativeButton("Cancel", null);
		return adb.create();
	}

}
