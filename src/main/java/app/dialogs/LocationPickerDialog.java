/*
 * Lists location names supplied by the host activity and reports the tapped index, or a
 * cancellation, back to it. The activity must implement LocationPickerListener, since
 * onCreateDialog and onCancel both cast it directly.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class LocationPickerDialog extends DialogFragment {

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, by back key or outside touch, is forwarded so the host can react when no
        // location was picked.
        super.onCancel(dialog);

        LocationPickerListener listener = (LocationPickerListener) getActivity();
        listener.onPickerCancelled();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LocationPickerListener listener = (LocationPickerListener) getActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose Location");
        builder.setItems(listener.getLocationNames(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index refers to the array returned by getLocationNames, so the host must map
                // it against that same order.
                listener.onLocationChosen(which);
            }
        });

        return builder.create();
    }

    public interface LocationPickerListener{
        String[] getLocationNames();
        void onLocationChosen(int i);
        void onPickerCancelled();
    }
}
