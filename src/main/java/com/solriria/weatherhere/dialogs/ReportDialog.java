/*
 * Collects an optional message and a contact-permission checkbox. On Send it builds a mailto email
 * intent with a fixed recipient and subject, then opens the system chooser. The location passed to
 * the constructor is stored in the fragment arguments and read back at send time, where it
 * supplies the forecast link from FileContainer. The body also carries the app version and the
 * user's entries.
 */
package com.solriria.weatherhere.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solriria.weatherhere.util.FileContainer;

public class ReportDialog extends DialogFragment {
	/**
	 * A public empty constructor lets the framework recreate the fragment. A dialog shown this way
	 * carries whatever arguments were saved with it.
	 */
	public ReportDialog(){};
	public ReportDialog(Location location){
		Bundle bundle = new Bundle();
		// Stored as a Parcelable argument rather than a field, so the location survives fragment
		// recreation.
		bundle.putParcelable("location", location);
		setArguments(bundle);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle("Send Error Report");
		
		//setting up the layout for the view
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Four density-independent units in pixels. For example, density 2.0 gives 8 px, so the
		// top padding is 16 px and the bottom padding is 8 px.
		final int density = (int) (4 * getActivity().getResources().getDisplayMetrics().density);//for getting pixels
		layout.setPadding(0, density*2, 0, density);
		
		//message view
		final EditText message = new EditText(getActivity());
		message.setHint("Enter optional message");
		message.setLines(3);
		layout.addView(message);
		
		final CheckBox permitContact = new CheckBox(getActivity());
		permitContact.setText("Developer may contact me regarding this report.");
		layout.addView(permitContact);
		
		adb.setView(layout);
		adb.setNegativeButton("Cancel", null);
		adb.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Falls back to "NA" when the package lookup fails; the exception is only printed.
				String appVersion = "NA";
				try {
					appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				// An empty field is reported as "Not specified" so the body never has a blank
				// message line.
				String messageString = "Not specified";
				if (message.getText().length() > 0){
					messageString = message.getText().toString();
				}
			    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
			    		"mailto","reports@app-support.example", null));
			    intent.putExtra(Intent.EXTRA_SUBJECT, "NOAA Weather Error Report");
			    Location location = getArguments().getParcelable("location");
			    intent.putExtra(Intent.EXTRA_TEXT, 
			    		"Forecast Link: " + "\n" + FileContainer.getHtmlForecastURL(location) + "\n\n" +
			    		"App version: " + appVersion + "\n\n" + 
			    		"Developer may contact me regarding this report: " + (permitContact.isChecked()? "YES" : "NO") + "\n\n" + 
			    		"User message: " + messageString + "\n\n" +
			    		"You can modify/add information or simply send the email as it is.\n\n" +
			    		"Thanks for reporting!");
			    // The chooser lets the user pick which mail app handles the SENDTO intent.
			    startActivity(Intent.createChooser(intent, "Send Email"));
			}
		});
		return adb.create();
	}
}
