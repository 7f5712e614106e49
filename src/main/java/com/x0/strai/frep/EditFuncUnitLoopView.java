/*
 * Edits a loop or section marker: the count box holds the repeat count, where 0 or unparsable text
 * means infinite, 1 means a section, and anything above 1 is a repeat. The three toggles set and
 * mirror that count. applyCount keeps the toggles, the remembered count and any standard label in
 * step with the box, and it runs on refresh, on save and on each focused edit. save writes the
 * count to this element and to the paired unit's first segment. It then regenerates standard
 * labels, or copies a custom title to the paired unit when the sync box is checked.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

public class EditFuncUnitLoopView extends FunctionUnitView
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
  public EditFuncUnitLoopView (Context context)
  { this(context, null); }
  public
  EditFuncUnitLoopView (Context context, AttributeSet attrs)
  {
    super(context, attrs);
    repeatLabel = null;
    countEditText = null;
    relatedUnit = null;
    syncCheckBox = null;
    countWatcher = null;
    lastCountText = null;
    countInfiniteBtn = countRepeatBtn = countSectBtn = null;
    // The repeat count that the repeat toggle restores until a larger count is typed or one is
    // loaded from preferences.
    savedCount = 3;
  }

  /**
   * Reads the box and picks the toggle: a count of 5 selects repeat and becomes savedCount, 1
   * selects section, and 0, a negative number or unparsable text selects infinite. A label still
   * in one of the standard forms is rewritten for the new count, so typing 1 over "loop start"
   * yields the section start label. Returns the count it read.
   */
  private int applyCount (boolean updateFields)
  {
    int count = getRepeatCount();
    ToggleButton toggle = countInfiniteBtn;
    if (count >  0) toggle = countRepeatBtn;
    if (count == 1) toggle = countSectBtn;
    selectButton(toggle, updateFields);

    // Only counts above 1 are remembered, so picking infinite or section never overwrites the
    // repeat count the repeat toggle brings back.
    if (count >  1) savedCount = count;

    if (isStandardLabelSequence(getLabelInEditbox())) {
      // Type 512 selects the start format; any other type gets the end format.
      boolean isStart = (element.type == 512);
      setLabelToEditbox(buildLabel(count, isStart));
    }

    return count;
  }

  /**
   * Only count 1 gets the section word; every other count, 0 included, gets the loop word, wrapped
   * in the start or end format string.
   */
  private String buildLabel (int count, boolean isStart)
  {
    String k = getResources().getString
      ( (count == 1) ? R.string.s_edit_section : R.string.s_edit_loop);
    k = isStart
      ? getResources().getString(R.string.s_format_start, k)
      : getResources().getString(R.string.s_format_end,k);
    return k;
  }
  /**
   * Checks the given toggle and unchecks the other two. With updateFields false the count box
   * stays enabled, so typing in it never disables it. With true it is enabled only for the repeat
   * toggle.
   */
  private void
  selectButton (ToggleButton button, boolean updateFields)
  {
    if (button != countInfiniteBtn) countInfiniteBtn.setChecked(false);
    if (button != countRepeatBtn) countRepeatBtn.setChecked(false);
    if (button != countSectBtn) countSectBtn.setChecked(false);
    button.setChecked(true);

    boolean enabled = (!updateFields || (button == countRepeatBtn));
    repeatLabel.setEnabled(enabled);
    countEditText.setEnabled(enabled);
  }

  /**
   * Does nothing on null input or an unchanged title. Otherwise the title is mirrored into the
   * first segment text and the primary action label, and the unit is marked closed (stored anew).
   */
  private static void
  applyLabel (Route unit, String label)
  {
    if ((unit == null) || (label == null)) return;
    if ((unit.title != null) && unit.title.equals(label)) return;

    unit.title = label;

    SequenceEvent event = unit.getFirstSegment();
    if (event != null) event.text = unit.title;
    ControlDb.Control actionControl = unit.getPrimaryAction();
    if (actionControl != null) {
      actionControl.label = unit.title;
      actionControl.markDirty();
    }
    unit.setClosed(true);
  }

  private boolean
  isStandardLabelSequence (CharSequence labelText)
  {
    if ((labelText != null) && (labelText.length() > 0))
      return isStandardLabel(labelText.toString());
    return false;
  }
  /**
   * Compares against the four possible built labels; count 2 stands for every count other than 1,
   * because buildLabel distinguishes only 1 from the rest.
   */
  private boolean isStandardLabel (String labelText)
  {
    if ((labelText == null) || (labelText.length() <= 0)) return false;
    FrepUtils.logWarning("isStandardLabel: " + labelText);

    if (buildLabel(1, true).equals(labelText)) return true;
    if (buildLabel(1, false).equals(labelText)) return true;
    if (buildLabel(2, true).equals(labelText)) return true;
    if (buildLabel(2, false).equals(labelText)) return true;

    return false;
  }
  /**
   * Counts as synced when both titles are standard labels, even if one is a start and the other an
   * end label, or when both titles are equal and non-null.
   */
  private boolean isLabelSynced ()
  {
    if ((functionUnit == null) || (relatedUnit == null)) return false;

    if (isStandardLabel(functionUnit.title)
        && isStandardLabel(relatedUnit.title))
      return true;

    return ((functionUnit.title != null) && (relatedUnit.title != null)
        && functionUnit.title.equals(relatedUnit.title));
  }

  private TextView repeatLabel;
  private EditText countEditText;
  private Route relatedUnit;
  private CheckBox syncCheckBox;
  private TextWatcher countWatcher;
  private String lastCountText;
  ToggleButton countInfiniteBtn, countRepeatBtn, countSectBtn;
  private int savedCount;

  /**
   * An empty or non-numeric box yields 0, the same as infinite.
   */
  private int getRepeatCount ()
  {
    int v = 0;
    try { v = Integer.valueOf(this.countEditText.getText().toString()); }
    catch (NumberFormatException e) { }
    return v;
  }

  @Override
  public void refresh ()
  {
    super.refresh();

    // Passing true here lets the toggle state disable the count box unless repeat is selected.
    applyCount(true);

    boolean synced = isLabelSynced();
    syncCheckBox.setChecked(synced);
    syncCheckBox.setButtonDrawable
      ((synced) ? R.drawable.ic_32dp_link : android.R.drawable.checkbox_off_background);
  }

  @Override
  protected void loadPreferences (SharedPreferences prefs)
  {
    if (prefs == null) return;
    // Keeps the current savedCount when the key is absent.
    savedCount = prefs.getInt("efulooprepeat", savedCount);
  }

  @Override
  public void save ()
  {
    // Also rewrites a standard label in the edit box before super.save runs; negative counts are
    // not written back.
    int repeatCount = applyCount(false);
    if (repeatCount >= 0) {
      element.variant = repeatCount;
      // The paired unit gets the same count on its first segment and is marked closed so it is
      // stored too.
      if ((this.relatedUnit != null) && (relatedUnit.getFirstSegment() != null)) {
        relatedUnit.getFirstSegment().variant = repeatCount;
        relatedUnit.setClosed(true);
      }
    }

    super.save();

    // Standard titles are rebuilt from the stored count. The paired unit's label uses its own
    // segment's count and type, so a start marker here gives the end marker an end label.
    if (isStandardLabel(functionUnit.title)) {
      String k = buildLabel
        (element.variant, (element.type == 512));
      applyLabel(functionUnit, k);
      if ((this.relatedUnit != null) && syncCheckBox.isChecked()) {
        SequenceEvent endEvent = relatedUnit.getFirstSegment();
        if (endEvent != null) {
          k = buildLabel(endEvent.variant,
                (endEvent.type == 512));
          applyLabel(relatedUnit, k);
        }
      }
    } else if ((this.relatedUnit != null) && syncCheckBox.isChecked()) {
      applyLabel(relatedUnit, functionUnit.title);
    }
  }

  @Override
  protected void savePreferences (SharedPreferences prefs)
  {
    if (prefs == null) return;
    // Only counts above 1 are stored, matching what applyCount remembers; commit writes
    // synchronously.
    if (savedCount > 1)
      prefs.edit().putInt("efulooprepeat", savedCount).commit();
  }

  @Override
  protected void updateWaitFields ()
  {
    super.updateWaitFields();
    this.countEditText.setText("" + element.variant);
  }

  @Override
  protected int getSEcountForIcon ()
  { return getRepeatCount(); }

  @Override
  public void onCheckedChanged (CompoundButton button, boolean isChecked)
  {
    // Only the drawable changes here; the checked state is read later, in save.
    syncCheckBox.setButtonDrawable
      ((isChecked) ? R.drawable.ic_32dp_link : android.R.drawable.checkbox_off_background);
  }

  @Override
  public void onClick (View v)
  {
    ToggleButton selectedBtn = null; 
    if (v == countInfiniteBtn) {
      // Setting the text reaches the watcher only if the count box has focus, so the toggle chosen
      // here is applied explicitly with updateFields true.
      countEditText.setText(0 + "");
      selectedBtn = countInfiniteBtn;
    } else if (v == countRepeatBtn) {
        countEditText.setText(savedCount + "");
        selectedBtn = countRepeatBtn;
     } else if (v == countSectBtn) {
         countEditText.setText(1 + "");
         selectedBtn = countSectBtn;
    }
    if (selectedBtn != null) selectButton(selectedBtn, true);
  }

  @Override
  protected void onFinishInflate ()
  {
    super.onFinishInflate();
    this.repeatLabel = (TextView) findViewById(R.id.tv_repeat);
    this.countEditText = (EditText) findViewById(R.id.editText_count);
    this.countInfiniteBtn = (ToggleButton) findViewById(R.id.toggleButton_infinite);
    this.countRepeatBtn = (ToggleButton) findViewById(R.id.toggleButton_repeat);
    this.countSectBtn = (ToggleButton) findViewById(R.id.toggleButton_section);
    this.syncCheckBox = (CheckBox) findViewById(R.id.checkBox_sync);
    this.countInfiniteBtn.setOnClickListener(this);
    this.countRepeatBtn.setOnClickListener(this);
    this.countSectBtn.setOnClickListener(this);
    this.syncCheckBox.setOnCheckedChangeListener(this);
    this.countWatcher = new TextWatcher ()
    { @Override
      public void afterTextChanged (Editable e) { }
      @Override
      public void beforeTextChanged (CharSequence s, int start,
                                     int count, int after)
      { }
      @Override
      public void onTextChanged (CharSequence s, int start,
                                 int before, int count)
      {
        // Only focused edits are reacted to, so programmatic setText calls from updateWaitFields
        // or onClick do not rerun applyCount. A change is applied when the text differs from
        // lastCountText.
        if (countEditText.hasFocus()) {
          synchronized (countWatcher)
          {
            CharSequence str = (s == null) ? "" : s;
            if ((lastCountText == null)
                || !lastCountText.equals(str.toString())) {
              applyCount(false);
              updateIcons();
            }
          } // end synchronized
        }
      }
    };
    this.countEditText.addTextChangedListener(countWatcher);
  }

  @Override
  public void
  setOnEditorActionListener (TextView.OnEditorActionListener l)
  {
    super.setOnEditorActionListener(l);
    // The count box gets the same listener, so its editor actions reach the same handler as the
    // rest of the row.
    this.countEditText.setOnEditorActionListener(l);
  }

  @Override
  public void
  setOnFocusChangeListener (View.OnFocusChangeListener l)
  {
    super.setOnFocusChangeListener(l);
    this.countEditText.setOnFocusChangeListener(l);
  }

  /**
   * Sets the paired unit that save keeps in step with this one.
   */
  public void setRelatedFunctionUnit (Route u)
  { this.relatedUnit = u; }

}
