/*
 * Shows a floating control panel that is laid out from XML and drawn over other apps through the
 * WindowManager, and forwards every touch on its parts to a Defaults handler. onFinishInflate must
 * run first: it looks up the child views, caches their backgrounds and reads the base button size.
 * attach then builds the window parameters, adds the window when asked and restores the position
 * saved for the current rotation. Most setters only record a requested state (visibility, layout
 * mode, alpha, texts, drawables). refreshViews, posted through scheduleRefresh, pushes that state
 * into the views and then adds or removes the window to match the request.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.TreeMap;

/**
 * Registers itself as the touch listener of every child it looks up, so one onTouch method sees
 * all touches and passes them on together with the view that was touched.
 */
public class OverlayLayoutExtend extends LinearLayout implements View.OnTouchListener {

    /**
     * Filled in by onFinishInflate from the inflated layout. applyTextSize and resetAlpha check
     * each view for null, but refreshViews uses them directly, so it needs inflation to have
     * finished.
     */
    Button chgButton;
    Button playButton;
    LinearLayout container1;
    LinearLayout container2;
    LinearLayout extend2Layout;
    TableLayout extend1Table;
    TextView infoView;
    Button saveButton;
    Button clrButton;
    Button switchFnButton;
    Button timeButton;
    Button upButton;
    Button leftButton;
    Button downButton;
    Button rightButton;

    /**
     * Cached backgrounds that refreshViews sets again on each pass with the current alpha. A null
     * value leaves that button with no background.
     */
    private Drawable playButtonBackground;
    private Drawable chgButtonBackground;
    private Drawable saveButtonBackground;

    /**
     * Size and total margins of chgButton as read from its layout parameters, in pixels and before
     * scaling. Every scaled size is value * buttonScale / 100; for example, a height of 120 at
     * scale 150 gives 180.
     */
    private int buttonWidth;
    private int buttonHeight;
    private int buttonMarginWidth;
    private int buttonMarginHeight;

    /**
     * Receives every touch. It stays null until attach, and until then onTouch returns false.
     */
    private Defaults touchHandler;
    private Context context;
    private SharedPreferences preferences;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    public TreeMap<Integer, FunctionInfo> itemMap;
    public Integer selectedKey;
    public FunctionInfo selectedItem;

    /**
     * Square ARGB canvas with side chgButtonSize that setChgButtonDrawable reuses. It is set to
     * null whenever the size may change, so the next draw allocates a canvas of the new size.
     */
    Bitmap chgBitmap;
    int chgButtonSize;

    // Current window state: 0 added to the window manager, 1 removed.
    private int windowState = 0;
    // Requested state, applied in refreshViews().
    private int visibilityState = 0;
    // State restored by restoreBaseVisibility().
    private int baseVisibility = 0;

    /**
     * Layout mode 0 shows both extend views and 1 hides them. Other values leave them as they are.
     * The mode is applied only when needsLayoutUpdate is set.
     */
    private int layoutMode = 1;

    public boolean active = false;
    public int lastState = -1;
    public int defaultMode = 1;
    public int flags = 0;
    /**
     * Opacity from 0 to 255 for the backgrounds. getTransparency reports 255 minus this value. It
     * starts at 0, so the backgrounds are fully transparent until setTransparency and a refresh.
     */
    private int alpha = 0;

    /**
     * Scale as a percentage for all sizes. The text size goes to TextView.setTextSize(float),
     * which reads it as sp.
     */
    private int buttonScale = 100;
    private int textSizeSp = 14;

    /**
     * Flags read by refreshViews. resetAlpha clears needsAlpha, but nothing here clears
     * needsLayoutUpdate, so once it is set every later refresh applies the layout mode again.
     */
    private boolean needsAlpha = false;
    private boolean needsLayoutUpdate = false;

    /**
     * Both values start as the content descriptions from the layout. The chg description is built
     * as the prefix, a space, and the button's current text.
     */
    CharSequence playDescription;
    CharSequence chgPrependDesc;
    /**
     * Texts applied by refreshViews. It sets chgButton's text to chgLabel alone, which replaces
     * whatever setChgText last wrote.
     */
    String playText;
    String chgLabel;
    String switchFnText;
    String infoText;

