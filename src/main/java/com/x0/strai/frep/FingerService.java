package com.x0.strai.frep;

import android.content.Context;
import android.content.Intent;

/**
 * Answers the Defaults hooks with fixed values: always supported, startable and runnable, no
 * notification text, and FingerActivity as the intent target. Startup pending mirrors the
 * startupInProgress field from Defaults.
 */
public class FingerService extends Defaults {

	@Override
	protected void onIntent(Intent intent) {

	}

	@Override
	protected void onStatus(boolean bIsStarting, String eventName, String className) {

	}

	@Override
	protected boolean isSupported() {
		return true;
	}

	@Override
	protected boolean allowStart(boolean bIsStarting) {
		return true;
	}

	@Override
	protected int getRetryCount(boolean bIsStarting) {
		// Starting is retried far more often than stopping, 9999 attempts against 3.
		if (bIsStarting)
			return 9999;
		return 3;
	}

	@Override
	protected boolean isRunnable() {
		return true;
	}

	@Override
	protected Intent createIntent(Context context) {
		return new Intent(context, FingerActivity.class);
	}

	@Override
	protected CharSequence getNotificationText() {
		return null;
	}

	@Override
	protected boolean isStartupPending() {
		return startupInProgress;
	}

	@Override
	protected void onStopRequested() {
	}

} // end of FingerService
