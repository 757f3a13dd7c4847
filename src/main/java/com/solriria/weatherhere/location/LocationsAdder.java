/*
 * Runs the "add location" search mode: search() swaps the action bar for an autocomplete field, a
 * picked suggestion or typed text is geocoded, and a found place is added to the locations
 * fragment before cancelSearch() restores the bar. Geocoding is asynchronous: each lookup gets two
 * runnables, one for found and one for not found. dim(true) disables the field while a lookup is
 * pending. Each failure path calls dim(false). The success path ends in cancelSearch(), and the
 * next search() re-enables the field. The soft keyboard follows the field's focus through
 * onFocusChange.
 */
package com.solriria.weatherhere.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;

public class LocationsAdder implements AdapterView.OnItemClickListener, TextView.OnEditorActionListener, View.OnFocusChangeListener {

    private Activity context;
    private AutoCompleteTextView enterLocation;
    private LocationsFragment locations;
    /**
     * Showing the keyboard is posted to the view's queue rather than done inline. This lets
     * onFocusChange cancel a pending show with removeCallbacks when focus is lost first.
     */
    private final Runnable mShowImeRunnable = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(enterLocation, 0);
            }
        }
    };

    /**
     * target must be a LocationsFragment, or the cast throws ClassCastException.
     */
    public LocationsAdder(Activity context, Fragment target) {
        this.context = context;
        this.locations = (LocationsFragment)target;
    }

    public void search() {
        // change action bar to input bar
        context.findViewById(R.id.addButton).setVisibility(View.GONE);
        // Along with hiding addButton, this visibility state is what isInAddMode() reads back.
        context.findViewById(R.id.searchView).setVisibility(View.VISIBLE);
        context.findViewById(R.id.mapDiv).setVisibility(View.GONE);
        context.findViewById(R.id.mapButton).setVisibility(View.GONE);

        // setup autocomplete adapter
        enterLocation = (AutoCompleteTextView)context.findViewById(R.id.locationSearch);
        enterLocation.setAdapter(new GeoCoder.PlacesAutocompleteAdapter(context, android.R.layout.simple_dropdown_item_1line));
        enterLocation.setOnItemClickListener(this);
        enterLocation.setOnEditorActionListener(this);

        // show keyboard automatically.
        enterLocation.setOnFocusChangeListener(this);
        // Re-enables the field in case a previous lookup succeeded, which leaves it dimmed because
        // the success path never calls dim(false).
        this.dim(false);
        enterLocation.requestFocus();
    }

    /**
     * Expects search() to have run first, because enterLocation is only assigned there.
     */
    public void cancelSearch() {
        // change action bar back
        context.findViewById(R.id.addButton).setVisibility(View.VISIBLE);
        context.findViewById(R.id.searchView).setVisibility(View.GONE);
        context.findViewById(R.id.mapDiv).setVisibility(View.VISIBLE);
        context.findViewById(R.id.mapButton).setVisibility(View.VISIBLE);

        // clear location string
        enterLocation.setText("");
    }

    /**
     * Derives the mode from addButton's visibility: search() sets it GONE and cancelSearch() sets
     * it VISIBLE.
     */
    public boolean isInAddMode() {
        return context.findViewById(R.id.addButton).getVisibility() == View.GONE;
    }

    /**
     * Disables the field while dimmed so the user cannot edit text during a pending lookup.
     */
    private void dim(boolean dim) {
        enterLocation.setEnabled(!dim);
        int color = dim ? context.getResources().getColor(R.color.text_darker)
                : context.getResources().getColor(R.color.text_dark);
        enterLocation.setTextColor(color);
    }

    @Override
    public void onFocusChange(final View v, boolean hasFocus) {
        final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (hasFocus) {
            v.post(mShowImeRunnable);
        } else {
            // Drops a queued keyboard show so it cannot pop the keyboard back up after it is
            // hidden here.
            v.removeCallbacks(mShowImeRunnable);
            if (imm != null) {
                imm.hideSoftInputFromWindow(enterLocation.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (adapterView != null) {
            String str = (String)adapterView.getItemAtPosition(position);
            if (str == null) {
                return;
            }

            // no suggestions entry selected, clear input
            if (str.equals("No suggestions...")) {
                // The placeholder row is only cleared, never geocoded.
                enterLocation.setText("");

            } else {
                // get place reference and load location
                String ref = ((GeoCoder.PlacesAutocompleteAdapter)adapterView.getAdapter()).getPlaceRef(position);
                // GPS rows carry their coordinates in the display text, so they are parsed locally
                // instead of looked up. For example, "40.7,-74.0 (GPS)" is cut at "(GPS" to
                // "40.7,-74.0 " before parsing.
                if (ref.equals("GPS")) { // GPS entered
                    str = str.substring(0,str.indexOf("(GPS")); // remove 'GPS' from string
                    enterLocation.setText(str);
                    addLocation(GeoCoder.parseGPS(str), str);
                } else { // not GPS
                    loadLocation(str, ref);
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean handled = false;
        // Accepts either the keyboard's search action or a raw Enter key-down. With IME_NULL,
        // event is read to tell key-down from key-up, so a single Enter press adds only once.
        if ((actionId == EditorInfo.IME_ACTION_SEARCH) ||
                ((actionId == EditorInfo.IME_NULL) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            ((AutoCompleteTextView)view).dismissDropDown(); // hide autocomplete
            // Typed text has no place reference, so it goes through the free-text geocoder.
            loadLocation(view.getText().toString());
            handled = true;
        }
        return handled;
    }

    /**
     * Resolves a suggestion by its place reference. If that lookup fails, it falls back to
     * geocoding the display name, so one pick can trigger two lookups. Empty or null name or ref
     * is ignored silently.
     */
    private void loadLocation(final String name, String ref) {
        if (name == null || ref == null || name.length() == 0 || ref.length() == 0) {
            return;
        }
        final GeoCoder coder = new GeoCoder();
        Runnable onLocationFound = new Runnable() {
            @Override
            public void run() {
                addLocation(coder.getLocation(), name);
            }
        };
        Runnable onLocationNotFound = new Runnable() {
            @Override
            public void run() {
                loadLocation(name);
            }
        };
        dim(true);
        coder.loadLocationFromRef(ref, onLocationFound, onLocationNotFound);
    }

    /**
     * Geocodes free text and shows a toast on failure. The field is re-enabled on failure so the
     * user can edit and retry.
     */
    private void loadLocation(final String input) {
        if (input == null || input.length() == 0) {
            return;
        }
        if (input.equals("karma")) { // easter egg
            ((WeatherActivity)context).KARMA();
            cancelSearch();
            return;
        }
        final GeoCoder coder = new GeoCoder();
        Runnable onLocationFound = new Runnable() {
            @Override
            public void run() {
                addLocation(coder.getLocation(), input);
            }
        };
        Runnable onLocationNotFound = new Runnable() {
            @Override
            public void run() {
                dim(false);
                Toast.makeText(context, "Location not found", Toast.LENGTH_SHORT).show();
            }
        };
        dim(true);
        coder.geocode(input, onLocationFound, onLocationNotFound, context);
    }

    /**
     * A null context means the screen is gone, so nothing is touched beyond logging. A null
     * fragment or location re-enables input and reports an error. Only success closes search mode.
     */
    private void addLocation(Location location, String name) {
        if (context == null) {
            WeatherActivity.log("canceled");
        } else if (locations == null || location == null) {
            dim(false);
            Toast.makeText(context, "Error adding location.  Please try again.", Toast.LENGTH_LONG).show();
        } else {
            locations.addLocation(location, name, null);
            cancelSearch();
        }
    }
}
