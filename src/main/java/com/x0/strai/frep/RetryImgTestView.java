/*
 * A panel for retrying an image match with a different match mode picked from a spinner and, for
 * most modes, a new percentage. setSettings records the applied mode and percentage, and
 * getSelectedSpinner and getRange1 report only what differs from them. The apply button passes the
 * click on to the caller's listener only when one of the two holds a valid change.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class RetryImgTestView extends LinearLayout
		implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private boolean rangeEnabled = false;
	private Button applyButton;
	private View.OnClickListener applyListener = null;
	private TextView rangeOverText;
	private TextView percentText;
	private EditText percentEdit;
	private Spinner settingSpinner;
	private int appliedIndex = 0;
	private int appliedRange = 80;
	private String[] imageMatchOptions;

	public RetryImgTestView (Context context) {
		this(context, null);
	}

	public RetryImgTestView (
			Context context, AttributeSet attrs) {
		super(context, attrs);

		imageMatchOptions = context.getResources().
				getStringArray(R.array.array_list_imagematch);
	}

	/**
	 * Position 0 hides the percentage fields but keeps their space, position 3 removes them from
	 * the layout, and every other position shows them; only the shown case lets getRange1 read the
	 * field.
	 */
	private void updateRangeVisibility(int itemPosition) {
		int pv = 0;
		switch(itemPosition) {
		case 0:
			pv = View.INVISIBLE;
			rangeEnabled = false;
			break;
		case 3:
			pv = View.GONE;
			rangeEnabled = false;
			break;
		default:
			pv = View.VISIBLE;
			rangeEnabled = true;
			break;
		}

		rangeOverText.setVisibility(pv);
		percentText.setVisibility(pv);
		percentEdit.setVisibility(pv);
	}

	/**
	 * Runs from onFinishInflate and resets the selection to the first option, whose fields are
	 * hidden.
	 */
	public void setupSpinner() {

		if (null == settingSpinner) {
			return;
		}

        ArrayAdapter<CharSequence> adapter =
        		new ArrayAdapter<CharSequence>(getContext(),
        				android.R.layout.simple_spinner_item,
        				imageMatchOptions);
        adapter.setDropDownViewResource(R.layout.spinneritem);
        settingSpinner.setAdapter(adapter);

        settingSpinner.setSelection(0);
        settingSpinner.setOnItemSelectedListener(this);

        updateRangeVisibility(0);
	}

	/**
	 * Needs inflation done first, since it writes to the field and spinner found there.
	 */
	public void setSettings(int settingInt, int value1, View.OnClickListener l) {

		appliedIndex = settingInt;
		appliedRange = value1;
		applyListener = l;

		percentEdit.setText(String.valueOf(appliedRange));
        settingSpinner.setSelection(appliedIndex);

        updateRangeVisibility(appliedIndex);
	}

	/**
	 * E.g. with 80 applied, text 80 gives -1 and 85 gives 85, while 150 or non-numeric text
	 * empties the field and gives -2, as does an empty field.
	 */
	public int getRange1() { // -2는 실패, -1은 변경안함, 0~100은 변경됨.

		if (!rangeEnabled) {
			return -1;
		}

		int numLength = percentEdit.getText().length();
		if (numLength > 0) {
			int number = -2;
			try {
				number = Integer.valueOf(percentEdit.getText().toString());
			}
			catch (NumberFormatException ex) {
				;
			}

			if (number < 0 || number > 100) {
				percentEdit.setText("");
				return -2;
			}

			if(appliedRange == number) {
				return -1;
			}
			else {
				return number;
			}
		}
		else {
			return -2;
		}
	}

	/**
	 * Returns the new position only when it differs from the applied one.
	 */
	public int getSelectedSpinner() {
		int selected = settingSpinner.getSelectedItemPosition();
		if (selected == appliedIndex) {
			return -1;
		}
		else {
			return selected;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {

		Spinner spinner = (Spinner) parent;
		updateRangeVisibility(spinner.getSelectedItemPosition());
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onClick(View v) {

		// The listener runs when the spinner changed or the range holds a new value above 0. With
		// the spinner unchanged, -1 from getRange1 gets the same-settings toast, while -2 or 0
		// gets the invalid-settings toast; getRange1 is called again for each test.
		if (getRange1() <= 0 && getSelectedSpinner() < 0) {
			if (getRange1() != -2 && getRange1() != 0) {
				Toast.makeText(getContext(),
						R.string.toast_cannotretrywithsamesettings,
						Toast.LENGTH_SHORT).
						show();
				return;
			}

			Toast.makeText(getContext(),
					R.string.toast_invalidsettings,
					Toast.LENGTH_SHORT).
					show();
			return;
		}

		if (applyListener != null)
			applyListener.onClick(v);
	}

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();

		// The children exist only after inflation, so the views are looked up and wired here
		// rather than in the constructors.
		rangeOverText = (TextView)findViewById(R.id.text_rangeover);
		percentText = (TextView)findViewById(R.id.text_percent);
		percentEdit = (EditText)findViewById(R.id.editText_percent);

		settingSpinner = (Spinner)findViewById(R.id.spinner);
		applyButton = (Button)findViewById(R.id.button_apply);
		applyButton.setOnClickListener(this);

		setupSpinner();
	}

}
