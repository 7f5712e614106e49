/*
 * An editor view for one touch step, with a start point, an optional destination and up to 8
 * intermediate "x,y" points. onFinishInflate looks up the fields, fills the mode spinner and reads
 * the saved calibration state. bind builds the variable menus, and refresh loads the fields, the
 * point rows and the mode from the control's content, its "coords:" param and its flag. save
 * writes all of these back. The coordinates list and the point rows in intermediatesLayout are
 * kept at matching indexes, with the add footer left as the layout's last child. coordinates is
 * first created in loadCoordinateViews, so refresh must run with a control before isFull,
 * addIntermediate, removeIntermediate or save.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Acts as its own listener for clicks, menu picks, focus loss, spinner selection and the
 * last-point checkbox.
 */
public class EditFuncUnitTouchView extends FunctionUnitView implements View.OnClickListener, MenuHelper.MenuSelectListener,
        View.OnFocusChangeListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    private EditText xText = null;
    private EditText yText = null;
    /**
     * Shown only for spinner positions 3 and 4.
     */
    private LinearLayout dstPosLayout = null;
    /**
     * Shown only for position 4; holds one EditCoordinateView per point, followed by the add
     * footer as the last child.
     */
    private LinearLayout intermediatesLayout = null;
    /**
     * Appends a point when clicked; hidden while the list holds 8 points.
     */
    private TextView addEditFooter = null;

    /**
     * The destination fields; they also carry the right and bottom values of bounds.
     */
    private EditText dxText = null;
    private EditText dyText = null;
    /**
     * Mirrors flag bit 0x100 of the control.
     */
    private CheckBox useLastPoint = null;
    /**
     * Start x and y as they were at the previous checkbox toggle, used to undo or redo offsets;
     * refresh resets both to 0, and each is null when its field did not hold a type 1 value at
     * that toggle.
     */
    private Integer lastDx = 0;
    private Integer lastDy = 0;

    private Spinner modeSpinner;

    private Button variableButton;
    /**
     * Both menus start with an entry whose id is 65537: reset here, insert-intermediate in
     * intermediateMenus.
     */
    private ArrayList<MenuHelper.MenuEntry> variableMenus;
    private ArrayList<MenuHelper.MenuEntry> intermediateMenus;
    private String[] pointModes;  // Spinner items

    /**
     * Read in onFinishInflate; it drives the toasts in onItemSelected and the minimum timeout in
     * save.
     */
    private boolean calibrated;  // whether a touch calibration is saved

    private ToastHelper toastHelper = null;
    /**
     * Set by loadXYFields; save writes into it, so it must have been loaded first.
     */
    private Instruction.Bounds bounds = null;
    /**
     * Holds at most 8 "x,y" strings after each add, in the same order as the rows.
     */
    private ArrayList<String> coordinates = null;

    public EditFuncUnitTouchView(Context context) {
        this(context, null);
    }

    public EditFuncUnitTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The id comes from c.from and the style from c.to. The position comes from c.content as "x,y". If
     * the first part fails to parse, both stay 0, and with fewer than two parts both are 0.
     */
    static Instruction.Bounds boundsFromControl(ControlDb.Control c) {
        if (c == null) return null;

        final int id, px, py, style;
        id = c.from;
        style = c.to;
        int x = 0, y = 0;
        if (c.content != null && c.content.length() > 0) {
            String[] ss = c.content.split(",");
            // A single value such as "5" is never parsed, so both x and y stay 0.
            if (ss.length > 1) {
                // the second value is only read when the first one parses
                try {
                    x = Integer.valueOf(ss[0]);
                    try {
                        y = Integer.valueOf(ss[1]);
                    } catch (NumberFormatException e) {
                        y = 0;
                    }
                } catch (NumberFormatException e) {
                    x = 0;
                }
            }
        }
        px = x;
        py = y;

        // The id and style fill the first two arguments and the position the last two: from 7, to
        // 2 and content "120,340" give ("7", "2", "120", "340").
        return new Instruction.Bounds(String.valueOf(id), String.valueOf(style),
                String.valueOf(px), String.valueOf(py));
    }

    /**
     * Type 1 values are cut to an int ("12.7" gives "12"). Type 4 values are kept unchanged. Other
     * values are sanitized and kept only if the result is type 4. Everything else, including null,
     * becomes "0".
     */
    private static String normalizeValue(CharSequence s) {
        if (s != null) {
            String s1 = s.toString();
            int type = Instruction.typeOf(s1);
            if (type == 1) {
                return String.valueOf((int)Instruction.toDouble(s1));
            } else if (type != 4) {
                String s2 = RuleEngine.sanitizeName(s.toString(), true);
                if (Instruction.typeOf(s2) == 4) return s2;
            } else {
                return s1;
            }
        }
        return "0";
    }

    /**
     * Returns null unless s is type 1 and the Integer needed for the chosen direction is non-null.
     * Reversed subtracts last, so 150 with last 100 gives "50". Otherwise apply is added, so 50
     * with apply 100 gives "150".
     */
    private static String adjustOffset(boolean reversed, CharSequence s, Integer last, Integer apply) {
        if (s != null && s.length() != 0) {
            String s1 = s.toString();
            int type = Instruction.typeOf(s1);
            if (type != 1) return null;
            int d = Instruction.toInt(s1);
            if (reversed && last != null) {
                return String.valueOf(d - last);
            } else if (!reversed && apply != null) {
                return String.valueOf(apply + d);
            }
        }
        return null;
    }

    /**
     * Positions 0 to 2 hide the destination and send focus from y to the wait field. Positions 3
     * and 4 show the destination and send focus to dx. The point rows appear only at position 4.
     */
    private void updateModeViews(int pos) {
        boolean isCoordView;
        switch (pos) {
            case 0:
            case 1:
            case 2:
                dstPosLayout.setVisibility(View.GONE);
                // setNextFocusForwardId exists only from API 11 on.
                if (Build.VERSION.SDK_INT >= 11) yText.setNextFocusForwardId(R.id.editText_wait);
                yText.setNextFocusDownId(R.id.editText_wait);
                isCoordView = false;
                break;
            case 3:
            case 4:
                dstPosLayout.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 11) yText.setNextFocusForwardId(R.id.editText_dx);
                yText.setNextFocusDownId(R.id.editText_dx);
                isCoordView = (pos == 4);
                break;
            default:
                isCoordView = false;
        }
        intermediatesLayout.setVisibility(isCoordView ? View.VISIBLE : View.GONE);
    }

    private ToastHelper getToastHelper() {
        if (toastHelper == null) toastHelper = new ToastHelper(getContext(), getHandler());
        return toastHelper;
    }

    /**
     * Rebuilds the point rows from the control's "coords:" param.
     */
    private void loadCoordinateViews() {
        if (control == null) return;
        if (coordinates == null) coordinates = new ArrayList<String>(8);
        RuleEngine.parseRectList(control.getParam("coords:"), coordinates);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child;

        // Removes every child except the last one, so the footer survives the rebuild.
        if (intermediatesLayout.getChildCount() > 1) {
            intermediatesLayout.removeViews(0, intermediatesLayout.getChildCount() - 1);
        }
        if (isFull()) {
            addEditFooter.setVisibility(View.GONE);
        } else {
            addEditFooter.setVisibility(View.VISIBLE);
        }
        int counter = 0;
        for (Iterator<String> itor = coordinates.iterator(); itor.hasNext(); ) {
            String coordinate = itor.next();
            // Null entries are dropped from the list so that each list index matches its row
            // index.
            if (coordinate == null) { itor.remove(); continue; }
            child = (EditCoordinateView)inflater.inflate(R.layout.coordinate,
                    intermediatesLayout, false);
            ((EditCoordinateView)child).setParentView(this);
            ((EditCoordinateView)child).setCoordinate(coordinate);
            intermediatesLayout.addView(child, counter);
            counter++;
            // No more than 8 rows are ever created.
            if (counter >= 8) break;
        }
    }

    private void loadXYFields() {
        if (control == null) return;
        // The rect string from control.content is tried first, then the from/to/content form, and
        // finally all zeros, so bounds is never null afterwards.
        bounds = Instruction.parseRect(control.content);
        if (bounds == null) bounds = boundsFromControl(control);
        if (bounds == null) bounds = new Instruction.Bounds("0", "0", "0", "0");
        xText.setText(bounds.left);
        yText.setText(bounds.top);
        dxText.setText(bounds.right);
        dyText.setText(bounds.bottom);
    }

    /**
     * Rebuilds coordinates from the rows in layout order. Non-row children such as the footer are
     * skipped, and so are rows whose text has no comma.
     */
    private void collectCoordinates() {
        coordinates.clear();
        int nc = intermediatesLayout.getChildCount();
        for (int i = 0; i < nc; i++) {
            View child = intermediatesLayout.getChildAt(i);
            if (child == null || !(child instanceof EditCoordinateView)) continue;
            EditCoordinateView view = (EditCoordinateView)child;
            String coordinate = view.getCoordinate();
            if (coordinate != null && coordinate.indexOf(',') >= 0) {
                coordinates.add(coordinate);
            }
        }
    }

    /**
     * Two type 1 values give their integer midpoint, so "100" and "201" give "150". If only a is
     * type 1, a non-empty b wins over a. If a is not type 1, a non-empty a is returned, then a
     * non-empty b, then "0".
     */
    String pickCoordinate(CharSequence a, CharSequence b) {
        String a1 = null, a2 = null;
        if (a != null) a1 = a.toString();
        if (b != null) a2 = b.toString();
        if (Instruction.typeOf(a1) == 1) {
            if (Instruction.typeOf(a2) == 1) {
                return String.valueOf((Instruction.toInt(a1) + Instruction.toInt(a2)) / 2);
            } else if (a2 != null && a2.length() > 0) {
                return a2;
            } else {
                return a1;
            }
        } else {
            if (a1 != null && a1.length() > 0) {
                return a1;
            } else if (a2 != null && a2.length() > 0) {
                return a2;
            } else {
                return "0";
            }
        }
    }

    @Override
    public void refresh() {
        if (control != null) {
            // Zeroed so that the first checkbox toggle after loading offsets against 0.
            lastDy = lastDx = 0;
            useLastPoint.setChecked(control.hasFlag(256));
            loadXYFields();
            loadCoordinateViews();
            // The inverse of the mapping in save: flag values 2, 3, 4 and 8 select positions 1 to
            // 4, and any other low byte selects 0.
            switch (control.flag & 0xFF) {
                case 2:
                    modeSpinner.setSelection(1); break;
                case 3:
                    modeSpinner.setSelection(2); break;
                case 4:
                    modeSpinner.setSelection(3); break;
                case 8:
                    modeSpinner.setSelection(4); break;
                default:
                    modeSpinner.setSelection(0); break;
            }
        }
        super.refresh();
    }

    /**
     * With a target, the new point goes right before the target and is placed between the previous
     * row, or the start fields when the target is the first row, and the target. With null, it
     * goes before the footer and is placed between the last row, or the start fields, and the
     * destination fields.
     */
    void addIntermediate(EditCoordinateView target) {
        if (isFull()) {
            getToastHelper().show(0, R.string.toast_reachmaxintermediates);
            return;
        }

        int pos = -1;
        EditCoordinateView prevView = null;
        CharSequence dx, dy, x, y;
        if (target != null) {
            pos = intermediatesLayout.indexOfChild(target);
            if (pos > 0) {
                View child = intermediatesLayout.getChildAt(pos - 1);
                if (child instanceof EditCoordinateView) prevView = (EditCoordinateView)child;
            }
            dx = target.getCurrentX();
            dy = target.getCurrentY();
        } else {
            pos = -1;
            dx = dxText.getText();
            dy = dyText.getText();
            View child = null;
            // More than one child means at least one row besides the footer.
            if (intermediatesLayout.getChildCount() > 1) {
                child = intermediatesLayout.getChildAt(intermediatesLayout.getChildCount() - 1);
                // The footer is a TextView, so the row before it is used instead.
                if (child instanceof TextView) {
                    // skip the add footer
                    child = intermediatesLayout.getChildAt(intermediatesLayout.getChildCount() - 2);
                }
                if (child instanceof EditCoordinateView) prevView = (EditCoordinateView)child;
            }
        }
        if (prevView == null) {
            x = xText.getText();
            y = yText.getText();
        } else {
            x = prevView.getCurrentX();
            y = prevView.getCurrentY();
        }
        // Each axis takes the midpoint when both ends are type 1, for example start x 100 and
        // destination x 300 give 200.
        String newX = pickCoordinate(x, dx);
        String newY = pickCoordinate(y, dy);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        EditCoordinateView added = (EditCoordinateView)inflater.inflate(R.layout.coordinate,
                intermediatesLayout, false);
        added.setParentView(this);
        added.setXY(newX, newY);
        // Inserting at the same index as the row keeps the list and the layout aligned.
        ArrayList<String> target2 = coordinates;
        String coordinate = added.getCoordinate();
        if (pos >= 0) {
            target2.add(pos, coordinate);
        } else {
            target2.add(coordinate);
        }
        if (isFull()) {
            addEditFooter.setVisibility(View.GONE);
        }

        if (pos >= 0) {
            intermediatesLayout.addView(added, pos);
        } else {
            // Index childCount - 1 puts the new row before the footer.
            if (intermediatesLayout.getChildCount() > 0) {
                intermediatesLayout.addView(added, intermediatesLayout.getChildCount() - 1);
            } else {
                intermediatesLayout.addView(added);
            }
        }
    }

    @Override
    public void bind(Route v, Drawable clipIcon, String caption, ArrayList<Route> usedFuncUnits,
            HashSet<String> usedVariables, boolean isFuncUnitEditable) {
        // The menus below are built from the used variables that super.bind has stored.
        super.bind(v, clipIcon, caption, usedFuncUnits, usedVariables, isFuncUnitEditable);
        if (getUsedVariables() != null && getUsedVariables().size() > 0) {
            variableMenus = MenuHelper.toItemsFromCollection(getUsedVariables(), 1, true);
            if (variableMenus != null) {
                variableMenus.add(0, new MenuHelper.MenuEntry(getResources().getText(R.string.s_menu_resetvar),
                        65537));
            }
            intermediateMenus = MenuHelper.toItemsFromCollection(getUsedVariables(), 1, true);
            if (intermediateMenus != null) {
                intermediateMenus.add(0, new MenuHelper.MenuEntry(getResources().getText(R.string.s_menu_insertintermediate),
                        65537));
            }
            // Asks each existing row to refresh its views after the menus are rebuilt.
            refreshIntermediates();
        } else {
            // With no variables the menus keep their earlier values and the button text is
            // cleared.
            variableButton.setText("");
        }
    }

    @Override
    public boolean onMenuItemSelected(View anchorView, int id, CharSequence text, boolean checked) {
        // Picking variable "p" fills x and y with "p.x" and "p.y", or at positions 3 and 4 fills
        // all four fields with "p.left", "p.top", "p.right" and "p.bottom".
        if (anchorView == variableButton) {
            if (id != 65537) {
                if (text != null && text.length() > 0) {
                    int pos = modeSpinner.getSelectedItemPosition();
                    switch (pos) {
                    case 3:
                    case 4:
                        xText.setText(text + ".left");
                        yText.setText(text + ".top");
                        dxText.setText(text + ".right");
                        dyText.setText(text + ".bottom");
                        break;
                    default:
                        xText.setText(text + ".x");
                        yText.setText(text + ".y");
                        break;
                    }
                }
            } else {
                // The reset entry reloads the fields from the control and drops any unsaved edits.
                loadXYFields();
            }
            return true;
        }
        return super.onMenuItemSelected(anchorView, id, text, checked);
    }

    @Override
    public void save() {
        super.save();
        if (control != null) {
            ControlDb.Control c = control;
            // The position is kept only in control.content as a rect string, so from and to are cleared
            // here.
            control.to = 0;
            c.from = 0;

            // Each field goes through normalizeValue, so anything it cannot accept is stored as
            // "0".
            bounds.left = normalizeValue(xText.getText());
            bounds.top = normalizeValue(yText.getText());
            bounds.right = normalizeValue(dxText.getText());
            bounds.bottom = normalizeValue(dyText.getText());
            control.content = bounds.toRectString();

            // Rows are read back first, so edits made inside them reach the "coords:" param.
            collectCoordinates();
            control.setParam("coords:", RuleEngine.joinPairs(coordinates));

            if (useLastPoint.isChecked()) {
                control.flag |= 0x100;
            } else {
                control.flag &= ~0x100;
            }
            // Position 0 and any unknown position store mode 1, which refresh reads back as
            // position 0.
            if (modeSpinner != null) {
                // Clear lower 8 bits
                control.flag &= ~0xFF;
                switch (modeSpinner.getSelectedItemPosition()) {
                case 1:
                    control.flag |= 2;
                    break;
                case 2:
                    control.flag |= 3;
                    break;
                case 3:
                    control.flag |= 4;
                    break;
                case 4:
                    control.flag |= 8;
                    break;
                default:
                    control.flag |= 1;
                    break;
                }
            }
            // Without calibration, the timeout is raised to at least 200.
            if (!calibrated && control.timeout < 200) {
                control.timeout = 200;
            }
            control.markDirty();
        }
        // Runs even when there is no control.
        functionUnit.notifyEdited();
    }

    /**
     * Removes the row and the list entry at the same index, which relies on both being aligned.
     * The footer returns once the count drops below 8.
     */
    void removeIntermediate(EditCoordinateView target) {
        int pos;
        if (target != null) {
            pos = intermediatesLayout.indexOfChild(target);
            if (pos >= 0) {
                intermediatesLayout.removeViews(pos, 1);
                if (pos < coordinates.size()) {
                    coordinates.remove(pos);
                }
            }
        }
        if (!isFull()) {
            addEditFooter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 65537 is the id of the first entry in both menus built in bind.
     */
    boolean isResetId(int id) {
        if (id == 65537) return true;
        return false;
    }

    void refreshIntermediates() {
        View child;
        int nc = intermediatesLayout.getChildCount();
        for (int i = 0; i < nc; i++) {
            child = intermediatesLayout.getChildAt(i);
            if (child == null || !(child instanceof EditCoordinateView)) continue;
            EditCoordinateView view = (EditCoordinateView)child;
            view.refreshViews();
        }
    }

    /**
     * The limit of 8 matches the row cap in loadCoordinateViews and the footer hiding in
     * addIntermediate.
     */
    final boolean isFull() {
        return coordinates.size() >= 8;
    }

    /**
     * Starts at position 0 and lays out the views for it, so the layout is consistent before
     * refresh picks the real mode.
     */
    public void setupSpinner() {
        if (modeSpinner == null) return;

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, pointModes);
        adapter.setDropDownViewResource(R.layout.spinneritem);
        modeSpinner.setAdapter(adapter);
        modeSpinner.setSelection(0);
        modeSpinner.setOnItemSelectedListener(this);
        updateModeViews(0);
    }

    /**
     * Returns null until bind has found used variables.
     */
    ArrayList<MenuHelper.MenuEntry> getIntermediateMenus() {
        return intermediateMenus;
    }

    /* implements android.widget.CompoundButton.OnCheckedChangeListener */

    @Override
    public void onCheckedChanged(CompoundButton button, boolean value) {
        // Checking turns the destination and every row into offsets from the start point, then
        // sets the start to the previous lastDx and lastDy. Unchecking adds the stored start back.
        // Start (100,200) and destination (150,260) become start (0,0) and destination (50,60),
        // then return to the original values when unchecked.
        if (button == useLastPoint) {
            Integer x = null, y = null;
            String s = xText.getText().toString();
            // A start value that is not type 1 leaves x null, so no x offsets are applied and
            // lastDx becomes null.
            if (Instruction.typeOf(s) == 1) {
                x = (int)Instruction.toDouble(s);
            }
            s = yText.getText().toString();
            if (Instruction.typeOf(s) == 1) {
                y = (int)Instruction.toDouble(s);
            }

            String d = null;
            // To coordinates
            if (coordinates != null) {
                coordinates.clear();
                final int nc = intermediatesLayout.getChildCount();
                int i;
                View child;
                for (i = 0; i < nc; i++) {
                    child = intermediatesLayout.getChildAt(i);
                    if (child != null && (child instanceof EditCoordinateView)) {
                        EditCoordinateView pair = (EditCoordinateView) child;
                        String s1 = pair.getCoordinate();
                        if (s1 == null) continue;
                        int pos = s1.indexOf(',');
                        if (pos < 0) continue;
                        String s2 = "", s3 = "";
                        if (pos > 0) { s2 = s1.substring(0, pos); }
                        pos++;
                        if (pos < s1.length()) { s3 = s1.substring(pos); }
                        if ((d = adjustOffset(value, s2, x, lastDx)) == null) {
                            d = s2;
                        }
                        s2 = d;
                        if ((d = adjustOffset(value, s3, y, lastDy)) == null) {
                            d = s3;
                        }
                        s3 = d;
                        pair.setXY(s2, s3);
                        coordinates.add(pair.getCoordinate());
                    }
                }
            }
            // To target and last point
            if (x != null) {
                // Only a type 1 destination value is shifted.
                if ((d = adjustOffset(value, dxText.getText(), x, lastDx)) != null) {
                    dxText.setText(d);
                }
                // The start field gets the value saved at the previous toggle, which completes the
                // round trip.
                if (lastDx != null) {
                    xText.setText(lastDx + "");
                }
            }
            if (y != null) {
                if ((d = adjustOffset(value, dyText.getText(), y, lastDy)) != null) {
                    dyText.setText(d);
                }
                if (lastDy != null) {
                    yText.setText(lastDy + "");
                }
            }
            // Stores this toggle's start point for the next reverse step.
            lastDx = x;
            lastDy = y;
        }
    }

    /* implements android.view.View.OnClickListener */

    @Override
    public void onClick(View view) {
        // With no variable menu, a click just reloads the fields from the control.
        if (view == variableButton) {
            if (variableMenus != null && variableMenus.size() > 0) {
                MenuHelper.showItemsMenu(variableButton, variableMenus, null, this);
            } else {
                loadXYFields();  // Reload
            }
        } else if (view == addEditFooter) {
            // Null appends the point before the footer, between the last point and the
            // destination.
            addIntermediate((EditCoordinateView)null);
        }
    }

    /* Implements android.view.View */

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dstPosLayout = (LinearLayout)findViewById(R.id.ll_dstpos);
        intermediatesLayout = (LinearLayout)findViewById(R.id.ll_intermediates);
        addEditFooter = (TextView)findViewById(R.id.footer_addedit);

        // These five views are used without null checks later on, so the layout must provide them.
        xText = (EditText)findViewById(R.id.editText_x);
        yText = (EditText)findViewById(R.id.editText_y);
        dxText = (EditText)findViewById(R.id.editText_dx);
        dyText = (EditText)findViewById(R.id.editText_dy);
        modeSpinner = (Spinner)findViewById(R.id.spinner);
        useLastPoint = (CheckBox)findViewById(R.id.checkBox_uselastpoint);

        variableButton = (Button)findViewById(R.id.button_variable);
        if (variableButton != null) {
            variableButton.setOnClickListener(this);
        }
        if (addEditFooter != null) {
            addEditFooter.setOnClickListener(this);
        }

        xText.setOnFocusChangeListener(this);
        yText.setOnFocusChangeListener(this);
        dxText.setOnFocusChangeListener(this);
        dyText.setOnFocusChangeListener(this);
        useLastPoint.setOnCheckedChangeListener(this);

        pointModes = getContext().getResources().getStringArray(R.array.array_list_pointmodes);
        setupSpinner();
        // Calibration is read once, at inflate time, from the "frepcalib" preferences.
        calibrated = Calibration.isCalibrated(getContext().getSharedPreferences(
                "frepcalib", Context.MODE_PRIVATE));
    }

    /* implements android.view.View.OnFocusChangeListener */

    @Override
    public void onFocusChange(View view, boolean gainFocus) {
        // Only the four point fields are touched. Type 0 becomes "0", types 1 and 4 stay as typed,
        // and anything else is sanitized. Unlike save, the sanitized result is not checked again.
        if (!gainFocus && (view instanceof EditText)) {
            if (!(view == xText || view == yText || view == dxText || view == dyText)) return;
            EditText edit = (EditText)view;
            String value = edit.getText().toString();
            String newValue;
            switch(Instruction.typeOf(value)) {
                case 0:
                    newValue = "0";
                    break;
                case 1:
                case 4:
                    return;
                default:
                    newValue = RuleEngine.sanitizeName(value, true);
                    break;
            }
            edit.setText(newValue);
        }
    }

    /* implements android.widget.AdapterView.OnItemSelectedListener */

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The position is read back from the spinner instead of trusting the argument.
        pos = ((Spinner)parent).getSelectedItemPosition();
        // Without calibration, a toast warns for any mode other than position 0, and on Android Q
        // and later for every mode.
        if (!calibrated && (pos != 0 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            Toast.makeText(getContext(), R.string.toast_errortouch_requirecalibration,
                    Toast.LENGTH_SHORT).show();
        }
        updateModeViews(pos);
    }

    /**
     * No selection needs no change to the views.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
