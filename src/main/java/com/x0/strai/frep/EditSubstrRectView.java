package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

/** A widget that edits a sub-region rectangle whose edges are numbers or variable names.
 */
public class EditSubstrRectView extends LinearLayout implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, MenuHelper.MenuSelectListener
{
	private EditText topEdit, leftEdit, rightEdit, bottomEdit;
	private TextView topLabel, leftLabel, rightLabel, bottomLabel;
	private CheckBox linesCheck, charsCheck;
	private Button leftVarButton, topVarButton, rightVarButton, bottomVarButton;
	private ArrayList<MenuHelper.MenuEntry> usedVars = null;
	/**
	 * Normalizes an edge field whenever it gains or loses focus.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			if (v instanceof EditText)
				normalizeField((EditText)v);
		}
	};
	/** Fields expressed as (sanitized) number or identifier strings. */
	private Instruction.Bounds rect = new Instruction.Bounds("0", "0", "0", "0");

	@SuppressWarnings("unused")
	public EditSubstrRectView(Context context)
	{
		this(context, null);
	}

	public EditSubstrRectView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** Returns the trimmed contents of an EditText, or a default "0" value.
	 * If the contents are not a number or variable identifier, then the returned string is sanitized.
	 * @param edit EditText, may be null.
	 * @return Trimmed contents of "edit": a number or identifier string. Never null. */
	private static String textOrZero(EditText edit)
	{
		if (edit==null || edit.getText()==null) return "0";
		String text = edit.getText().toString().trim();
		if (text.length()>0) {
			try {
				// Integer.decode also accepts signed and hex forms such as "-5" or "0x10", which
				// are returned exactly as typed.
				Integer.decode(text);
				return text;
			}
			catch (NumberFormatException e) {}
			// Text that is neither a number nor an identifier is sanitized, and "0" is used if
			// sanitizing yields null.
			if (!Instruction.isIdentifier(text)) {
				text = RuleEngine.sanitizeName(text, false);
				if (text==null) text = "0";
			}
			return text;
		}
		else
			return "0";
	}
	
	/**
	 * Writes varName into the edit field that belongs to the button. Returns false for a null
	 * argument or a button outside the four variable buttons.
	 */
	private boolean setVarText(Button button, String varName)
	{
		if (button==null || varName==null) return false;
		EditText edit = null;
		if (button==leftVarButton) edit = leftEdit;
		else if (button==topVarButton) edit = topEdit;
		else if (button==rightVarButton) edit = rightEdit;
		else if (button==bottomVarButton) edit = bottomEdit;
		if (edit==null) return false;
		edit.setText(varName);
		// Normalizes all four fields and updates rect. A group whose checkbox is unchecked is
		// zeroed in rect only.
		getRect();
		return true;
	}

	private void normalizeField(EditText field)
	{
		String text = textOrZero(field);
		if (Instruction.isIdentifier(text)) text = "" + text;
		else {
			int n = (int)Instruction.toDouble(text);
			if (n < 0) text = "0";
			else text = "" + n;
		}
		field.setText(text);
	}

	/**
	 * The null checks allow calls before the child views exist.
	 */
	void refreshFields()
	{
		if (leftEdit!=null) leftEdit.setText(rect.left);
		if (topEdit!=null) topEdit.setText(rect.top);
		if (rightEdit!=null) rightEdit.setText(rect.right);
		if (bottomEdit!=null) bottomEdit.setText(rect.bottom);
	}

	@Override
	public boolean onMenuItemSelected(View view, int id, CharSequence title, boolean fromEntry)
	{
		// The event is consumed for any variable button, even when the title is null or sanitizes
		// to null and nothing changes.
		if (view==leftVarButton || view==topVarButton || view==rightVarButton || view==bottomVarButton) {
			if (title!=null) {
				String text = RuleEngine.sanitizeName(title.toString(), false);
				if (text!=null) {
					text = Instruction.baseName(text);
					setVarText((Button)view, text);
					// Copies rect back into the edits, so the fields of an unchecked group now
					// read "0".
					refreshFields();
				}
			}
			return true;
		}
		return false;
	}
	
	/** Returns the sub-region rectangle. The return object may change with subsequent use; make a copy if need be.
	 * Takes checkboxes into account. The "use chars" checkbox must be checked to read the values of "right" and "bottom".
	 * The "use lines" checkbox must be checked to read the values of "left" and "top".
	 * @return A rectangle. All field values are expressed as (sanitized) string numbers or identifiers.
	 * Never returns null. */
	protected Instruction.Bounds getRect()
	{
		// Normalizing first makes the edits show the same strings that go into rect.
		normalizeField(leftEdit);
		normalizeField(topEdit);
		normalizeField(rightEdit);
		normalizeField(bottomEdit);
		rect.set(textOrZero(leftEdit), textOrZero(topEdit), textOrZero(rightEdit), textOrZero(bottomEdit));
		// Only rect is zeroed here; the edit fields keep their text.
		if (!linesCheck.isChecked()) {
			rect.left = "0"; rect.top = "0";
		}
		if (!charsCheck.isChecked()) {
			rect.right = "0"; rect.bottom = "0";
		}
		return rect;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked)
	{
		// Only enables or disables the group's widgets; the field values stay as they are.
		if (button==linesCheck) {
			leftEdit.setEnabled(checked);
			topEdit.setEnabled(checked);
			leftLabel.setEnabled(checked);
			topLabel.setEnabled(checked);
			leftVarButton.setEnabled(checked);
			topVarButton.setEnabled(checked);
		}
		else if (button==charsCheck) {
			rightEdit.setEnabled(checked);
			bottomEdit.setEnabled(checked);
			rightLabel.setEnabled(checked);
			bottomLabel.setEnabled(checked);
			rightVarButton.setEnabled(checked);
			bottomVarButton.setEnabled(checked);
		}
	}

