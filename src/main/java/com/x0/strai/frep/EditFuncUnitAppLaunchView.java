/*
 * Lets the user choose between two launch scopes with a pair of toggles that act as radio buttons,
 * showing the matching summary text, and stores the choice in the unit's flag on save. refresh
 * picks the toggle from the flag, and click handling and refresh share selectScope so the summary
 * always follows the checked toggle.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Row for an app-launch unit. Bit 1 of control.flag selects the top scope; clear selects the task
 * scope.
 */
public class EditFuncUnitAppLaunchView extends ActionRowView
implements View.OnClickListener {
	
	private TextView appNameLabel, secondsLabel, summaryLabel;
	ToggleButton taskToggle = null, topToggle = null;
	
	public EditFuncUnitAppLaunchView(Context context) {
		this(context, null);
	}
	
	public EditFuncUnitAppLaunchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Re-checks tog even when the tap just cleared it, so exactly one toggle stays on; choosing
	 * top shows the clear-top summary, choosing task the clear-task one.
	 */
	private void selectScope(ToggleButton tog) {
		tog.setChecked(true);
		if (tog != taskToggle) {
			taskToggle.setChecked(false);
			summaryLabel.setText(R.string.s_launchcleartop);
		}
		if (tog != topToggle) {
			topToggle.setChecked(false);
			summaryLabel.setText(R.string.s_launchcleartask);
		}
	}
	
	/**
	 * Returns 0 for task and 1 for top, the value of the flag's lowest bit; with neither checked
	 * it falls back to task.
	 */
	private int getScope() {
		if (taskToggle.isChecked()) return 0;
		if (topToggle.isChecked()) return 1;
		return 0;
	}
	
	@Override
	public void refresh() {
		appNameLabel.setText(getName()!=null ? getName() : "");
		secondsLabel.setText(control.cls);
		selectScope(((control.flag & 1) == 0)	?
			taskToggle : topToggle);
		super.refresh();
	}
	
	@Override
	public void save() {
		
		control.flag &= ~1;
		control.flag |= getScope();

		control.markDirty();
		super.save();
	}
	
	@Override
	public void onClick(View view) {
		if (view == taskToggle) selectScope(taskToggle);
		else if (view == topToggle) selectScope(topToggle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		appNameLabel = (TextView)findViewById(R.id.text_appname);
		secondsLabel = (TextView)findViewById(R.id.text_seconds);
		summaryLabel = (TextView)findViewById(R.id.text_summary);

		taskToggle = (ToggleButton)findViewById(R.id.toggleButton_task);
		topToggle = (ToggleButton)findViewById(R.id.toggleButton_top);
		
		taskToggle.setOnClickListener(this);
		topToggle.setOnClickListener(this);
		
		// The toggle row is made visible only on Honeycomb or later; on older systems it keeps the
		// visibility set in the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			((LinearLayout)findViewById(R.id.ll_toggle)).
				setVisibility(View.VISIBLE);
		}
	}

}
