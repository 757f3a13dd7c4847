package com.solriria.weatherhere.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Message and location are kept in arguments, so the empty constructor can recreate the dialog
 * from them.
 */
public class ErrorDialog extends DialogFragment {
	/** Empty constructor required for DialogFragment */
	public ErrorDialog() {
	}

	/**
	 * Sets up an error dialog with the given content
	 * 
	 * @param message
	 *            - the message to display
	 * @param location
	 *            - the current location to attach. Use null for none.
	 */
	public ErrorDialog(String message, Location location) {
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		bundle.putParcelable("location", location);
		setArguments(bundle);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle("Forecast Update Error");
		String message = getArguments().getString("message");
		adb.setMessage(message);
		// Only messages containing "Report" get a Report button. Others get a single Ok.
		if ((message != null) && message.contains("Report")) {
			adb.setPositiveButton("Close", null);
			adb.setNegativeButton("Report", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						Location location = getArguments().getParcelable("location");
						ReportDialog reportDialog = new ReportDialog(location);
						reportDialog.show(getActivity().getSupportFragmentManager(), "report");
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			adb.setPositiveButton("Ok", null);
		}
		return adb.create();
	}
}
