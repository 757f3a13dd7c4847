/*
 * Builds a list of recovery actions for a failed location lookup, using the GeoLocator of the
 * target LocateFragment, and runs the one chosen. Options are added only when they apply, such as
 * a cached or fallback location or a disabled provider, so their positions vary. The click handler
 * therefore matches the chosen label's text, not its index. Actions hand a location back to the
 * GeoLocator, open system or app settings, or call DialogActivity methods, so the host activity
 * must be a DialogActivity.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.location.LocateFragment;
import com.solriria.weatherhere.settings.SettingsActivity;

import analytics.IOManager;
import ui.DialogActivity;

import java.util.ArrayList;

public class LocationOptionsDialog extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final LocateFragment frag = (LocateFragment) getTargetFragment();
        final GeoLocator geo = frag.getGeo();
        ArrayList<String> optionsList = new ArrayList<String>();

        // With no locator there is nothing to offer, so the superclass's plain dialog is returned.
        if(geo == null) return super.onCreateDialog(savedInstanceState);
        
        if(geo.hasCachedLocation()) {
            // The cached location is labeled with its age as formatted by GeoLocator.getTimeAgo.
            String timeAgo = GeoLocator.getTimeAgo(geo.getCachedLocation(), getActivity());
            optionsList.add("Use old location (from " + timeAgo + ")");
        }

        if(geo.hasFallbackLocation()){
            String accuracy = GeoLocator.getAccuracyText(geo.getFallbackLocation());
            optionsList.add("Use less accurate location (within " + accuracy + ")");
        }

        optionsList.add("Add location");

        if(geo.hasDisabledProvider()){
            // Enable GPS appears only when GPS is off and is the sole disabled provider; GPS on
            // with one provider off, or GPS off with two off, gives the generic label.
            if(geo.isGpsEnabled() || geo.getDisabledProviderCount() != 1)
                optionsList.add("Enable more location sources");
            else
                optionsList.add("Enable GPS");
        }

        optionsList.add("Adjust app settings");

        optionsList.add("Explain this menu");

        // An array so the click handler can look up the chosen label by its index.
        final String[] options = optionsList.toArray(new String[optionsList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Location Options");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // These prefix and equality checks must stay in step with the labels built above;
                // both Enable labels lead to the same location source settings screen.
                if(options[which].startsWith("Use old")){
                    geo.onLocationFound(geo.getCachedLocation());
                }
                else if(options[which].startsWith("Use less")){
                    geo.onLocationFound(geo.getFallbackLocation());
                }
                else if(options[which].equals("Add location")){
                    DialogActivity activity = (DialogActivity) getActivity();
                    activity.addLocation(null);
                }
                else if(options[which].startsWith("Enable")){

                    try{
                        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Started from the fragment so any result returns to it; request code 0 is
                        // also used for the app settings launch.
                        startActivityForResult(i, 0);
                    }
                    catch(Exception e){
                        // Any failure to launch, such as no activity handling the action, shows a
                        // short toast instead of crashing.
                        Toast.makeText(getActivity(), "Error loading location settings", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                else if(options[which].equals("Adjust app settings")){
                    Intent intent = new Intent().setClass(getActivity(), SettingsActivity.class);
                    startActivityForResult(intent, 0);
                }
                else if(options[which].equals("Explain this menu")){
                    // The help text comes from the help/notification asset and is shown through
                    // the host activity.
                    String help = IOManager.readAssetText("help/notification", getActivity());
                    DialogActivity activity = (DialogActivity) getActivity();
                    activity.showMessage("Location Options Help", help, 1);
                }
            }
        });

        return builder.create();
    }
}
