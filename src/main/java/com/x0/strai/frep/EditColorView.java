/*
 * Edits a colour as a hex text field with a preview swatch, and a non-negative integer tolerance.
 * A field's text is committed into currentColor or currentTolerance when it loses focus, and the
 * value it replaces moves into lastColor or lastTolerance. Each reset button steps back to the
 * current value, then the last one, then the default. setColorAndTolerance and the setters write
 * into the fields without null checks, so they need the view to be inflated first.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditColorView extends LinearLayout implements View.OnClickListener {
    private EditText hexField = null;
    private EditText toleranceField = null;
    private View colorSwatch = null;
    private Button resetColorButton = null;
    private Button resetToleranceButton = null;

    /**
     * Fallback for the reset chain. setColorAndTolerance stores it with alpha forced to opaque.
     */
    private int defaultColor = 0xffff0000;
    private int defaultTolerance = 16;

    /**
     * A value of 0 marks "no colour": readColor(0) returns 0 for unreadable text, and
     * applyColorEdit ignores it.
     */
    private int currentColor = 0, lastColor = 0;
    private int currentTolerance = 0, lastTolerance = 0;

    public EditColorView(Context context) {
        this(context, null);
    }

    public EditColorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Integer.decode accepts decimal, "0x" or "#" hex and leading-zero octal, so "0x10" gives 16
     * and "010" gives 8. Null, blank or unparsable text returns the default.
     */
    private static int parseIntOr(EditText editText, int defaultValue) {
        if (editText == null || editText.getText() == null) {
            return defaultValue;
        }

        String string = editText.getText().toString().trim();
        if (string.length() == 0) {
            return defaultValue;
        }

        try {
            return Integer.decode(string);
        } catch (NumberFormatException _e) {
            /* not a number: use default. */
        }

        return defaultValue;
    }

    /**
     * Returns the default for null, blank or text that Color.parseColor rejects.
     */
    private static int parseColorOr(EditText editText, int defaultValue) {
        if (editText == null || editText.getText() == null) {
            return defaultValue;
        }

        String string = editText.getText().toString().trim();
        if (string.length() == 0) {
            return defaultValue;
        }

        try {
            return Color.parseColor(string);
        } catch (IllegalArgumentException _e) {
            /* not a color: use default. */
        }

        return defaultValue;
    }

    private static int opaqueColor(int colorValue) {
        return Color.rgb(Color.red(colorValue),
                Color.green(colorValue),
                Color.blue(colorValue)
        );
    }

    /**
     * Drops alpha and prints lower-case two-digit channels, so 0xffff0000 becomes "#ff0000".
     */
    private static String toHexString(int colorValue) {
        return String.format("#%1$02x%2$02x%3$02x",
                Color.red(colorValue),
                Color.green(colorValue),
                Color.blue(colorValue)
        );
    }

    public int readColor(int defaultColor) {
        // Only a colour read from the field is made opaque; unreadable input gives the default as is.
        int colorValue = parseColorOr(hexField, defaultColor);
        // When the parsed colour equals the default, the default is returned unchanged, which
        // keeps the 0 marker from readColor(0) intact for applyColorEdit and resetColor.
        return (colorValue == defaultColor) ? defaultColor : opaqueColor(colorValue);
    }

    protected void updateSwatch() {
        if (colorSwatch != null) {
            // ColorDrawable.setColor needs API 11. On older versions, or when the background is
            // not a ColorDrawable, a new drawable replaces the background.
            if (Build.VERSION.SDK_INT >= 11) {
                Drawable colorDrawable = colorSwatch.getBackground();
                if (colorDrawable != null && colorDrawable instanceof ColorDrawable) {
                    ((ColorDrawable) colorDrawable).setColor(currentColor);
                } else {
                    colorSwatch.setBackgroundDrawable(new ColorDrawable(currentColor));
                }
            } else {
                colorSwatch.setBackgroundDrawable(new ColorDrawable(currentColor));
            }
        }

        return;
    }

    public void setColorAndTolerance(int defaultColor, int defaultTolerance) {
        // The default is stored opaque before it is written to the field, so the reset chain
        // always ends at a visible colour.
        this.defaultColor = opaqueColor(defaultColor);
        setColorValue(this.defaultColor);

        this.defaultTolerance = defaultTolerance;
        setToleranceValue(this.defaultTolerance);

        return;
    }

    public int readTolerance(int defaultTolerance) {
        defaultTolerance = parseIntOr(toleranceField, defaultTolerance);
        // Negative input is clamped, so "-5" gives 0, and an unparsable field also yields the
        // caller's default.
        return (defaultTolerance >= 0 ? defaultTolerance : 0);
    }

    void applyColorEdit() {
        int newColor = readColor(0);
        int oldColor = currentColor;

        // Unreadable text (0) or an unchanged colour leaves both current and last as they are. The
        // previous colour is kept as last only when it was a real colour.
        if (newColor != 0 && newColor != oldColor) {
            if (oldColor != 0) {
                lastColor = oldColor;   /* remember previous color value. */
            }
            currentColor = opaqueColor(newColor);
            updateSwatch();
        }

        return;
    }

    protected void resetColor() {
        int newColor = 0;
        int oldColor = readColor(newColor);

        // A 0 result means the field could not be read, so the chain starts from the current
        // colour instead.
        if (oldColor == 0) {    /* field empty or black: use current one. */
            newColor = currentColor;
        }

        /* if no change then reset to last one or default one. */
        if (newColor == 0 || oldColor == newColor) {
            newColor = lastColor;
        }
        // Falls back to the default when there is no last colour yet, or when the last colour
        // equals what the field already shows.
        if (newColor == 0 || oldColor == newColor) {
            newColor = defaultColor;    /* last is not available, use default one. */
        }

        setColorValue(newColor);

        return;
    }

    void applyToleranceEdit() {
        // Unlike colour, 0 is a valid tolerance here, so an empty or unparsable field commits 0.
        int newTolerance = readTolerance(0);
        int oldTolerance = currentTolerance;

        if (newTolerance != oldTolerance) {
            if (oldTolerance != lastTolerance) {
                lastTolerance = oldTolerance;   /* remember previous tolerance value. */
            }
            currentTolerance = newTolerance;
        }

        return;
    }

    protected void resetTolerance() {
        int newTolerance = readTolerance(0);
        int targetTolerance = currentTolerance;

        /* if no change then reset to last one or default one. */
        if (newTolerance == targetTolerance) {
            targetTolerance = lastTolerance;
        }
        if (newTolerance == targetTolerance) {
            targetTolerance = defaultTolerance;
        }

        // setToleranceValue commits immediately, so the value it replaces becomes lastTolerance.
        setToleranceValue(targetTolerance);

        return;
    }

    @Override
    public void onClick(View view) {
        if (view == resetColorButton) {
            resetColor();
        }
        else if (view == resetToleranceButton) {
            resetTolerance();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        colorSwatch = findViewById(R.id.v_color);

        hexField = (EditText) findViewById(R.id.editText_color);
        toleranceField = (EditText) findViewById(R.id.editText_tolerance);

        resetColorButton = (Button) findViewById(R.id.button_resetcolor);
        resetToleranceButton = (Button) findViewById(R.id.button_resettolerance);

        // The reset buttons are registered without a null check, so the layout must contain both.
        resetColorButton.setOnClickListener(this);
        resetToleranceButton.setOnClickListener(this);

        if (hexField != null) {
            hexField.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        applyColorEdit();
                    }
                    return;
                }
            });
        }

        if (toleranceField != null) {
            toleranceField.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        applyToleranceEdit();

                        /* reload value. */
                        toleranceField.setText("" + currentTolerance);
                    }
                    return;
                }
            });
        }

        return;
    }

    /**
     * Writes the hex text and commits it at once, without waiting for focus loss.
     */
    void setColorValue(int defaultColor) {
        hexField.setText(toHexString(defaultColor));
        applyColorEdit();
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener editorListener) {
        // Only the tolerance field receives the editor-action listener.
        toleranceField.setOnEditorActionListener(editorListener);
    }

    void setToleranceValue(int defaultTolerance) {
        toleranceField.setText("" + defaultTolerance);
        applyToleranceEdit();
    }
}
