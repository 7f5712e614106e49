/*
 * Shows the settings for extending a rectangle and previews the chosen fixed sides as a small
 * image. The point and rect toggles act as a two-way choice, kept exclusive by selectExclusive.
 * There are two independent checkboxes and four fix-side toggles. The owner pushes state in
 * through setBase, setCheckBoxes and setToggles, and reads it back through the is…Checked getters.
 * Those calls only work after onFinishInflate has bound the child views. Any click on a fix
 * toggle, and every setToggles call, redraws the preview through drawOverlay.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class EditRectExtendView extends LinearLayout
  implements View.OnClickListener {
  /**
   * Pixels per density-independent unit; 1.5 is used only when the display metrics are
   * unavailable, and initPaints overwrites it otherwise.
   */
  float scale = 1.5f;

  public EditRectExtendView(Context context) {
    this(context, null);
    initPaints();
  }

  public EditRectExtendView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  /**
   * Point and rect clicks go to the exclusive selector; the only other views registered here are
   * the four fix toggles, so every other click means a fix side changed and the preview must be
   * redrawn.
   */
  @Override public void onClick(View v) {
    if (v == togglePoint || v == toggleRect)
      selectExclusive((ToggleButton)v);
    else
      drawOverlay();
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    togglePoint = (ToggleButton)findViewById(R.id.toggle_point);
    toggleRect = (ToggleButton)findViewById(R.id.toggle_rect);
    outerCheckBox = (CheckBox)findViewById(R.id.checkbox_outer);
    lowThresholdCheckBox = (CheckBox)findViewById(R.id.checkbox_lowthreshold);
    toggleFixTop = (ToggleButton)findViewById(R.id.toggle_fixtop);
    toggleFixLeft = (ToggleButton)findViewById(R.id.toggle_fixleft);
    toggleFixRight = (ToggleButton)findViewById(R.id.toggle_fixright);
    toggleFixBottom = (ToggleButton)findViewById(R.id.toggle_fixbottom);
    extendImage = (ImageView)findViewById(R.id.iv_extend);
    // Each listener is attached only if its view exists, so a layout that leaves out some toggles
    // still inflates.
    if (togglePoint != null)
      togglePoint.setOnClickListener(this);
    if (toggleRect != null)
      toggleRect.setOnClickListener(this);
    if (toggleFixTop != null)
      toggleFixTop.setOnClickListener(this);
    if (toggleFixLeft != null)
      toggleFixLeft.setOnClickListener(this);
    if (toggleFixRight != null)
      toggleFixRight.setOnClickListener(this);
    if (toggleFixBottom != null)
      toggleFixBottom.setOnClickListener(this);
  }

  protected void setBase(boolean isPointBase) {
    if (togglePoint != null)
      togglePoint.setChecked(isPointBase);
    if (toggleRect != null)
      toggleRect.setChecked(!isPointBase);
  }

  protected void setCheckBoxes(boolean isOuter, boolean isLowThreshold) {
    if (outerCheckBox != null)
      outerCheckBox.setChecked(isOuter);
    if (lowThresholdCheckBox != null)
      lowThresholdCheckBox.setChecked(isLowThreshold);
  }

  protected void setToggles(boolean isFixLeft, boolean isFixTop, boolean isFixRight, boolean isFixBottom) {
    if (toggleFixLeft != null)
      toggleFixLeft.setChecked(isFixLeft);
    if (toggleFixTop != null)
      toggleFixTop.setChecked(isFixTop);
    if (toggleFixRight != null)
      toggleFixRight.setChecked(isFixRight);
    if (toggleFixBottom != null)
      toggleFixBottom.setChecked(isFixBottom);
    // The preview is redrawn here because setChecked does not pass through onClick.
    drawOverlay();
  }

  /**
   * Precondition: onFinishInflate must have found togglePoint, because this getter and the ones
   * below read their view directly without a null check.
   */
  protected boolean isPointChecked() {
    return togglePoint.isChecked();
  }

  protected boolean isOuterChecked() {
    return outerCheckBox.isChecked();
  }

  protected boolean isLowThresholdChecked() {
    return lowThresholdCheckBox.isChecked();
  }

  protected boolean isFixTopChecked() {
    return toggleFixTop.isChecked();
  }

  protected boolean isFixLeftChecked() {
    return toggleFixLeft.isChecked();
  }

  protected boolean isFixRightChecked() {
    return toggleFixRight.isChecked();
  }

  protected boolean isFixBottomChecked() {
    return toggleFixBottom.isChecked();
  }

  /**
   * Sizes the strokes by screen density. At density 3 the solid border is (int)(2.0*3) = 6 px
   * wide, and the dashes are 18 px on and 18 px off with a 9 px stroke.
   */
  private void initPaints() {
    DisplayMetrics dm = getResources().getDisplayMetrics();
    if (dm != null)
      scale = dm.density;
    borderPaint = new Paint();
    borderPaint.setColor(Color.rgb(32, 255, 32));
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth((int)(2.0 * scale));
    dashPaint = new Paint();
    dashPaint.setPathEffect(new DashPathEffect(new float[] {6.0f * scale, 6.0f * scale}, 0));
    dashPaint.setStyle(Paint.Style.STROKE);
    dashPaint.setStrokeWidth(3.0f * scale);
    dashPaint.setColor(Color.rgb(255, 128, 128));
    dashPaint.setAntiAlias(true);
  }

  private void drawOverlay() {
    // Before inflation finishes there is no image to draw into, so the call does nothing.
    if (extendImage == null || borderPaint == null)
      return;
    // The bitmap is created once, 32 dp square, and reused for every redraw.
    if (overlayBitmap == null)
      overlayBitmap = Bitmap.createBitmap((int)(32.0 * scale), (int)(32.0 * scale), Bitmap.Config.ARGB_8888);
    // Clearing to transparent is needed because the bitmap is reused; without it, dashed lines
    // from sides that were unfixed would stay visible.
    overlayBitmap.eraseColor(0);
    Canvas canvas = new Canvas(overlayBitmap);
    // Insets the sample rectangle by one eighth of each side. At density 2 the bitmap is 64 px,
    // the inset is 8 px, and the green frame runs from 8 to 56.
    int markWidth = (canvas.getWidth() / 8);
    int markHeight = (canvas.getHeight() / 8);
    canvas.drawRect(markWidth, markHeight, canvas.getWidth() - markWidth, canvas.getHeight() - markHeight, borderPaint);
    // Each fixed side gets a dashed line across the whole bitmap, drawn exactly on that edge of
    // the frame.
    if (toggleFixTop != null && toggleFixTop.isChecked())
      canvas.drawLine(0, markHeight, canvas.getWidth(), markHeight, dashPaint);
    if (toggleFixBottom != null && toggleFixBottom.isChecked())
      canvas.drawLine(0, canvas.getHeight() - markHeight, canvas.getWidth(), canvas.getHeight() - markHeight, dashPaint);
    if (toggleFixLeft != null && toggleFixLeft.isChecked())
      canvas.drawLine(markWidth, 0, markWidth, canvas.getHeight(), dashPaint);
    if (toggleFixRight != null && toggleFixRight.isChecked())
      canvas.drawLine(canvas.getWidth() - markWidth, 0, canvas.getWidth() - markWidth, canvas.getHeight(), dashPaint);
    extendImage.setImageBitmap(overlayBitmap);
    extendImage.invalidate();
  }

  /**
   * A ToggleButton flips its own state when clicked, so clicking the already checked button would
   * uncheck it; forcing it back on keeps exactly one of point or rect selected.
   */
  private void selectExclusive(ToggleButton button) {
    if (button != togglePoint)
      togglePoint.setChecked(false);
    if (button != toggleRect)
      toggleRect.setChecked(false);
    button.setChecked(true);
  }

  private Bitmap overlayBitmap = null;
  private Paint borderPaint;
  private Paint dashPaint;

  private ToggleButton togglePoint;
  private ToggleButton toggleRect;
  private CheckBox outerCheckBox;
  private CheckBox lowThresholdCheckBox;
  private ToggleButton toggleFixTop;
  private ToggleButton toggleFixLeft;
  private ToggleButton toggleFixRight;
  private ToggleButton toggleFixBottom;
  private ImageView extendImage;
}
