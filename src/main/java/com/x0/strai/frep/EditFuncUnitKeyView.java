/*
 * Edits a key unit: a spinner of key names whose parallel integer array gives the key code stored
 * in control.reserved, and a check box that locks the row label to the selected key name. refresh
 * selects the spinner entry for the stored code and turns the lock on when the label already
 * matches. save stores the name, code and a minimum timeout, then notifies the function unit.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

public class EditFuncUnitKeyView extends ActionRowView
implements AdapterView.OnItemSelectedListener,
CompoundButton.OnCheckedChangeListener {
	
	private Spinner keySpinner = null;
	private CheckBox syncCheck = null;
	private ArrayAdapter<CharSequence> keyAdapter = null;
	private int[] keyValues = null;
	
	public EditFuncUnitKeyView(Context context) {
		this(context, null);
	}
	
	public EditFuncUnitKeyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void refresh() {
		if (control !=null && keyValues != null) {
			int max = keyValues.length;
			for (int i=0; i < max; i++) {
				// If no entry matches the stored key code, the spinner keeps its current selection.
				if (keyValues[i] == control.reserved) {
					keySpinner.setSelection(i);
					break;
				}
			}
		}
		super.refresh();
		// setChecked fires onCheckedChanged when the state changes, which copies the spinner text
		// into the label when turning on; the following lines repeat the icon and enabled state
		// for the case where the state did not change.
		syncCheck.setChecked(isLabelSynced());
		syncCheck.setButtonDrawable(syncCheck.isChecked() ?
			android.R.drawable.ic_lock_lock : android.R.drawable.checkbox_off_background);
		setLabelEnabled(!syncCheck.isChecked());
	}
	
	@Override
	public void save() {
		super.save();
		if (control != null) {
			// Set after super.save, so the selected key's text is what control.content ends with.
			control.content = getSelectedString();
			int pos = keySpinner.getSelectedItemPosition();
			// An invalid position such as -1 with nothing selected keeps the old key code.
			if (pos >= 0 && pos < keyValues.length)
				control.reserved = keyValues[pos];
			// Timeouts below 200 are raised to 200; for example 50 becomes 200.
			if (control.timeout < 200) control.timeout = 200;
			control.markDirty();
		}
		// Called after every save, even with no control bound.
		functionUnit.notifyEdited();
	}
	
	/**
	 * True only when the label text equals the selected key's text; a null label counts as not
	 * synced.
	 */
	public boolean isLabelSynced() {
		final CharSequence text = getLabelInEditbox();
		if (text == null) return false;
		return text.toString().equals(
			((CharSequence)keySpinner.getSelectedItem()).toString());
	}
	
	public String getSelectedString() {
		final CharSequence text = (CharSequence)keySpinner.getSelectedItem();
		if (text == null) return null;
		return text.toString();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		setLabelEnabled(!checked);
		syncCheck.setButtonDrawable(checked ?
			android.R.drawable.ic_lock_lock : android.R.drawable.checkbox_off_background);
		if (checked) {
			CharSequence text = (CharSequence)keySpinner.getSelectedItem();
			if (text != null) setLabelToEditbox(text.toString());
		}
		else requestLabelFocus();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		syncCheck = (CheckBox)findViewById(R.id.checkBox_sync);
		keySpinner = (Spinner)findViewById(R.id.spinner_key);
		keyAdapter = ArrayAdapter.createFromResource(
			getContext(), R.array.array_list_inputkey,
			android.R.layout.simple_spinner_item);
		keyAdapter.setDropDownViewResource(R.layout.spinneritem);
		// Entry i of the value array is taken as the key code for entry i of the name list, so
		// both arrays must share order and length.
		keyValues = getResources().getIntArray(R.array.array_list_inputkey_value);
		
		keySpinner.setAdapter(keyAdapter);
		keySpinner.setOnItemSelectedListener(this);
		syncCheck.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position,
			long id) {
		CharSequence text = (CharSequence)adapter.getItemAtPosition(position);
		// While locked, each new spinner choice overwrites the label.
		if (syncCheck.isChecked()) setLabelToEditbox(text.toString());
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> adapterview) {
		// Do nothing
	}

}