    /**
     * Together these form the preference keys for the position. For example, rotation 1 with
     * suffix "_a" gives the key "pos_x1_a".
     */
    private String prefKeySuffix = "";
    private int rotation = 0;
    int saveVisibility = View.VISIBLE;
    /**
     * Resource that refreshViews loads as the root background. applyColorFilter decides whether
     * colorFilter tints it.
     */
    private int backgroundResId = R.drawable.sel_grey_round;
    private boolean applyColorFilter = true;

    int chgTextColor = 0xff222222;
    int playTextColor = 0xff222222;
    ColorFilter colorFilter = null;

    /**
     * A single Runnable instance, so removeCallbacks in scheduleRefresh can drop a refresh that is
     * still pending. Several quick requests therefore collapse into one refreshViews call.
     */
    private final Runnable refreshTask = new Runnable() {
        public void run() {
            refreshViews();
        }
    };

    /**
     * Copies the old margins into new LinearLayout parameters and then overwrites the size. Each
     * side gets half of the scaled total margin, rounded down: a total of 10 at scale 150 gives
     * 15, then 7 per side. Button is tested first because Button is a TextView. The TextView
     * branch keeps its width and scales only the height and the vertical margins. The parent's
     * parameters must be LinearLayout ones, or the cast throws. It always returns true.
     */
    private boolean scaleView(final View view, final int scale, final int textSize) {
        if (view instanceof Button) {
            final LinearLayout.LayoutParams oldParams = (LinearLayout.LayoutParams) view
                    .getLayoutParams();
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (ViewGroup.MarginLayoutParams) oldParams);

            params.width = buttonWidth * scale / 100;
            params.height = buttonHeight * scale / 100;
            params.leftMargin = buttonMarginWidth * scale / 100 / 2;
            params.rightMargin = buttonMarginWidth * scale / 100 / 2;
            params.topMargin = buttonMarginHeight * scale / 100 / 2;
            params.bottomMargin = buttonMarginHeight * scale / 100 / 2;
            view.setLayoutParams(params);
            ((Button) view).setTextSize(textSize);

        } else if (view instanceof TextView) {
            final LinearLayout.LayoutParams oldParams = (LinearLayout.LayoutParams) view
                    .getLayoutParams();
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    (ViewGroup.MarginLayoutParams) oldParams);

            params.topMargin = buttonMarginHeight * scale / 100 / 2;
            params.bottomMargin = buttonMarginHeight * scale / 100 / 2;
            params.height = buttonHeight * scale / 100;
            view.setLayoutParams(params);

