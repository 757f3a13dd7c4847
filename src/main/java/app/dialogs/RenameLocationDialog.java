/*
 * Prompts for a new name for the location selected in the target LocationsFragment, prefilled with
 * its current name, and applies it on Rename. The caller must set the target fragment; Cancel
 * leaves the name as it was.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solriria.weatherhere.location.LocationsFragment;

public class RenameLocationDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LocationsFragment locationsFragment = (LocationsFragment) getTargetFragment();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText input = new EditText(getActivity());
        input.setText(locationsFragment.getLocation(locationsFragment.getSelectedPosition()).getName());
        input.setSingleLine();
        builder.setView(input);
        builder.setMessage("Enter a new name for this location");
        builder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                // Closes the soft keyboard tied to the input field before renaming.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                // The position is read again at click time, and the text is passed as typed,
                // including an empty string.
                locationsFragment.renameLocation(locationsFragment.getSelectedPosition(), input.getText().toString());
            }
        });

        builder.setNegativeButton("Cancel", null);

        return builder.create();
    }
}
