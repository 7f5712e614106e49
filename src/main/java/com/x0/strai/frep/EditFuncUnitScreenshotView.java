/*
 * Edits a screenshot action: the prefix text is stored in control.content, and three checkboxes
 * map to flag bits: 1 for no save, 4 for overwrite and 2 for as-is. refresh loads the text and the
 * boxes from the control, and save writes them back. updateState redraws the path and file-name
 * preview and disables the other inputs while no save is checked. Each box change runs updateState
 * through onCheckedChanged.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

public class EditFuncUnitScreenshotView extends ActionRowView implements CompoundButton.OnCheckedChangeListener {

  public EditFuncUnitScreenshotView (Context context) {
    this(context, null);
  }
  public
  EditFuncUnitScreenshotView (Context context, AttributeSet attrs) {
    super(context, attrs);
    appNameText = null;
    pathText = null;
    prefixEditText = null;
    asIsCheckBox = noSaveCheckBox = overwriteCheckBox = null;
  }
  private void updateState ()
  {
    if (control == null) return;
    pathText.setText(control.strReserved + File.separator);
    // Shows the no-file text when nothing is saved, the bare prefix when overwriting, and
    // otherwise the prefix followed by a suffix string.
    appNameText.setText((noSaveCheckBox.isChecked())
        ? getResources().getText(R.string.s_screenshot_nofile)
        : (overwriteCheckBox.isChecked())
        ? prefixEditText.getText().toString()
        : prefixEditText.getText().toString() + getResources().getText(R.string.s_edit_screenshot_desc2)
        );
    prefixEditText.setEnabled(!noSaveCheckBox.isChecked());
    overwriteCheckBox.setEnabled(!noSaveCheckBox.isChecked());
    asIsCheckBox.setEnabled(!noSaveCheckBox.isChecked());
  }
  @Override
  public void refresh ()
  {
    if (control != null) {
      prefixEditText.setText(control.content);
      // Each setChecked that changes a box also fires onCheckedChanged, so updateState can run
      // mid-load; the call below runs once all three are set.
      noSaveCheckBox.setChecked(control.hasFlag(1));
      overwriteCheckBox.setChecked(control.hasFlag(4));
      asIsCheckBox.setChecked(control.hasFlag(2));
      updateState();
    }
    super.refresh();
  }
  @Override
  public void save ()
  {
    if (control != null) {
      control.content = prefixEditText.getText().toString();
      // With no save checked, bit 1 is set, bit 2 is cleared and bit 4 is left alone, so a flag of
      // 6 becomes 5.
      if (noSaveCheckBox.isChecked()) {
        control.flag |= 1;
        control.flag &= ~2;
      } else {
        control.flag &= ~1;
        // Otherwise the overwrite and as-is bits follow their boxes.
        control.flag = (overwriteCheckBox.isChecked())
          ? (control.flag | 4)
          : (control.flag & ~4);
        control.flag = (asIsCheckBox.isChecked())
          ? (control.flag | 2)
          : (control.flag & ~2);
      }
      control.markDirty();
    }
    super.save();
  }

  @Override
  public void onCheckedChanged (CompoundButton btn, boolean isChecked)
  {
    if ((btn == noSaveCheckBox) || (btn == asIsCheckBox) || (btn == overwriteCheckBox)) updateState();
  }

  @Override
  protected void onFinishInflate ()
  {
    super.onFinishInflate();
    this.appNameText = (TextView) this.findViewById(R.id.text_appname);
    this.pathText = (TextView) this.findViewById(R.id.text_summary);
    this.prefixEditText = (EditText) this.findViewById(R.id.editText_prefix);
    this.asIsCheckBox = (CheckBox) this.findViewById(R.id.checkBox_asis);
    this.asIsCheckBox.setOnCheckedChangeListener(this);
    this.noSaveCheckBox = (CheckBox) this.findViewById(R.id.checkBox_nosave);
    this.noSaveCheckBox.setOnCheckedChangeListener(this);
    this.overwriteCheckBox = (CheckBox) this.findViewById(R.id.checkBox_overwrite);
    this.overwriteCheckBox.setOnCheckedChangeListener(this);
  }

  @Override
  public void setOnEditorActionListener (TextView.OnEditorActionListener l)
  {
    super.setOnEditorActionListener(l);
    prefixEditText.setOnEditorActionListener(l);
  }
  @Override
  public void setOnFocusChangeListener (View.OnFocusChangeListener l)
  {
    super.setOnFocusChangeListener(l);
    prefixEditText.setOnFocusChangeListener(l);
    // Refreshes the preview when listeners are attached; it returns early if no control is bound.
    updateState();
  }

  private TextView appNameText, pathText;
  private EditText prefixEditText;
  private CheckBox asIsCheckBox, noSaveCheckBox, overwriteCheckBox;
}
