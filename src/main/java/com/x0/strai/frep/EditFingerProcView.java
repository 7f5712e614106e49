/*
 * Edits one FunctionInfo through a panel of toggles, a check box, a repeat field and a skip
 * button. setFinger stores the object, and refresh copies its category, level, options and flags
 * into the widgets. save writes the widget state back, replacing only the bits each control owns.
 * Click handling keeps each toggle group consistent and updates its description label as the user
 * taps. onFinishInflate must run before setFinger or either listener setter, since every widget
 * field stays null until then.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class EditFingerProcView extends LinearLayout
	implements View.OnClickListener {
	
	TextView skipLabel = null;
	TextView continueLabel = null;
	TextView interruptLabel = null;
	TextView deviceLabel = null;
	Button resetButton = null;
	ImageButton skipButton = null;
	EditText repeatInput = null;
	
	FunctionInfo finger = null;
	ToggleButton
		continueAllToggle = null, continueClsToggle = null, continuePkgToggle = null,
		interruptToggle = null, uninterruptToggle = null, deviceAsIsToggle = null,
		deviceReallocToggle = null;
	CheckBox orientationCheck = null;
	
	/**
	 * Current skip mode, shared by setSkip, cycleSkip and save; save copies it to finger.level
	 * even when setSkip received a value it has no display for.
	 */
	int skipMode = 2;
	
	public EditFingerProcView(Context context, AttributeSet aset) {
		super(context, aset);
	}
	
	public EditFingerProcView(Context context) {
		this(context, null);
		
	}
	
	/**
	 * Clears every interrupt toggle except tog without forcing tog on, so tapping the checked
	 * toggle again leaves both off and getInterrupt returns 0, the default choice.
	 */
	private void selectInterrupt(ToggleButton tog) {
		if (tog != interruptToggle) interruptToggle.setChecked(false);
		if (tog != uninterruptToggle) uninterruptToggle.setChecked(false);
		setInterruptDesc(getInterrupt());
	}
	
	/**
	 * Unlike the interrupt and device groups, the continue group always ends with exactly one
	 * toggle checked, because tog is re-checked even if the tap just cleared it.
	 */
	private void selectContinue(ToggleButton tog) {
		if (tog != continueAllToggle) continueAllToggle.setChecked(false);
		if (tog != continueClsToggle) continueClsToggle.setChecked(false);
		if (tog != continuePkgToggle) continuePkgToggle.setChecked(false);
		tog.setChecked(true);
		setContinueDesc(getContinue());
	}
	
	/**
	 * Same rule as selectInterrupt: both toggles may end up off, which getDeviceCheck reports as
	 * 0.
	 */
	private void selectDeviceCheck(ToggleButton tog) {
		if (tog != deviceAsIsToggle) deviceAsIsToggle.setChecked(false);
		if (tog != deviceReallocToggle) deviceReallocToggle.setChecked(false);
		setDeviceCheckDesc(getDeviceCheck());
	}
	
	/**
	 * Alternates between 1 and 2: from 2 it wraps to 1, from 1 it goes to 2, and a stored 0 first
	 * becomes 1.
	 */
	private void cycleSkip() {
		skipMode++;
		if (skipMode > 2) skipMode = 1;
		setSkip(skipMode);
	}
	
	/**
	 * Maps the checked toggle to 1, 2 or 3, the value kept in the low two bits of finger.options;
	 * with none checked it repairs the UI by checking the all toggle and reports 1.
	 */
	private int getContinue() {
		if (continueAllToggle.isChecked()) return 1;
		else if (continueClsToggle.isChecked()) return 2;
		else if (continuePkgToggle.isChecked()) return 3;
		else continueAllToggle.setChecked(true);
		return 1;
	}
	
	/**
	 * Returns the bits stored under mask 0x600 of finger.flags, or 0 when neither toggle is on.
	 */
	private int getInterrupt() {
		if (interruptToggle.isChecked()) return 1024;
		if (uninterruptToggle.isChecked()) return 512;
		return 0;
	}
	
	/**
	 * Returns the bits stored under mask 0xc0 of finger.flags, or 0 when neither toggle is on.
	 */
	private int getDeviceCheck() {
		if (deviceAsIsToggle.isChecked()) return 64;
		if (deviceReallocToggle.isChecked()) return 128;
		return 0;
	}
	
	/**
	 * Any value besides 2 and 3, including 0 read from options whose low bits are clear, selects
	 * the all toggle.
	 */
	private void setContinue(int select) {
		ToggleButton btn = null;
		switch (select) {
		case 2:
			continueClsToggle.setChecked(true);
			btn = continueClsToggle;
			break;
		case 3:
			continuePkgToggle.setChecked(true);
			btn = continuePkgToggle;
			break;
		case 1:
		default:
			continueAllToggle.setChecked(true);
			btn = continueAllToggle;
			break;
		}
		selectContinue(btn);
	}
	
	private void setContinueDesc(int select) {
		switch (select) {
		case 2:
			continueLabel.setText(R.string.s_edit_continueclsdesc);
			break;
		case 3:
			continueLabel.setText(R.string.s_edit_continuepkgdesc);
			break;
		case 1:
		default:
			continueLabel.setText(R.string.s_edit_continuealldesc);
			break;
		}
		
	}
	
	private void setInterruptDesc(int select) {
		switch (select) {
		case 1024:
			interruptLabel.setText(R.string.s_edit_interruptdesc);
			break;
		case 512:
			interruptLabel.setText(R.string.s_edit_uninterruptdesc);
			break;
		default:
			interruptLabel.setText(R.string.s_edit_interruptdefaultdesc);
			break;
		}
		
	}
	
	private void setInterrupt(int select) {
		ToggleButton btn = null;
		switch (select) {
		case 1024:
			interruptToggle.setChecked(true);
			btn = interruptToggle;
			break;
		case 512:
			uninterruptToggle.setChecked(true);
			btn = uninterruptToggle;
			break;
		default:
			break;
		}
		// btnがnullの場合は両方のトグルが解除される
		selectInterrupt(btn);
	}
	
	private void setDeviceCheck(int select) {
		ToggleButton btn = null;
		switch (select) {
		case 64:
			deviceAsIsToggle.setChecked(true);
			btn = deviceAsIsToggle;
			break;
		case 128:
			deviceReallocToggle.setChecked(true);
			btn = deviceReallocToggle;
			break;
		default:
			break;
		}
		// btnがnullの場合は両方のトグルが解除される
		selectDeviceCheck(btn);
	}
	
	
	private void setDeviceCheckDesc(int select) {
		switch (select) {
		case 64:
			deviceLabel.setText(R.string.s_edit_deviceuseasisdesc);
			break;
		case 128:
			deviceLabel.setText(R.string.s_edit_devicereallocatedesc);
			break;
		default:
			deviceLabel.setText(R.string.s_edit_devicedefaultdesc);
			break;
		}
	}
	
	
	/**
	 * 0 and 1 share the play icon; values above 2 are kept in skipMode but leave the icon and
	 * label as they were.
	 */
	private void setSkip(int skip) {
		skipMode = skip;
		switch (skip) {
		case 0:
		case 1:
			skipButton.setImageResource(R.drawable.modeplay);
			skipLabel.setText(R.string.s_edit_skipnone);
			break;
		case 2:
			skipButton.setImageResource(R.drawable.modeskip);
			skipLabel.setText(R.string.s_edit_skipfirst);
			break;
		default:
			break;
		}
	}
	
	/** 渡されたfingerの内容をUIに反映させる */
	public void refresh() {
		// A stored count of 0 is changed to 1 on the FunctionInfo itself, not only on screen; a
		// negative count shows as an empty field.
		if (finger.category == 0)
			finger.category = 1;
		repeatInput.setText((finger.category > 0) ? ("" + finger.category) : "");
		
		// Each widget reads only its own bits: 0x800 for orientation, options & 3 for continue,
		// flags & 0x600 for interrupt and flags & 0xc0 for device.
		orientationCheck.setChecked((finger.flags & 0x800) == 0x800);
		setSkip(finger.level);
		setContinue(finger.options & 3);
		setInterrupt(finger.flags & 0x600);
		setDeviceCheck(finger.flags & 0xc0);
	}
	
	/** UIに保存された内容を渡されたfingerに反映させる */
	public void save() {
		// An empty field, text that is not an integer, or a negative number keeps the old
		// category; 0 is accepted and becomes 1 on the next refresh.
		if (repeatInput.getText().length() > 0) {
			int value = -1;
			try {
				value = Integer.valueOf(repeatInput.getText().toString());
			} catch (NumberFormatException e) {}
			if (value >= 0) finger.category = value;
		}
		// Each assignment clears only its own mask before OR-ing in the new bits, so other flag
		// bits survive. Example: flags 0x840 with the orientation box checked, interrupt on and
		// device as-is on stays 0x840 after the orientation step and becomes 0x400 | 0x840 = 0xC40
		// once the interrupt bits are merged.
		finger.flags =
			(orientationCheck.isChecked() ? 0x800 : 0)
				| (finger.flags & ~0x800);
		finger.options =  getContinue() | (finger.options & ~3);
		// Taken from skipMode rather than the button, so a level that refresh could not display is
		// written back unchanged.
		finger.level = skipMode;
		finger.flags = getInterrupt() | (finger.flags & ~0x600);
		finger.flags = getDeviceCheck() | (finger.flags & ~0xc0);
	}
	
	@Override
	public void onClick(View view) {
		if (view == continueAllToggle) selectContinue(continueAllToggle);
		else if (view == continueClsToggle) selectContinue(continueClsToggle);
		else if (view == continuePkgToggle) selectContinue(continuePkgToggle);
		else if (view == interruptToggle)
			selectInterrupt(interruptToggle);
		else if (view == uninterruptToggle)
			selectInterrupt(uninterruptToggle);
		else if (view == deviceAsIsToggle)
			selectDeviceCheck(deviceAsIsToggle);
		else if (view == deviceReallocToggle)
			selectDeviceCheck(deviceReallocToggle);
		else if (view == skipButton || view == skipLabel) cycleSkip();
		else if (view == resetButton) {
			// Restores the field from the category still held in finger, discarding unsaved
			// typing, and selects the text for replacement.
			repeatInput.setText(finger.category > 0 ? "" + finger.category : "");
			repeatInput.selectAll();
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	
		// Binds every widget by id; later methods assume each lookup succeeded. The orientation
		// check box gets no listener because its state is read only in save.
		skipLabel = (TextView)findViewById(R.id.text_fplay);
		continueLabel = (TextView)findViewById(R.id.text_choosecontinue);
		interruptLabel = (TextView)findViewById(R.id.text_chooseinterrupt);
		deviceLabel = (TextView)findViewById(R.id.text_devicecheck);
		repeatInput = (EditText)findViewById(R.id.editText_repeat);
		
		skipButton = (ImageButton)findViewById(R.id.button_fsec_);
		resetButton = (Button)findViewById(R.id.button_resetrepeat);
		
		continueAllToggle = (ToggleButton)findViewById(R.id.toggleButton_continueall);
		continueClsToggle = (ToggleButton)findViewById(R.id.toggleButton_continuecls);
		continuePkgToggle = (ToggleButton)findViewById(R.id.toggleButton_continuepkg);
		
		interruptToggle = (ToggleButton)findViewById(R.id.toggleButton_interrupt);
		uninterruptToggle = (ToggleButton)findViewById(R.id.toggleButton_uninterrupt);

		deviceAsIsToggle = (ToggleButton)findViewById(R.id.toggleButton_deviceasis);
		deviceReallocToggle = (ToggleButton)findViewById(R.id.toggleButton_devicerealloc);
		
		orientationCheck = (CheckBox)findViewById(R.id.checkBox_orientationinterrupt);
		
		skipLabel.setOnClickListener(this);
		skipButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		
		continueAllToggle.setOnClickListener(this);
		continueClsToggle.setOnClickListener(this);
		continuePkgToggle.setOnClickListener(this);
		
		interruptToggle.setOnClickListener(this);
		uninterruptToggle.setOnClickListener(this);

		deviceAsIsToggle.setOnClickListener(this);
		deviceReallocToggle.setOnClickListener(this);
	}
	
	/** このEditViewに保持させるFingerをセットする。UIに反映させる */
	public void setFinger(FunctionInfo fgr) {
		finger = fgr;
		refresh();
	}
	
	/**
	 * Forwarded to the repeat field only, so editor actions come from that input.
	 */
	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		repeatInput.setOnEditorActionListener(listener);
		
	}
	
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		repeatInput.setOnFocusChangeListener(listener);
	}
	
}
