/*
 * Edits a rectangle as four text fields, each holding either a number or a variable expression,
 * backed by an Instruction.Bounds of strings. setRect stores the size limit and clamp flag, then
 * fills the fields. Each field is normalized by applyField when it changes focus, and again for
 * all four fields in getRect. getRect rebuilds the bounds from the fields and normalizes them when
 * clamping is on. Shortcut buttons fill the whole area or variable-based edges. The exist and file
 * buttons only forward to listeners the owner installs, and stay hidden without one.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

public class EditRectManualView extends LinearLayout
  implements View.OnClickListener, MenuHelper.MenuSelectListener {
  public EditRectManualView(Context context) {
    this(context, null);
  }

  public EditRectManualView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public void onClick(View v) {
    if (v == wholeAreaButton) {
      // Fills the full area from the current size limit. Before setRect has run, sizeLimit is
      // (0,0), so this gives 0,0,0,0.
      rectValue.set("0", "0", String.valueOf(sizeLimit.x), String.valueOf(sizeLimit.y));
      fillFields();
    } else if (v == variableButton) {
      MenuHelper.showItemsMenu(v, usedVariables, null, this);
    } else if (v == existButton) {
      if (existListener != null)
        existListener.onClick(v);
    } else if (v == fileButton) {
      if (fileListener != null)
        fileListener.onClick(v);
    }
  }

  /**
   * Choosing a variable, for example "r", sets the edges to r.left, r.top, r.right and r.bottom.
   * The event is reported as handled for the variable button even when the name is null or fails
   * sanitizing, which leaves the fields unchanged.
   */
  @Override public boolean onMenuItemSelected(View anchor, int index, CharSequence name, boolean widthFix) {
    if (anchor == variableButton) {
      if (name != null) {
        String cleanName = RuleEngine.sanitizeName(name.toString(), false);
        if (cleanName != null) {
          cleanName = Instruction.baseName(cleanName);
          rectValue.set(cleanName + ".left", cleanName + ".top", cleanName + ".right", cleanName + ".bottom");
          fillFields();
        }
      }
      return true;
    }
    return false;
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    leftField = (EditText)findViewById(R.id.editText_left);
    topField = (EditText)findViewById(R.id.editText_top);
    rightField = (EditText)findViewById(R.id.editText_right);
    bottomField = (EditText)findViewById(R.id.editText_bottom);
    wholeAreaButton = (Button)findViewById(R.id.button_wholearea);
    variableButton = (Button)findViewById(R.id.button_variable);
    existButton = (Button)findViewById(R.id.button_fromexist);
    fileButton = (Button)findViewById(R.id.button_fromfilepngbmp);
    // These four calls dereference the fields directly, so the layout must contain all four edit
    // texts.
    leftField.setOnFocusChangeListener(focusListener);
    topField.setOnFocusChangeListener(focusListener);
    rightField.setOnFocusChangeListener(focusListener);
    bottomField.setOnFocusChangeListener(focusListener);
    if (wholeAreaButton != null)
      wholeAreaButton.setOnClickListener(this);
    if (variableButton != null)
      variableButton.setOnClickListener(this);
    if (existButton != null)
      existButton.setOnClickListener(this);
    if (fileButton != null)
      fileButton.setOnClickListener(this);
    // Shows the initial bounds, which are "0" on every side until setRect is called.
    fillFields();
  }

  public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
    if (bottomField != null)
      bottomField.setOnEditorActionListener(l);
  }

  public void setOnExistButtonClickListener(View.OnClickListener l) {
    existListener = l;
    // Passing null hides the button. This needs onFinishInflate to have run, because existButton
    // is used without a check.
    existButton.setVisibility(existListener != null ? View.VISIBLE : View.GONE);
  }

  public void setOnFileButtonClickListener(View.OnClickListener l) {
    fileListener = l;
    fileButton.setVisibility(fileListener != null ? View.VISIBLE : View.GONE);
  }

  /**
   * Only the bottom field receives the listener. A view keeps a single focus listener, so this
   * replaces the bottom field's focusListener; getRect still normalizes that field explicitly.
   */
  @Override public void setOnFocusChangeListener(OnFocusChangeListener l) {
    if (bottomField != null)
      bottomField.setOnFocusChangeListener(l);
  }

  public void setUsedVariables(Collection<String> vars) {
    usedVariables = MenuHelper.toItemsFromCollection(vars, 1, true);
    // The variable button is shown only when at least one menu entry resulted.
    variableButton.setVisibility((usedVariables != null && usedVariables.size() > 0) ? View.VISIBLE : View.GONE);
  }

  public void setWholeAreaButtonName(int res) {
    // A resource id of 0 means "no name" and hides the button.
    setWholeAreaButtonName((res == 0) ? null : getResources().getText(res));
  }

  public void setWholeAreaButtonName(CharSequence name) {
    if (name != null) {
      wholeAreaButton.setText(name);
      wholeAreaButton.setVisibility(View.VISIBLE);
    } else {
      wholeAreaButton.setVisibility(View.GONE);
    }
  }

  /**
   * The order matters: each field is first rewritten in its normalized, clamped form, and then the
   * same text is read back, so the returned bounds match what the user sees. The returned object
   * is this view's own rectValue, not a copy.
   */
  protected Instruction.Bounds getRect() {
    applyField(leftField);
    applyField(topField);
    applyField(rightField);
    applyField(bottomField);
    rectValue.set(readField(leftField), readField(topField), readField(rightField), readField(bottomField));
    if (clampToSize)
      rectValue.normalize();
    return rectValue;
  }

  /**
   * Width and height set the range used for clamping and for the whole-area default; a null rect
   * means the full area.
   */
  protected void setRect(Instruction.Bounds rect, int width, int height, boolean clamp) {
    sizeLimit.set(width, height);
    clampToSize = clamp;
    if (rect == null) {
      rectValue.set("0", "0", String.valueOf(sizeLimit.x), String.valueOf(sizeLimit.y));
    } else {
      rectValue.copyFrom(rect);
    }
    fillFields();
  }

  /**
   * Returns the trimmed text when Integer.decode accepts it, so "0x1F" or "#10" stay exactly as
   * typed. Empty text becomes "0". Text that is neither a number nor an identifier is passed
   * through sanitizeName, and "0" is used if that yields null.
   */
  private static String readField(EditText field) {
    String source = "0";
    if (field != null && field.getText() != null) {
      source = field.getText().toString().trim();
      if (source.length() == 0)
        source = "0";
      else {
        try {
          Integer.decode(source);
        } catch (NumberFormatException e) {
          if (!Instruction.isIdentifier(source))
            source = RuleEngine.sanitizeName(source, false);
          if (source == null)
            source = "0";
        }
      }
    }
    return source;
  }

  /**
   * Identifiers pass through untouched. Anything else is turned into a number and truncated to
   * int, and when clamping is on it is limited to 0..width for left and right or 0..height for top
   * and bottom. For example, with a width of 1080, "1200" in the right field becomes "1080", and
   * "-5" becomes "0".
   */
  private void applyField(EditText field) {
    String content = readField(field);
    if (Instruction.isIdentifier(content)) {
      content = "" + content;
    } else {
      int value = (int)Instruction.toDouble(content);
      if (clampToSize) {
        if (field == topField || field == bottomField) {
          if (value < 0)
            content = "0";
          else if (value > sizeLimit.y)
            content = "" + sizeLimit.y;
          else
            content = "" + value;
        } else if (field == leftField || field == rightField) {
          if (value < 0)
            content = "0";
          else if (value > sizeLimit.x)
            content = "" + sizeLimit.x;
          else
            content = "" + value;
        } else {
          // When clamping, a field that is none of the four edges is left unchanged.
          return;
        }
      } else {
        content = "" + value;
      }
    }
    field.setText(content);
  }

  void fillFields() {
    if (leftField != null)
      leftField.setText(rectValue.left);
    if (topField != null)
      topField.setText(rectValue.top);
    if (rightField != null)
      rightField.setText(rectValue.right);
    if (bottomField != null)
      bottomField.setText(rectValue.bottom);
  }

  private Button wholeAreaButton;
  private Button variableButton;
  private Button existButton;
  private Button fileButton;
  private View.OnClickListener existListener = null;
  private View.OnClickListener fileListener = null;
  private ArrayList<MenuHelper.MenuEntry> usedVariables = null;

  /**
   * Runs on both gaining and losing focus, so a field's text is normalized as soon as the user
   * leaves it.
   */
  View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    @Override public void onFocusChange(View view, boolean focus) {
      if (view instanceof EditText)
        applyField((EditText)view);
    }
  };

  private boolean clampToSize = false;
  private Instruction.Bounds rectValue = new Instruction.Bounds("0", "0", "0", "0");
  private Point sizeLimit = new Point();

  private EditText leftField;
  private EditText topField;
  private EditText rightField;
  private EditText bottomField;
}
