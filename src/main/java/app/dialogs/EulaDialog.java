/*
 * Shows a scrollable license dialog once per app version code, with the updates text above the
 * license, and records acceptance in the default shared preferences. showEula builds the dialog
 * only when the per-version key is unset. Accept sets the key. Decline or cancelling finishes the
 * activity, so the app stays closed until the license for that version is accepted. dismissDialog
 * lets the caller close a dialog that is still showing.
 */
package app.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ScrollView;
import android.widget.TextView;

import analytics.IOManager;

import com.solriria.weatherhere.R;

public class EulaDialog {
    /**
     * Kept so dismissDialog can close it; stays null until showEula actually builds a dialog.
     */
    private AlertDialog dialog;

    /**
     * Returns the package info for the activity's own package, or null after printing the trace if
     * the lookup throws NameNotFoundException.
     */
    public static PackageInfo getPackageInfo(Activity activity) {
        PackageInfo pi = null;
        try {
            pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }

    /**
     * Does nothing when no dialog was built or it is already hidden.
     */
    public void dismissDialog(){
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void showEula(final Activity activity){
        PackageInfo versionInfo = getPackageInfo(activity);

        // the eulaKey changes every time you increment the version number in the AndroidManifest.xml
        final String key = "eula_" + versionInfo.versionCode;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A missing key reads as false, so a fresh install or any new version code shows the
        // dialog; for version code 12 the key checked is eula_12.
        boolean hasBeenShown = prefs.getBoolean(key, false);
        if(!hasBeenShown){

            // Show the Eula
            String title = activity.getString(R.string.app_name);
            if (versionInfo.versionName != null) {
                title += " v" + versionInfo.versionName;
            }

            // Includes the updates as well.
            String updates = IOManager.readAssetText("updates", activity);
            // A missing updates asset becomes an empty prefix; otherwise two newlines separate it
            // from the license text.
            if(updates == null) updates = "";
            else updates += "\n\n";
            String message = updates + IOManager.readAssetText("eula", activity);

            ScrollView scrollView = new ScrollView(activity);
            TextView textView = new TextView(activity);

            float d = activity.getResources().getDisplayMetrics().density;
            // 5 dp converted to pixels; at density 2.0 this is 10 px, giving 20 px on the sides
            // and 10 px on top.
            int pad = (int)(5 * d);
            textView.setTextAppearance(activity, android.R.style.TextAppearance);
            textView.setPadding(pad*2, pad, pad*2, 0);
            textView.setText(message);

            scrollView.addView(textView);

            dialog = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setView(scrollView)
                    .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Mark this version as read.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(key, true);
                            // apply saves in the background, and the in-memory preferences see the
                            // key at once.
                            editor.apply();

                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                           // Declining closes the activity without writing the key, so the dialog
                           // appears again on the next call to showEula.
                           activity.finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling, for example with the back key, also finishes the
                            // activity, the same as Decline.
                            activity.finish();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        // Returning true swallows the key; home and back fall through, and back
                        // then cancels the dialog through the listener above.
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Consume every key except home and back
                            return keyCode != KeyEvent.KEYCODE_HOME && keyCode != KeyEvent.KEYCODE_BACK;
                        }
                    })
                    .create();

            dialog.show();
        }
    }
}
