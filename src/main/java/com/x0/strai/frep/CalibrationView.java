/*
 * Walks the user through five on-screen gestures (tap, swipe, long tap, drag, double tap) and
 * matches each one with the raw device responses that a server connection reports for it. It then
 * replays synthetic gestures as a test and lets the result be saved. A worker thread runs the step
 * loops and calls readResponses, while onTouch on the UI thread fills the shared Point fields. The
 * validators check those fields and hand the single matching response to Calibration, which was
 * built with the very same Point objects. currentStep steers both the worker and updateView, and
 * the worker's view changes go through uiHandler. onFinishInflate must run before the setters and
 * tasks, since it creates the points and the calibrator.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class CalibrationView extends RelativeLayout
  implements View.OnClickListener, View.OnTouchListener
{
  private RelativeLayout swipeLayout = null;
  private Button startButton = null;
  private Button centerButton = null;
  private Button swipeButton1 = null;
  private Button swipeButton2 = null;
  private Button cancelButton = null;
  private Button controlButton = null;
  private TextView statusText = null;
  private ImageView previewImage = null;
  private ImageView orientationImage = null;
  private int[] centerLocation = null;
  private int[] swipeLocation1 = null;
  private int[] swipeLocation2 = null;
  private Point centerPoint = null;
  private Point swipePoint1 = null;
  private Point swipePoint2 = null;
  /**
   * Down and up positions of a tap, a long tap or the first tap of a double tap, after
   * recordPoint's rotation. Calibration receives these same objects in its constructor, so it
   * reads what onTouch writes. The worker zeroes them before each attempt, so a zero coordinate
   * means nothing was recorded.
   */
  private Point firstPoint = null;
  private Point secondPoint = null;
  /**
   * Start and end of the swipe and drag steps, shared with Calibration in the same way.
   */
  private Point swipeStartPoint = null;
  private Point swipeEndPoint = null;
  /**
   * Down and up of the second tap at step 5; doubleTapPoint1 is also the point the second tap's
   * movement is measured from.
   */
  private Point doubleTapPoint1 = null;
  private Point doubleTapPoint2 = null;
  /**
   * Overlay that onTouch draws on during the replay; clearTrail creates it once at the preview's
   * size and then only erases it for reuse.
   */
  private Bitmap trailBitmap = null;
  /**
   * trailPaint fills the small dots along a replayed path; releasePaint strokes the ring drawn
   * where a replayed touch lifts.
   */
  private Paint trailPaint = null;
  private Paint releasePaint = null;
  /**
   * Where saveCalibration writes and setCalibrationPrefs loads from; while null, saving returns
   * false.
   */
  private SharedPreferences calibrationPrefs = null;
  private Calibration calibrator = null;
  private ToastHelper screenHelper = null;
  /**
   * Position in the flow: 0 ready, 1 tap, 2 swipe, 3 long tap, 4 drag, 5 double tap, 6 ready to
   * test, 7 replaying, 8 done. The worker advances it; onClick, startTest and restart set it on
   * the UI thread; onTouch and updateView read it.
   */
  private int currentStep = 0;
  /**
   * Set once any sample of the gesture lies away from its reference point.
   */
  private boolean touchMoved = false;
  /**
   * Set when a second finger goes down; every validator then rejects the attempt.
   */
  private boolean multiTouch = false;
  // also the movement allowed for a tap; it grows with each failed tap attempt
  private int retryCount = 0;
  /**
   * Largest Chebyshev distance of the gesture from its reference point. At step 5 it also takes in
   * the offset between the two taps' down points and carries across both taps.
   */
  private int maxDistance = 0;
  /**
   * Largest drift a double tap may have. The step 5 loop adds 4 after each failure while it is
   * below 24, so it goes 12, 16, 20, 24 and stops there.
   */
  private int tolerance = 12;
  /**
   * Event time of the latest ACTION_DOWN.
   */
  private long downTime = 0L;
  /**
   * Down-to-up time of the gesture, or of the first tap at step 5.
   */
  private long pressDuration = 0L;
  /**
   * Gap between the two taps: the second down time, minus the first down time, minus the first
   * press. With a 120 ms first press and a second down 300 ms after the first, it is 300 - 120 =
   * 180 ms.
   */
  private long holdDuration1 = 0L;
  /**
   * Down-to-up time of the second tap.
   */
  private long holdDuration2 = 0L;
  /**
   * Bound to the looper of the thread that constructs the view, so the runnables the worker posts
   * run there and may touch the child views.
   */
  private final Handler uiHandler = new Handler();
  /**
   * startTask declines while this thread is alive, so only one worker runs at a time.
   */
  private Thread workerThread = null;
  /**
   * Cleared by the cancel button to end the step loops and the replay. It is checked after each
   * read and before each replayed gesture, so a stop takes effect only at those points.
   */
  private boolean running = true;
  private View.OnClickListener cancelListener = null;
  private View.OnClickListener startListener = null;
  /**
   * Device points handed to Calibration; each validator reapplies them right before its calibrate
   * call.
   */
  private SparseArray<Point> calibrationParams = null;
  private boolean controlVisible = false;
  /**
   * Lets the worker thread refresh the views through uiHandler.
   */
  private Runnable updateViewTask = new Runnable()
  {
    public void run()
    {
      CalibrationView.this.updateView();
    }
  };
  /**
   * Lets the worker reset the trail bitmap through uiHandler between replayed gestures.
   */
  private Runnable clearTrailTask = new Runnable()
  {
    public void run()
    {
      CalibrationView.this.clearTrail();
    }
  };
  /**
   * Worker body for steps 1 to 5. Each step repeats until its validator accepts: reset the points,
   * read the device's responses, validate, then either advance and refresh or toast a retry. The
   * step blocks are tested in order, so a success falls straight through to the next step in the
   * same run.
   */
  Runnable calibrationTask = new Runnable()
  {
    public void run()
    {
      CalibrationView.this.running = true;
      // Starts a fresh run at the tap step; any other value is kept, so the run enters at that
      // step and skips the earlier ones.
      if (CalibrationView.this.currentStep == 0)
        CalibrationView.this.currentStep = 1;
      CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
      if (CalibrationView.this.currentStep == 1)
      {
        while (CalibrationView.this.running)
        {
          // Zeroed so the validators, which reject zero coordinates, accept only an attempt whose
          // on-screen gesture finished during this read.
          CalibrationView.this.firstPoint.set(0, 0);
          CalibrationView.this.secondPoint.set(0, 0);
          ArrayList<EffectBuffer> responses = CalibrationView.this.readResponses();
          // A failed read or a cancel ends the task at once, with currentStep left at the current
          // gesture.
          if ((responses == null) || (!CalibrationView.this.running))
            return;
          boolean valid = CalibrationView.this.validateTap(responses);
          if (valid)
          {
            CalibrationView.this.currentStep = 2;
            CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
            break;
          }
          // The refresh after the toast restores the same step's text and target.
          CalibrationView.this.screenHelper.show(0, R.string.toast_retry);
          CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
          // Capped at 8, so after eight failures a tap may drift up to 8 pixels.
          if (CalibrationView.this.retryCount < 8)
          {
            CalibrationView.this.retryCount++;
          }
        }
      }
      if (CalibrationView.this.currentStep == 2)
      {
        while (CalibrationView.this.running)
        {
          CalibrationView.this.swipeStartPoint.set(0, 0);
          CalibrationView.this.swipeEndPoint.set(0, 0);
          ArrayList<EffectBuffer> responses = CalibrationView.this.readResponses();
          if ((responses == null) || (!CalibrationView.this.running))
            return;
          boolean valid = CalibrationView.this.validateSwipe(responses);
          if (valid)
          {
            CalibrationView.this.currentStep = 3;
            CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
            break;
          }
          CalibrationView.this.screenHelper.show(0, R.string.toast_retry);
          CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
        }
      }
      if (CalibrationView.this.currentStep == 3)
      {
        while (CalibrationView.this.running)
        {
          CalibrationView.this.firstPoint.set(0, 0);
          CalibrationView.this.secondPoint.set(0, 0);
          ArrayList<EffectBuffer> responses = CalibrationView.this.readResponses();
          if ((responses == null) || (!CalibrationView.this.running))
            return;
          boolean valid = CalibrationView.this.validateLongTap(responses);
          if (valid)
          {
            CalibrationView.this.currentStep = 4;
            CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
            break;
          }
          CalibrationView.this.screenHelper.show(0, R.string.toast_retry);
          CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
        }
      }
      if (CalibrationView.this.currentStep == 4)
      {
        while (CalibrationView.this.running)
        {
          CalibrationView.this.swipeStartPoint.set(0, 0);
          CalibrationView.this.swipeEndPoint.set(0, 0);
          ArrayList<EffectBuffer> responses = CalibrationView.this.readResponses();
          if ((responses == null) || (!CalibrationView.this.running))
            return;
          boolean valid = CalibrationView.this.validateDrag(responses);
          if (valid)
          {
            CalibrationView.this.currentStep = 5;
            CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
            break;
          }
          CalibrationView.this.screenHelper.show(0, R.string.toast_retry);
          CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
        }
      }
      // This step clears both taps' points, and its failures widen tolerance instead of
      // retryCount.
      if (CalibrationView.this.currentStep == 5)
      {
        while (CalibrationView.this.running)
        {
          CalibrationView.this.firstPoint.set(0, 0);
          CalibrationView.this.secondPoint.set(0, 0);
          CalibrationView.this.doubleTapPoint1.set(0, 0);
          CalibrationView.this.doubleTapPoint2.set(0, 0);
          ArrayList<EffectBuffer> responses = CalibrationView.this.readResponses();
          if ((responses == null) || (!CalibrationView.this.running))
            return;
          boolean valid = CalibrationView.this.validateDoubleTap(responses);
          if (valid)
          {
            CalibrationView.this.currentStep = 6;
            CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
            break;
          }
          CalibrationView.this.screenHelper.show(0, R.string.toast_retry);
          CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
          if (CalibrationView.this.tolerance < 24)
          {
            CalibrationView.this.tolerance = CalibrationView.this.tolerance + 4;
          }
        }
      }
      // Reached after the double tap is accepted, leaving currentStep at 6 so the start button
      // offers the test. It is also reached when a loop finds running cleared at its while check.
      CalibrationView.this.running = false;
    }
  };
  /**
   * Worker body for step 7. It pushes the device table, then injects six gestures around the
   * screen center: a tap, a horizontal swipe, a vertical swipe, a long tap, a closed circular drag
   * and a double tap. It waits 800 ms after each, clears the trail before each one after the
   * first, and finally moves to step 8.
   */
  Runnable testPlayTask = new Runnable()
  {
    public void run()
    {
      CalibrationView.this.running = true;
      if (CalibrationView.this.currentStep == 7)
      {
        // the helper plays on the device table, with the margins the gestures are built with
        CalibrationView.this.calibrator.sendDevices(CalibrationView.this.getConnection(), CalibrationView.this.getContext().getSharedPreferences("frepdevices", 0));
        if (CalibrationView.this.running)
        {
          // Tap at the center; on a 1080 by 1920 screen that is (540, 960).
          EffectBuffer tap = CalibrationView.this.calibrator.createTap(200, CalibrationView.this.screenHelper.getScreenSize().x / 2, CalibrationView.this.screenHelper.getScreenSize().y / 2);
          CalibrationView.this.sendTouch(tap);
          try
          {
            Thread.sleep(800L);
          }
          catch (InterruptedException ignored)
          {
          }
        }
        if (CalibrationView.this.running)
        {
          CalibrationView.this.uiHandler.post(CalibrationView.this.clearTrailTask);
          // A 160 pixel left-to-right swipe centered on the screen; on 1080 by 1920 it runs from
          // (460, 960) to (620, 960).
          int startX = CalibrationView.this.screenHelper.getScreenSize().x / 2 - 80;
          int centerY = CalibrationView.this.screenHelper.getScreenSize().y / 2;
          EffectBuffer swipe = CalibrationView.this.calibrator.createSwipe(200, startX, centerY, startX + 160, centerY);
          CalibrationView.this.sendTouch(swipe);
          try
          {
            Thread.sleep(800L);
          }
          catch (InterruptedException ignored)
          {
          }
        }
        if (CalibrationView.this.running)
        {
          CalibrationView.this.uiHandler.post(CalibrationView.this.clearTrailTask);
          int centerX = CalibrationView.this.screenHelper.getScreenSize().x / 2;
          int startY = CalibrationView.this.screenHelper.getScreenSize().y / 2 - 80;
          // The same length top to bottom, from (540, 880) to (540, 1040) on that screen.
          EffectBuffer swipe = CalibrationView.this.calibrator.createSwipe(200, centerX, startY, centerX, startY + 160);
          CalibrationView.this.sendTouch(swipe);
          try
          {
            Thread.sleep(800L);
          }
          catch (InterruptedException ignored)
          {
          }
        }
        if (CalibrationView.this.running)
        {
          CalibrationView.this.uiHandler.post(CalibrationView.this.clearTrailTask);
          EffectBuffer longTap = CalibrationView.this.calibrator.createLongTap(200, CalibrationView.this.screenHelper.getScreenSize().x / 2, CalibrationView.this.screenHelper.getScreenSize().y / 2);
          CalibrationView.this.sendTouch(longTap);
          try
          {
            Thread.sleep(800L);
          }
          catch (InterruptedException ignored)
          {
          }
        }
        if (CalibrationView.this.running)
        {
          CalibrationView.this.uiHandler.post(CalibrationView.this.clearTrailTask);
          int centerX = CalibrationView.this.screenHelper.getScreenSize().x / 2;
          int centerY = CalibrationView.this.screenHelper.getScreenSize().y / 2;
          // offset of the diagonal points of the circular drag path
          int diagonal = (int)(Math.sin(Math.toRadians(45.0)) * 80.0);
          // sin 45° × 80 ≈ 56.57, truncated to 56, so the path has nine points clockwise at 45°
          // steps on the radius-80 circle. It starts and ends at the top, which closes the circle.
          ArrayList<Point> path = new ArrayList<>();
          path.add(new Point(centerX, centerY - 80));
          path.add(new Point(centerX + diagonal, centerY - diagonal));
          path.add(new Point(centerX + 80, centerY));
          path.add(new Point(centerX + diagonal, centerY + diagonal));
          path.add(new Point(centerX, centerY + 80));
          path.add(new Point(centerX - diagonal, centerY + diagonal));
          path.add(new Point(centerX - 80, centerY));
          path.add(new Point(centerX - diagonal, centerY - diagonal));
          path.add(new Point(centerX, centerY - 80));
          EffectBuffer drag = CalibrationView.this.calibrator.createPath(200, path);
          CalibrationView.this.sendTouch(drag);
          try
          {
            Thread.sleep(800L);
          }
          catch (InterruptedException ignored)
          {
          }
        }
        if (CalibrationView.this.running)
        {
          CalibrationView.this.uiHandler.post(CalibrationView.this.clearTrailTask);
          EffectBuffer doubleTap = CalibrationView.this.calibrator.createDoubleTap(200, CalibrationView.this.screenHelper.getScreenSize().x / 2, CalibrationView.this.screenHelper.getScreenSize().y / 2);
          CalibrationView.this.sendTouch(doubleTap);
          try
          {
            Thread.sleep(800L);
          }
          catch (InterruptedException ignored)
          {
          }
        }
        // Set even when a cancel skipped the remaining gestures, since running guards only the
        // gestures.
        CalibrationView.this.currentStep = 8;
        CalibrationView.this.uiHandler.post(CalibrationView.this.updateViewTask);
      }
      CalibrationView.this.running = false;
    }
  };
  private Dialog dialog = null;
  private boolean dialogDismissed = true;

  public CalibrationView(Context context)
  {
    this(context, null);
  }

  public CalibrationView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();
    // The layout must contain all these ids; a missing one leaves a null field that the listener
    // calls below would dereference.
    this.statusText = (TextView)findViewById(R.id.text_status);
    this.swipeLayout = (RelativeLayout)findViewById(R.id.rl_swipe);
    this.swipeButton1 = (Button)findViewById(R.id.button_swipe1);
    this.swipeButton2 = (Button)findViewById(R.id.button_swipe2);
    this.orientationImage = (ImageView)findViewById(R.id.iview_orientation);
    this.centerButton = (Button)findViewById(R.id.button_center);
    this.previewImage = (ImageView)findViewById(R.id.iview_preview);
    this.startButton = (Button)findViewById(R.id.button_start);
    this.cancelButton = (Button)findViewById(R.id.button_cancel);
    this.controlButton = (Button)findViewById(R.id.button_control);
    this.startButton.setOnClickListener(this);
    this.cancelButton.setOnClickListener(this);
    this.controlButton.setOnClickListener(this);
    // the gestures are made on these; during the test replay the injected ones land on the preview
    this.centerButton.setOnTouchListener(this);
    this.swipeLayout.setOnTouchListener(this);
    this.swipeButton1.setOnTouchListener(this);
    this.swipeButton2.setOnTouchListener(this);
    this.previewImage.setOnTouchListener(this);

    // The points must exist before Calibration is built, because it is given these same objects.
    this.firstPoint = new Point();
    this.secondPoint = new Point();
    this.swipeStartPoint = new Point();
    this.swipeEndPoint = new Point();
    this.doubleTapPoint1 = new Point();
    this.doubleTapPoint2 = new Point();
    this.trailPaint = new Paint();
    this.trailPaint.setColor(0xFF00C853);
    this.releasePaint = new Paint();
    this.releasePaint.setColor(0xFFFF1744);
    this.releasePaint.setStyle(Paint.Style.STROKE);
    this.releasePaint.setStrokeWidth(4);
    // Supplies the screen size and rotation used for the points, as well as the retry toasts.
    this.screenHelper = new ToastHelper(getContext(), this.uiHandler);
    this.calibrator = new Calibration(this.screenHelper.getScreenSize(), this.firstPoint, this.secondPoint, this.swipeStartPoint, this.swipeEndPoint);
    // Shows the step 0 state.
    updateView();
  }

  /**
   * Declines while a worker is alive, so the calibration run and the replay cannot overlap.
   */
  private void startTask(Runnable task)
  {
    if (isRunning())
      return;
    this.workerThread = new Thread(task, "calibration");
    this.workerThread.start();
  }

  /**
   * Start goes through the steps: at 0 it starts recording the gestures, at 6 the test replay and
   * at 8 it hands over to the start listener (saving). The control button replays the test with
   * the calibration as it stands; cancel stops the worker and hands over to the cancel listener.
   */
  @Override
  public void onClick(View v)
  {
    if (v == this.startButton)
    {
      if (this.currentStep == 0)
      {
        // Hides the start button and targets until the worker's first refresh shows step 1.
        showProcessing();
        startTask(this.calibrationTask);
      }
      else if (this.currentStep == 6)
        startTest();
      else if ((this.currentStep == 8) && (this.startListener != null))
        this.startListener.onClick(v);
    }
    else if (v == this.controlButton)
      startTest();
    else if (v == this.cancelButton)
    {
      // Only clears the flag; the worker stops when it next checks running, not immediately.
      this.running = false;
      if (this.cancelListener != null)
        this.cancelListener.onClick(v);
    }
  }

  /**
   * Sets step 7 on the UI thread before the worker starts, because testPlayTask does nothing at
   * any other step. The control button uses this at step 8 for another replay.
   */
  private void startTest()
  {
    if (isRunning())
      return;
    this.currentStep = 7;
    updateView();
    // Creates or empties the trail bitmap before the first injected gesture arrives.
    clearTrail();
    startTask(this.testPlayTask);
  }

  /**
   * Chebyshev distance, the larger of |dx| and |dy|: from (10, 10) to (13, 17) it is 7. A null on
   * either side gives 0.
   */
  private static final int pointDistance(Point from, Point to)
  {
    if ((from == null) || (to == null))
      return 0;
    return Math.max(Math.abs(to.x - from.x), Math.abs(to.y - from.y));
  }

  /**
   * Stores the raw screen position in point, then converts it in place with
   * AndroidUtils.rotatePoint for the current rotation and screen size. Without a helper or a size,
   * the raw values stay.
   */
  private void recordPoint(Point point, int x, int y)
  {
    if (point == null)
      return;
    point.set(x, y);
    if (this.screenHelper == null)
      return;
    int rotation = this.screenHelper.getRotation();
    Point screenSize = this.screenHelper.getScreenSize();
    if (screenSize == null)
      return;
    AndroidUtils.rotatePoint(point, rotation, screenSize.x, screenSize.y, rotation);
  }

  /**
   * False when no prefs were set or before inflation; otherwise the result of Calibration.save.
   */
  private boolean applyPrefs(SharedPreferences prefs)
  {
    if ((prefs != null) && (this.calibrator != null))
      return this.calibrator.save(prefs);
    return false;
  }

  /**
   * A coordinate of zero or below counts as not recorded, so a touch on the very first row or
   * column is rejected too.
   */
  private static boolean isInvalidPoint(Point point)
  {
    return (point == null) || (point.x <= 0) || (point.y <= 0);
  }

  /**
   * Writes the gesture data with tag byte 80 and reads one reply. It returns true only if the
   * write reported bytes and the reply type is not flagged by EffectBuffer.isFlagged; a null
   * effect sends nothing and gives false.
   */
  private boolean sendTouch(EffectBuffer effect)
  {
    if (effect == null)
      return false;
    int written = getConnection().writeTagged((byte)80, effect.getData());
    int type = new EffectBuffer(getConnection().takeReadBuffer()).getType();
    return (written > 0) && (!EffectBuffer.isFlagged(type));
  }

  /**
   * Accepts a tap when exactly one response came, one finger was used, the press lasted at most
   * 400 ms and both points were recorded. Drift is allowed up to retryCount: on the first try any
   * drift fails, and on the third (retryCount 2) a 2 pixel drift passes while 3 fails. Only then
   * does Calibration judge the device response.
   */
  private boolean validateTap(ArrayList<EffectBuffer> responses)
  {
    boolean bool = false;
    if ((responses == null) || (responses.size() != 1))
      return bool;
    if ((this.firstPoint == null) || (this.secondPoint == null))
      return bool;
    if (this.multiTouch)
      return bool;
    if ((this.touchMoved) && (this.maxDistance > this.retryCount))
      return bool;
    if (this.pressDuration > 400L)
      return bool;
    if (this.firstPoint.x == 0)
      return bool;
    if (this.firstPoint.y == 0)
      return bool;
    if (this.secondPoint.x == 0)
      return bool;
    if (this.secondPoint.y == 0)
      return bool;
    this.calibrator.setDevicePoints(this.calibrationParams);
    EffectBuffer response = responses.get(0);
    return this.calibrator.calibrateTap(response);
  }

  /**
   * Accepts a double tap when one response came and one finger was used. The total drift,
   * including the offset between the two taps, must be within tolerance. The first press, the gap
   * and the second press must each be at most 400 ms, and all four points must be positive.
   */
  private boolean validateDoubleTap(ArrayList<EffectBuffer> responses)
  {
    boolean bool = false;
    if ((responses == null) || (responses.size() != 1))
      return bool;
    if ((this.firstPoint == null) || (this.secondPoint == null) || (this.doubleTapPoint1 == null) || (this.doubleTapPoint2 == null))
      return bool;
    if (this.multiTouch)
      return bool;
    if (this.maxDistance > this.tolerance)
      return bool;
    if ((this.pressDuration > 400L) || (this.holdDuration1 > 400L) || (this.holdDuration2 > 400L) || (isInvalidPoint(this.firstPoint)) || (isInvalidPoint(this.secondPoint)) || (isInvalidPoint(this.doubleTapPoint1)) || (isInvalidPoint(this.doubleTapPoint2)))
      return bool;
    this.calibrator.setDevicePoints(this.calibrationParams);
    EffectBuffer response = responses.get(0);
    return this.calibrator.calibrateDoubleTap(response);
  }

  /**
   * Accepts a swipe that moved, used one finger and lasted at least 200 ms, with nonzero start and
   * end points. There is no minimum distance here, so a 1 pixel move held for 200 ms passes and
   * Calibration decides the rest.
   */
  private boolean validateSwipe(ArrayList<EffectBuffer> responses)
  {
    boolean bool = false;
    if ((responses == null) || (responses.size() != 1))
      return bool;
    if ((this.swipeStartPoint == null) || (this.swipeEndPoint == null))
      return bool;
    if (!this.touchMoved)
      return bool;
    if (this.multiTouch)
      return bool;
    if (this.pressDuration < 200L)
      return bool;
    if (this.swipeStartPoint.x == 0)
      return bool;
    if (this.swipeStartPoint.y == 0)
      return bool;
    if (this.swipeEndPoint.x == 0)
      return bool;
    if (this.swipeEndPoint.y == 0)
      return bool;
    this.calibrator.setDevicePoints(this.calibrationParams);
    EffectBuffer response = responses.get(0);
    return this.calibrator.calibrateSwipe(response);
  }

  /**
   * Same rules as validateSwipe, but the matched response goes to calibrateDrag.
   */
  private boolean validateDrag(ArrayList<EffectBuffer> responses)
  {
    boolean bool = false;
    if ((responses == null) || (responses.size() != 1))
      return bool;
    if ((this.swipeStartPoint == null) || (this.swipeEndPoint == null))
      return bool;
    if (!this.touchMoved)
      return bool;
    if (this.multiTouch)
      return bool;
    if (this.pressDuration < 200L)
      return bool;
    if (this.swipeStartPoint.x == 0)
      return bool;
    if (this.swipeStartPoint.y == 0)
      return bool;
    if (this.swipeEndPoint.x == 0)
      return bool;
    if (this.swipeEndPoint.y == 0)
      return bool;
    this.calibrator.setDevicePoints(this.calibrationParams);
    EffectBuffer response = responses.get(0);
    return this.calibrator.calibrateDrag(response);
  }

  /**
   * Accepts a long tap held at least 1000 ms with one finger and positive points; unlike the tap,
   * movement is not checked at all.
   */
  private boolean validateLongTap(ArrayList<EffectBuffer> responses)
  {
    boolean bool = false;
    if ((responses == null) || (responses.size() != 1))
      return bool;
    if ((this.firstPoint == null) || (this.secondPoint == null))
      return bool;
    if (this.multiTouch)
      return bool;
    if (this.pressDuration < 1000L)
      return bool;
    if (isInvalidPoint(this.firstPoint))
      return bool;
    if (isInvalidPoint(this.secondPoint))
      return bool;
    this.calibrator.setDevicePoints(this.calibrationParams);
    EffectBuffer response = responses.get(0);
    return this.calibrator.calibrateLongTap(response);
  }

  private void showProcessing()
  {
    if (this.statusText != null)
      this.statusText.setText(R.string.s_dialog_processing);
    // 4 is View.INVISIBLE, so the views keep their place in the layout.
    this.startButton.setVisibility(4);
    this.centerButton.setVisibility(4);
    this.swipeLayout.setVisibility(4);
  }

  /**
   * Must run on the UI thread, so the worker reaches it through clearTrailTask. The first call
   * allocates an ARGB_8888 bitmap the size of the preview; later calls erase it to transparent and
   * reuse it.
   */
  private void clearTrail()
  {
    if (this.trailBitmap == null)
    {
      this.trailBitmap = Bitmap.createBitmap(this.previewImage.getWidth(), this.previewImage.getHeight(), Bitmap.Config.ARGB_8888);
      if (this.trailBitmap == null)
        return;
    }
    else
      this.trailBitmap.eraseColor(0);
    this.previewImage.setImageBitmap(this.trailBitmap);
  }

  private ServerLink getConnection()
  {
    // Rebuilds the link lookup from "frepsettings" on every call: the "bin" storage directory,
    // whether "isrooted" equals 1, and the key from ServerUtil.getInetKey.
    SharedPreferences settings = getContext().getSharedPreferences("frepsettings", 0);
    File binDir = ServerUtil.getStorageDir(getContext(), settings, "bin");
    return ServerLink.getInstance(getContext(), binDir.getAbsolutePath(), settings.getInt("isrooted", 0) == 1, ServerUtil.getInetKey(settings));
  }

  private ArrayList<EffectBuffer> readResponses()
  {
    // Sends "G" and gathers that reply and any that follow, since each reply of type 4 announces
    // another one fetched with "0". For replies typed 4, 4 and then any other type, up to three
    // buffers come back, fewer if some are special. A failed write or a reply of type -3 returns
    // null.
    int result = getConnection().writeText("G");
    ArrayList<EffectBuffer> responses = new ArrayList<>();
    EffectBuffer response = new EffectBuffer(getConnection().takeReadBuffer());
    while (true)
    {
      int type = response.getType();
      if ((result < 0) || (type == -3))
        return null;
      if (!EffectBuffer.isSpecial(type))
        responses.add(response); // special responses are skipped
      if (type != 4)
        break; // no further response follows
      result = getConnection().writeText("0"); // request the next response
      response = new EffectBuffer(getConnection().takeReadBuffer());
    }
    return responses;
  }

  private static boolean isMainThread()
  {
    // True only on a thread whose looper is the main looper.
    return (Looper.myLooper() != null) && (Looper.myLooper() == Looper.getMainLooper());
  }

  private boolean isRunning()
  {
    // True while the last worker thread started is still alive.
    return (this.workerThread != null) && (this.workerThread.isAlive());
  }

  /**
   * Start button label for steps 0, 6 and 8, the only steps where updateView shows the button;
   * other steps give 0.
   */
  protected int getButtonText(int step)
  {
    switch (step)
    {
    case 0:
      return R.string.s_dialog_startcalibration;
    case 6:
      return R.string.s_dialog_starttest;
    case 8:
      return R.string.s_taptosave;
    default:
      return 0;
    }
  }

  /**
   * Prompt on the center target for the tap-type steps 1, 3 and 5; 0 tells updateView to hide the
   * target.
   */
  protected int getHintText(int step)
  {
    switch (step)
    {
    case 1:
      return R.string.s_dialog_calibrationtap;
    case 3:
      return R.string.s_dialog_calibrationlongtap;
    case 5:
      return R.string.s_dialog_calibrationdoubletap;
    default:
      return 0;
    }
  }

  protected int getStatusMessage(int step)
  {
    switch (step)
    {
    case 0:
      return R.string.s_msg_initializing;
    case 1:
      return R.string.s_dialog_calibrationtapmsg1;
    case 2:
      return R.string.s_dialog_calibrationswipemsg2;
    case 3:
      return R.string.s_dialog_calibrationlongtapmsg3;
    case 4:
      return R.string.s_dialog_calibrationdragmsg4;
    case 5:
      return R.string.s_dialog_calibrationdoubletapmsg5;
    case 6:
      return R.string.s_dialog_calibrationtestmsg;
    case 7:
      return R.string.s_dialog_calibrationreplaymsg;
    case 8:
      return R.string.s_dialog_calibrationfinishmsg;
    default:
      return 0;
    }
  }

  /**
   * Returns to step 0 for a new run, leaving retryCount, tolerance and any live worker as they
   * are. The view update is posted when this is called off the main thread.
   */
  public void restart()
  {
    this.currentStep = 0;
    if (isMainThread())
      updateView();
    else
      this.uiHandler.post(this.updateViewTask);
  }

  public boolean saveCalibration()
  {
    return applyPrefs(this.calibrationPrefs);
  }

  public void setButtonListeners(View.OnClickListener startListener, View.OnClickListener cancelListener)
  {
    this.startListener = startListener;
    this.cancelListener = cancelListener;
  }

  /**
   * 8 is GONE and 0 is VISIBLE. The next updateView sets the control button again from the step,
   * showing it only at step 8. extraRect goes to Calibration either way.
   */
  public void setControlVisible(boolean visible, Rect extraRect)
  {
    this.controlVisible = visible;
    if (this.calibrator != null)
      this.calibrator.setExtra(extraRect);
    if (this.controlButton != null)
    {
      Button button = this.controlButton;
      int visibility = 8;
      if (visible)
        visibility = 0;
      button.setVisibility(visibility);
    }
  }

  /**
   * Loads any stored calibration at once, so call it after inflation; before that the calibrator
   * is null and nothing loads.
   */
  public void setCalibrationPrefs(SharedPreferences prefs)
  {
    this.calibrationPrefs = prefs;
    if (this.calibrator != null)
      this.calibrator.load(this.calibrationPrefs);
  }

  /**
   * Before inflation the params are only stored; the validators apply them anyway before each
   * calibrate call.
   */
  public void setParams(SparseArray<Point> params)
  {
    this.calibrationParams = params;
    if ((this.calibrator != null) && (this.calibrationParams != null))
      this.calibrator.setDevicePoints(this.calibrationParams);
  }

  /**
   * Touches child views, so it must run on the UI thread. Steps 1, 3 and 5 show the center target
   * with its hint, 2 and 4 the swipe area with an arrow image, 7 the preview and 8 the control
   * button.
   */
  public void updateView()
  {
    if (this.statusText != null)
      this.statusText.setText(getStatusMessage(this.currentStep));
    if ((this.currentStep == 0) || (this.currentStep == 6) || (this.currentStep == 8))
    {
      this.startButton.setText(getButtonText(this.currentStep));
      this.startButton.setVisibility(0);
    }
    else
      this.startButton.setVisibility(4);
    int hint = getHintText(this.currentStep);
    if (hint != 0)
    {
      this.centerButton.setVisibility(0);
      this.centerButton.setText(hint);
      // The double tap icon at step 5, the plain target at steps 1 and 3.
      this.centerButton.setBackgroundResource(this.currentStep == 5 ? R.drawable.ic_half_doubletap : R.drawable.ic_half_rec);
    }
    else
      this.centerButton.setVisibility(4);
    RelativeLayout layout = this.swipeLayout;
    int visibility = 4;
    if ((this.currentStep == 2) || (this.currentStep == 4))
      visibility = 0;
    layout.setVisibility(visibility);
    if (this.currentStep == 2)
      this.orientationImage.setImageResource(R.drawable.rightdown_swipe);
    else if (this.currentStep == 4)
      this.orientationImage.setImageResource(R.drawable.rightdown_drag);
    this.previewImage.setVisibility(this.currentStep == 7 ? 0 : 4);
    this.controlButton.setVisibility(this.currentStep == 8 ? 0 : 4);
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    // Gesture points use raw screen coordinates, while the replay trail uses coordinates local to
    // the preview. Returning true consumes every event, which keeps the rest of the gesture coming
    // to this view.
    int x = (int)event.getRawX();
    int y = (int)event.getRawY();
    int action = event.getActionMasked();
    int step = this.currentStep;
    if (step == 7)
    {
      // the trail of the replayed gestures, in the preview's own coordinates
      if ((view == this.previewImage) && (this.trailBitmap != null))
      {
        Canvas canvas = new Canvas(this.trailBitmap);
        // A small filled dot at every replayed event, plus a ring where the touch lifts.
        canvas.drawCircle(event.getX(), event.getY(), 6, this.trailPaint);
        if (action == MotionEvent.ACTION_UP)
          canvas.drawCircle(event.getX(), event.getY(), 20, this.releasePaint);
        this.previewImage.invalidate();
      }
      return true;
    }
    boolean swipe = (step == 2) || (step == 4);
    // the second tap of a double tap carries on the gesture its first tap began
    boolean secondTap = (step == 5) && !isInvalidPoint(this.secondPoint);
    // The reference point: the swipe start at steps 2 and 4, the second tap's down point during a
    // double tap's second tap, otherwise firstPoint.
    Point start = swipe ? this.swipeStartPoint : (secondTap ? this.doubleTapPoint1 : this.firstPoint);
    switch (action)
    {
    case MotionEvent.ACTION_DOWN:
      // downTime still holds the first down and pressDuration the first press, so this is the gap
      // between lifting and pressing again.
      if (secondTap)
        this.holdDuration1 = event.getEventTime() - this.downTime - this.pressDuration;
      else
      {
        // A new gesture resets these; at step 5's second tap they are kept so both taps count
        // together.
        this.touchMoved = false;
        this.multiTouch = false;
        this.maxDistance = 0;
      }
      this.downTime = event.getEventTime();
      recordPoint(start, x, y);
      if (secondTap)
        this.maxDistance = Math.max(this.maxDistance, pointDistance(this.firstPoint, start));
      break;
    case MotionEvent.ACTION_POINTER_DOWN:
      this.multiTouch = true;
      break;
    case MotionEvent.ACTION_MOVE:
    case MotionEvent.ACTION_UP:
      // Each move and the final up are measured against the reference point; moving back to the
      // start still leaves touchMoved set.
      Point point = new Point();
      recordPoint(point, x, y);
      int distance = pointDistance(start, point);
      if (distance > 0)
        this.touchMoved = true;
      this.maxDistance = Math.max(this.maxDistance, distance);
      if (action == MotionEvent.ACTION_MOVE)
        break;
      if (secondTap)
        this.holdDuration2 = event.getEventTime() - this.downTime;
      else
        this.pressDuration = event.getEventTime() - this.downTime;
      (swipe ? this.swipeEndPoint : (secondTap ? this.doubleTapPoint2 : this.secondPoint)).set(point.x, point.y);
      break;
    }
    return true;
  }
}
