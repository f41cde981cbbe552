/*
 * Starts MainActivity and finishes itself at once, so this screen does not stay on the back stack
 * under the main screen.
 */
package com.caltaro.nightvisioncamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by GDPRCheckActivity once consent is settled; hands on to the main screen.
 */
public class LoadingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
