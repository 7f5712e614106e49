/*
 * Shows a procedure action read-only: the control's content in the app name field, a timing
 * summary built from the unit's first and total lengths, and a fixed procedure caption. bind turns
 * off variables before the parent binds, and save only delegates.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

public class EditFuncUnitProcView extends ActionRowView
{
  public EditFuncUnitProcView (Context context) {
    this(context, null);
  }
  public
  EditFuncUnitProcView (Context context, AttributeSet attrs) {
    super(context, attrs);
    appNameText = null;
    secondsText = null;
    summaryText = null;
  }

  /**
   * Converts milliseconds to seconds with one decimal, rounding half up, so 1250 becomes 1.3. Both
   * lengths at or below 0 give an empty string, and a total at or below 0 shows only the wait time
   * with the long seconds word. A positive first length with a positive total shows both times
   * with the short word; otherwise only the play time is shown, with the long word.
   */
  private String buildTimeSummary ()
  {
    if (functionUnit == null) return "";
    if ((functionUnit.totalLength <= 0) && (functionUnit.firstLength <= 0)) return "";
    CharSequence a = getResources().getText(R.string.s_ctrl_waitsec);
    CharSequence b = getResources().getText(R.string.s_ctrl_playsec);
    CharSequence c = getResources().getText(R.string.s_seconds);
    CharSequence d = getResources().getText(R.string.s_secondsshort);
    // Converting through the decimal string of the double rounds 1.25 to 1.3 instead of carrying
    // binary error.
    BigDecimal t0 = new BigDecimal("" + (((double) functionUnit.firstLength) / 1000)).setScale(1, BigDecimal.ROUND_HALF_UP);
    BigDecimal t1 = new BigDecimal("" + (((double) functionUnit.totalLength) / 1000)).setScale(1, BigDecimal.ROUND_HALF_UP);
    return (functionUnit.totalLength <= 0)
      ? a.toString() + t0.toString() + c
      : (functionUnit.firstLength > 0)
      ? a.toString() + t0.toString() + d + " " + b.toString() + t1.toString() + d
      : b.toString() + t1.toString() + c;
  }

  @Override
  public void refresh ()
  {
    if (control != null) {
      appNameText.setText(control.content);
      secondsText.setText(buildTimeSummary());
      summaryText.setText(R.string.s_procedure);
    }
    super.refresh();
  }

  @Override
  public void bind (Route u, Drawable iconDrawable, String description,
                    ArrayList<Route> alternateUnits,
                    HashSet<String> knownVariables, boolean canDetach) {
    // Called before super.bind so the setting is in place while the parent binds.
    setAllowVariables(false);
    super.bind(u, iconDrawable, description, alternateUnits, knownVariables,
               canDetach);
  }

  @Override
  public void save ()
  {
    super.save();
  }

  @Override
  protected void onFinishInflate ()
  {
    super.onFinishInflate();
    this.appNameText = (TextView) this.findViewById(R.id.text_appname);
    this.secondsText = (TextView) this.findViewById(R.id.text_seconds);
    this.summaryText = (TextView) this.findViewById(R.id.text_summary);
  }

  private TextView appNameText;
  private TextView secondsText;
  private TextView summaryText;
}
