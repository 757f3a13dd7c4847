/*
 * Builds a menu of location recovery actions from the GeoLocater of the target LocateFragment: use
 * an old or a less accurate fix, add a location, turn on location sources, open app settings, or
 * show help. Entries are added only when they apply, so the click handler matches on the text of
 * each entry, not on its position. When the fragment has no GeoLocater, the default DialogFragment
 * dialog is returned instead.
 */
package com.solriria.weatherhere.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.solriria.weatherhere.ContentListener;
import com.solriria.weatherhere.location.GeoLocater;
import com.solriria.weatherhere.location.LocateFragment;
import com.solriria.weatherhere.settings.SettingsActivity;
import com.solriria.weatherhere.util.IOManager;

import java.util.ArrayList;

public class NotificationDialog extends DialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final GeoLocater geo = ((LocateFragment) getTargetFragment()).getGeo();

		final String[] items;
		Dialog dialog;
		ArrayList<CharSequence> itemsList = new ArrayList<CharSequence>();

		// With no GeoLocater there are no options to offer, so the base class's dialog is used.
		if (geo == null) {
			dialog = super.onCreateDialog(savedInstanceState);
		} else {
			/* Build the option list */
			if(geo.hasOldLocation()) {
				itemsList.add("Use old location (from " + GeoLocater.getTime(geo.getOldLocation(), getActivity()) + ")");
			}
			if (geo.hasInaccurateLocation()) {
				itemsList.add("Use less accurate location (within " + GeoLocater.getAccuracy(geo.getInaccurateLocation()) + ")");
			}
			itemsList.add("Add location");
			if (geo.isDisabledProvider()) {
				// "Enable GPS" appears only when GPS is off and is the only disabled provider;
				// with GPS and one more provider off the count is 2, so the broader wording is
				// used.
				if(!geo.isGPSEnabled() && geo.getDisabledProviderCount() == 1) {
					itemsList.add("Enable GPS");
				} else {
					itemsList.add("Enable more location sources");
				}
			}
			itemsList.add("Adjust app settings");
			itemsList.add("Explain this menu");

			items = itemsList.toArray(new String[itemsList.size()]);

			// Build dialog
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setTitle("Location Options");
			adb.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// Entries are matched by text because the optional ones shift the positions;
					// the "Enable" prefix covers both wordings.
					if (items[item].startsWith("Use old")) {
						geo.useLocation(geo.getOldLocation());
					} else if(items[item].startsWith("Use less")) {
						geo.useLocation(geo.getInaccurateLocation());
					} else if (items[item].equals("Add location")) {
						((ContentListener) getActivity()).addLocation(null);
					} else if (items[item].startsWith("Enable")) {
						try {
							// Any failure to open the system location settings is shown as a toast
							// and does not close the app.
							startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
						} catch (Exception e) {
							Toast.makeText(getActivity(), "Error loading location settings", Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					} else if (items[item].equals("Adjust app settings")) {
						Intent i = new Intent().setClass(getActivity(), SettingsActivity.class);
						startActivityForResult(i, 0);
					} else if (items[item].equals("Explain this menu")) {
						// The help text comes from the "help/notification" asset and is shown by
						// the host activity.
						String text = IOManager.getAssetString("help/notification", getActivity());
						((ContentListener) getActivity()).showText("Location Options Help", text, 1);
					}
				}
			});
			dialog = adb.create();
		}
		return dialog;
	}
}