            ((TextView) view).setTextSize(textSize);
        }
        return true;
    }

    /**
     * State 0 adds the window and 1 removes it. Any other value is only recorded. The call does
     * nothing when the state is unchanged or before attach has set windowManager. If adding throws
     * BadTokenException, windowState is not updated, so it still differs from the request and the
     * next refreshViews tries again. If removing throws IllegalArgumentException, the error is
     * ignored and the state is recorded as 1.
     */
    private void setWindowState(final int newState) {
        if (windowState != newState && windowManager != null) {

            switch (newState) {
                case (0): {
                    try {
                        windowManager.addView(this, layoutParams);
                    } catch (WindowManager.BadTokenException e) {
                        return;
                    }
                    break;
                }
                case (1): {
                    try {
                        windowManager.removeView(this);
                    } catch (IllegalArgumentException e) {
                        // not attached; ignored
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            windowState = newState;
        }
    }

    /**
     * For buttons inside the table: width and height come from the scaled getters, while the old
     * margins are kept without scaling. Text views only get the new text size. It always returns
     * true.
     */
    private boolean scaleTableView(final View view, final int scale, final int textSize) {
        if (view instanceof Button) {
            final TableRow.LayoutParams oldParams = (TableRow.LayoutParams) view
                    .getLayoutParams();
            final TableRow.LayoutParams params = new TableRow.LayoutParams(
                    getButtonWidth(), getButtonHeight());

            params.setMargins(oldParams.leftMargin, oldParams.topMargin,
                    oldParams.rightMargin, oldParams.bottomMargin);

            view.setLayoutParams(params);
            ((Button) view).setTextSize(textSize);

        } else if (view instanceof TextView) {
            ((TextView) view).setTextSize(textSize);

        }
        return true;
    }

    /**
     * The stored context is used later to reach the window service in attach and removeFromWindow.
     */
    public OverlayLayoutExtend(Context _context) {
        super(_context);
        context = _context;
        init();
    }

    public OverlayLayoutExtend(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
        context = _context;
        init();
    }

    private void init() {
        itemMap = new TreeMap<>();
        selectedKey = null;
        selectedItem = null;

    }

    /**
     * Applies alpha to the root background and to every button background. The table buttons'
     * drawables are mutated first, so the change does not reach other views that share the same
     * resource drawable. The play and chg backgrounds were already mutated when they were cached.
     */
    private void resetAlpha() {
        needsAlpha = false;
        getBackground().setAlpha(alpha);
        if (chgButtonBackground != null) chgButtonBackground.setAlpha(alpha);
        if (playButtonBackground != null) playButtonBackground.setAlpha(alpha);
        if (saveButton != null) saveButton.getBackground().mutate().setAlpha(alpha);
        if (clrButton != null) clrButton.getBackground().mutate().setAlpha(alpha);
        if (switchFnButton != null) switchFnButton.getBackground().mutate().setAlpha(alpha);
        if (timeButton != null) timeButton.getBackground().mutate().setAlpha(alpha);
        if (upButton != null) upButton.getBackground().mutate().setAlpha(alpha);
        if (leftButton != null) leftButton.getBackground().mutate().setAlpha(alpha);
        if (downButton != null) downButton.getBackground().mutate().setAlpha(alpha);
        if (rightButton != null) rightButton.getBackground().mutate().setAlpha(alpha);
    }

    /**
     * Applies buttonScale and textSizeSp to every view that exists. It also sets chgButtonSize to
     * the scaled height, so base 96 at scale 50 gives 48, and drops chgBitmap so the next chg
     * drawable is drawn at that size.
     */
    private void applyTextSize() {

        if (chgButton != null) {
            scaleView(chgButton, buttonScale, textSizeSp);
            chgButtonSize = buttonHeight * buttonScale / 100;
            chgBitmap = null;
        }

        if (playButton != null) scaleView(playButton, buttonScale, textSizeSp);

        if (infoView != null) scaleView(infoView, buttonScale, textSizeSp);

        if (saveButton != null) scaleTableView(saveButton, buttonScale, textSizeSp);

        if (clrButton != null) scaleTableView(clrButton, buttonScale, textSizeSp);

        if (switchFnButton != null) scaleTableView(switchFnButton, buttonScale, textSizeSp);

        if (timeButton != null) scaleTableView(timeButton, buttonScale, textSizeSp);

        if (upButton != null) scaleTableView(upButton, buttonScale, textSizeSp);

        if (leftButton != null) scaleTableView(leftButton, buttonScale, textSizeSp);

        if (downButton != null) scaleTableView(downButton, buttonScale, textSizeSp);

        if (rightButton != null) scaleTableView(rightButton, buttonScale, textSizeSp);
    }

    /**
     * Only records the mode and marks it for the next refreshViews.
     */
    public void setLayoutMode(final int _mode) {
        layoutMode = _mode;
        needsLayoutUpdate = true;
    }

    /**
     * Set the position-parameters of the XML-Overlay.
     */
    public void setWindowPosition(final int x, final int y) {
        // Needs attach to have run, since it uses layoutParams and windowManager. It clamps the
        // top-left corner to 0..display width and 0..display height: x = -20 becomes 0. The window
        // layout is updated only when the window is not in the removed state, because updating a
        // view the window manager does not hold throws.
        layoutParams.x = x;
        layoutParams.y = y;

        // Check if it is still on screen.
        if (layoutParams.x < 0)
            layoutParams.x = 0;
        else if (layoutParams.x > windowManager.getDefaultDisplay().getWidth())
            layoutParams.x = windowManager.getDefaultDisplay().getWidth();

        // Uses the same clamping as x, but against the display height.
        if (layoutParams.y < 0)
            layoutParams.y = 0;
        else if (layoutParams.y > windowManager.getDefaultDisplay().getHeight())
            layoutParams.y = windowManager.getDefaultDisplay().getHeight();
        if (windowState != 1)
            windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * Takes effect at the next refreshViews.
     */
    public void setBackgroundResourceId(int rid, boolean adaptColor) {
        backgroundResId = rid;
        applyColorFilter = adaptColor;
    }

    /**
     * Creates the window parameters, adds the overlay if it is shown and restores the saved position.
     */
    public void attach(final SharedPreferences preferences_,
                       String prefKeySuffix_, final Defaults touchHandler_,
                       ColorFilter colorFilter, final int state,
                       final int rotation_, int width, int widthSp) {

        // Uses the overlay window type on API 26 and later and the older system alert type below
        // that. Not focusable together with not touch modal lets touches outside the panel, and
        // keyboard focus, go to the apps underneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // With a top-left gravity, x and y are offsets of the window's top-left corner from the
        // top-left of the screen.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.horizontalMargin = 0;
        layoutParams.verticalMargin = 0;
        layoutParams.windowAnimations = 0;
        layoutParams.x = 0;
        layoutParams.y = 0;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // All three states start equal, so the first refreshViews does not add or remove anything.
        // State 0 adds the window right away, and other values leave it off screen.
        baseVisibility = state;
        visibilityState = state;
        windowState = state;

        // Add window.
        if (state == 0)
            windowManager.addView(this, layoutParams);

        // These must be set before loadWindowPosition, which builds its keys from rotation and the
        // suffix and reads from preferences.
        rotation = rotation_;
        preferences = preferences_;
        prefKeySuffix = prefKeySuffix_;
        touchHandler = touchHandler_;
        this.colorFilter = colorFilter;

        loadWindowPosition();
    }

    /**
     * Saves the position for the old rotation and loads the one stored for the new rotation.
     */
    public void applyOrientation(
            Configuration newConfig,
            int rotation) {
        // A null configuration is ignored. When the rotation changes, the position is saved under
        // the old rotation's keys and then loaded from the new rotation's keys, with the current
        // coordinates as the fallback.
        if (newConfig == null)
            return;

        if (this.rotation != rotation) {
            saveWindowPosition();
            this.rotation = rotation;
            loadWindowPosition();
        }
    }

    public void scheduleRefresh(Handler ownHandler) {
        scheduleRefresh(ownHandler, 0);
    }

    /**
     * A null handler does nothing. A delay of zero or less posts the refresh at once. Any refresh
     * still pending on this handler is removed first.
     */
    public void scheduleRefresh(Handler redrawHandler, long delayMillis) {
        if (redrawHandler == null)
            return;
        redrawHandler.removeCallbacks(refreshTask);
        if (delayMillis > 0L)
            redrawHandler.postDelayed(refreshTask, delayMillis);
        else
            redrawHandler.post(refreshTask);
    }

    /**
     * Writes the text directly, followed by chgLabel. A later refreshViews replaces it with
     * chgLabel alone.
     */
    public void setChgText(final CharSequence text) {
        if (chgButton != null) chgButton.setText(text + chgLabel);
    }

    /**
     * True once attach has run. It does not tell whether the window is currently added.
     */
    public boolean isAttached() {
        return context != null && windowManager != null && layoutParams != null;
    }

    /**
     * Moves the window by a relative offset. The result is clamped by setWindowPosition.
     */
    public void moveWindow(final int x, final int y) {
        setWindowPosition(layoutParams.x + x, layoutParams.y + y);
    }

    /**
     * A resId of 0 or less removes the background. Otherwise a mutated copy is tinted with
     * colorFilter when applyLayer is set and a filter exists, and its filter is cleared otherwise.
     * The change is shown at the next refresh.
     */
    public void setChgButtonResource(final int resId, final boolean applyLayer) {
        if (resId > 0) {
            chgButtonBackground = getResources().getDrawable(resId).mutate();
            if (applyLayer && colorFilter != null) {
                chgButtonBackground.setColorFilter(colorFilter);
                return;
            }
            chgButtonBackground.clearColorFilter();
        } else
            chgButtonBackground = null;
    }

    /**
     * This and isShownState need the actual and requested states to agree. While a change is
     * waiting for refreshViews, both return false.
     */
    public boolean isHidden() {
        return windowState == 1
                && visibilityState == 1;
    }

    /**
     * Unlike most setters, this resizes the views at once instead of waiting for a refresh.
     */
    public void setButtonSize(int size, int sizeSp) {
        buttonScale = size;
        textSizeSp = sizeSp;
        applyTextSize();
    }

    public boolean isShownState() {
        return windowState == 0
                && visibilityState == 0;
    }

    /**
     * Only records the request. refreshViews then removes the window.
     */
    public void hideOverlay() {
        visibilityState = 1;
    }

    public void showOverlay() {
        visibilityState = 0;
    }

    public void restoreBaseVisibility() {
        visibilityState = baseVisibility;
    }

    /**
     * Fetches the window manager again from the context and removes the view only when windowState
     * is 0. windowState itself is left unchanged.
     */
    public void removeFromWindow() {
        if (windowState == 0) {
            final WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(this);
        }
    }

    public int getBackgroundResourceId() {
        return backgroundResId;
    }

    public int getBaseVisibility() {
        return baseVisibility;
    }

    /**
     * These getters scale with integer division, so 100 at scale 75 gives 75.
     */
    public int getButtonHeight() {
        return buttonHeight * buttonScale / 100;
    }

    public int getButtonMarginHeight() {
        return buttonMarginHeight * buttonScale / 100;
    }

    public int getButtonMarginWidth() {
        return buttonMarginWidth * buttonScale / 100;
    }

    public int getButtonWidth() {
        return buttonWidth * buttonScale / 100;
    }

    /**
     * Returns the actual window state, not the requested one.
     */
    public int getOLVisibility() {
        return windowState;
    }

    public int getTextSizeSp() {
        return textSizeSp;
    }

    /**
     * The inverse of setTransparency: setTransparency(55) stores alpha 200, and this returns 55.
     */
    public int getTransparency() {
        return 255 - alpha;
    }

    /**
     * Returns (0, 0) before attach has created the parameters.
     */
    public Point getWindowPos() {
        if (layoutParams == null) return new Point(0, 0);
        return new Point(layoutParams.x, layoutParams.y);
    }

    /**
     * Runs through refreshTask and pushes all recorded state into the views. The window is added
     * or removed last, so the views are up to date before they appear.
     */
    protected void refreshViews() {
        infoView.setText(infoText);
        switchFnButton.setText(switchFnText);

        // A null save background clears the button's background.
        if (saveButtonBackground != null)
            saveButtonBackground.setAlpha(alpha);
        if (Build.VERSION.SDK_INT < 16)
            saveButton.setBackgroundDrawable(saveButtonBackground);
        else
            saveButton.setBackground(saveButtonBackground);
        saveButton.setVisibility(saveVisibility);

        try {
            setBackgroundResource(backgroundResId);
        } catch (NullPointerException e) {
            // ignored
        }

        // The root background was just reloaded, so it is mutated before it is tinted or cleared,
        // keeping the filter on this view's copy only.
        if (applyColorFilter && colorFilter != null) {
            getBackground().mutate().setColorFilter(colorFilter);
        } else {
            getBackground().mutate().clearColorFilter();
        }

        chgButton.setTextColor(chgTextColor);
        chgButton.setText(chgLabel);

        playButton.setTextColor(playTextColor);
        playButton.setText(playText);

        // Only modes 0 and 1 change the two extend views.
        if (needsLayoutUpdate) {
            switch (layoutMode) {
                case (0): {
                    extend1Table.setVisibility(View.VISIBLE);
                    extend2Layout.setVisibility(View.VISIBLE);
                    break;
                }
                case (1): {
                    extend1Table.setVisibility(View.GONE);
                    extend2Layout.setVisibility(View.GONE);
                    break;
                }
            }
        }
        // Runs after setBackgroundResource, so the newly loaded root background also gets the
        // alpha.
        if (needsAlpha) resetAlpha();

        if (playButtonBackground != null)
            playButtonBackground.setAlpha(alpha);
        if (Build.VERSION.SDK_INT < 16)
            playButton.setBackgroundDrawable(playButtonBackground);
        else
            playButton.setBackground(playButtonBackground);
        if (playDescription != null)
            playButton.setContentDescription(playDescription);

        if (chgButtonBackground != null)
            chgButtonBackground.mutate().setAlpha(alpha);
        if (Build.VERSION.SDK_INT < 16)
            chgButton.setBackgroundDrawable(chgButtonBackground);
        else
            chgButton.setBackground(chgButtonBackground);
        // Built after the text was set to chgLabel above, so the description matches the text that
        // is shown.
        if (chgPrependDesc != null)
            chgButton.setContentDescription(chgPrependDesc + " " + chgButton.getText());
        else
            chgButton.setContentDescription(chgButton.getText());

        // Adds or removes the window to match hideOverlay, showOverlay or setOLVisibility.
        if (windowState != visibilityState)
            setWindowState(visibilityState);

        invalidate();
    }

    /**
     * Stores the coordinates as strings under keys for the current rotation and suffix. commit
     * writes them before returning. preferences must have been set by attach.
     */
    public void saveWindowPosition() {
        final Point windowPos = getWindowPos();
        preferences.edit()
                .putString("pos_x" + rotation + prefKeySuffix, String.valueOf(windowPos.x))
                .putString("pos_y" + rotation + prefKeySuffix, String.valueOf(windowPos.y))
                .commit();
    }

    /**
     * Reads the keys written by saveWindowPosition, falling back to the current coordinates. The
     * result is clamped and applied through setWindowPosition.
     */
    public void loadWindowPosition() {
        final Point windowPos = getWindowPos();
        setWindowPosition(
                AndroidUtils.getIntPref(preferences, "pos_x" + rotation + prefKeySuffix,
                        windowPos.x),
                AndroidUtils.getIntPref(preferences, "pos_y" + rotation + prefKeySuffix,
                        windowPos.y));
    }

    /**
     * The layout must contain every id listed below. A missing one leaves its field null, and the
     * setOnTouchListener calls then throw.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        chgButton = (Button) findViewById(R.id.chgbutton);
        playButton = (Button) findViewById(R.id.playbutton);
        container1 = (LinearLayout) findViewById(R.id.overlay_container1);
        container2 = (LinearLayout) findViewById(R.id.overlay_container2);
        extend2Layout = (LinearLayout) findViewById(R.id.overlay_extend2);
        extend1Table = (TableLayout) findViewById(R.id.overlay_extend1);
        infoView = (TextView) findViewById(R.id.textView_info);

        saveButton = (Button) findViewById(R.id.button_save);
        clrButton = (Button) findViewById(R.id.button_clr);
        switchFnButton = (Button) findViewById(R.id.button_switchfn);
        timeButton = (Button) findViewById(R.id.button_time);
        upButton = (Button) findViewById(R.id.button_up);
        leftButton = (Button) findViewById(R.id.button_left);
        downButton = (Button) findViewById(R.id.button_down);
        rightButton = (Button) findViewById(R.id.button_right);

        chgButton.setOnTouchListener(this);
        playButton.setOnTouchListener(this);

        container1.setOnTouchListener(this);
        container2.setOnTouchListener(this);
        infoView.setOnTouchListener(this);
        saveButton.setOnTouchListener(this);
        clrButton.setOnTouchListener(this);
        switchFnButton.setOnTouchListener(this);
        timeButton.setOnTouchListener(this);
        upButton.setOnTouchListener(this);
        leftButton.setOnTouchListener(this);
        downButton.setOnTouchListener(this);
        rightButton.setOnTouchListener(this);

        // Mutated copies are cached, so later alpha and filter changes do not affect other views
        // that use the same resources.
        playButtonBackground = playButton.getBackground().mutate();
        chgButtonBackground = chgButton.getBackground().mutate();
        saveButtonBackground = saveButton.getBackground().mutate();

        playDescription = playButton.getContentDescription();
        chgPrependDesc = chgButton.getContentDescription();

        // The root background is mutated before resetAlpha, so the alpha applies to this view's
        // copy only.
        getBackground().mutate();
        resetAlpha();

        // Determine sizes.
        final LinearLayout.LayoutParams oldParams = (LinearLayout.LayoutParams) chgButton
                .getLayoutParams();
        // chgButton needs a fixed pixel width and height in the layout. A size such as
        // WRAP_CONTENT is a negative constant and would give negative scaled sizes.
        buttonWidth = oldParams.width;
        buttonHeight = oldParams.height;
        buttonMarginWidth = oldParams.leftMargin + oldParams.rightMargin;
        buttonMarginHeight = oldParams.topMargin + oldParams.bottomMargin;

        // The size is unscaled until setButtonSize calls applyTextSize.
        chgButtonSize = buttonHeight;
        chgBitmap = null;
    }

    /**
     * Returns the handler's result. False means the touch is not consumed, so the view's own
     * handling still runs.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (touchHandler != null)
            return touchHandler.onOverlayTouch(this, view, event);
        else
            return false;
    }

    public void setBaseVisibility(int state) {
        baseVisibility = state;
    }

    public void setButtonDesc(int resId) {
        // A negative resId clears the description, so refreshViews keeps whatever description the
        // button already has.
        playDescription = resId >= 0 ? getResources().getText(resId) : null;
    }

    public void setButtonDesc(CharSequence text) {
        playDescription = text;
    }

    public void setButtonDrawable(int resId) {
        // A resId of 0 or less leaves the play button with no background at the next refresh.
        playButtonBackground = resId > 0 ? getResources().getDrawable(resId).mutate() : null;
    }

    /**
     * Draws bmp into the square chgBitmap, rotated against the current rotation, shrunk to fit if
     * it is too large and centered, then wraps it as the chg background. The canvas is reused, so
     * any drawable made earlier from it shows the new image too. A null bmp removes the
     * background.
     */
    public void setChgButtonDrawable(final Bitmap bmp) {
        if (bmp != null) {
            if (chgBitmap == null) {
                chgBitmap = Bitmap.createBitmap(chgButtonSize,
                        chgButtonSize, Bitmap.Config.ARGB_8888);
            }
            chgBitmap.eraseColor(Color.TRANSPARENT);

            final Matrix m = new Matrix();

            int defWidth = bmp.getWidth();
            int defHeight = bmp.getHeight();

            // Rotations 1 and 3 swap width and height. The matrix moves the bitmap's center to the
            // origin, rotates it by the negated angle from AndroidUtils.rotationToDegrees, and
            // moves it to the center of the rotated box.
            if (rotation != 0) {
                // sideways rotations swap width and height
                if (rotation != 2) {
                    defWidth = bmp.getHeight();
                    defHeight = bmp.getWidth();
                }

                m.preTranslate(
                        defWidth / 2,
                        defHeight / 2);

                m.preRotate(-AndroidUtils.rotationToDegrees(rotation));
                m.preTranslate(-bmp.getWidth() / 2, -bmp.getHeight() / 2);
            }

            // Shrinks only, never enlarges, using the smaller ratio. With a side of 48 and a 96x64
            // bitmap, the ratios are 0.5 and 0.75, so the factor is 0.5 and the size becomes
            // 48x32.
            if (chgButtonSize < bmp.getWidth() || chgButtonSize < bmp.getHeight()) {
                // resize
                final float scaleFactor;
                final float widthRatio = chgButtonSize / (float) bmp.getWidth();
                final float heightRatio = chgButtonSize / (float) bmp.getHeight();
                if (widthRatio < heightRatio) {
                    scaleFactor = widthRatio;
                } else {
                    scaleFactor = heightRatio;
                }
                defWidth *= scaleFactor;
                defHeight *= scaleFactor;
                m.postScale(scaleFactor, scaleFactor);
            }

            // center
            m.postTranslate(
                    (chgButtonSize - defWidth) / 2,
                    (chgButtonSize - defHeight) / 2);
            // In the 96x64 example, centering gives the offset (0, 8). A 32x32 bitmap in a side of
            // 48 is not scaled and sits at (8, 8).
            final Canvas c = new Canvas(chgBitmap);
            c.drawBitmap(bmp, m, null);

            chgButtonBackground = new BitmapDrawable(chgBitmap);
        } else {
            chgButtonBackground = null;
        }
    }

    public void setChgButtonPrependDesc(final int resId) {
        // A negative resId clears the prefix, so the description becomes the button text alone.
        chgPrependDesc = (resId >= 0) ? getResources().getText(resId) : null;
    }

    public void setOLVisibility(int state) {
        // Only records the request, which refreshViews carries out.
        visibilityState = state;
    }

    public void setSubButtonDrawable(int resId) {
        // A resId of 0 or less leaves the save button with no background at the next refresh.
        saveButtonBackground = resId > 0 ? getResources().getDrawable(resId).mutate() : null;
    }

    public void setTransparency(int value) {
        // Stores the opacity as 255 minus the given value. The new alpha reaches all backgrounds
        // at the next refresh.
        alpha = 255 - value;
        needsAlpha = true;
    }

}
