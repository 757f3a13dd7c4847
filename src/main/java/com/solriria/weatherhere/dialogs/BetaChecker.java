package com.solriria.weatherhere.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.Toast;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import analytics.IOManager;

/** Checks if an app is a beta version and not expired yet */
public class BetaChecker {
	/**
	 * Status files live under this base, one per package name and version code.
	 */
	private static final String baseDir = "http://updates.example/beta/";
	private static final String EXPIRED = "expired";
	private static final String NOT_EXPIRED = "not_expired";

	private AlertDialog dialog;

	private PackageInfo getPackageInfo(Activity activity) {
		PackageInfo pi = null;
		try {
			pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	public boolean isShowing() {
		return (dialog != null) && dialog.isShowing();
	}

	/**
	 * A build counts as beta only when its package name ends in ".beta".
	 */
	public boolean isBetaVersion(Activity activity) {
		PackageInfo versionInfo = getPackageInfo(activity);
		return versionInfo.packageName.endsWith(".beta");
	}

	/**
	 * Check with a server for the status of this beta app (active or expired) if it is beta
	 * Displays appropriate dialogs
	 */
	public void check(final Activity activity) {
		// Nothing is shown for non-beta builds or when the server reports not expired.
		PackageInfo versionInfo = getPackageInfo(activity);

		if (isBetaVersion(activity)) {
			// For example, package "a.beta" with versionCode 12 queries baseDir + "a.beta.12".
			final String filename = versionInfo.packageName + "." + versionInfo.versionCode;

			/* Check internet connection */
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Without a connection the user is told to connect. Retry runs this check again.
			if ((cm.getActiveNetworkInfo() != null) && cm.getActiveNetworkInfo().isConnected()) {
				/* Check with server for beta status */
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The request runs on a background thread. Dialogs go back to the UI
						// thread.
						String checkFile = IOManager.fetchWebPage(baseDir + filename);
						WeatherActivity.log("Beta status= '" + checkFile + "'");
						// Status will be null if no connection to server

						if ((checkFile == null) || !checkFile.contains(NOT_EXPIRED)) {
							// Any reply lacking "not_expired" blocks the app. NOT_EXPIRED must be
							// tested first because "not_expired" also contains "expired".
							activity.runOnUiThread(new Thread(new Runnable() {
								@Override
								public void run() {
									// Only an explicit "expired" gets a dialog without Retry.
									// Anything else may be temporary.
									if ((checkFile != null) && checkFile.contains(EXPIRED)) {
										showDialog(activity, "\nThe beta testing period for this version is now complete.\n\n\nPlease switch over to a non-beta release.", false);
									} else {
										showDialog(activity, "Cannot determine beta version expiration status.  This could " + "be due to a server outage.  Please try again.", true);
									}
								}
							}));
						}
					}
				}).start();
			} else { // No connection
				showDialog(activity, activity.getString(R.string.app_name) + " requires internet access.  Please connect and try again", true);
			}
		}
	}

	/**
	 * Check with a server for the status of this beta app (active or expired) if it is beta. Runs on separate Thread
	 * 
	 * @param expired
	 *            - A Runnable that runs if the current version is beta and expired
	 * @param notExpired
	 *            - A Runnable that runs if the current version is beta and not yet expired
	 * @param unknown
	 *            - A Runnable that is run if the beta status cannot be determined
	 */
	public void check(final Context context, final Runnable expired, final Runnable notExpired, final Runnable unknown) {
		// The Handler binds to the calling thread's Looper. Callers need a thread with a Looper,
		// and all callbacks run on that thread.
		final Handler handler = new Handler();
		PackageManager packageManager = context.getPackageManager();
		PackageInfo versionInfo;

		try {
			versionInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			handler.post(unknown);
			return;
		}

		// For non-beta builds none of the three callbacks runs.
		if (versionInfo.packageName.endsWith(".beta")) {
			final String filename = versionInfo.packageName + "." + versionInfo.versionCode;

			/* Check internet connection */
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if ((cm.getActiveNetworkInfo() != null) && cm.getActiveNetworkInfo().isConnected()) {
				/* Check with server for beta status */
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Checks go in this order: null, then NOT_EXPIRED, then EXPIRED, because
						// "not_expired" also contains "expired".
						String checkFile = IOManager.fetchWebPage(baseDir + filename);
						WeatherActivity.log("Beta status= '" + checkFile + "'");
						// Status will be null if no connection to server
						if (checkFile == null) {
							handler.post(unknown);
						} else if (checkFile.contains(NOT_EXPIRED)) {
							handler.post(notExpired);
						} else if ((checkFile != null) && checkFile.contains(EXPIRED)) {
							handler.post(expired);
						} else { // Unrecognized status
							handler.post(unknown);
						}
					}
				}).start();
			} else { // No internet connection
				handler.post(unknown);
			}
		}
	}

	/**
	 * Blocking dialog. Close and cancel both finish the activity. When retry is true, a button
	 * reruns check.
	 */
	private void showDialog(final Activity activity, String message, boolean retry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Beta version");
		builder.setMessage(message);

		if (retry) {
			builder.setNeutralButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					check(activity);
				}
			});
		}

		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				activity.finish();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialoginterface, int keyCode, KeyEvent event) {
				// Consume every key except home and back
				if ((keyCode == KeyEvent.KEYCODE_HOME) || (keyCode == KeyEvent.KEYCODE_BACK)) {
					// Home and back keep default handling. Back cancels the dialog, which finishes
					// the activity.
					return false;
				}
				return true;
			}
		});

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ((cm.getActiveNetworkInfo() == null) || cm.getActiveNetworkInfo().isConnected()) {
			builder.setPositiveButton("Get non-beta", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://search?q=pub:Example Publisher"));
						activity.startActivityForResult(intent, 0);
						activity.finish();
					} catch (android.content.ActivityNotFoundException e) {
						// Non Android Market device
						e.printStackTrace();
						Toast.makeText(activity, "Market unavailable", Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		// The dialog is kept so that isShowing and dismiss can act on it.
		dialog = builder.create();
		if (activity != null && !(activity.isFinishing())) {
		dialog.show(); // Will not be null at this point
		}
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
