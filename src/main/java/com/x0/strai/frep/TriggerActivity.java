/*
 * Handles a trigger Intent once for each delivery. onCreate and onNewIntent store the intent and
 * mark it unhandled, and onResume processes it. If FingerService is not among the running
 * services, the activity shows a toast and finishes. An intent with none of the fingerid,
 * fingername or dbpathname extras opens FingerActivity as the manager. Any other intent has all of
 * its extras copied into a local "triggerfid" broadcast. A non-null intent always ends with
 * finish.
 */
package com.x0.strai.frep;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class TriggerActivity extends Activity {

	/**
	 * Starts true so onResume does nothing until an intent is stored.
	 */
	private boolean handled = true;
	private Intent pendingIntent = null;

	/** Show Toast with icon and text.
	 *
	 * Toast class can show a custom view, so that you can show a Toast
	 * with icon and text.
	 */
	public void showToast(int iconId, String message){
		LayoutInflater inflater;
		if (iconId > 0
			&& (inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE)) != null) {
			// The custom layout is used only when iconId is positive and an inflater is available;
			// every other case falls back to a plain text toast.
			View toastView = inflater.inflate(R.layout.toasticontitle, null);
			if (toastView != null) {
				Toast toast = new Toast(this);

				ImageView iview = (ImageView)toastView.findViewById(android.R.id.icon);
				TextView msg = (TextView)toastView.findViewById(android.R.id.title);

				iview.setImageResource(iconId);
				msg.setText(message);
				toast.setView(toastView);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}


	protected void handleIntent(Intent triggerIntent) {
		if (triggerIntent == null) {
			return;
		}
		if (!this.isServiceRunning()) {
			CharSequence toastMessage = this.getText(R.string.toast_notrunning);
			if (toastMessage != null) {
				showToast(R.drawable.clear, toastMessage.toString());
			}
			this.finish();
			return;
		}
		else {
			// -1 is the default, so it marks a missing fingerid extra.
			long extraFID = triggerIntent.getLongExtra("fingerid", -1);
			String extraFName = triggerIntent.getStringExtra("fingername");
			String extraDBName = triggerIntent.getStringExtra("dbpathname");
			triggerIntent.getIntExtra("triggertflag", 0);

			if (extraFID == -1
				&& extraFName == null
				&& extraDBName == null) {
				// trigger intent has no data. start FingerActivity.
				Intent openManager = new Intent(Intent.ACTION_MAIN);
				openManager.setClassName(this.getPackageName(), "com.x0.strai.frep.FingerActivity");
				// CLEAR_TOP brings an existing FingerActivity to the front and closes the
				// activities above it, and NEW_TASK is needed to start it outside an existing
				// task.
				openManager.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									 | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				openManager.putExtra("shortcutclass", "Manager");
				this.startActivity(openManager);
			}
			else {
				// forward the trigger, then finish

				Intent serviceIntent = new Intent("triggerfid");
				// putExtras copies every extra from the trigger, so the receiver sees the same
				// keys under the "triggerfid" action.
				serviceIntent.putExtras(triggerIntent);

				// A local broadcast only reaches receivers registered with LocalBroadcastManager
				// inside this app's process.
				LocalBroadcastManager sc = LocalBroadcastManager.getInstance(this);
				if (sc != null) {
					sc.sendBroadcast(serviceIntent);
				}
			}
			this.finish();
		}
		return;
	}

	/**
	 * Lists the running services and matches their class names against FingerService by string,
	 * returning false when none matches.
	 */
	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	if (service  == null || service.service == null)
	    		continue;

	    	String sname = service.service.getClassName();
	    	if (sname != null) {
	    		if (sname.equals("com.x0.strai.frep.FingerService")) {
	    			return true;
	    		}
	    	}
	    }
	    return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pendingIntent = this.getIntent();
		if (pendingIntent != null) {
			handled = false;
		}
	}

	@Override
	protected void onNewIntent (Intent intent) {
		pendingIntent = intent;
		if (pendingIntent != null) {
			handled = false;
		}
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		// The flag is cleared before handling, so a later onResume does not process the same
		// intent again.
		if (!handled) {
			handled = true;
			this.handleIntent(pendingIntent);
		}
		super.onResume();
	}
}
