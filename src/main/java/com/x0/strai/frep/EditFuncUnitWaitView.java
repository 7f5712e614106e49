package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Remembers the last wait time under the preference key "efuwaitms", starting at 5000 ms. bind
 * gives that value to a route whose primary action has a negative timeout, save records the
 * control's timeout, and savePreferences stores it only when it is positive.
 */
public class EditFuncUnitWaitView extends FunctionUnitView {
	private int waitMillis = 5000;

	public EditFuncUnitWaitView(Context context) {
		this(context, null);
	}
	public EditFuncUnitWaitView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void loadPreferences(SharedPreferences prefs) {
		if (prefs == null) {
			return;
		}
		waitMillis = prefs.getInt("efuwaitms", waitMillis);
	}

	@Override public void bind(Route u, Drawable draw, String summary, 
			ArrayList<Route> units, HashSet<String> variables, boolean showAdvanced) {
		// Only a negative timeout is replaced; the route is then marked edited and closed, while
		// zero or positive timeouts are left alone.
		if (u != null && u.getPrimaryAction() != null && u.getPrimaryAction().timeout < 0) {
			// initialize to retrieved value
			u.getPrimaryAction().timeout = waitMillis;
			u.notifyEdited();
			u.setClosed(true);
		}
		super.bind(u, draw, summary, units, variables, showAdvanced);
	}

	@Override public void save() {
		super.save();
		if (control != null) {
			waitMillis = control.timeout;
		}
	}

	@Override protected void savePreferences(SharedPreferences pref) {
		if (pref == null) {
			return;
		}
		if (waitMillis > 0) {
			pref.edit().putInt("efuwaitms", waitMillis).commit();
		}
	}
}
