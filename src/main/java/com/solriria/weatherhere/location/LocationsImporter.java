package com.solriria.weatherhere.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.model.WLocation;

import java.util.Map;

/**
 * This Activity handles merging a group of locations without UI. No dialogs
 * are started since the activity finishes immediately after importLocations has been called.
 */
public class LocationsImporter extends FragmentActivity {

    /**
     * Import a list of locations into the saved locations.
     * Locations that are already saved are skipped.
     *
     * @param toImport locations to be added, imported
     * @return result intent with 'added', 'alreadyAdded', and 'failed' intent extra variables
     */
    public static Intent importLocations(WLocation[] toImport, Activity context) {
        // Null input gives a null result intent.
        if (toImport == null) return null;
        SharedPreferences pref = context.getSharedPreferences("locations",
                Context.MODE_PRIVATE);

        int added = 0;
        int alreadyAdded = 0;

        Map<String, ?> locations = pref.getAll();
        // The count of saved locations, excluding the defaultLocationID key. It is used as the
        // next save index and advances once per added location.
        int size = locations.size() - (pref.contains("defaultLocationID") ? 1 : 0);
        SharedPreferences.Editor editor = pref.edit();

        for (WLocation toAdd : toImport) {
            boolean alreadyContained = false;
            for (String key : locations.keySet()) {
                // A location counts as saved when any existing key contains its id.
                if (key.contains(toAdd.getKey())) {
                    alreadyContained = true;
                    break;
                }
            }

            if (alreadyContained)
                alreadyAdded++;
            else {
                // The free limit counts the saved locations, including those added in this run.
                // The first location over the limit ends the import, and the rest count as failed.
                if (!WeatherApplication.isFree || size < 3) {
                    toAdd.saveToPreferences(editor, size++);
                    added++;
                } else {
                    Toast.makeText(context, "Cannot import more locations into free version", Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
        // Written once, after the loop.
        editor.apply();
        Intent result = new Intent();
        result.putExtra("added", added);
        result.putExtra("alreadyAdded", alreadyAdded);
        result.putExtra("failed", toImport.length - added - alreadyAdded);
        return result;
    }

    /**
     * Imports the locations passed in the "locations" extra and finishes with the result.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, so recreating the activity does not import twice. The
        // result code is 1.
        if (savedInstanceState == null && getIntent() != null) {
            WLocation[] imported = null;
            Parcelable[] importedInterface = getIntent().getParcelableArrayExtra("locations");
            if (importedInterface != null) {
                imported = new WLocation[importedInterface.length];
                for (int i = 0; i < importedInterface.length; i++)
                    imported[i] = (WLocation) importedInterface[i];
            }
            setResult(1, importLocations(imported, this));
            finish();
        }
    }
}
