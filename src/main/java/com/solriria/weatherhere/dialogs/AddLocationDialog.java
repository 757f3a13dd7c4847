/*
 * Shows an alert dialog with a single-line autocomplete field where the user types a place, and
 * turns that text into a Location that it hands to the target LocationsFragment. A search key
 * press, the Search button or a picked suggestion starts a LocationSearcher lookup. A suggestion's
 * reference chooses between a magic-key lookup, embedded coordinates or a place-reference lookup,
 * and a failed lookup falls back to geocoding the name; free text goes straight to geocoding.
 * dim(true) locks the field and buttons while a lookup runs. Failure paths unlock them and success
 * dismisses the dialog. The typed text is kept across recreation under the "text" key.
 */
package com.solriria.weatherhere.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.location.LocationSearcher;
import com.solriria.weatherhere.location.LocationsFragment;
import com.solriria.weatherhere.maps.MapClickActivity;

import ui.DialogActivity;

public class AddLocationDialog extends DialogFragment implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener {
	/**
	 * Created in onCreateDialog and read by every handler below, so none of them may run before
	 * the dialog has been built.
	 */
	private AutoCompleteTextView enterLocation;

	@Override
	public void onSaveInstanceState(Bundle state) {
		// Read back in onCreateDialog when the dialog is rebuilt, for example after rotation.
		state.putString("text", enterLocation.getText().toString());
		super.onSaveInstanceState(state);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Captured for the Use Map listener, which starts the map activity from this fragment so
		// the result with request code 43 returns to the fragment and not to the dialog.
		final LocationsFragment locations = (LocationsFragment) getTargetFragment();
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

		enterLocation = new AutoCompleteTextView(getActivity());
		enterLocation.setSingleLine();
		
		// Suggestions appear only once at least two characters are typed.
		enterLocation.setThreshold(2);
		// Gives the soft keyboard a search action; onEditorAction treats it like the Search
		// button.
		enterLocation.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		enterLocation.setAdapter(new LocationSearcher.AutocompleteAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line));
		enterLocation.setOnItemClickListener(this);
		enterLocation.setOnEditorActionListener(this);

		if (savedInstanceState != null) {
			enterLocation.setText(savedInstanceState.getString("text"));
			// Puts the cursor after the restored text, not at its start.
			enterLocation.setSelection(enterLocation.getText().length());
		}

		adb.setView(enterLocation);
		adb.setMessage("Enter city/state, zip, GPS, etc.");

