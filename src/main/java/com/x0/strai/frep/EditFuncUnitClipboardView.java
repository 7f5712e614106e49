/*
 * Edits clipboard text plus an optional variable name that, when set, is shown in the title
 * followed by an "or" text and saved as the reftext: parameter. bind builds a pop-up list from the
 * variables in use, with reset and remove entries placed first, and the variable button opens it;
 * picks arrive in onMenuItemSelected. refresh and the reset action reload both the text and the
 * variable from the stored control, while save writes them back.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Row for a clipboard unit: the text is stored in control.content and an optional variable reference
 * under "reftext:".
 */
public class EditFuncUnitClipboardView extends ActionRowView
implements View.OnClickListener, MenuHelper.MenuSelectListener {

	private EditText inputText;
	private TextView titleText;
	private Button variableButton;
	/**
	 * Variable name to save as the reftext: parameter, or null when no variable is chosen.
	 */
	private String refText = null;
	/**
	 * Title text captured before the first change, so removing the variable can restore it.
	 */
	private CharSequence originalTitle = null;
	private ArrayList<MenuHelper.MenuEntry> variableItems = null;
	
	public EditFuncUnitClipboardView(Context context) {
		this(context, null);
	}
	
	public EditFuncUnitClipboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void useRefText() {
		setTextVariable(control.getParam("reftext:"));
	}
	
	/**
	 * Null or empty txt clears the variable and restores the saved title; any other text becomes
	 * the variable and the title turns into that name followed by the "or" text.
	 */
	private void setTextVariable(CharSequence txt) {
		if (originalTitle == null && titleText != null)
			originalTitle = titleText.getText();
		if (txt != null && txt.length() != 0) {
			refText = txt.toString();
			if (originalTitle != null)
				titleText.setText(txt
					+ " " + getResources().getText(R.string.s_or));
		} else {
			refText = null;
			if (titleText != null && originalTitle != null)
				titleText.setText(originalTitle);
		}
	}
	
	@Override
	public void refresh() {
		if (control != null) {
			inputText.setText(control.content);
			useRefText();
		}
		super.refresh();
	}
	
	@Override
	public void bind(Route elm, Drawable handleIcon,
		String label, ArrayList<Route> childList,
		HashSet<String> usedVariables, boolean isModal) {
		super.bind(elm, handleIcon,
			label, childList, usedVariables, isModal);
		// The extra entries use ids 65537 and 65538, which onMenuItemSelected tells apart from the
		// variable entries; with no variables in use, the button text is cleared instead.
		if (getUsedVariables() != null && getUsedVariables().size() > 0) {
			variableItems = MenuHelper.toItemsFromCollection(
				getUsedVariables(), 1, true);
			if (variableItems != null) {
				variableItems.add(0, new MenuHelper.MenuEntry(getResources().
					getText(R.string.s_menu_resetvar), 65537));
				variableItems.add(1, new MenuHelper.MenuEntry(getResources().
					getText(R.string.s_menu_removevar), 65538));
			}
		} else if (variableButton != null)
			variableButton.setText("");
	}
	
	@Override
	public boolean onMenuItemSelected(View anchor,
		int groupId, CharSequence text, boolean isExt) {
		// Handled only for the variable button; picks from any other anchor go to ActionRowView.
		// An empty variable entry changes nothing.
		if (anchor == variableButton) {
			switch (groupId) {
			case 65537:
				if (control != null)
					inputText.setText(control.content);
				useRefText();
				break;
			case 65538:
				setTextVariable(null);
				break;
			default:
				if (text != null && text.length() > 0)
					setTextVariable(text);
			}
			return true;
		}
		return super.onMenuItemSelected(
			anchor, groupId, text, isExt);
	}
	
	@Override
	public void save() {
		if (control != null) {
			control.content = inputText.getText().toString();
			control.setParam("reftext:", refText);
			control.markDirty();
		}
		super.save();
	}
	
	@Override
	public void onClick(View view) {
		// Without a menu to show, a tap acts like the reset entry and reloads text and variable
		// from the control.
		if (view == variableButton) {
			if (variableItems != null && variableItems.size() > 0)
				MenuHelper.showItemsMenu(
					variableButton, variableItems, null, this);
			else {
				if (control != null) inputText.setText(control.content);
				useRefText();
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		inputText = (EditText)findViewById(R.id.editText_inputtext);
		titleText = (TextView)findViewById(R.id.textView_title);
		variableButton = (Button)findViewById(R.id.button_variable);
		if (variableButton != null)
			variableButton.setOnClickListener(this);
	}
	
	@Override
	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		super.setOnEditorActionListener(listener);
		inputText.setOnEditorActionListener(listener);
	}
	
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener listener) {
		super.setOnFocusChangeListener(listener);
		inputText.setOnFocusChangeListener(listener);
	}

}
