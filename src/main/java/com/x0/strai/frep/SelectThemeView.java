/*
 * Lets the user step through seven app themes and a colour hue, previewing each on sample layouts
 * and buttons before anything is applied. onFinishInflate looks up the child views and registers
 * this view as their listener, so it must run before setThemeAndHue, selectTheme or setColorHue,
 * all of which dereference those views. The arrow buttons call selectTheme, the seek bar calls
 * setColorHue, and both restyle the previews and compare the current choice with the saved one to
 * pick the info message. The saved values come from setThemeAndHue, and applyTheme puts the saved
 * theme on another context.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

// widget to select app's theme.
public class SelectThemeView extends LinearLayout
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Indexed by theme number, so the order must match the cases in resolveThemeResource (0 is the
     * default theme, 6 is the second keytrigger theme).
     */
    private static final int themeNames[] = new int[]{
            R.string.s_theme_default,
            R.string.s_theme_greyblack,
            R.string.s_theme_blackgrey,
            R.string.s_theme_allgrey,
            R.string.s_theme_allblack,
            R.string.s_theme_keytrigger,
            R.string.s_theme_keytrigger2,
    };
    // attributes used by theme previews
    private static final int themeAttrs[] = new int[]{
            R.attr.background_llmain,
            R.attr.background_llsub,
            R.attr.background_llmanual,
            R.attr.background_mainrec,
            R.attr.background_mainseq,
            R.attr.background_backrec,
            R.attr.textcolor_recplay,
            R.attr.textcolor_main,
            R.attr.textcolor_sub,
            R.attr.textcolor_manual,
    };

    // views
    Button leftButton = null, rightButton = null;
    SeekBar hueSeekBar = null;
    /**
     * Shared hue filter, rebuilt by setColorHue and reapplied by selectTheme after it replaces
     * backgrounds, because new background drawables do not carry the old filter.
     */
    ColorFilter hueFilter = null;
    LinearLayout previewMain, previewSub, previewBack, previewSkip;
    Button mainButton1, mainButton2, subButton1, subButton2;
    Button backButton1, backButton2, skipButton1, skipButton2;
    TextView titleView, infoView, colorView;
    Context context = null;

    // set theme
    int savedThemeNumber = 0;
    int savedThemeResId = R.style.BaseTheme;
    int themeNumber = 0;
    int themeResId = R.style.BaseTheme;

    // set hue
    int savedThemeHue = 0;
    int themeColorHue = 0;

    public SelectThemeView(Context ctx) {
        this(ctx, null);
    }

    public SelectThemeView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        this.context = ctx;
    }

    // hue filter
    private static void applyColorFilter(final View v, final ColorFilter filter) {
        // Views or backgrounds that are missing are skipped, and a null filter clears any existing
        // tint.
        if (v == null) return;
        Drawable drawable = v.getBackground();
        if (drawable == null) return;
        if (filter == null) drawable.clearColorFilter();
        else drawable.setColorFilter(filter);
    }
    private void applyHueProgress(SeekBar s) {
        if (s == hueSeekBar) {
            // Maps seek bar progress to degrees in steps of 15, centred on progress 12: progress 0
            // gives -180, 12 gives 0 and 16 gives 60.
            int hue = (s.getProgress() - 12) * 15;
            setColorHue(hue);
        }
    }

    // theme resource
    public static int resolveThemeResource(int themeNumber, int defaultResId) {
        // Numbers outside 0 to 6 return the caller's default, so passing the current resource id
        // as the default keeps it unchanged.
        switch (themeNumber) {
            case 0: return R.style.BaseTheme;
            case 1: return R.style.ThemeFlat;
            case 2: return R.style.ThemeReverse;
            case 3: return R.style.ThemeAllGrey;
            case 4: return R.style.ThemeAllBlack;
            case 5: return R.style.ThemeKeytrigger;
            case 6: return R.style.ThemeKeytrigger2;
            default:
                return defaultResId;
        }
    }

    /**
     * Records the saved state first so that selectTheme and setColorHue compare against it and
     * show the normal hint. The progress is the inverse of applyHueProgress with truncating
     * division: a hue of 50 gives progress 15. Setting the progress can fire onProgressChanged
     * with hue 45, so the final setColorHue call restores the exact value of 50.
     */
    public void setThemeAndHue(int themeNumber, int themeHue) {
        savedThemeNumber = themeNumber;
        savedThemeResId
                = resolveThemeResource(savedThemeNumber, savedThemeResId);
        selectTheme(themeNumber);

        savedThemeHue = themeHue;
        hueSeekBar.setProgress((themeHue / 15) + 12);
        hueSeekBar.setSecondaryProgress((themeHue / 15) + 12);
        setColorHue(themeHue);
    }

    /**
     * Applies the saved theme, not the one shown in the preview.
     */
    public void applyTheme(Context context) {
        context.setTheme(savedThemeResId);
    }

    public boolean selectTheme(int num) {
        // Rejects anything outside the seven themes before themeNames is indexed.
        if (num < 0 || num > 6) return false;
        themeNumber = num;
        themeResId = resolveThemeResource(themeNumber, themeResId);

        // select new theme
        getContext().setTheme(themeResId);
        TypedArray a = getContext().obtainStyledAttributes(
                themeResId, themeAttrs);

        // change preview
        previewMain.setBackgroundResource(a.getResourceId(0,
                R.drawable.sel_grey_round));
        previewSub.setBackgroundResource(a.getResourceId(1,
                R.drawable.sel_grey_edge));
        previewBack.setBackgroundResource(a.getResourceId(0,
                R.drawable.sel_grey_round));
        previewSkip.setBackgroundResource(a.getResourceId(2,
                R.drawable.sel_flatblack_round));

        // button background
        mainButton1.setBackgroundResource(a.getResourceId(3,
                R.drawable.sel_grey_round));
        mainButton1.setTextColor(a.getColor(7, 0xFF222222));
        mainButton2.setTextColor(a.getColor(6, 0xFF222222));
        subButton1.setBackgroundResource(a.getResourceId(4,
                R.drawable.sel_green_round));
        subButton1.setTextColor(a.getColor(8, 0xFF222222));
        subButton2.setTextColor(a.getColor(6, 0xFF222222));
        backButton1.setBackgroundResource(a.getResourceId(5,
                R.drawable.sel_grey_round_rev));
        backButton1.setTextColor(a.getColor(7, 0xFF222222));
        backButton2.setTextColor(a.getColor(6, 0xFF222222));

        // skip buttons only get a text color
        skipButton1.setTextColor(a.getColor(9, 0xFFFFFFFF));
        skipButton2.setTextColor(a.getColor(9, 0xFFFFFFFF));

        // The styled attributes must be recycled once all values have been read.
        a.recycle();

        // color filter
        applyColorFilter(mainButton1, hueFilter);
        applyColorFilter(subButton1, hueFilter);
        applyColorFilter(backButton1, hueFilter);
        applyColorFilter(previewMain, hueFilter);
        applyColorFilter(previewSub, hueFilter);
        applyColorFilter(previewBack, hueFilter);
        applyColorFilter(previewSkip, hueFilter);

        // information text
        if ((themeNumber == savedThemeNumber)
                && (themeColorHue == savedThemeHue)) {
            infoView.setText(R.string.s_dialog_selectbytaptriangle);
            infoView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            infoView.setTextColor(colorView.getTextColors());
        } else {
            infoView.setText(R.string.s_dialog_restarttoapplytheme);
            infoView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            infoView.setTextColor(0xFFFFFFFF);
        }
        titleView.setText(themeNames[themeNumber]);
        colorView.setText(getResources().getString(R.string.s_dialog_colorhue,
                themeColorHue));

        // Requests a redraw so the changed backgrounds and colours are shown.
        invalidate();
        return true;
    }

    // public methods.
    public int getThemeColorHue() {
        return themeColorHue;
    }
    public int getThemeNumber() {
        return themeNumber;
    }
    public int getThemeResourceId() {
        // Unlike selectTheme, this always falls back to the base theme rather than the last
        // resolved resource.
        return resolveThemeResource(themeNumber, R.style.BaseTheme);
    }

    // listeners for buttons
    @Override
    public void onClick(final View v) {
        // Both arrows wrap around: left from theme 0 goes to 6 and right from 6 goes to 0.
        if (v == leftButton) {
            if (themeNumber <= 0) {
                selectTheme(6);
            } else {
                selectTheme(themeNumber - 1);
            }
        } else if (v == rightButton) {
            if (themeNumber >= 6) {
                selectTheme(0);
            } else {
                selectTheme(themeNumber + 1);
            }
        }
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // controls
        leftButton = (Button)findViewById(R.id.button_left);
        rightButton = (Button)findViewById(R.id.button_right);
        hueSeekBar = (SeekBar)findViewById(R.id.seekBar);

        // set listener for controls
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        hueSeekBar.setOnSeekBarChangeListener(this);

        // theme preview views
        previewMain = (LinearLayout)findViewById(R.id.ll_prevmain);
        previewSub = (LinearLayout)findViewById(R.id.ll_prevsub);
        previewBack = (LinearLayout)findViewById(R.id.ll_prevback);
        previewSkip = (LinearLayout)findViewById(R.id.ll_prevskip);
        mainButton1 = (Button)findViewById(R.id.button_prevmain1);
        mainButton2 = (Button)findViewById(R.id.button_prevmain2);
        subButton1 = (Button)findViewById(R.id.button_prevsub1);
        subButton2 = (Button)findViewById(R.id.button_prevsub2);
        backButton1 = (Button)findViewById(R.id.button_prevback1);
        backButton2 = (Button)findViewById(R.id.button_prevback2);
        skipButton1 = (Button)findViewById(R.id.button_prevskip1);
        skipButton2 = (Button)findViewById(R.id.button_prevskip2);

        // informations
        titleView = (TextView)findViewById(R.id.textView_title);
        infoView = (TextView)findViewById(R.id.textView_info);
        colorView = (TextView)findViewById(R.id.textView_color);

    }

    // listeners for seekbars
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates the hue on every progress change, including changes made by code as well as by
        // the user.
        applyHueProgress(seekBar);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Applies the hue again when the user lets go of the thumb.
        applyHueProgress(seekBar);
    }

    public void setColorHue(int hue) {
        // Only stores the number and restyles the previews; the saved hue changes only through
        // setThemeAndHue.
        themeColorHue = hue;
        if (hue == 0) {
            hueFilter = null;
        }
        // Builds the filter from HueMatrix for this angle; the result is shared by all the preview
        // views below.
        hueFilter = HueMatrix.hueFilter(hue);

        // Only the first button of each preview group and the four preview layouts are tinted; the
        // second buttons and the skip buttons keep their theme text colours.
        applyColorFilter(mainButton1, hueFilter);
        applyColorFilter(subButton1, hueFilter);
        applyColorFilter(backButton1, hueFilter);
        applyColorFilter(previewMain, hueFilter);
        applyColorFilter(previewSub, hueFilter);
        applyColorFilter(previewBack, hueFilter);
        applyColorFilter(previewSkip, hueFilter);

        // information text
        colorView.setText(getResources().getString(R.string.s_dialog_colorhue,
                themeColorHue));
        if ((themeNumber == savedThemeNumber)
                && (themeColorHue == savedThemeHue)) {
            infoView.setText(R.string.s_dialog_selectbytaptriangle);
            infoView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            infoView.setTextColor(colorView.getTextColors());
        } else {
            infoView.setText(R.string.s_dialog_restarttoapplytheme);
            infoView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            infoView.setTextColor(0xFFFFFFFF);
        }
        invalidate();
    }
}
