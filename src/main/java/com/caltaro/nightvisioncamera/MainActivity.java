/*
 * Keeps three spinner choices as integers in a private preferences file and exposes them through
 * static getters, which other screens can read without an instance. The camera button opens
 * CameraActivity for a result, but only once the CAMERA permission is held. If the permission is
 * missing, the button requests it first, and the grant callback opens the screen.
 */
package com.caltaro.nightvisioncamera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Main screen: the tint, the grey formula and the rotation that CameraActivity reads when it
 * starts, and the button that opens it.
 */
public class MainActivity extends Activity {
	/**
	 * Request code for the CAMERA permission request, checked again when the result comes back.
	 */
	private static final int Permission_CAMERA = 1001;
	private static final int REQUEST_CAMERA_SCREEN = 1;
	// The file and key names are shared by the spinners and the getters.
	private static final String PREFS = "SETTINGS";
	private static final String FILTER = "FILTER";
	private static final String NIGHT_FILTER = "NIGHT_FILTER";
	private static final String ROTATION = "ROTATION";

	/** The tint: 0 green, 1 red, 2 blue. */
	public static int getFilter(Context ctx) {
		return getSetting(ctx, FILTER);
	}

	/** The grey formula: 0 average, 1 midpoint of max and min, 2 luminance. */
	public static int getNightFilter(Context ctx) {
		return getSetting(ctx, NIGHT_FILTER);
	}

	/** CameraActivity's rotationIndex: 0 from the display and camera, 1 to 4 for 0 to 270 degrees. */
	public static int getRotation(Context ctx) {
		return getSetting(ctx, ROTATION);
	}

	/**
	 * Returns 0 for a key that was never saved, so a first run gets green, the average formula and
	 * automatic rotation.
	 */
	private static int getSetting(Context ctx, String key) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		bindSetting(R.id.spinnerFilter, FILTER);
		bindSetting(R.id.spinnerNightFilter, NIGHT_FILTER);
		bindSetting(R.id.spinnerRotation, ROTATION);
	}

	private void bindSetting(int spinnerId, final String key) {
		Spinner spinner = (Spinner)findViewById(spinnerId);
		// Restores the saved index before the listener is attached. If the spinner later reports
		// this initial selection, the listener only writes back the same value.
		spinner.setSelection(getSetting(this, key));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner position is stored as is, so the order of the entries in each
				// spinner must match the numbering described on the getters. commit() writes
				// synchronously, so a screen opened right after reads the new value.
				getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, position).commit();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Camera.open() needs the CAMERA permission from Android 6 on. Without it the tap only asks,
	 * and the camera screen opens once it is granted.
	 */
	public void onClick_Camera(View v) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			openCameraScreen();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Permission_CAMERA);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial, or a cancelled request with empty grantResults, does nothing, so the next tap
		// asks again.
		if (requestCode == Permission_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openCameraScreen();
		}
	}

	private void openCameraScreen() {
		startActivityForResult(new Intent(this, CameraActivity.class), REQUEST_CAMERA_SCREEN);
	}
}
