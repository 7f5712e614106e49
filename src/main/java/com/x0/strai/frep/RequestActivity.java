/*
 * Forwards a capture request to another activity and returns its outcome through a ResultReceiver
 * carried in the request. onCreate and onNewIntent store the incoming intent, onResume hands it
 * once to handleIntent, which starts the capture activity, and onActivityResult sends the result
 * code and returned data to the receiver before finishing.
 */
package com.x0.strai.frep;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

public class RequestActivity extends Activity {

	// Fields
	private boolean intentPending = true;
	/**
	 * intentPending false means this intent still waits for onResume, which sets the flag back
	 * before handling so each intent runs once.
	 */
	private Intent pendingIntent = null;
	private ResultReceiver resultReceiver = null;

	// Methods
	protected void handleIntent(Intent intent) {

		if (null != intent) {
			String action = intent.getAction();
			if (null == action || !action.equals("reqrecord")) {
				finish();
				return;
			}

			Intent captureIntent = intent.getParcelableExtra("captureintent");
			ResultReceiver resultReceiver = (ResultReceiver)
					intent.getParcelableExtra("resreceiver");

			if (null != captureIntent) {

				if (null != this.resultReceiver) {
					// 以前の resultReceiver があったら、送信して、
					// 後勝ちさせない。
					resultReceiver.send(257, null);

					finish();
					return;
				}

				try {
					this.resultReceiver = resultReceiver;
					startActivityForResult(captureIntent, 1023);
				} catch (ActivityNotFoundException ex) {
					if (null != this.resultReceiver) {
						this.resultReceiver.send(256, null);
					}
					finish();
				}
			}
			else {
				finish();
				return;
			}
		}
		else {
			finish();
			return;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// A result for another request code, or with no receiver waiting, is dropped, but the
		// activity finishes either way; clearing the receiver lets a later request start a new
		// capture.
		if(1023 == requestCode && null != resultReceiver) {
			Bundle resultData = new Bundle();
			if (null != data)
				resultData.putParcelable("wholeintent", data);
			resultReceiver.send(resultCode, resultData);
			resultReceiver = null;
		}

		finish();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		pendingIntent = getIntent();

		if (null != pendingIntent)
			intentPending = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {

		pendingIntent = intent;

		if (null != pendingIntent) {
			intentPending = false;
		}

		super.onNewIntent(intent);
	}

	@Override
	protected  void onResume () {

		if (!intentPending) {

			intentPending = true;

			handleIntent(pendingIntent);
		}

		super.onResume();
	}
}
