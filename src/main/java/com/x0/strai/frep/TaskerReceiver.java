package com.x0.strai.frep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The Locale/Tasker plug-in's receiver, for the setting and the event TaskerEditActivity edits. A fired
 * setting hands its bundle's item to the service as TriggerActivity does ("triggerfid"; its fingervar
 * becomes the play's @tofrep). A query of the event is satisfied when the bundle's item, or -64 for
 * any, is the one that finished last (requestQuery).
 */
public class TaskerReceiver extends BroadcastReceiver {

	// the item played to its end last, -1 before any
	private static volatile long lastFinished = -1;

	// an item played to its end: the host is asked to query the event
	static void requestQuery(Context context, long id) {
		lastFinished = id;
		context.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
				.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", TaskerEditActivity.class.getName()));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle b = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		if (b == null)
			return;
		if ("com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
			long id = b.getLong("fingerid", -1);
			// 16 is the host's satisfied, 17 its unsatisfied
			setResultCode(lastFinished >= 0 && (id == -64 || id == lastFinished) ? 16 : 17);
		} else
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("triggerfid").putExtras(b));
	}
}
