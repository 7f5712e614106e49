/*
 * Edits four integer margins taken in from the left, top, right and bottom edges of a view. It
 * shows the remaining touch area and the screen size beside them. setValues stores copies of the
 * view and screen sizes together with the rect, and updateViews writes all of it back to the
 * fields and labels. On any field focus change, getRect reparses all four fields and the display
 * is rebuilt, so text that does not parse is shown as 0. The whole-area button and a long press on
 * the orientation icon both reset every margin to 0.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class EditRectTouchExtraView extends LinearLayout
  implements View.OnClickListener, View.OnLongClickListener {
  public EditRectTouchExtraView(Context context) {
    this(context, null);
  }

  public EditRectTouchExtraView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public void onClick(View v) {
    if (v == wholeAreaButton)
      resetRect();
    else if (v == existButton && existListener != null)
      existListener.onClick(v);
  }

  @Override public boolean onLongClick(View v) {
    // A long press on the orientation icon clears the margins and shows a short toast as feedback.
    if (v == orientationIcon) {
      Toast.makeText(getContext(), R.string.s_menu_clear, Toast.LENGTH_SHORT).show();
      resetRect();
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
    existButton = (Button)findViewById(R.id.button_fromexist);
    orientationIcon = (ImageView)findViewById(R.id.iv_orientation);
    touchInfoView = (TextView)findViewById(R.id.tv_touchinfo);
    screenSizeView = (TextView)findViewById(R.id.tv_screensize);
    // These four calls dereference the fields directly, so the layout must contain all four edit
    // texts.
    leftField.setOnFocusChangeListener(focusListener);
    topField.setOnFocusChangeListener(focusListener);
    rightField.setOnFocusChangeListener(focusListener);
    bottomField.setOnFocusChangeListener(focusListener);
    if (orientationIcon != null)
      orientationIcon.setOnLongClickListener(this);
    if (wholeAreaButton != null)
      wholeAreaButton.setOnClickListener(this);
    if (existButton != null)
      existButton.setOnClickListener(this);
    updateViews();
  }

  public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
    if (bottomField != null)
      bottomField.setOnEditorActionListener(l);
  }

  public void setOnExistButtonClickListener(View.OnClickListener l) {
    existListener = l;
    // Passing null hides the button; existButton must have been found during inflation.
    existButton.setVisibility(existListener != null ? View.VISIBLE : View.GONE);
  }

  /**
   * Only the bottom field receives the listener, and it replaces that field's focusListener
   * because a view keeps a single focus listener.
   */
  @Override public void setOnFocusChangeListener(OnFocusChangeListener l) {
    if (bottomField != null)
      bottomField.setOnFocusChangeListener(l);
  }

  public void resetRect() {
    // All-zero margins mean the full view area.
    touchRect.set(0, 0, 0, 0);
    updateViews();
  }

  /**
   * Returns this view's own Rect, so the values the caller holds change with later edits.
   */
  protected Rect getRect() {
    touchRect.set(readField(leftField), readField(topField), readField(rightField), readField(bottomField));
    return touchRect;
  }

  protected void setValues(Rect rect, Point viewSize, Point screenSize) {
    this.viewSize.set(viewSize.x, viewSize.y);
    this.screenSize.set(screenSize.x, screenSize.y);
    if (rect == null) {
      touchRect.set(0, 0, 0, 0);
    } else {
      touchRect.set(rect);
    }
    updateViews();
  }

  /**
   * Uses Integer.decode, so "0x20" reads as 32. Empty or unparseable text gives 0.
   */
  private static int readField(EditText field) {
    int result = 0;
    if (field != null && field.getText() != null) {
      String source = field.getText().toString().trim();
      if (source.length() == 0)
        result = 0;
      else {
        try {
          result = Integer.decode(source);
        } catch (NumberFormatException e) {
          result = 0;
        }
      }
    }
    return result;
  }

  View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    @Override public void onFocusChange(View view, boolean focus) {
      if (view instanceof EditText) {
        getRect();
        updateViews();
      }
    }
  };

  void updateViews() {
    if (leftField != null)
      leftField.setText(String.valueOf(touchRect.left));
    if (topField != null)
      topField.setText(String.valueOf(touchRect.top));
    if (rightField != null)
      rightField.setText(String.valueOf(touchRect.right));
    if (bottomField != null)
      bottomField.setText(String.valueOf(touchRect.bottom));
    // A square screen counts as landscape, because portrait requires width strictly less than
    // height.
    if (orientationIcon != null)
      orientationIcon.setImageResource(screenSize.x < screenSize.y ?
        R.drawable.ic_device_portrait : R.drawable.ic_device_landscape);
    if (screenSizeView != null)
      screenSizeView.setText(screenSize.x + "x" + screenSize.y);
    if (touchInfoView != null) {
      // Margins are subtracted from the view size. For example, a 1080x1920 view with left 100,
      // right 80, top 50 and bottom 120 leaves "900x1750".
      String mainText = (viewSize.x - touchRect.left - touchRect.right) + "x" + (viewSize.y - touchRect.top - touchRect.bottom);
      String detailX = "";
      String detailY = "";
      // The range is shown only for an axis with a nonzero margin. In the example above it is
      // "(100~1000)" for x and "(50~1800)" for y.
      if (touchRect.left != 0 || touchRect.right != 0)
        detailX = "(" + touchRect.left + "~" + (viewSize.x - touchRect.right) + ")";
      if (touchRect.top != 0 || touchRect.bottom != 0)
        detailY = "(" + touchRect.top + "~" + (viewSize.y - touchRect.bottom) + ")";
      // With both ranges present they go on a second line as "(100~1000)x(50~1800)". A lone x
      // range goes before the size and a lone y range goes after it.
      if (detailX.length() > 0 && detailY.length() > 0)
        mainText += '\n' + detailX + 'x' + detailY;
      else {
        if (detailX.length() > 0)
          mainText = detailX + ' ' + mainText;
        if (detailY.length() > 0)
          mainText = mainText + ' ' + detailY;
      }
      touchInfoView.setText(mainText);
    }
  }

  private Button wholeAreaButton;
  private Button existButton;
  private View.OnClickListener existListener = null;

  private Rect touchRect = new Rect(0, 0, 0, 0);
  private Point viewSize = new Point();
  private Point screenSize = new Point();

  private EditText leftField;
  private EditText topField;
  private EditText rightField;
  private EditText bottomField;
  private ImageView orientationIcon;
  private TextView touchInfoView;
  private TextView screenSizeView;
}
