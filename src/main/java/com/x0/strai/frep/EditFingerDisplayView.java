/*
 * Edits one FunctionInfo entry. bindFinger stores the entry, and loadFingerFields copies its name,
 * order, scope bits (low two), checkbox bit (0x1000) and orientation bits (0x6000) into the views.
 * The user changes the scope with three mutually exclusive toggles, ticks the orientation box, or
 * picks another entry in a dialog to copy its app names and orientation. saveFingerFields writes
 * everything back into the entry and refreshes the linked FingerItemView's icon and label. App
 * names are loaded, shown as editable and saved only when setFingers received a non-null list.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class EditFingerDisplayView extends LinearLayout implements View.OnClickListener {
    private TextView appNameText, summaryText;
    private ImageView iconView;
    private LinearLayout pkgClsLayout;
    TextView scopeDescText = null;
    private String pkgName, clsName;   /* package and class name. */
    TextView orderText = null;
    EditText labelEdit = null;
    FunctionInfo finger = null;
    ColorFilter colorFilter = null;
    ToggleButton scopeAllToggle = null, scopeClsToggle = null, scopePkgToggle = null;
    CheckBox orientationBox = null;

    /**
     * Only the bits under 0x6000 are kept here; they are copied from the entry or from a picked
     * entry.
     */
    private int orientation;

    /**
     * Applied to the label field only in onFinishInflate; after that it only decides whether
     * saveFingerFields stores the label.
     */
    boolean editable = true;
    boolean hideLabel = false;

    FingerItemAdapter fingerAdapter = null;
    /**
     * A non-null list enables the app-info row, the picker and the saving of app names.
     */
    ArrayList<FunctionInfo> fingers = null;
    FingerItemView fingerItemView = null;

    Context context = null;
    private Dialog pickerDialog = null;
    /**
     * Starts true and is cleared just before the dialog shows, so only the first item tap of each
     * dialog is handled.
     */
    private boolean pickerBusy = true;

    public EditFingerDisplayView(Context context) {
        this(context, null);
    }

    public EditFingerDisplayView(Context context, AttributeSet attributeSet) {
        super (context, attributeSet);

        this.context = context;
    }

    private void onScopeToggled(ToggleButton toggleButton) {
        // Unchecks the two toggles other than the argument; a null argument unchecks all three. A
        // ToggleButton switches its own state on click, so tapping the checked one leaves scope 0.
        if (toggleButton != scopeAllToggle) {
            scopeAllToggle.setChecked(false);
        }
        if (toggleButton != scopeClsToggle) {
            scopeClsToggle.setChecked(false);
        }
        if (toggleButton != scopePkgToggle) {
            scopePkgToggle.setChecked(false);
        }

        /* update scope description. */
        setScopeDesc(getScope());
    }

    private void showFingerPicker() {
        if (pickerDialog != null && pickerDialog.isShowing()) {
            return;
        }
        // Returns without a dialog when there is nothing to pick, or when every entry is null or a
        // procedure.
        if (fingers == null || fingers.size() <= 0) {
            return;
        }

        if (null == fingerAdapter) {
            // Created once, so the colour filter and hideLabel given to later bindFinger calls do
            // not reach this adapter.
            fingerAdapter = new FingerItemAdapter(context, colorFilter, hideLabel);
        }

        ListView listView = new ListView(context);

        /* repacking list. */
        fingerAdapter.clear();
        for (int fi = 0, fcount = fingers.size(); fi < fcount; ++fi) {
            FunctionInfo function = fingers.get(fi);
            if (function == null || function.isProcedure()) {
                continue;
            }

            fingerAdapter.add(function);
        }
        if (fingerAdapter.getCount() == 0) {
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.editfuncunit_ctrl_title, null);

        TextView titleView = (TextView) linearLayout.findViewById(R.id.tv_title);
        if (titleView != null) {
            titleView.setText(R.string.s_dialog_selectcopyappfinger);
        }

        listView.setAdapter(fingerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!(view instanceof FingerItemViewRow)) {
                    return;
                }
                if (pickerBusy) {
                    return;
                }
                pickerBusy = true;

                FingerItemViewRow newChosenFingerItemView = (FingerItemViewRow) view;

                if (pickerDialog != null) {
                    pickerDialog.dismiss();
                }

                FunctionInfo functionInfo = newChosenFingerItemView.getFinger();
                if (functionInfo != null) {
                    pkgName = functionInfo.className;
                    clsName = functionInfo.packageName;
                    // Copies only the orientation bits from the picked entry; its scope and 0x1000
                    // bit are not taken.
                    orientation = (functionInfo.flags & (0x6000));
                    updateOrientationText();
                    refreshAppInfo();
                }

                // The adapter is emptied on pick and on cancel, and refilled from fingers the next
                // time the picker opens.
                fingerAdapter.clear();
                return;
            }
        });

        listView.setSelector(R.drawable.list_selector_background);
        linearLayout.addView(listView);

        pickerDialog = new AlertDialog.Builder(context)
                .setView(linearLayout)
                .setCancelable(true)
                .create();
        pickerDialog.setCanceledOnTouchOutside(true);
        pickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                fingerAdapter.clear();
            }
        });

        pickerBusy = false;
        pickerDialog.show();

        return;
    }

    /* scope: 0 none, 1 all, 2 class, 3 package. */
    private int getScope() {
        return scopeAllToggle.isChecked() ? 1 :
                (scopeClsToggle.isChecked() ? 2 :
                        (scopePkgToggle.isChecked() ? 3
                                : 0));
    }

    private void setScope(int scope) {
        final ToggleButton toggleButton;

        // Only the low two bits count, so flags 0x1006 select the class toggle, and 0 unchecks all
        // three.
        switch (scope & 3)
        {
            case 1:
                toggleButton = scopeAllToggle;
                toggleButton.setChecked(true);
                break;
            case 2:
                toggleButton = scopeClsToggle;
                toggleButton.setChecked(true);
                break;
            case 3:
                toggleButton = scopePkgToggle;
                toggleButton.setChecked(true);
                break;
            case 0:
            default:
                toggleButton = null;
                break;
        }

        onScopeToggled(toggleButton);
    }

    private void setScopeDesc(int scope) {
        /* app scope description. */
        scopeDescText.setText(
                ((scope & 3) == 1) ? R.string.s_edit_scopealldesc :
                        ((scope & 3) == 2) ? R.string.s_edit_scopeclsdesc :
                                ((scope & 3) == 3) ? R.string.s_edit_scopepkgdesc
                                        : R.string.s_edit_scopenonedesc
        );

        /* package and class name. */
        setScopePkgCls(scope);

        return;
    }

    private void setScopePkgCls(int scope) {
        if (summaryText == null) {
            return;
        }

        switch (scope & 3) {
            // Scope 3 shows clsName and scope 2 shows pkgName. A null or empty name shows the tap
            // prompt instead.
            case 3:
                if (clsName != null && clsName.length() > 0) {
                    summaryText.setText(clsName);
                } else {
                    summaryText.setText(R.string.s_edit_taptosetappinfo);
                }
                break;
            case 2:
                if (pkgName != null && pkgName.length() > 0) {
                    summaryText.setText(pkgName);
                } else {
                    summaryText.setText(R.string.s_edit_taptosetappinfo);
                }
                break;
            case 1:
                summaryText.setText(R.string.s_scopealways);
                break;
            default:
                summaryText.setText(R.string.s_scopenone);
                break;
        }

        return;
    }

    public void refreshAppInfo() {
        // Returns early only when both names are null; otherwise a missing icon falls back to the
        // system default app icon.
        if (pkgName == null && clsName == null) {
            return;
        }

        /* update info. */
        AppInfoCache infoCache = AppInfoCache.getInstance(context);

        /* app name as label. */
        appNameText.setText(infoCache.getLabel(pkgName, clsName));

        Drawable iconImage = infoCache.getIcon(pkgName, clsName);
        if (iconImage == null) {
            iconView.setImageResource(android.R.drawable.sym_def_app_icon);
        } else {
            iconView.setImageDrawable(iconImage);
        }

        /* update package and class name. */
        setScopePkgCls(getScope());
    }

    public void bindFinger(FunctionInfo finger, boolean editable, ColorFilter filter, boolean hideLabel) {
        this.finger = finger;

        this.editable = editable;

        this.colorFilter = filter;

        this.hideLabel = hideLabel;

        loadFingerFields();
    }

    public void setFingers(ArrayList<FunctionInfo> fingers, FingerItemView view) {
        this.fingerItemView = view;

        this.fingers = fingers;

        pkgClsLayout.setVisibility(this.fingers != null ? View.VISIBLE : View.GONE);
    }

    public void updateOrientationText() {
        String orientationString = getResources().getText(R.string.s_edit_defineorientation).toString();

        orientationString = orientationString + "("
                + ImageStore.decodeRotation(orientation >>> 13)
                + ")";

        orientationBox.setText(orientationString);
    }

    public void loadFingerFields() {
        // Without a list, pkgName and clsName keep whatever they held before and are not read from
        // the entry.
        if (fingers != null) {
            pkgName = finger.className;
            clsName = finger.packageName;
        }

        labelEdit.setText(finger.name);
        orderText.setText("" + finger.order);

        // Calls setScope before refreshAppInfo, so the summary text is first set from the old
        // names and then redrawn with the new ones.
        setScope(finger.flags);

        orientation = (finger.flags & 0x6000);

        orientationBox.setChecked((finger.flags & 0x1000) == 0x1000);
        updateOrientationText();

        refreshAppInfo();
    }

    public void saveFingerFields() {
        // An empty label field keeps the existing name instead of clearing it.
        if (editable && labelEdit.getText().length() > 0) {
            finger.name = labelEdit.getText().toString();
        }

        // Replaces only the low two bits; for example, flags 0x1005 with class scope (2) become
        // 0x1006. The orientation bits and then the 0x1000 bit are rewritten below.
        finger.flags = ((finger.flags & ~3) | getScope());

        /* update orientation. */
        finger.flags &= (~0x6000);
        finger.flags |= orientation;

        finger.flags = (orientationBox.isChecked() ?
                (finger.flags | 0x1000)
                : (finger.flags & ~0x1000)
        );

        /* update app info. */
        if (fingers != null) {
            finger.className = pkgName;
            finger.packageName = clsName;

            /* update icon and as label. */
            if (fingerItemView != null) {
                AppInfoCache infoCache = AppInfoCache.getInstance(context);
                CharSequence labelChar = infoCache.getLabel(pkgName, clsName);
                // When the cache has no label, pkgName is used as the label.
                if (labelChar == null) {
                    labelChar = pkgName;
                }
                fingerItemView.setIconLabel(infoCache.getIcon(pkgName, clsName), labelChar);
            }
        }

        return;
    }

    @Override
    public void onClick(View view) {
        ToggleButton toggleButton = null;

        if (view != scopeAllToggle) {
            if (view != scopeClsToggle) {
                if (view != scopePkgToggle) {
                    // Clicks on views other than the three toggles and the app-info row are
                    // ignored.
                    if (view == pkgClsLayout) {
                        showFingerPicker();
                    }
                    return;
                } else {
                    toggleButton = scopePkgToggle;
                }
            } else {
                toggleButton = scopeClsToggle;
            }
        } else {
            toggleButton = scopeAllToggle;
        }

        onScopeToggled(toggleButton);

        return;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        appNameText = (TextView) findViewById(R.id.text_appname);
        summaryText = (TextView) findViewById(R.id.text_summary);

        iconView = (ImageView) findViewById(R.id.iview_icon);

        pkgClsLayout = (LinearLayout) findViewById(R.id.ll_pkgcls);

        scopeDescText = (TextView) findViewById(R.id.text_choosescope);

        labelEdit = (EditText) findViewById(R.id.editText_label);
        if (labelEdit != null) {
            labelEdit.setFocusable(editable);
            labelEdit.setFocusableInTouchMode(editable);
            labelEdit.setEnabled(editable);
        }

        orderText = (TextView) findViewById(R.id.text_order);

        scopeAllToggle = (ToggleButton) findViewById(R.id.toggleButton_scopeall);
        scopeClsToggle = (ToggleButton) findViewById(R.id.toggleButton_scopecls);
        scopePkgToggle = (ToggleButton) findViewById(R.id.toggleButton_scopepkg);

        orientationBox = (CheckBox) findViewById(R.id.checkBox_orientation);

        // The toggles are registered without null checks, so the layout must contain all three,
        // while the app-info row is optional.
        scopeAllToggle.setOnClickListener(this);
        scopeClsToggle.setOnClickListener(this);
        scopePkgToggle.setOnClickListener(this);

        if (pkgClsLayout != null) {
            pkgClsLayout.setOnClickListener(this);
        }

        return;
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener editorListener) {
        // labelEdit is looked up in onFinishInflate, so this needs the view to be inflated first.
        labelEdit.setOnEditorActionListener(editorListener);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener focusListener) {
        labelEdit.setOnFocusChangeListener(focusListener);
    }
}