		adb.setPositiveButton("Search", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Click handling is set in onStart() to prevent auto-dismissal
			}
		});

		adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard(enterLocation);
			}
		});

		// The map option is offered only when Play services reports SUCCESS, so on other devices
		// the dialog has no neutral button.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
			adb.setNeutralButton("Use Map", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					hideKeyboard(enterLocation);
					// Reads the "location" parcelable from the fragment arguments, so the dialog
					// must be created with an arguments bundle; it is passed on as the map's
					// starting point.
					Location location = getArguments().getParcelable("location");
					Intent mapIntent = new Intent(getActivity(), MapClickActivity.class);
					mapIntent.putExtra("location", location);
					locations.startActivityForResult(mapIntent, 43);
				}
			});
		}

		return adb.create();
	}

	@Override
	public void onStart() {
		// Prevent dismissal of dialog on button presses.  Can only be called after show(), so done here.
		super.onStart();

		// getDialog is null when the fragment is not showing a dialog, so the button is only wired
		// when one exists.
		AlertDialog alertDialog = (AlertDialog)getDialog();
		if (alertDialog != null) {
			Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// A View listener set on the button replaces the dialog's own click handling, so
			// pressing Search runs the lookup while the dialog stays open. It closes only through
			// addLocation or the applied callback.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadLocation(enterLocation.getText().toString());
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (adapterView != null) {
			String suggestion = (String) adapterView.getItemAtPosition(position);
			if (suggestion != null) {
				// Picking the placeholder row only clears the field and starts no search.
				if (suggestion.equals("No suggestions...")) {
					enterLocation.setText("");
				} else {
					// The adapter stores a lookup reference for each row; the same position gives
					// the reference that goes with the picked text.
					String ref = ((LocationSearcher.AutocompleteAdapter) adapterView.getAdapter()).getReference(position);
					if (ref.equals("GPS")) {
						// Keeps the text before "(GPS": a row "12.5,-3.25 (GPS)" becomes
						// "12.5,-3.25 ", which is both shown in the field and parsed as
						// coordinates.
						suggestion = suggestion.substring(0, suggestion.indexOf("(GPS"));
						enterLocation.setText(suggestion);
						addLocation(LocationSearcher.parseCoordinates(suggestion), suggestion);
					} else {
						loadLocation(suggestion, ref);
					}
				}
			}
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// True only for the search action, so other editor actions keep their default handling.
		boolean handled = false;

		/* Hit enter on soft keyboard */
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			((AutoCompleteTextView) view).dismissDropDown();
			loadLocation(view.getText().toString());
			handled = true;
		}

		return handled;
	}

	/********************************************
	 * Helper methods
	 ***********************************************/

	/**
	 * Loads a location from a location reference
	 * 
	 * @param name
	 *            - name of the location (user-inputted)
	 * @param ref
	 *            - reference found from location API
	 */
	private void loadLocation(final String name, final String ref) {
		// An empty or null name or reference does nothing, and the dialog is not dimmed.
		if ((name != null) && (ref != null) && (name.length() != 0) && ref.length() != 0) {
			final LocationSearcher coder = new LocationSearcher();

			Runnable onLocationFound = new Runnable() {
				@Override
				public void run() {
					// getLastLocation is read from the same coder that did the lookup, so each
					// call gets its own LocationSearcher.
					addLocation(coder.getLastLocation(), name);
				}

			};

			Runnable onLocationNotFound = new Runnable() {
				@Override
				public void run() {
					// Fall back to geocoding the name
					loadLocation(name);
				}
			};

			// Dims before dispatching. The coordinate branch calls addLocation at once, and that
			// either dismisses the dialog or undims it.
			dim(true);
			// ArcGIS keys are "magicKey=<key>", GeoBytes keys "GPS<lat>,<lon>", the rest Places
			// references.
			if (ref.startsWith("magicKey=")) {
				// The prefix is removed before the lookup: "magicKey=abc" passes "abc".
				coder.resolveMagicKey(ref.substring("magicKey=".length()), onLocationFound, onLocationNotFound);
			} else if (ref.startsWith("GPS")) {
				// "GPS1.5,2.5" is parsed as "1.5,2.5" with no network lookup.
				addLocation(LocationSearcher.parseCoordinates(ref.substring("GPS".length())), name);
			} else {
				coder.resolvePlaceRef(ref, onLocationFound, onLocationNotFound);
			}
		}
	}

	/**
	 * Loads a location with a name input
	 * 
	 * @param input
	 *            - user input for a City, ZIP, landmark, etc.
	 */
	private void loadLocation(final String input) {
		// Empty or null input is ignored, just as in the two-argument overload.
		if ((input != null) && (input.length() != 0)) {
			final LocationSearcher coder = new LocationSearcher();

			Runnable onFound = new Runnable() {
				@Override
				public void run() {
					addLocation(coder.getLastLocation(), input);
				}
			};

			// A search box command was carried out: the saved places are read again.
			Runnable onApplied = new Runnable() {
				@Override
				public void run() {
					// Casts the host to DialogActivity, so this path needs that host type.
					Toast.makeText(getActivity(), "Applied", Toast.LENGTH_SHORT).show();
					((DialogActivity) getActivity()).load();
					dismiss();
				}
			};

			Runnable onFailed = new Runnable() {
				@Override
				public void run() {
					dim(false);
					Toast.makeText(getActivity(), "Location not found", Toast.LENGTH_SHORT).show();
				}
			};
			dim(true);
			// The callbacks go in the order found, failed, applied; only the failed one undims the
			// dialog before it stays open.
			coder.geocode(input, onFound, onFailed, onApplied, getActivity());
		}
	}
	
	/**
	 * Add location to the parent's list
	 */
	private void addLocation(Location location, String name) {
		// When the fragment is no longer attached to an activity, the result is only logged and
		// nothing is added.
		if (getActivity() == null) {
			WeatherActivity.log("cancelded");
		} else {
			/* Validate results and add */
			final LocationsFragment locations = (LocationsFragment) getTargetFragment();
			// A null location, for example from coordinates that could not be parsed, undims the
			// dialog and leaves it open so the user can try again.
			if ((locations == null) || (location == null)) {
				dim(false);
				Toast.makeText(getActivity(), "Error adding location.  Please try again.", Toast.LENGTH_LONG).show();
			} else {
				locations.addLocation(location, name, null);
				dismiss();
			}
		}
	}

	private void dim(boolean dim) {
		// The field is disabled while a lookup runs so the text cannot change under it.
		enterLocation.setEnabled(!dim);

		/* Dim text */
		int color;
		if (dim) {
			color = getResources().getColor(R.color.text_darker);
		} else {
			color = getResources().getColor(R.color.text_dark);
		}
		enterLocation.setTextColor(color);

		AlertDialog alertDialog = (AlertDialog) getDialog();
		if (alertDialog != null) {
			Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

			// Both buttons follow the dim state, so Search cannot start a second lookup meanwhile.
			positiveButton.setEnabled(!dim);
			neutralButton.setEnabled(!dim);
		}

		if (dim) {
			/* Hide keyboard */
			hideKeyboard(enterLocation);
		}
	}

	/**
	 * Does nothing once the fragment has no activity.
	 */
	private void hideKeyboard(AutoCompleteTextView view) {
		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
