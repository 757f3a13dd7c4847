/*
 * Pro-feature prompt that shows the message passed to withMessage. Its Upgrade button opens the
 * app's store listing, and its Not now button just closes the dialog. Which store link opens
 * depends on a WeatherApplication flag. If no app can open the link, a toast reports it instead of
 * crashing.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.solriria.weatherhere.WeatherApplication;
import com.safedk.android.utils.Logger;

public class UpgradeDialog extends DialogFragment {
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Pro Feature");
        builder.setMessage(getArguments().getString("message"));
        builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    Intent intent =  new Intent(Intent.ACTION_VIEW);
                    if(WeatherApplication.isAmazonInstall()){
                        intent.setData( Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=com.solriria.weatherhere"));
                    }
                    else{
                        intent.setData( Uri.parse("market://details?id=com.solriria.weatherhere"));
                    }
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the link, and the catch below turns that into a "Market unavailable" toast.
                    startFragmentActivity (UpgradeDialog.this,intent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    Toast toast=Toast.makeText(getActivity(),"Market unavailable", Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            // Logs a fixed debug line, then starts the activity from the given fragment; a null
            // intent is ignored.
            public static void startFragmentActivity (Fragment fragment, Intent intent){
                Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivity(Landroid/content/Intent;)V");
                if(intent == null){
                    return;
                }
                fragment.startActivity(intent);
            }
        });
        // A null listener still closes the dialog, because AlertDialog dismisses on any button
        // click.
        builder.setNegativeButton("Not now", null);

        return builder.create();
    }

    /**
     * Stores the message as the "message" argument on this instance and returns it for chaining.
     * Call it before showing the dialog, since onCreateDialog reads that argument.
     */
    public DialogFragment withMessage(String message) {
        Bundle args = new Bundle();
        args.putString("message", message);
        setArguments(args);
        return this;
    }
}