	@Override
	public void onClick(View view)
	{
		// usedVars is null until setUsedVariables() has been called.
		if (view==leftVarButton || view==topVarButton || view==rightVarButton || view==bottomVarButton)
			MenuHelper.showItemsMenu(view, usedVars, null, this);
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		linesCheck = (CheckBox)findViewById(R.id.checkBox_lines);
		charsCheck = (CheckBox)findViewById(R.id.checkBox_chars);
		leftEdit = (EditText)findViewById(R.id.editText_left);
		topEdit = (EditText)findViewById(R.id.editText_top);
		rightEdit = (EditText)findViewById(R.id.editText_right);
		bottomEdit = (EditText)findViewById(R.id.editText_bottom);
		leftLabel = (TextView)findViewById(R.id.textView_left);
		topLabel = (TextView)findViewById(R.id.textView_top);
		rightLabel = (TextView)findViewById(R.id.textView_right);
		bottomLabel = (TextView)findViewById(R.id.textView_bottom);
		leftVarButton = (Button)findViewById(R.id.button_varleft);
		topVarButton = (Button)findViewById(R.id.button_vartop);
		rightVarButton = (Button)findViewById(R.id.button_varright);
		bottomVarButton = (Button)findViewById(R.id.button_varbottom);
		linesCheck.setOnCheckedChangeListener(this);
		charsCheck.setOnCheckedChangeListener(this);
		leftEdit.setOnFocusChangeListener(focusListener);
		topEdit.setOnFocusChangeListener(focusListener);
		rightEdit.setOnFocusChangeListener(focusListener);
		bottomEdit.setOnFocusChangeListener(focusListener);
		if (leftVarButton!=null) leftVarButton.setOnClickListener(this);
		if (topVarButton!=null) topVarButton.setOnClickListener(this);
		if (rightVarButton!=null) rightVarButton.setOnClickListener(this);
		if (bottomVarButton!=null) bottomVarButton.setOnClickListener(this);
		refreshFields();
	}
	
	/** Sets the "onEditorAction" listener for the last EditText field ("bottom").
	 * @param listener The "OnEditorActionListener"
	 * @see TextView#setOnEditorActionListener */
	public void setOnEditorActionListener(TextView.OnEditorActionListener listener)
	{
		if (bottomEdit!=null) bottomEdit.setOnEditorActionListener(listener);
	}
	
	/** Sets the "onFocusChange" listener for the last EditText field ("bottom").
	 * @param listener The "OnFocusChangeListener".
	 * @see View#setOnFocusChangeListener */
	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener listener)
	{
		if (bottomEdit!=null) bottomEdit.setOnFocusChangeListener(listener);
	}

	/** Sets up the list of variables used for value selection.
	 * The variable buttons are hidden when there are none.
	 * @param varNames Variable names. */
	public void setUsedVariables(Collection<String> varNames)
	{
		usedVars = MenuHelper.toItemsFromCollection(varNames, 1, true);
		int visibility;
		if (usedVars!=null && usedVars.size() > 0)
			visibility = View.VISIBLE;
		else
			visibility = View.GONE;
		// GONE removes the buttons from the layout so they take no space.
		leftVarButton.setVisibility(visibility);
		topVarButton.setVisibility(visibility);
		rightVarButton.setVisibility(visibility);
		bottomVarButton.setVisibility(visibility);
	}
	
	/** Sets the rectangle for the sub-region.
	 * @param varBounds Variable bounds; if null, then a "zero size" rectangle is implied.
	 * All field values are expressed as (sanitized) string numbers or identifiers. */
	protected void setVarRect(Instruction.Bounds varBounds)
	{
		if (varBounds==null) rect.set("0", "0", "0", "0");
		else rect.copyFrom(varBounds);
		// A group counts as used if either of its edges is not exactly the string "0", so "00"
		// counts as used.
		boolean useLines = !(rect.left.equals("0") && rect.top.equals("0"));
		boolean useChars = !(rect.right.equals("0") && rect.bottom.equals("0"));
		// The checkboxes change only when at least one group is used. If neither is used,
		// the earlier checkbox states stay. setChecked() triggers onCheckedChanged(), which
		// enables the matching widgets.
		if (useLines || useChars) {
			linesCheck.setChecked(useLines);
			charsCheck.setChecked(useChars);
		}
		refreshFields();
	}
}
