/*
 * Edits an orientation action: the chosen value lives in the orientation field, and updateDisplay
 * and updateIcons show it as a label and an icon. refresh reads it from the low three bits of
 * control.flag, and save writes it back there. The value is picked in a dialog whose list offers 0
 * to 5 through OrientationAdapter. refresh also folds a repeat count above 1 into the control's
 * timeout, so the element always ends up with a variant of 1.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class EditFuncUnitOriView extends ActionRowView implements View.OnClickListener
{
  /**
   * Lists orientation values as rows, each bound to an icon of type 3 and that value's orientation
   * text.
   */
  public class OrientationAdapter extends ArrayAdapter<Integer>
  {
    protected LayoutInflater inflater = null;
    public OrientationAdapter (Context context) {
      super(context, 0);
      inflater = (LayoutInflater) context.getSystemService
          (Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Always reports success, so getView returns the row whenever one was obtained.
     */
    protected boolean bindItem (StrFileListRow v, Integer orientation) {
      String t = ControlDb.Control.orientationText(orientation, getResources());
      v.setRowResources(ControlDb.Control.typeIcon(3, orientation),
                        t, null);
      return true;
    }

    @Override
    public long getItemId (int position) { return super.getItemId(position); }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
      Integer orientation = getItem(position);
      // A recycled view is reused only when it is a StrFileListRow; otherwise a new row is
      // inflated.
      StrFileListRow itemView = (StrFileListRow) ((convertView == null) ? null : (convertView instanceof StrFileListRow) ? convertView : null);

      if (itemView == null) {
        int resource = R.layout.icontitlesummary;
        itemView = (StrFileListRow) inflater.inflate(resource, parent, false);
        if (itemView == null) return null;
      }

      if (!bindItem(itemView, orientation)) return null;
      return itemView;
    }
  }

  public EditFuncUnitOriView (Context context)
  { this(context, null); }
  public
  EditFuncUnitOriView (Context context, AttributeSet attrs) {
    super(context, attrs);
    orientation = 0;
  }

  private void updateDisplay ()
  {
    this.orientationLabel.setText(ControlDb.Control.orientationText
        (this.orientation, getResources()));
    this.orientationIcon.setImageResource
        (ControlDb.Control.typeIcon(3, orientation));
  }
  @Override
  public void refresh ()
  {
    // Masking with 7 keeps values 0 to 7, so the stored bits pass through even when they are
    // outside the dialog's range.
    this.orientation = (this.control.flag & 7);
    updateDisplay();

    // fold the repeat count into the timeout
    if (element.variant > 1) {
      // A timeout of 500 with a variant of 4 becomes 1500 with a variant of 1. This runs before
      // super.refresh, so the parent sees the folded values.
      control.timeout = (control.timeout * (element.variant - 1));
      element.variant = 1;
    }

    super.refresh();
  }
  @Override
  public void save ()
  {
    // Clears only the low three bits and then sets them: a flag of 0b10101101 with orientation 2
    // becomes 0b10101010, and the higher bits are kept.
    control.flag &= ~7;
    control.flag |= this.orientation;
    control.markDirty();
    super.save();
  }
  protected void showOrientationDialog ()
  {
    // Repeated taps while the dialog is open do not stack a second one.
    if ((dialog != null) && dialog.isShowing()) return;

    ListView listView = new ListView(getContext());
    final OrientationAdapter adapter = new OrientationAdapter(getContext());
    adapter.clear();
    adapter.add(0);
    adapter.add(1);
    adapter.add(2);
    adapter.add(3);
    adapter.add(4);
    adapter.add(5);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    listView.setAdapter(adapter);

    dialog = new AlertDialog.Builder(getContext())
      .setTitle(R.string.s_chooseorientation)
      .setView(listView)
      .setCancelable(true)
      .create();

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener ()
        {
          @Override
          public void onItemClick (AdapterView<?> parent, View view,
                                   int position, long id)
          {
            // Clicks are ignored while editable2 is set; it is cleared just before the dialog is
            // shown.
            if (editable2) return;
            // The choice only updates the field and the display; control.flag changes only in
            // save.
            orientation = adapter.getItem(position).intValue();
            if (dialog != null) dialog.dismiss();
            updateDisplay();
            updateIcons();
          }
        });
    dialog.setCanceledOnTouchOutside(true);

    editable2 = false;
    dialog.show();
  }

  @Override
  protected void updateIcons ()
  {
    super.updateIcons();
    // Replaces the icon set by the parent with the icon for the current orientation.
    getIconView().setImageResource
        (ControlDb.Control.typeIcon(3, orientation));
  }

  @Override
  public void onClick (View v)
  {
    if (v == orientationContainer) showOrientationDialog();
  }

  @Override
  protected void onFinishInflate ()
  {
    super.onFinishInflate();
    this.orientationContainer = (LinearLayout) findViewById(R.id.ll_orientation);
    this.orientationLabel = (TextView) findViewById(R.id.tv_orientation);
    this.orientationIcon = (ImageView) findViewById(R.id.iview_orientation);
    this.orientationContainer.setOnClickListener(this);
  }

  private TextView orientationLabel;
  private ImageView orientationIcon;
  private LinearLayout orientationContainer;
  /**
   * The current choice, which is not yet written to the control until save.
   */
  int orientation;
}
