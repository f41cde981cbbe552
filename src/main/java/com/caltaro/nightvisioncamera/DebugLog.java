/*
 * Writes debug messages to Android's log under one fixed tag.
 */
package com.caltaro.nightvisioncamera;

import android.util.Log;

public class DebugLog {
	private static final String TAG = "NightVisionCamera";

	public static void log(String message) {
		Log.d(TAG, message);
	}
}
