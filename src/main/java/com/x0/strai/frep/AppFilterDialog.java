package com.x0.strai.frep;

import android.content.Context;
import android.content.Intent;

/**
 * The manager's way back: buildIntent gives the intent of the launcher screen (FingerActivity).
 */
public class AppFilterDialog {

	public static Intent buildIntent(Context context) {
		return new Intent(context, FingerActivity.class);
	}
}
