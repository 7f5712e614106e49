package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.HashSet;

public class EditFuncUnitWaitView extends FuncUnitView {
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

	@Override public void bind(FunctionUnit u, Drawable draw, String summary, 
			ArrayList<FunctionUnit> units, HashSet<String> variables, boolean showAdvanced) {
		if (u != null && u.getPrimaryAction() != null && u.getPrimaryAction().value < 0) {
			// initialize to retrieved value
			u.getPrimaryAction().value = waitMillis;
			u.update();
			u.setSkipped(true);
		}
		super.bind(u, draw, summary, units, variables, showAdvanced);
	}

	@Override public void save() {
		super.save();
		if (functionUnit != null) {
			waitMillis = functionUnit.value;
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
