/*
 * Shows its title as a single-line marquee that scrolls without limit, and stores its value as a
 * persisted string.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/** A preference with a marquee-scrolling title that persists a string value.
 */
public class MarqueePreference extends Preference {
    // Model
    private String value;

    // View
    private TextView titleView;
    private TextView summaryView;

    protected MarqueePreference() {
        super(null);
    }

    public MarqueePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getValue() {
        return value;
    }
    public void setValue(String val) {
        value = val;
        // Persists on every set, including the one made while the initial value is restored.
        persistString(value);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        titleView = (TextView) view.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine();
            titleView.setHorizontallyScrolling(true);
            titleView.setFocusable(true);
            titleView.setFocusableInTouchMode(true);
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setText(getTitle());
            // The -1 repeat limit loops the marquee indefinitely, and setSelected(true) starts it,
            // since a TextView marquee runs only while selected or focused.
            titleView.setSelected(true);
        }
        summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            CharSequence summary = getSummary();
            summaryView.setText(summary);
            // INVISIBLE rather than GONE keeps the summary's space in the layout when it is empty.
            summaryView.setVisibility(summary != null && summary.length() > 0 ?
                    View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current value is the fallback if nothing is stored; otherwise the
        // XML default, read as a string by onGetDefaultValue, is set and persisted.
        setValue(restorePersistedValue ?
                getPersistedString(value) :
                (String) defaultValue);
    }
}
