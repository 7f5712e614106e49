/*
 * Shows the bound unit's app name and its cls string, and mirrors one flag bit into a check box
 * that save writes back before handing over to ActionRowView. The labels and check box are looked
 * up in onFinishInflate, which must have run before refresh or save.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Row for an app-finish unit. Bit 1 of control.flag follows the check box, and the other bits are
 * kept on save.
 */
public class EditFuncUnitAppFinishView extends ActionRowView {
	
	private TextView appNameLabel, secondsLabel;
	private CheckBox checkBox;
	
	public EditFuncUnitAppFinishView(Context context) {
		this(context, null);
	}
	
	public EditFuncUnitAppFinishView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void refresh() {
		appNameLabel.setText(getName()!=null ? getName() : "");
		secondsLabel.setText(control.cls);
		checkBox.setChecked(control.hasFlag(1));
		super.refresh();
	}
	
	@Override
	public void save() {
		
		// Cleared first so an unchecked box really removes the bit.
		control.flag &= ~1;
		if (checkBox.isChecked())
			control.flag |= 1;
		
		control.markDirty();
		super.save();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		appNameLabel = (TextView)findViewById(R.id.text_appname);
		secondsLabel = (TextView)findViewById(R.id.text_seconds);
		checkBox = (CheckBox)findViewById(R.id.checkbox);
	}

}
