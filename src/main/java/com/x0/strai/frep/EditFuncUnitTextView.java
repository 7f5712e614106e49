/*
 * Edits a text input action: the text is kept in control.content, and an optional variable name is
 * kept in the "reftext:" parameter. While a variable is set, the title shows its name followed by
 * an "or" string. Otherwise the title text captured on first use is restored. bind builds a menu
 * from the variables in use, with reset and remove entries in front. The variable button opens it,
 * and save writes both the text and the variable back.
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

public class EditFuncUnitTextView
    extends ActionRowView
    implements View.OnClickListener, MenuHelper.MenuSelectListener
{
  public EditFuncUnitTextView (Context context)
  { this(context, null); }
  public
  EditFuncUnitTextView (Context context, AttributeSet attrs) {
    super(context, attrs);
    defaultText = variableText = null;
    variableMenuItems = null;
  }

  @Override
  protected void onFinishInflate ()
  {
    super.onFinishInflate();
    this.inputEditText = (EditText) findViewById(R.id.editText_inputtext);
    this.titleText = (TextView) findViewById(R.id.textView_title);
    this.variableButton = (Button) findViewById(R.id.button_variable);
    if (this.variableButton != null) this.variableButton.setOnClickListener(this);
  }

  private EditText inputEditText;
  private TextView titleText;
  private Button variableButton;
  private String variableText;
  private CharSequence defaultText;
  private ArrayList<MenuHelper.MenuEntry> variableMenuItems;

  private void loadReferenceText ()
  {
    CharSequence cc = control.getParam("reftext:");
    setTextVariable(cc);
  }
  /**
   * defaultText is captured once, on the first call, so later calls can restore the original
   * title. Null or empty input clears the variable; other input becomes the variable and is shown
   * in the title.
   */
  private void setTextVariable (CharSequence cc)
  {
    if ((defaultText == null) && (titleText != null)) defaultText = titleText.getText();
    if ((cc == null) || (cc.length() == 0)) {
      variableText = null;
      if ((titleText != null) && (defaultText != null)) titleText.setText(defaultText);
    } else {
      variableText = cc.toString();
      if (defaultText != null) titleText.setText(cc + " " + getResources().getText(R.string.s_or));
    }
  }
  @Override
  public void refresh ()
  {
    if (control != null) {
      inputEditText.setText(control.content);
      loadReferenceText();
    }
    super.refresh();
  }

  @Override
  public void bind (Route u, Drawable iconDrawable, String description,
                    ArrayList<Route> alternateUnits,
                    HashSet<String> knownVariables, boolean canDetach) {
    super.bind(u, iconDrawable, description, alternateUnits, knownVariables,
               canDetach);
    
    // set up the list of known variables, for display in a popup or dropdown
    if ((getUsedVariables() == null) || (getUsedVariables().size() <= 0)) {
      variableButton.setText("");
      return;
    }

    variableMenuItems = MenuHelper.toItemsFromCollection(getUsedVariables(), 1, true);
    if (variableMenuItems != null) {
      // Reset and remove go at positions 0 and 1, ahead of the variable entries, with ids 65537
      // and 65538.
      variableMenuItems.add(0, new MenuHelper.MenuEntry (getResources().getText(R.string.s_menu_resetvar),
                                              65537));
      variableMenuItems.add(1, new MenuHelper.MenuEntry (getResources().getText(R.string.s_menu_removevar),
                                              65538));
    }
  }

  @Override
  public boolean
  onMenuItemSelected (View v, int menuId, CharSequence title, boolean checked)
  {
    if (v == variableButton) {
      boolean resetVar = false;
      switch (menuId) {
        case 65537: // reset text
          // Reset restores the stored text and then reloads the stored variable, discarding
          // unsaved choices.
          if (control != null) inputEditText.setText(control.content);
          resetVar = true; break;
        case 65538: // remove variable
          setTextVariable(null); break;
        default:
          // Any other entry's title becomes the variable name.
          if ((title != null) && (title.length() > 0)) setTextVariable(title);
          break;
      }
      if (resetVar) loadReferenceText();
      return true;
    }
    else return super.onMenuItemSelected(v, menuId, title, checked);
  }

  @Override
  public void save ()
  {
    if (control != null) {
      control.content = inputEditText.getText().toString();
      // variableText is null after a removal and holds the chosen name otherwise.
      control.setParam("reftext:", variableText);
      control.markDirty();
    }
    super.save();
  }
  @Override
  public void onClick (View v)
  {
    if (v == variableButton) {
      if ((variableMenuItems != null) && (variableMenuItems.size() > 0))
        MenuHelper.showItemsMenu(variableButton, variableMenuItems, null, this);
      else {
        if (control != null) inputEditText.setText(control.content);
        loadReferenceText();
      }
    }
  }


  @Override
  public void
  setOnEditorActionListener (TextView.OnEditorActionListener l)
  {
    super.setOnEditorActionListener(l);
    this.inputEditText.setOnEditorActionListener(l);
  }

  @Override
  public void
  setOnFocusChangeListener (View.OnFocusChangeListener l)
  {
    super.setOnFocusChangeListener(l);
    this.inputEditText.setOnFocusChangeListener(l);
  }

}
