/*
 * Draws a display-only finger list row. It shows the same icon, label, name, scope, timing and
 * rotation as FingerItemView but has no click handling, checkbox or dialogs. setFinger and
 * setDisplayRotation only store data; refreshView, run by setIconLabel and at inflation, copies it
 * into the child views found in onFinishInflate.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

// 指リストの行ビュー
public class FingerItemViewRow extends RelativeLayout {

	public FingerItemViewRow(Context context) {
		this(context, null);
	}

	public FingerItemViewRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FingerItemViewRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns the attribute's resource id, an inline color int, or iDef when the attribute is
	 * unresolved or of another type.
	 */
	private int resolveThemeAttr(int iId, int iDef) {
		TypedValue theval = new TypedValue();
		if (!getContext().getTheme().resolveAttribute(iId, theval, true))
			return iDef;
		if (theval.resourceId != 0)
			return theval.resourceId;
		switch (theval.type) {
			case TypedValue.TYPE_INT_COLOR_ARGB8:
			case TypedValue.TYPE_INT_COLOR_RGB8:
			case TypedValue.TYPE_INT_COLOR_ARGB4:
			case TypedValue.TYPE_INT_COLOR_RGB4:
				return theval.data;
			default:
				return iDef;
		}
	}

	/**
	 * Unlike FingerItemView, this always redraws. setFinger and setDisplayRotation do not redraw,
	 * so they should come before this call or before a later refreshView.
	 */
	public void setIconLabel(Drawable icondrv, CharSequence labeltext) {
		iconDrawable = icondrv;
		labelText = labeltext;
		refreshView();
	}

	public void setFinger(FunctionInfo finger, ColorFilter colorFilter, boolean bFlagged) {
		this.finger = finger;
		this.colorFilter = colorFilter;
		this.flagged = bFlagged;
	}

	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * Requires onFinishInflate to have run first, since the child views are used without checks.
	 */
	public void refreshView() {
		if (iconDrawable == null)
			iconButton.setImageResource(android.R.drawable.sym_def_app_icon);
		else
			iconButton.setImageDrawable(iconDrawable);
		if (labelText != null)
			appNameText.setText(labelText);
		if (finger == null)
			return;
		fidButton.setText(finger.name);
		// 下位 2 ビットが適用範囲
		switch (finger.flags & 3) {
			case 1:
				summaryText.setText(R.string.s_scopealways);
				break;
			case 3:
				summaryText.setText(R.string.s_scopepkg);
				break;
			case 2:
				summaryText.setText(R.string.s_scopecls);
				break;
			case 0:
			default:
				summaryText.setText(R.string.s_scopenone);
				break;
		}
		// Scope 0 disables the repeat button, and any other scope re-enables it, which matters
		// when the row is reused for another finger.
		if ((finger.flags & 3) == 0) {
			secButton.setEnabled(false);
		} else {
			secButton.setEnabled(true);
		}
		do {
			if (finger.hasFlag100000()) {
				if (finger.isProcedure()) {
					fidButton.setBackgroundResource(
							resolveThemeAttr(R.attr.background_widget5,
									R.drawable.sel_yellow_round));
				} else if (finger.matchesBackItem(true)) {
					fidButton.setBackgroundResource(
							resolveThemeAttr(R.attr.background_backseq,
									R.drawable.sel_green_round_rev));
				} else {
					fidButton.setBackgroundResource(
							resolveThemeAttr(R.attr.background_mainseq,
									R.drawable.sel_green_round));
				}
			} else {
				if (finger.matchesBackItem(true)) {
					fidButton.setBackgroundResource(
							resolveThemeAttr(R.attr.background_backrec,
									R.drawable.sel_grey_round_rev));
				} else {
					fidButton.setBackgroundResource(
							resolveThemeAttr(R.attr.background_mainrec,
									R.drawable.sel_grey_round));
				}
			}
		} while (false);
		fidButton.setTextColor(
				AndroidUtils.resolveThemeColor(getContext(), (finger.isSubItem() ? R.attr.textcolor_sub : R.attr.textcolor_main),
						0xff222222));
		if (colorFilter != null)
			fidButton.getBackground().mutate().setColorFilter(colorFilter);
		else
			fidButton.getBackground().clearColorFilter();
		// Levels outside 0 to 2 keep the previous background.
		switch (finger.level) {
			case 0:
			case 1:
				secButton.setBackgroundResource(R.drawable.modeplay);
				break;
			case 2:
				secButton.setBackgroundResource(R.drawable.modeskip);
				break;
		}
		do {
			CharSequence seconds = getResources().getText(R.string.s_seconds);
			CharSequence waitfirst = getResources().getText(R.string.s_waitfirst);
			// Integer division truncates, so extra 1999 shows "1" plus the suffix and 999 shows
			// "0". Level 1 then adds the wait-first text in front, and category 2 puts "2x" before
			// all of it.
			String strTime = "" + finger.extra / 1000 + seconds; // 'finger.extra' unit is mSec
			if (finger.level == 1)
				strTime = waitfirst + strTime;
			if (finger.category > 1) {
				strTime = finger.category + "x" + strTime;
				secButton.setText("" + finger.category);
			} else {
				secButton.setText("");
			}
			if (finger.hasFlag100000())
				strTime = "(" + strTime + ")";
			secondsText.setText(strTime);
		} while (false);
		// Rotates the name button by the finger's rotation minus the display rotation, but only
		// for non-procedure entries with flag 0x1000.
		if (finger.isProcedure() || (finger.flags & 0x1000) != 0x1000)
			fidButton.setRotation(0);
		else
			fidButton.setRotation(
					AndroidUtils.rotationToDegrees(finger.getType()) -
							AndroidUtils.rotationToDegrees(displayRotation));
	}

	public FunctionInfo getFinger() {
		return finger;
	}

	/**
	 * Always reports no focusable content even though the row holds buttons, so a parent that asks
	 * sees none.
	 */
	public boolean hasFocusable() {
		return false;
	}

	@Override
	protected void onFinishInflate() {
		fidButton = (Button)this.findViewById(R.id.button_fid);
		secButton = (Button)this.findViewById(R.id.button_fsec);
		iconButton = (ImageButton)this.findViewById(R.id.ibutton_icon);
		secondsText = (TextView)this.findViewById(R.id.text_seconds);
		summaryText = (TextView)this.findViewById(R.id.text_summary);
		appNameText = (TextView)this.findViewById(R.id.text_appname);
		refreshView();
		super.onFinishInflate();
	}

	public void setDisplayRotation(int tableRotation) {
		this.displayRotation = tableRotation;
	}

	// private members
	private Button fidButton; // finger id
	private Button secButton; // repeat count
	private ImageButton iconButton; // icon
	private Drawable iconDrawable; // image drawable
	private CharSequence labelText; // label string
	private TextView secondsText; // seconds
	private TextView summaryText; // summary
	private TextView appNameText; // application name
	private FunctionInfo finger = null;
	private ColorFilter colorFilter = null;
	private boolean flagged = false;
	/**
	 * Stays 0 unless setDisplayRotation is called before refreshView.
	 */
	private int displayRotation = 0; // display rotation

} // End of FingerItemViewRow
