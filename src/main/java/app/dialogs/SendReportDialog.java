/*
 * Collects an optional message and a contact-consent checkbox, then on Send opens an email chooser
 * with a prefilled error report. The body combines the forecast points URL for the location stored
 * in the arguments, the app version name, the consent answer and the message. newInstance stores
 * the location on this same instance and returns it, so it must run before the dialog is shown.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.nws.NwsUrls;

public class SendReportDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Send Error Report");

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        float d = getActivity().getResources().getDisplayMetrics().density;
        // 4 dp in pixels; at density 3.0 this is 12 px, giving 24 px on top and 12 px at the
        // bottom.
        int pad = (int)(4 * d);
        layout.setPadding(0, pad*2, 0, pad);

        final EditText messageInput = new EditText(getActivity());
        messageInput.setHint("Enter optional message");
        messageInput.setLines(3);
        layout.addView(messageInput);

        final CheckBox contactCheckBox = new CheckBox(getActivity());
        contactCheckBox.setText("Developer may contact me regarding this report.");
        layout.addView(contactCheckBox);
        builder.setView(layout);

        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stays NA when the package lookup throws.
                String app_ver = "NA";
                try {
                    app_ver = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String message = "Not specified";
                // An empty message field is reported as Not specified.
                if(messageInput.getText().length() > 0) message = messageInput.getText().toString();

                // A mailto SENDTO intent limits the chooser to email apps; the subject and body
                // are added as extras.
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","support@weatherapp.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "NOAA Weather Error Report");

                Bundle bundle = getArguments();
                // The location saved by newInstance becomes the forecast link through
                // NwsUrls.pointsUrl.
                Location location = bundle.getParcelable("location");
                emailIntent.putExtra(Intent.EXTRA_TEXT,  "Forecast Link: " +
                                "\n" + NwsUrls.pointsUrl(location) +
                                "\n\nApp version: " + app_ver +
                                "\n\nDeveloper may contact me regarding this report: " +
                                (contactCheckBox.isChecked() ? "YES" : "NO" ) +
                                "\n\nUser message: " + message +
                                "\n\nYou can modify/add information or simply send the email as it is." +
                                "\n\nThanks for reporting!"
                );


                // The chooser lets the user pick an email app each time.
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        });

        return builder.create();
    }

    public DialogFragment newInstance(Location location){
        Bundle args = new Bundle();
        args.putParcelable("location", location);
        setArguments(args);

        return this;
    }
}
