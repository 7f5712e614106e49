/*
 * Edits one x,y pair that is held as a single "x,y" string. refreshViews splits the string into
 * the two text fields, and updateCoordinate joins them back after cleaning each part according to
 * Instruction.typeOf. The add, delete and variable buttons forward to the parent
 * EditFuncUnitTouchView, and a variable chosen from the menu fills the fields with "<name>.x" and
 * "<name>.y". Before inflation refreshViews does nothing, so only the string is stored.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class EditCoordinateView extends LinearLayout implements View.OnClickListener,
        View.OnFocusChangeListener, MenuHelper.MenuSelectListener {
    private Button variableButton;
    private ImageButton deleteButton;
    private ImageButton addEditButton;
    private EditText xText = null, yText = null;

    /**
     * Receives add and remove requests and supplies the variable menu; while it is null, button
     * clicks do nothing.
     */
    private EditFuncUnitTouchView parentView = null;

    private boolean dragging = false;
    /**
     * Time of the last accepted click, used to drop clicks that follow within 500 ms.
     */
    private long lastClickTime = 0;

    /**
     * Joined form of both fields; getCoordinate rebuilds it from the fields before returning it.
     */
    private String coordinate = null;

    public EditCoordinateView(Context context) {
        this(context, null);
    }

    public EditCoordinateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetCoordinate();
    }

    public EditCoordinateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resetCoordinate();
    }

    /**
     * Type 0 becomes "0", types 1 and 4 are kept as typed, and any other type goes through
     * RuleEngine.sanitizeName. The field itself is not rewritten. A missing field yields "0".
     */
    private String textToCoordinatePart(EditText textView) {
        String string = "0";    /* default. */

        if (textView != null && textView.getText() != null) {
            string = textView.getText().toString();

            /* sanitize input. */
            switch (Instruction.typeOf(string)) {
                case 0:
                    string = "0";
                    break;
                case 1:
                case 4:
                    break;
                default:
                    string = RuleEngine.sanitizeName(string, true);
                    break;
            }
        }

        return string;
    }

    private void resetCoordinate() {
        // Sets the string only, because the fields do not exist yet when the constructors run.
        setXY("0", "0");
        dragging = false;

        return;
    }

    private void updateBackground() {
        setBackgroundResource(dragging ?
                R.drawable.sel_flatblack_listitem : R.drawable.list_selector_background
        );
    }

    void updateCoordinate() {
        coordinate = textToCoordinatePart(xText) + "," + textToCoordinatePart(yText);
        return;
    }

    public void setXY(String x, String y) {
        coordinate = x + "," + y;
        refreshViews();
    }

    @Override
    public boolean onMenuItemSelected(View view, int position, CharSequence title, boolean checkable) {
        if (variableButton == view) {   /* add-variable menu. */
            // The menu position selected as the reset entry asks the parent for a new intermediate
            // row; any other item uses its title as the variable name.
            if (parentView != null && parentView.isResetId(position)) {
                parentView.addIntermediate(this);
            }
            else {      /* set variable name. */
                xText.setText(title + ".x");
                yText.setText(title + ".y");
            }
            return true;
        }

        return false;
    }

    public void refreshViews() {
        if (xText == null) {
            return;
        }

        /* setup view background color.*/
        updateBackground();

        /* setup variable/position menu button. */
        boolean isVar = (parentView != null
                && parentView.getIntermediateMenus() != null
                && parentView.getIntermediateMenus().size() > 0);
        variableButton.setVisibility(isVar ? VISIBLE : GONE);
        addEditButton.setVisibility(isVar ? GONE : VISIBLE);

        if (coordinate != null) {
            // The split is on the first comma only: "12,34" gives 12 and 34, ",5" gives 0 and 5,
            // "7," gives 7 and 0, "7" gives 7 and 0, "" gives 0 and 0, and "1,2,3" gives 1 and
            // "2,3".
            int cPos = coordinate.indexOf(',');
            if (cPos >= 0) {
                if (cPos == 0) {    /* no x coordinate. */
                    xText.setText("0");
                }
                else {
                    xText.setText(coordinate.substring(0, cPos));
                }

                if (cPos < coordinate.length() - 1) {
                    yText.setText(coordinate.substring(cPos + 1));
                }
                else {
                    yText.setText("0");     /* no y coordinate. */
                }
            }
            else {
                yText.setText("0");     /* no y coordinate, x,y are together. */
                if (coordinate.length() > 0) {
                    xText.setText(coordinate);
                } else {
                    xText.setText("0");     /* no x coordinate. */
                }
            }
        }

        return;
    }

    public String getCoordinate() {
        // Before inflation both fields are null, so the result is "0,0" whatever was set.
        updateCoordinate();
        return coordinate;
    }

    public CharSequence getCurrentX() {
        // Returns the field's live text, not a copy taken at call time.
        return xText.getText();
    }

    public CharSequence getCurrentY() {
        return yText.getText();
    }

    @Override
    public void onClick(View view) {
        final int MAX_SETTLE_INTERVAL = 500;

        long currentClickTime = System.currentTimeMillis();
        // The first click always passes, because lastClickTime starts at 0. The time is updated
        // only for accepted clicks, even when there is no parent.
        if (currentClickTime - lastClickTime < MAX_SETTLE_INTERVAL) {
            return;     /* ignore continuous clicks. */
        }
        lastClickTime = currentClickTime;

        if (parentView != null) {
            if (addEditButton == view) {    /* add-edit button. */
                parentView.addIntermediate(this);
            }
            else if (variableButton == view) {  /* add-variable button. */
                // Opens the variable menu when there are entries to choose from; otherwise the
                // click behaves like the add-edit button.
                if (parentView.getIntermediateMenus() != null
                        && parentView.getIntermediateMenus().size() > 0) {
                    MenuHelper.showItemsMenu(variableButton, parentView.getIntermediateMenus(), null, this);
                } else {
                    parentView.addIntermediate(this);
                }
            }
            else if (deleteButton == view) {
                parentView.removeIntermediate(this);
            }
        }

        return;
    }

    @Override
    protected void onFinishInflate() {
        variableButton = (Button) findViewById(R.id.button_variable);
        deleteButton = (ImageButton) findViewById(R.id.button_delete);
        addEditButton = (ImageButton) findViewById(R.id.button_addedit);
        xText = (EditText) findViewById(R.id.editText_x);
        yText = (EditText) findViewById(R.id.editText_y);

        deleteButton.setOnClickListener(this);
        addEditButton.setOnClickListener(this);
        variableButton.setOnClickListener(this);

        xText.setOnFocusChangeListener(this);
        yText.setOnFocusChangeListener(this);

        super.onFinishInflate();
    }

    @Override
    public void onFocusChange(View focusView, boolean hasFocus) {
        // Uses the same rules as textToCoordinatePart, but also writes the cleaned text back into
        // the field that lost focus.
        if (!hasFocus && focusView instanceof EditText) {
            if (focusView == xText || focusView == yText) {
                EditText editText = (EditText) focusView;
                String string = editText.getText().toString();

                /* sanitize input. */
                switch (Instruction.typeOf(string)) {
                    case 0:
                        string = "0";
                        editText.setText(string);
                        break;
                    case 1:
                    case 4:
                        break;
                    default:
                        string = RuleEngine.sanitizeName(string, true);
                        editText.setText(string);
                        break;
                }
            }

            /* update x,y. */
            updateCoordinate();
        }
        return;
    }

    public void setCoordinate(String coordinate) {
        // Stored as given; it is cleaned only when the fields are read back by getCoordinate.
        this.coordinate = coordinate;
        refreshViews();
    }

    public void setDragging(boolean dragging) {
        // Takes effect at the next refreshViews, through setXY or setCoordinate.
        this.dragging = dragging;
        return;
    }

    public void setParentView(EditFuncUnitTouchView parentView) {
        this.parentView = parentView;
    }
}
