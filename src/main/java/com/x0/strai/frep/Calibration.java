package com.x0.strai.frep;

import android.content.SharedPreferences;

/**
 * The touch calibration kept in the "frepcalib" preferences (CalibrationView fits and saves it).
 */
public class Calibration {
	/** Set when a calibration has been saved. */
	static final String KEY_SAVED = "saved";

	/** Whether a calibration is saved in prefs. */
	public static boolean isCalibrated(SharedPreferences prefs) {
		return prefs.getBoolean(KEY_SAVED, false);
	}
}
