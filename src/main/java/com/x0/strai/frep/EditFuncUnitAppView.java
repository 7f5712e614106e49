/*
 * Lets the user pick class or package scope for an app unit with two toggles used as radio
 * buttons; the chosen toggle drives the summary text and whether the second label shows the class
 * or the package name. refresh also disables class scope when the unit has no class name and folds
 * a repeat count into the timeout, and save writes the scope bit back.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

/**
 * Row for an app unit. Bit 1 of control.flag chooses package scope (set) or class scope (clear).
 */
public class EditFuncUnitAppView extends ActionRowView
implements View.OnClickListener {
	
	private TextView appNameLabel, secondsLabel, summaryLabel;
	ToggleButton scopeClsToggle = null, scopePkgToggle = null;
	
	public EditFuncUnitAppView(Context context) {
		this(context, null);
	}
	
	public EditFuncUnitAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only the branch for the toggle not chosen runs, so choosing package shows control.pkg and
	 * choosing class shows control.cls.
	 */
	private void selectScope(ToggleButton tog) {
		tog.setChecked(true);
		if (tog != scopeClsToggle) {
			scopeClsToggle.setChecked(false);
			summaryLabel.setText(R.string.s_scopepkg);
			secondsLabel.setText(control.pkg);
		}
		if (tog != scopePkgToggle) {
			scopePkgToggle.setChecked(false);
			summaryLabel.setText(R.string.s_scopecls);
			secondsLabel.setText(control.cls);
		}
	}
	
	private int getScope() {
		if (scopeClsToggle.isChecked()) return 0;
		else if (scopePkgToggle.isChecked()) return 1;
		return 0;
	}
	
	@Override
	public void refresh() {
		selectScope(((control.flag & 1) == 0)
				? scopeClsToggle : scopePkgToggle);
		appNameLabel.setText(getName()!=null ? getName() : "");
		if (control.cls != null && control.cls.length() > 0)
			scopeClsToggle.setEnabled(true);
		else
			scopeClsToggle.setEnabled(false);
		// Changes the stored data during refresh, before super.refresh. Example: variant 3 and
		// timeout 500 give timeout 1000 and variant 1; variant 1 or less leaves both alone.
		if (element.variant > 1) {
			// 回数が2以上なら値に(回数-1)を掛け、回数を1に戻す
			control.timeout *= element.variant - 1;
			element.variant = 1;
		}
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
		if (view == scopeClsToggle) selectScope(scopeClsToggle);
		else if (view == scopePkgToggle) selectScope(scopePkgToggle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		appNameLabel = (TextView)findViewById(R.id.text_appname);
		secondsLabel = (TextView)findViewById(R.id.text_seconds);
		summaryLabel = (TextView)findViewById(R.id.text_summary);

		scopeClsToggle = (ToggleButton)findViewById(R.id.toggleButton_scopecls);
		scopePkgToggle = (ToggleButton)findViewById(R.id.toggleButton_scopepkg);
		
		scopeClsToggle.setOnClickListener(this);
		scopePkgToggle.setOnClickListener(this);
	}

}
