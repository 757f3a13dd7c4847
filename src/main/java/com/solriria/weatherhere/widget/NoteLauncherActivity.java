/*
 * Passes launching on to AppBootstrap.launchNote, then finishes inside onCreate so no screen of
 * its own appears.
 */
package com.solriria.weatherhere.widget;

import android.app.Activity;
import android.os.Bundle;

import app.bootstrap.AppBootstrap;

public class NoteLauncherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppBootstrap.launchNote(this);
		finish();
	}
}
