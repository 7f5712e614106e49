/*
 * Edits a wait value typed in seconds, an operator mode shown on a cycling button, and an optional
 * filter with low and high limits and two toggles, and stores all of it in SharedPreferences.
 * onFinishInflate binds the child views, creates the WaitState holder and fills the preset
 * spinner, so load, save and the setters can only run after inflation. load copies preferences
 * into WaitState and, when preset 0 is selected, into the fields; save goes the other way. Picking
 * a preset rewrites only the filter fields, and every field is turned into milliseconds by
 * textToMs when it is read.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.math.BigDecimal;

public class EditWaitView extends LinearLayout
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Spinner presetSpinner = null;
    private Button pageButton = null;
    private EditText waitEdit = null;
    private EditText filterLowEdit = null;
    private EditText filterHighEdit = null;
    private CheckBox filterCheck = null;
    private CheckBox filterLowCheck = null;
    private CheckBox filterHighCheck = null;
    ToggleButton filterControlToggle = null;
    ToggleButton filterIntervalToggle = null;
    private TextView titleView = null;
    private TextView filterDescView = null;
    /**
     * Flag last read from "_usefilter"; save writes the filter checkbox state, not this field.
     */
    private boolean useFilter = false;
    /**
     * Operator index from 0 to 4, shown by refreshLabels as = + - * /; the default 4 shows "/".
     */
    private int mode = 4;
    /**
     * Set only by load; while it is null, save does nothing.
     */
    private SharedPreferences prefs = null;
    /**
     * When true, applyState leaves the two toggles alone and save stores the toggle values that
     * were loaded instead of what the user set.
     */
    private boolean keepToggles = false;
    /**
     * Prefix of every preference key, e.g. "wait_usefilter"; load replaces it with the given key,
     * or with "" when prefs is given but the key is null.
     */
    private String prefKey = "wait";
    /**
     * Holds the values last loaded or saved; created in onFinishInflate.
     */
    private WaitState waitState = null;

    public EditWaitView(Context context) {
        this(context, null);
    }

    public EditWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reads the field as seconds and returns whole milliseconds, truncating: "1.5" gives 1500 and
     * "0.0015" gives 1. An empty field gives 0 and a null field gives -1. Text that isn't a plain
     * decimal also gives 0.
     */
    private static int textToMs(EditText edit) {
        if (edit == null) {
            return -1;
        }
        int value = 0;
        if (edit.length() > 0) {
            try {
                BigDecimal bdec = new BigDecimal(edit.getText().toString());
                // Scaling by 1000 and then intValue drops any fraction of a millisecond, so
                // "2.9999" gives 2999 and "-0.5" gives -500.
                value = bdec.multiply(new BigDecimal(1000)).intValue();
            } catch (NumberFormatException e) {
                value = 0;
            }
        }
        return value;
    }

    /**
     * Writes milliseconds back as seconds through the double's decimal text: 1500 gives "1.5",
     * 2000 gives "2.0", and any negative value gives "0".
     */
    private static void msToText(EditText edit, int ms) {
        String value;
        if (ms < 0) {
            value = "0";
        } else {
            BigDecimal bdec = new BigDecimal((((double) ms) / 1000.0) + "");
            value = bdec.toString();
        }
        edit.setText(value);
    }

    /**
     * Runs after the toggle has already flipped; if that left both control and interval disabled,
     * the clicked toggle is checked again so at least one stays on. With the filter box unchecked
     * both report enabled, so only the labels refresh.
     */
    private void onToggleClicked(ToggleButton button) {
        if (isControlEnabled() || isIntervalEnabled()) {
            refreshLabels();
        } else {
            button.setChecked(true);
            refreshLabels();
        }
    }

    /**
     * Copies a WaitState into the filter fields, their checkboxes and, unless keepToggles is set,
     * the two toggles; the wait field and mode are copied only when keep is false. Each limit
     * field is enabled and focusable only while its checkbox is checked. A null state changes
     * nothing.
     */
    private void applyState(WaitState state, boolean keep) {
        if (state == null) {
            return;
        }

        if (keep == false) {
            msToText(waitEdit, state.waitMs);
            mode = state.mode2;
        }

        msToText(filterLowEdit, state.lowMs);
        msToText(filterHighEdit, state.highMs);

        filterLowCheck.setChecked(state.useLow);
        filterLowEdit.setEnabled(state.useLow);
        filterLowEdit.setFocusable(state.useLow);
        filterLowEdit.setFocusableInTouchMode(state.useLow);

        filterHighCheck.setChecked(state.useHigh);
        filterHighEdit.setEnabled(state.useHigh);
        filterHighEdit.setFocusable(state.useHigh);
        filterHighEdit.setFocusableInTouchMode(state.useHigh);

        if (keepToggles == false) {
            filterControlToggle.setChecked(state.useControl);
            filterIntervalToggle.setChecked(state.useRecord);
        }
        refreshLabels();
    }

    /**
     * The filter part of applyState with explicit values; it leaves the toggles, the labels and
     * WaitState untouched.
     */
    private void applyFilterValues(boolean low, boolean high, int lowMs, int highMs) {
        msToText(filterLowEdit, lowMs);
        msToText(filterHighEdit, highMs);

        filterLowCheck.setChecked(low);
        filterLowEdit.setEnabled(low);
        filterLowEdit.setFocusable(low);
        filterLowEdit.setFocusableInTouchMode(low);

        filterHighCheck.setChecked(high);
        filterHighEdit.setEnabled(high);
        filterHighEdit.setFocusable(high);
        filterHighEdit.setFocusableInTouchMode(high);
    }

    /**
     * Preset 0 restores the saved filter values while keeping the wait field and mode; presets 1
     * to 4 write fixed limits, e.g. preset 1 turns on only the low limit and shows "2.0" and
     * "10.0". Other positions do nothing.
     */
    private void applyPreset(int pos) {
        switch (pos) {
        case 0: // saved state
            applyState(waitState, true);
            break;
        case 1:
            applyFilterValues(true, false, 2000, 10000);
            break;
        case 2:
            applyFilterValues(true, true, 2000, 10000);
            break;
        case 3:
            applyFilterValues(false, true, 2000, 2000);
            break;
        case 4:
            applyFilterValues(false, false, 2000, 2000);
            break;
        }
    }

    /**
     * The array's order decides which applyPreset case each entry triggers; every later selection
     * is passed on by the spinner's current position.
     */
    private void setupPresetSpinner(int pos) {
        String[] array = getResources().getStringArray(R.array.array_list_waitpreset);
        if (array == null) {
            return;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, array);
        adapter.setDropDownViewResource(R.layout.spinneritem);
        presetSpinner.setAdapter(adapter);

        presetSpinner.setSelection(pos);
        presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                Spinner spinner = (Spinner) parent;
                int pos = spinner.getSelectedItemPosition();
                applyPreset(pos);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Advances the mode, wrapping from 4 back to 0. If TrackEditView.isValidOp rejects the current
     * wait value under the new mode, setWaitMode resets the field to 1000 ms, shown as "1.0".
     */
    private void cycleMode() {

        ++mode;
        if (mode > 4) {
            mode = 0;
        }
        int opValue = getMilliValue();
        if (TrackEditView.isValidOp(opValue, mode) == false) {
            opValue = 1000;
            setWaitMode(opValue, mode);
        }
        refreshLabels();
    }

    private int getHighMs() {
        return textToMs(filterHighEdit);
    }

    private int getLowMs() {
        return textToMs(filterLowEdit);
    }

    /**
     * Gives the low limit in ms only while both the filter box and the low box are checked;
     * otherwise intervalMs comes back unchanged, e.g. 500 stays 500.
     */
    protected int effectiveLowMs(int intervalMs) {
        int ms = intervalMs;
        if (filterCheck.isChecked() && filterLowCheck.isChecked()) {
            ms = textToMs(filterLowEdit);
        }
        return ms;
    }

    /**
     * Hides the multi panel and the filter panel but leaves the filter checkbox as it is, so
     * effectiveLowMs and effectiveHighMs can still apply the limits.
     */
    public void hideMultiPanel() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_multi);
        ll.setVisibility(View.GONE);

        setFilter(false);
    }

    /**
     * Replaces the mode, then writes intervalMs into the wait field, or 1000 ms if
     * TrackEditView.isValidOp rejects the pair; the text is selected so typing replaces it.
     */
    public void setWaitMode(int intervalMs, int newMode) {
        mode = newMode;

        if (TrackEditView.isValidOp(intervalMs, mode) == false) {
            msToText(waitEdit, 1000);
        } else {
            msToText(waitEdit, intervalMs);
        }
        refreshLabels();
        waitEdit.selectAll();
    }

    /**
     * A non-null key becomes the prefix even when prefs is null. WaitState is loaded before
     * applyState reads it, and the fields are filled only under preset 0, so any other selected
     * preset keeps its values on screen.
     */
    public void load(SharedPreferences prefs, String key, boolean keepToggles) {
        if (key != null) {
            prefKey = key;
        }
        if (prefs == null) {
            return;
        }
        this.prefs = prefs;
        this.keepToggles = keepToggles;
        if (key == null) {
            prefKey = "";
        }
        useFilter = prefs.getBoolean(prefKey + "_usefilter", useFilter);
        waitState.load(prefs, key);

        if (presetSpinner.getSelectedItemPosition() == 0) {
            applyState(waitState, false);
        }
        // setChecked fires onCheckedChanged only when the state actually changes, so setFilter is
        // also called directly to show or hide the panel either way.
        filterCheck.setChecked(useFilter);
        setFilter(useFilter);
    }

    /**
     * Hides both toggles and their description but still sets their checked state, which
     * isControlEnabled and isIntervalEnabled go on reading.
     */
    public void setControlChecks(boolean targetEnabled, boolean safeEnabled) {
        filterControlToggle.setVisibility(View.GONE);
        filterIntervalToggle.setVisibility(View.GONE);
        filterDescView.setVisibility(View.GONE);
        filterControlToggle.setChecked(targetEnabled);
        filterIntervalToggle.setChecked(safeEnabled);
    }

    /**
     * Mirror of effectiveLowMs for the high limit.
     */
    protected int effectiveHighMs(int intervalMs) {
        int ms = intervalMs;
        if (filterCheck.isChecked() && filterHighCheck.isChecked()) {
            ms = textToMs(filterHighEdit);
        }
        return ms;
    }

    /**
     * Filter fields go into WaitState only under preset 0, so a fixed preset's limits are never
     * stored and the earlier saved limits stay. The values are written in two separate synchronous
     * commits.
     */
    public void save() {
        if ((prefs == null) || (waitState == null)) {
            return;
        }
        if (presetSpinner.getSelectedItemPosition() == 0) {
            waitState.applyFilterValues(filterLowCheck.isChecked(), filterHighCheck.isChecked(),
                    getLowMs(), getHighMs());
        }
        waitState.setControlChecks(keepToggles ? waitState.useControl : filterControlToggle.isChecked(),
                keepToggles ? waitState.useRecord : filterIntervalToggle.isChecked());
        waitState.mode2 = mode;
        waitState.waitMs = getMilliValue();

        waitState.save(prefs, prefKey);
        prefs.edit().putBoolean(prefKey + "_usefilter", filterCheck.isChecked()).commit();
    }

    /**
     * With the filter box unchecked, this and isIntervalEnabled both return true, so refreshLabels
     * shows the description for both.
     */
    protected boolean isControlEnabled() {
        if (filterCheck.isChecked()) {
            return filterControlToggle.isChecked();
        }
        return true;
    }

    protected boolean isIntervalEnabled() {
        if (filterCheck.isChecked()) {
            return filterIntervalToggle.isChecked();
        }
        return true;
    }

    /**
     * A mode outside 0 to 4 leaves the button text unchanged; the description follows the toggles
     * only while the filter box is checked.
     */
    public void refreshLabels() {
        switch (mode) {
        case 0:
            pageButton.setText("=");
            break;
        case 1:
            pageButton.setText("+");
            break;
        case 2:
            pageButton.setText("-");
            break;
        case 3:
            pageButton.setText("*");
            break;
        case 4:
            pageButton.setText("/");
            break;
        }

        if (isControlEnabled() && isIntervalEnabled()) {
            filterDescView.setText(R.string.s_edit_filterbothdesc);
        } else if (isControlEnabled()) {
            filterDescView.setText(R.string.s_edit_filtercontroldesc);
        } else if (isIntervalEnabled()) {
            filterDescView.setText(R.string.s_edit_filterintervaldesc);
        } else {
            filterDescView.setText("");
        }
    }

    protected int getMilliValue() {
        return textToMs(waitEdit);
    }

    protected int getMode() {
        return mode;
    }

    /**
     * The low and high limit fields follow their checkboxes as they change; the filter checkbox
     * shows or hides the filter panel.
     */
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (button == filterCheck) {
            setFilter(checked);
        } else if (button == filterLowCheck) {
            filterLowEdit.setEnabled(checked);
            filterLowEdit.setFocusable(checked);
            filterLowEdit.setFocusableInTouchMode(checked);
        } else if (button == filterHighCheck) {
            filterHighEdit.setEnabled(checked);
            filterHighEdit.setFocusable(checked);
            filterHighEdit.setFocusableInTouchMode(checked);
        }
    }

    /**
     * The toggles have already changed state by the time this runs.
     */
    public void onClick(View v) {
        if (v == pageButton) {
            cycleMode();
            return;
        }
        if ((v == filterIntervalToggle) || (v == filterControlToggle)) {
            onToggleClicked((ToggleButton) v);
            return;
        }
    }

    /**
     * Views are found before listeners are attached, and waitState has to exist before
     * setupPresetSpinner because preset 0 reads it through applyState.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        waitEdit = (EditText) findViewById(R.id.editText_wait);

        pageButton = (Button) findViewById(R.id.button_page);
        pageButton.setOnClickListener(this);

        presetSpinner = (Spinner) findViewById(R.id.spinner);
        filterLowEdit = (EditText) findViewById(R.id.editText_filterlow);
        filterHighEdit = (EditText) findViewById(R.id.editText_filterhigh);
        filterCheck = (CheckBox) findViewById(R.id.checkBox_filter);
        filterLowCheck = (CheckBox) findViewById(R.id.checkBox_filterlow);
        filterHighCheck = (CheckBox) findViewById(R.id.checkBox_filterhigh);
        filterControlToggle = (ToggleButton) findViewById(R.id.toggleButton_filtercontrol);
        filterIntervalToggle = (ToggleButton) findViewById(R.id.toggleButton_filterinterval);

        titleView = (TextView) findViewById(R.id.tv_title);
        filterDescView = (TextView) findViewById(R.id.tv_filterdesc);

        filterCheck.setOnCheckedChangeListener(this);
        filterLowCheck.setOnCheckedChangeListener(this);
        filterHighCheck.setOnCheckedChangeListener(this);
        filterControlToggle.setOnClickListener(this);
        filterIntervalToggle.setOnClickListener(this);

        waitState = new WaitState();
        setupPresetSpinner(0);

        refreshLabels();
    }

    /**
     * Changes visibility only; the filter checkbox and the stored flag are left as they are.
     */
    public void setFilter(boolean filter) {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_filter);
        ll.setVisibility(filter ? View.VISIBLE : View.GONE);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        waitEdit.setOnEditorActionListener(listener);
    }

    /**
     * Ignored when the layout has no title view.
     */
    public void setTitle(int resid) {
        if (titleView != null) {
            titleView.setText(resid);
        }
    }

    /**
     * Defaults used when a key is absent: both limits on, both toggles on, mode 4, wait 2000 ms,
     * low 2000 ms and high 10000 ms.
     */
    private class WaitState {
        boolean useLow = true;
        boolean useHigh = true;
        boolean useControl = true;
        boolean useRecord = true;
        int mode2 = 4;
        int waitMs = 2000;
        int lowMs = 2000;
        int highMs = 10000;

        WaitState() {
        }

        /**
         * Each value is read from "<keyname>_<suffix>", e.g. "wait_low"; a null keyname leaves
         * only the underscore and suffix.
         */
        void load(SharedPreferences prefs, String keyname) {
            if (prefs == null) {
                return;
            }
            if (keyname == null) {
                keyname = "";
            }
            useLow = prefs.getBoolean(keyname + "_uselow", useLow);
            useHigh = prefs.getBoolean(keyname + "_usehigh", useHigh);
            useControl = prefs.getBoolean(keyname + "_usecontrol", useControl);
            useRecord = prefs.getBoolean(keyname + "_userecord", useRecord);
            mode2 = prefs.getInt(keyname + "_mode", mode2);
            waitMs = prefs.getInt(keyname + "_waitms", waitMs);
            lowMs = prefs.getInt(keyname + "_low", lowMs);
            highMs = prefs.getInt(keyname + "_high", highMs);
        }

        void setControlChecks(boolean targetEnabled, boolean safeEnabled) {
            useControl = targetEnabled;
            useRecord = safeEnabled;
        }

        void applyFilterValues(boolean low, boolean high, int lowMs, int highMs) {
            useLow = low;
            useHigh = high;
            this.lowMs = lowMs;
            this.highMs = highMs;
        }

        /**
         * Writes all eight values in one commit, under the same keys that load reads.
         */
        void save(SharedPreferences prefs, String keyname) {
            if (prefs == null) {
                return;
            }
            if (keyname == null) {
                keyname = "";
            }
            prefs.edit()
                    .putBoolean(keyname + "_uselow", useLow)
                    .putBoolean(keyname + "_usehigh", useHigh)
                    .putBoolean(keyname + "_usecontrol", useControl)
                    .putBoolean(keyname + "_userecord", useRecord)
                    .putInt(keyname + "_mode", mode2)
                    .putInt(keyname + "_waitms", waitMs)
                    .putInt(keyname + "_low", lowMs)
                    .putInt(keyname + "_high", highMs)
                    .commit();
        }
    }
}
