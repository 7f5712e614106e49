/*
 * Renders one device entry as a list row. setMemoryDevice stores the entry and caches its flag
 * summary, and updateViews writes the formatted slot/order label, path line, name line and that
 * summary into the child views found in onFinishInflate. The static format helpers build each text
 * from the entry's fields alone, so they can be used without a view. setDragging and
 * setMemoryDevice only store state, so a caller must call updateViews afterwards for a change to
 * show.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DeviceItemView extends RelativeLayout {
    /**
     * Entry shown by this row; it stays null until setMemoryDevice is called, and updateViews
     * leaves the texts untouched while it is null.
     */
    private DeviceDb.DeviceEntry memoryDevice;
    /**
     * Cached result of formatSummary, computed once in setMemoryDevice rather than on every
     * updateViews.
     */
    private String summary;
    private boolean dragging;
    private Button button;
    private TextView pathText;
    private TextView devNameText;
    private TextView devClassText;
    private CheckBox checkBox;

    public DeviceItemView(Context context) {
        this(context, null);
    }

    public DeviceItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        memoryDevice = null;
        summary = "";
        dragging = false;
    }

    /**
     * Returns the slot alone when slot equals order, otherwise "slot→order", with a non-positive
     * side shown as X. For example, slot 3 and order 3 give "3", slot 0 and order 5 give "X→5",
     * and slot 2 and order 0 give "2→X". Equal values are never replaced by X, so slot 0 with
     * order 0 gives "0".
     */
    public static String formatPageRange(DeviceDb.DeviceEntry deviceEntry) {
        String corner = "\u2192";

        boolean hasCorner = (deviceEntry.slot != deviceEntry.order);

        /* 1. primary corner. */
        String corner_s = String.valueOf(deviceEntry.slot);
        if (hasCorner) {
            if (deviceEntry.slot <= 0) {
                corner_s = "X";    /* X -> ... */
            }
            corner = (corner_s + corner);
        }
        else {
            return corner_s;
        }

        /* 2. secondary corner */
        corner_s = (deviceEntry.order > 0 ? String.valueOf(deviceEntry.order) : "X"/* [X -> ]X */);

        return (corner + corner_s);
    }

    /**
     * Builds "path [value] [ABS(x,y)]", adding each optional part only when positive. For example,
     * path P with value 0, xLength 1080 and yLength 0 gives "P ABS(1080,0)": the ABS pair appears
     * when either length is positive, and then both numbers are printed.
     */
    public static String formatDeviceInfo(DeviceDb.DeviceEntry deviceEntry) {
        StringBuilder stringBuilder = new StringBuilder();
        String description = "";

        /* 1. device file path. */
        description = deviceEntry.path;
        stringBuilder.append(description);

        /* 2. optional value. */
        if (deviceEntry.value > 0) {
            description = String.valueOf(deviceEntry.value);
            stringBuilder.append(" ").append(description);
        }

        /* 3. absolute axis values. */
        if (deviceEntry.xLength > 0 || deviceEntry.yLength > 0) {
            description = String.valueOf(deviceEntry.xLength);
            stringBuilder.append(" ABS(").append(description);

            description = String.valueOf(deviceEntry.yLength);
            stringBuilder.append(",").append(description).append(")");
        }

        return stringBuilder.toString();
    }

    /**
     * Appends the letters S, T, B and F in that fixed order inside parentheses, for whichever of
     * the four capability checks hold. For example, slot and finger support give a suffix of
     * "(SF)". When none hold, no parentheses are added at all.
     */
    public static String formatSummary(DeviceDb.DeviceEntry deviceEntry) {
        String description = "";    /* device class description. */

        description = DeviceDb.describeFlags(deviceEntry.deviceClass);
        boolean hasS_flag = deviceEntry.hasMtSlot();
        boolean hasT_flag = deviceEntry.hasMtTrackingId();
        boolean hasB_flag = deviceEntry.hasBtnTouch();
        boolean hasF_flag = deviceEntry.hasBtnToolFinger();

        if (hasS_flag || hasT_flag || hasB_flag || hasF_flag) {
            description += ("("
                    + (hasS_flag ? "S" : "")
                    + (hasT_flag ? "T" : "")
                    + (hasB_flag ? "B" : "")
                    + (hasF_flag ? "F" : "")
                    + ")"
            );
        }

        return description;
    }

    public static String formatClassName(DeviceDb.DeviceEntry deviceEntry) {
        // A null, empty or whitespace-only location gives the name alone, without the " @ "
        // separator.
        if (deviceEntry.location == null || deviceEntry.location.trim().length() <= 0) {
            return deviceEntry.name;
        }
        return (deviceEntry.name + " @ " + deviceEntry.location);
    }

    public void updateViews() {
        // checkBox is looked up in onFinishInflate, so this returns without touching any view
        // until inflation has found it.
        if (null == checkBox) {
            return;
        }

        /* setup view background. */
        setBackgroundResource(dragging ?
                R.drawable.sel_flatblack_round : R.drawable.list_selector_background
        );

        if (null != memoryDevice) {
            // A differing slot and order also picks the yellow button background below, matching
            // the arrow form produced by formatPageRange.
            boolean hasCorner = (memoryDevice.slot != memoryDevice.order);

            /* device id. */
            button.setText(formatPageRange(memoryDevice));

            /* device file path. */
            pathText.setText(formatDeviceInfo(memoryDevice));

            /* device name. */
            devNameText.setText(formatClassName(memoryDevice));

            /* device class. */
            devClassText.setText(summary);

            // An external device gets the reversed grey background whatever its slot and order
            // are; yellow applies only to internal entries.
            button.setBackgroundResource(memoryDevice.isExternal()
                    ? R.drawable.sel_grey_round_rev
                    : (hasCorner ? R.drawable.sel_yellow_round : R.drawable.sel_grey_round)
            );
        }

        return;
    }

    public DeviceDb.DeviceEntry getMemoryDevice() {
        return memoryDevice;
    }

    @Override
    protected void onFinishInflate() {
        button = (Button) findViewById(R.id.button_did);
        pathText = (TextView) findViewById(R.id.text_path);
        devNameText = (TextView) findViewById(R.id.text_devname);
        devClassText = (TextView) findViewById(R.id.text_devclass);
        checkBox = (CheckBox) findViewById(R.id.chk_device);

        // The button only displays the slot label and never takes clicks.
        button.setEnabled(false);

        // Runs before super.onFinishInflate, so an entry set before inflation is displayed as soon
        // as the child views exist.
        updateViews();

        super.onFinishInflate();
    }

    public void setChecked(boolean checked) {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    public void setDragging(boolean dragging) {
        // Only stores the flag; the background changes on the next updateViews.
        this.dragging = dragging;
        return;
    }

    public void setMemoryDevice(DeviceDb.DeviceEntry memoryDevice) {
        this.memoryDevice = memoryDevice;

        // A null entry keeps the previous summary, but updateViews skips the texts while the entry
        // is null.
        if (null != this.memoryDevice) {
            summary = formatSummary(this.memoryDevice);
        }

        return;
    }
}
