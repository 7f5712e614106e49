/*
 * Edits the launch scope of a function unit with two toggle buttons that act as a pair, where one
 * is checked and the other is not. loadData reads bit 0 of unit.flags to pick the toggle and fills
 * the name and seconds text. saveData writes the choice back into that bit and then calls
 * unit.update(). The views are looked up in onFinishInflate, so it must run before loadData,
 * saveData or any click.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class EditFuncUnitLaunchView extends EditFuncUnitCtrlView implements View.OnClickListener {
	ToggleButton toggleTask = null;
	ToggleButton toggleTop = null;
	private TextView textAppName;
	private TextView textSummary;
	private TextView textSeconds;
	
	public EditFuncUnitLaunchView(Context context) {
        this(context, null);
    }
	public EditFuncUnitLaunchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Forces the chosen button on even when the click has just turned it off, so pressing the
	 * already checked button leaves it checked. Choosing top clears task and shows
	 * s_launchcleartop; choosing task does the reverse.
	 */
	private void selectToggle(ToggleButton selected) {
		selected.setChecked(true);
		if (selected != toggleTask) {
			toggleTask.setChecked(false);
			textSummary.setText(R.string.s_launchcleartop);
		}
		if (selected != toggleTop) {
			toggleTop.setChecked(false);
			textSummary.setText(R.string.s_launchcleartask);
		}
	}
	// Bit 0 of the unit flags: 1 = top, 0 = task
	private int getScope() {
		if ( (!toggleTask.isChecked())
			&& (toggleTop.isChecked()))
			return 1;
		
		return 0;
	}
	@Override
	public void loadData() {
		if (getName() != null) {
			textAppName.setText(getName());
		}
		else {
			textAppName.setText("");
		}
		textSeconds.setText(unit.seconds);
		selectToggle( ((unit.flags&1) == 0)?
						toggleTask : toggleTop);
		super.loadData();
	}
	@Override
	public void saveData() {
		// Bit 0 is cleared first so that the OR with getScope can turn it off as well as on; all
		// other bits are kept.
		unit.flags = unit.flags & (~1);
		unit.flags = unit.flags | getScope();
		unit.update();
		super.saveData();
	}
	@Override
	public void onClick(View v) {
		if (v == toggleTask) {
			selectToggle(toggleTask);
		}
		else if (v == toggleTop) {
			selectToggle(toggleTop);
		}
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textAppName = (TextView)findViewById(R.id.text_appname);
        textSeconds = (TextView)findViewById(R.id.text_seconds);
        textSummary = (TextView)findViewById(R.id.text_summary);
        toggleTask = (ToggleButton)findViewById(R.id.toggleButton_task);
        toggleTop = (ToggleButton)findViewById(R.id.toggleButton_top);
        toggleTask.setOnClickListener(this);
        toggleTop.setOnClickListener(this);
        // The toggle row is made visible only on API 11 or later; on older versions it keeps the
        // visibility set in the layout.
        if (Build.VERSION.SDK_INT >= 11) {
			LinearLayout layout_toggle = (LinearLayout)findViewById(
					R.id.ll_toggle);
			layout_toggle.setVisibility(View.VISIBLE);
        }
	}
}
