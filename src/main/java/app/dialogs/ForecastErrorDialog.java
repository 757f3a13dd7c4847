/*
 * Shows a forecast update error with an Ok button and, when the message contains the word Report,
 * a Report button that opens SendReportDialog for the same location. newInstance fills the
 * arguments on this instance and returns it, so the caller constructs the object, calls
 * newInstance, then shows it.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class ForecastErrorDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Forecast Update Error");
        Bundle args = getArguments();
        String message = args.getString("message");
        builder.setMessage(message);
        builder.setPositiveButton("Ok", null);

        // Matches the literal text Report anywhere in the message; a null message gets only the Ok
        // button.
        if(message != null && message.contains("Report")){
            builder.setNegativeButton("Report", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Bundle bundle = getArguments();
                        // The stored location is handed on so the report can include its forecast
                        // link.
                        Location location = bundle.getParcelable("location");
                        DialogFragment reportDialog = new SendReportDialog().newInstance(location);
                        reportDialog.show(getActivity().getSupportFragmentManager(), "report");
                    } catch (IllegalStateException ex){
                        ex.printStackTrace();
                    }

                }
            });
        }

        return builder.create();
    }

    public DialogFragment newInstance(String message, Location location){
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putParcelable("location", location);
        setArguments(args);

        return this;
    }
}
