/*
 * Edits an x/y pair as two text fields whose contents are normalized to a whole number, a type 4
 * name, or "0". A button opens a menu of known variable names that fills the fields with name.x
 * and name.y, or a clear entry that resets both to "0". Leaving a field also rewrites its text,
 * and the owner reads the results through getXValue and getYValue.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * location coordinate pair.
 */
public class EditPointManualView extends LinearLayout
implements View.OnClickListener, MenuHelper.MenuSelectListener {
	private EditText xEdit = null;
	private EditText yEdit = null;
	private Button variableButton = null;

	private HashSet<String> variableNames = null;
	private ArrayList<MenuHelper.MenuEntry> menuItems = null;

	public EditPointManualView(Context context) {
		this(context, null);
	}
	public EditPointManualView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private static String normalizeValue(CharSequence text) {
		if (text != null) {
			String value = text.toString();
			int type = Instruction.typeOf(value);
			if (type == 1) {
				return String.valueOf( (int)Instruction.toDouble(value) );
			} else if (type == 4) {
				return value;
			} else {
				String name = RuleEngine.sanitizeName(text.toString(), true);
				type = Instruction.typeOf(name);

				if (type == 4) {
					return name;
				}
			}
		}
		return "0";
	}

	private void resetValues() {
		xEdit.setText("0");
		yEdit.setText("0");
	}

	public void setValues(String x, String y, HashSet<String> variables) {
		variableNames = variables;
		if (variableNames == null || variableNames.size() <= 0) {
			variableButton.setText("");
		} else {
			// The menu is rebuilt only when names exist, with the clear entry first under group
			// 65537 so onMenuItemSelected can tell it from name entries.
			menuItems = MenuHelper.toItemsFromCollection(variableNames, 1, true);
			if (menuItems != null) {
				menuItems.add(0, new MenuHelper.MenuEntry(getResources().getText(R.string.s_menu_clear),
						65537));
			}
		}

		xEdit.setText(normalizeValue(x));
		yEdit.setText(normalizeValue(y));
	}

	@Override public boolean onMenuItemSelected(View anchor, int groupId, CharSequence menuText, boolean cascade) {
		if (anchor == variableButton) {
			if (groupId != 65537) {
				xEdit.setText(menuText + ".x");
				yEdit.setText(menuText + ".y");
			} else {
				resetValues();
			}
			return true;
		}
		return false;
	}

	@Override protected void onFinishInflate() {
		super.onFinishInflate();
		xEdit = (EditText) findViewById(R.id.editText_x);
		yEdit = (EditText) findViewById(R.id.editText_y);
		variableButton = (Button) findViewById(R.id.button_variable);
		if (variableButton != null) {
			variableButton.setOnClickListener(this);
		}

		xEdit.setOnFocusChangeListener(focusListener);
		yEdit.setOnFocusChangeListener(focusListener);

		variableButton = (Button)findViewById(R.id.button_variable);
		if (variableButton != null) {
			variableButton.setOnClickListener(this);
		}
	}

	public String getXValue() {
		return normalizeValue(xEdit.getText());
	}
	public String getYValue() {
		return normalizeValue(yEdit.getText());
	}

	@Override public void onClick(View v) {
		if (v == variableButton) {
			// With no menu, the button acts as a clear.
			if (menuItems == null || menuItems.size() <= 0) {
				resetValues();
			} else {
				MenuHelper.showItemsMenu(variableButton, menuItems, null, this);
			}
			return;
		}
	}

	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				return;
			}

			// On losing focus, type 0 text becomes "0", types 1 and 4 stay unchanged, and anything
			// else is replaced by its sanitized name, which normalizeValue may still read as "0".
			if (v instanceof EditText && (v == xEdit || v == yEdit)) {
				EditText edit = (EditText)v;

				String text = edit.getText().toString();
				int value = Instruction.typeOf(text);
				String newText = null; 
				if (value == 0) {
					newText = "0";
				} else if (value == 1 || value == 4) {
					return;
				} else {
					newText = RuleEngine.sanitizeName(text, true);
				}
				edit.setText(newText);
			}
		}
	};

	/* 为Y输入框设置编辑器动作监听器 */
	public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
		// Only the y field gets the listener, and nothing happens before inflation has set it.
		if (yEdit != null) {
			yEdit.setOnEditorActionListener(l);
		}
	}
}
