/*
 * Shows a vibrate action as a name, the control.cls text and two toggle buttons that work as a
 * two-way choice stored in the low four bits of control.flag. refresh checks the first toggle when
 * those bits are 0 and the second otherwise. Clicks keep exactly one checked, and save writes 0 or
 * 1 back, clearing the other low bits and marking the control dirty before the superclass save.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Vibrate action view.
 */
public class EditFuncUnitVibrateView extends FunctionUnitView
implements View.OnClickListener {

	private TextView appNameText;
	private TextView secondsText;
	private TextView summaryText;

	ToggleButton firstToggle = null;
	ToggleButton secondToggle = null;

	public EditFuncUnitVibrateView(Context context) {
		this(context, null);
	}
	public EditFuncUnitVibrateView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Checks the given toggle and unchecks the other; picking the first sets the summary suffix "
	 * 1", picking the second sets " 2".
	 */
	private void selectToggle(ToggleButton toggle) {
		toggle.setChecked(true);
		if (toggle != firstToggle) {
			firstToggle.setChecked(false);
			summaryText.setText(getResources().getText(R.string.s_edit_vibratetype) + " 2");
		}
		if (toggle != secondToggle) {
			secondToggle.setChecked(false);
			summaryText.setText(getResources().getText(R.string.s_edit_vibratetype) + " 1");
		}
	}

	/**
	 * Falls back to 0 when neither toggle is checked.
	 */
	private int getScope() {
		if (firstToggle.isChecked()) {
			return 0;
		}
		if (secondToggle.isChecked()) {
			return 1;
		}
		return 0;
	}

	@Override protected void onFinishInflate() {
		super.onFinishInflate();

		appNameText = (TextView)findViewById(R.id.text_appname);
		secondsText = (TextView)findViewById(R.id.text_seconds);
		summaryText = (TextView)findViewById(R.id.text_summary);
		firstToggle = (ToggleButton)findViewById(R.id.toggleButton_first);
		secondToggle = (ToggleButton)findViewById(R.id.toggleButton_second);

		firstToggle.setOnClickListener(this);
		secondToggle.setOnClickListener(this);
	}
	@Override public void refresh() {
		if (getName() != null) {
			appNameText.setText(getName());
		} else {
			appNameText.setText("");
		}
		secondsText.setText(control.cls);

		ToggleButton toggle = (control.flag & 0xf) == 0
			? firstToggle : secondToggle;
		selectToggle(toggle);

		super.refresh();
	}
	@Override public void save() {
		control.flag &= ~0xf;
		control.flag |= getScope();

		control.markDirty();

		super.save();
	}

	@Override public void onClick(View v) {
		if (v == firstToggle || v == secondToggle) {
			ToggleButton toggle = (ToggleButton)v;
			selectToggle(toggle);
		}
	}
}
