/*
 * Asks the user to confirm deleting the location selected in the target LocationsFragment, showing
 * that location's name, and removes it only on Yes. The caller must set the target fragment before
 * showing; Cancel does nothing.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solriria.weatherhere.location.LocationsFragment;

public class ConfirmRemoveDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The target fragment supplies the name now and the position again at click time.
        final LocationsFragment locationsFragment = (LocationsFragment) getTargetFragment();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm Remove");
        builder.setMessage("Are you sure you want to remove the location:\n\n"
                + locationsFragment.getLocation(locationsFragment.getSelectedPosition()).getName());
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selected position is read again when Yes is pressed, so the removal applies
                // to whatever is selected at that moment.
                locationsFragment.removeLocation(locationsFragment.getSelectedPosition());
            }
        });
        builder.setNegativeButton("Cancel", null);

        return builder.create();
    }

}
