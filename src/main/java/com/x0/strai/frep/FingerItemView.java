/*
 * Renders one entry of the finger list as an icon, label, name button, repeat button, texts and a
 * checkbox, and routes taps on those parts to edit dialogs, previews or the checkbox. Callers
 * store data with setFinger, setIconLabel and the mode setters, and refreshView then copies it
 * into the child views that onFinishInflate looked up. Every tap goes through onClick, which
 * debounces first and then lets help mode and check mode take over from the per-part action. The
 * dialogs write edits back into the bound FunctionInfo and redraw the row on Apply, and check
 * changes flow through setChecked to an optional CheckStateListener.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;

// 指リストの項目ビュー
public class FingerItemView extends RelativeLayout
		implements View.OnClickListener, Checkable, CompoundButton.OnCheckedChangeListener {

	public FingerItemView(Context context) {
		this(context, null);
	}

	public FingerItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FingerItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Resolves a theme attribute, following references. It returns the referenced resource id when
	 * there is one, the raw color int when the attribute holds an inline color, and iDef when the
	 * attribute is unresolved or of another type. The result is passed straight to
	 * setBackgroundResource.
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
	 * Fills the row with fixed help strings and the launcher icon in place of finger data.
	 * refreshView calls this instead of its normal drawing whenever helpMode is set.
	 */
	private void showHelpText() {
		setBackgroundResource(android.R.color.transparent);
		fidButton.setText(R.string.s_help_editdisplay);
		secButton.setEnabled(true);
		secButton.setBackgroundResource(R.drawable.modeskip);
		secButton.setText(R.string.s_help_editrepeat);
		iconButton.setImageResource(R.drawable.ic_launcher);
		secondsText.setText(R.string.s_help_playseconds);
		summaryText.setText(R.string.s_help_displayfilter);
		appNameText.setText(R.string.s_help_appname);
	}

	public void setIconLabel(Drawable icondrv, CharSequence labeltext) {
		setIconLabel(icondrv, labeltext, true);
	}

	/**
	 * Only stores the icon and label. With bRefresh false the caller must call refreshView later,
	 * so several setters can be batched into one redraw.
	 */
	public void setIconLabel(Drawable icondrv, CharSequence labeltext, boolean bRefresh) {
		iconDrawable = icondrv;
		labelText = labeltext;
		if (bRefresh)
			refreshView();
	}

	/**
	 * Stores the data without redrawing, so refreshView, directly or through setIconLabel, must
	 * follow before the new finger shows. The flagged value is only kept for isFlagged and for
	 * binding into the display dialogs.
	 */
	public void setFinger(FunctionInfo finger, ColorFilter colorFilter, boolean bFlagged) {
		this.finger = finger;
		this.colorFilter = colorFilter;
		flagged = bFlagged;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void refreshView() {
		if (helpMode) {
			showHelpText();
			return;
		}

		// A null checkBox means the layout is not inflated yet or has no checkbox; in either case
		// nothing below is drawn.
		if (checkBox == null)
			return;

		if (iconDrawable == null)
			iconButton.setImageResource(android.R.drawable.sym_def_app_icon);
		else
			iconButton.setImageDrawable(iconDrawable);
		if (labelText != null)
			appNameText.setText(labelText);
		// Set on every refresh, so once setDragging(false) is called a row that was dragged gets
		// its normal selector back on the next redraw.
		setBackgroundResource(dragging ? R.drawable.dark_header : R.drawable.list_selector_background);
		// Icon and label still show when no finger is bound; the finger-specific views keep
		// whatever they showed last.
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
		if (fidMark != null)
			fidMark.setImageResource((finger.hasExtra(1) ? R.drawable.warnmark : 0));
		do {
			// isProcedure is only consulted when hasFlag100000 is true (yellow); otherwise green
			// or grey, using the _rev variant when matchesBackItem(true) holds. Theme attributes win
			// over these fallbacks.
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
		// mutate gives this button's background its own state before tinting, so other views
		// loaded from the same resource stay untinted.
		if (colorFilter != null)
			fidButton.getBackground().mutate().setColorFilter(colorFilter);
		else
			fidButton.getBackground().clearColorFilter();
		// Levels other than 0, 1 and 2 leave the repeat button's previous background in place.
		switch (finger.level) {
			case 0:
			case 1:
				secButton.setBackgroundResource(R.drawable.modeplay);
				break;
			case 2:
				secButton.setBackgroundResource(R.drawable.modeskip);
				break;
		}
		// Example: extra 1250 ms becomes 1.25, prints as "1.25", and rounds half up to "1.3"
		// before the seconds suffix is added. With category 3 the text becomes "3x1.3" plus the
		// suffix and the repeat button shows "3"; hasFlag100000 then wraps everything in
		// parentheses. Building the BigDecimal from the printed string rounds the decimal digits
		// rather than the binary double.
		do {
			CharSequence seconds = getResources().getText(R.string.s_seconds);
			double dbl = finger.extra;
			dbl /= 1000.0d;
			String str = "" + dbl;
			final int floatScale = 1;
			BigDecimal bigval = new BigDecimal(str);
			bigval = bigval.setScale(floatScale, BigDecimal.ROUND_HALF_UP);
			String strTime = bigval.toString();
			strTime = strTime + seconds;
			// Categories 0 and 1 get no multiplier prefix and an empty repeat button.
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
		// The button is rotated only when flag 0x1000 is set and isProcedure is false. The angle
		// is the degrees for getType() minus the degrees for the current displayRotation.
		if (finger.isProcedure() || (finger.flags & 0x1000) != 0x1000)
			fidButton.setRotation(0);
		else
			fidButton.setRotation(
					AndroidUtils.rotationToDegrees(finger.getType()) -
							AndroidUtils.rotationToDegrees(displayRotation));
	}

	/**
	 * Opens an editor for this finger's display fields. The sibling-finger list comes from
	 * editSequence when it is set, otherwise from the manager's filtered list, and no list is
	 * passed when neither is bound. Apply saves into the bound FunctionInfo and redraws this row;
	 * Cancel discards the edits.
	 */
	protected void showDisplayDialog() {
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final EditFingerDisplayView displayView = (EditFingerDisplayView)inflater.inflate(
				(hasLabelSelectAll() ? R.layout.editfingerdisplay : R.layout.editfingerdisplay_nosel),
				null);
		final ScrollView scrollView = new ScrollView(getContext());
		scrollView.addView(displayView);
		if (editSequence != null) {
			displayView.setFingers(editSequence.fingerList, this);
		} else if (manager != null) {
			displayView.setFingers(manager.getFilteredFingers(), this);
		}
		displayView.bindFinger(finger, true, colorFilter, flagged);
		final AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setView(scrollView)
				.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						displayView.saveFingerFields();
						refreshView();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
		displayView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The dialog is created before the listeners so they can reach its window and
					// buttons; focusing the editor forces the soft keyboard visible.
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		displayView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The keyboard's Done, Go and Next all act as Apply, so the edit is saved and the
				// dialog closes without a tap on the button.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					// 仮想キーボード Done ボタンが押された
					Button actionButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					actionButton.performClick();
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * Follows the same flow as showDisplayDialog for procedure entries, using the proc layouts and
	 * passing no sibling-finger list.
	 */
	protected void showDisplayProcDialog() {
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final EditFingerDisplayView displayView = (EditFingerDisplayView)inflater.inflate(
				(hasLabelSelectAll() ? R.layout.editfingerdisplay_proc : R.layout.editfingerdisplay_proc_nosel),
				null);
		final ScrollView scrollView = new ScrollView(getContext());
		scrollView.addView(displayView);
		displayView.bindFinger(finger, true, colorFilter, flagged);
		final AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setView(scrollView)
				.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						displayView.saveFingerFields();
						refreshView();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
		displayView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		displayView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					// 仮想キーボード Done ボタンが押された
					Button actionButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					actionButton.performClick();
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * Opens the repeat editor, an EditFingerProcView bound to this finger. Apply calls save and
	 * redraws, with the same keyboard handling as the display dialogs.
	 */
	protected void showProcDialog() {
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final EditFingerProcView procView = (EditFingerProcView)inflater.inflate(
				(hasLabelSelectAll() ? R.layout.editfingerproc : R.layout.editfingerproc_nosel),
				null);
		final ScrollView scrollView = new ScrollView(getContext());
		scrollView.addView(procView);
		procView.setFinger(finger);
		final AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setView(scrollView)
				.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						procView.save();
						refreshView();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
		procView.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		procView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_NEXT) {
					// 仮想キーボード Done ボタンが押された
					Button actionButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					actionButton.performClick();
					return true;
				}
				return false;
			}
		});
		dialog.show();
	}

	public FunctionInfo getFinger() {
		return finger;
	}

	/** The label button's action (key D/L). */
	public void performMainAction() {
		// Goes through onClick, so the 500 ms debounce, help mode and check mode all apply.
		onClick(fidButton);
	}

	/** The repeat button's action (key R). */
	public void performSubAction() {
		onClick(secButton);
	}

	/** A procedure entry's action (key D/L). */
	public void performProcAction() {
		// Opens the procedure display dialog directly, skipping onClick's debounce and mode
		// checks.
		showDisplayProcDialog();
	}

	/**
	 * Delegates to the checkbox, so it only works once onFinishInflate has found one.
	 */
	public boolean isChecked() {
		return checkBox.isChecked();
	}

	/**
	 * setChecked hands the state back to the checkbox, which does nothing when the state is
	 * unchanged, and then notifies the listener. This is how both taps on the checkbox and toggle
	 * reach checkStateListener.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (helpMode) {
			// In help mode a checkbox tap becomes a click on the whole item view instead of a
			// check change.
			performClick();
			return;
		}
		setChecked(isChecked);
	}

	public void onClick(View v) {
		// Clicks within 500 ms of the previous accepted one are dropped. The time is recorded
		// before the mode checks, so help-mode and check-mode clicks also start the window.
		long nowClickTime = System.currentTimeMillis();
		if (nowClickTime - lastClickTime < 500L)
			return;
		lastClickTime = nowClickTime;

		if (helpMode) {
			performClick();
			return;
		}

		// In check mode every part of the row just flips the checkbox.
		if (checkMode) {
			toggle();
			return;
		}

		if (v == fidButton || v == fidLayout) {
			// When the manager reports that recording is possible for its unlock state, entries
			// with hasFlag100000 go to the manager's editor instead of a dialog. Otherwise they
			// fall through to the dialogs.
			if (manager != null && manager.canRecord(manager.isUnlocked())) {
				if (finger.hasFlag100000()) {
					manager.editFinger(finger);
					return;
				}
			}
			if (finger.isProcedure()) {
				showDisplayProcDialog();
				return;
			}
			showDisplayDialog();
		} else if (v == secButton || v == secLayout) {
			if (manager != null && manager.canRecord(manager.isUnlocked())) {
				if (finger.hasFlag100000()) {
					manager.editFinger(finger);
					return;
				}
			}
			// Items with isProcedure get no proc dialog from this button.
			if (!finger.isProcedure())
				showProcDialog();
		} else if (v == iconButton && (manager != null || editSequence != null)) {
			// 選択された指を呼び出す
			do {
				double dbl = finger.extra;
				dbl /= 1000.0d;
				String str = "" + dbl;
				BigDecimal bigval = new BigDecimal(str);
				bigval = bigval.setScale(1, BigDecimal.ROUND_HALF_UP);
			} while (false);
			// manager takes precedence; with only editSequence bound, the sequence animation is
			// shown with a null argument.
			if (manager != null) {
				manager.showPreview(finger);
			} else if (editSequence != null) {
				editSequence.showAnimation(null);
			}
		} else if (v == checkLayout) {
			// Flips the checkbox, which reaches the listener through onCheckedChanged.
			toggle();
		}
	}

	@Override
	protected void onFinishInflate() {
		// The casts require the layout to provide these ids with these widget types. fidMark,
		// checkLayout and checkBox may be absent; the other listeners are set unconditionally.
		fidButton = (Button)this.findViewById(R.id.button_fid);
		secButton = (Button)this.findViewById(R.id.button_fsec);
		iconButton = (ImageButton)this.findViewById(R.id.ibutton_icon);
		secondsText = (TextView)this.findViewById(R.id.text_seconds);
		summaryText = (TextView)this.findViewById(R.id.text_summary);
		appNameText = (TextView)this.findViewById(R.id.text_appname);
		checkBox = (CheckBox)this.findViewById(R.id.chk_finger);
		fidLayout = (RelativeLayout)this.findViewById(R.id.rl_fid);
		secLayout = (LinearLayout)this.findViewById(R.id.ll_fsec);
		checkLayout = (LinearLayout)this.findViewById(R.id.ll_check);
		fidMark = (ImageView)this.findViewById(R.id.iview_fidmark);
		fidButton.setOnClickListener(this); // アイコン指設定
		secButton.setOnClickListener(this); // 繰り返し設定
		fidLayout.setOnClickListener(this); // アイコン指設定
		secLayout.setOnClickListener(this); // 繰り返し設定
		iconButton.setOnClickListener(this); // 指プレビュー
		if (checkLayout != null)
			checkLayout.setOnClickListener(this);
		if (checkBox != null)
			checkBox.setOnCheckedChangeListener(this);
		// Draws whatever data was set before inflation finished; with no finger yet, only the icon
		// and label are filled.
		refreshView();
		super.onFinishInflate();
	}

	/**
	 * Entering check mode takes focus away from the checkbox so row clicks reach onClick; leaving
	 * check mode does not restore it.
	 */
	public void setCheckMode(boolean bCheckMode) {
		checkMode = bCheckMode;
		if (checkBox != null)
			if (checkMode) {
				checkBox.setFocusable(false);
				checkBox.setFocusableInTouchMode(false);
			}
	}

	public void setCheckStateListener(CheckStateListener checkStateListener) {
		this.checkStateListener = checkStateListener;
	}

	public void setChecked(boolean checked) {
		if (checkBox != null)
			checkBox.setChecked(checked);
		if (checkStateListener != null)
			checkStateListener.onCheckChanged(this, checked);
	}

	public void setDisplayRotation(int tableRotation) {
		this.displayRotation = tableRotation;
	}

	public void setDragging(boolean val) {
		this.dragging = val;
	}

	public void setEditSequence(BaseEditActivity seq) {
		this.editSequence = seq;
	}

	/**
	 * Redraws immediately, switching between the help texts and the finger data.
	 */
	public void setHelpMode(boolean helpMode) {
		this.helpMode = helpMode;
		refreshView();
	}

	public void setManageFinger(BaseFingerActivity man) {
		this.manager = man;
	}

	/**
	 * Only checkLayout's focus is changed, not its clickability. Passing true does not restore
	 * focusable-in-touch-mode after an earlier false.
	 */
	public void setSubButtonsClickable(boolean bClickable) {
		fidButton.setFocusable(bClickable);
		fidButton.setClickable(bClickable);
		fidLayout.setFocusable(bClickable);
		fidLayout.setClickable(bClickable);
		secButton.setFocusable(bClickable);
		secButton.setClickable(bClickable);
		secLayout.setFocusable(bClickable);
		secLayout.setClickable(bClickable);
		iconButton.setFocusable(bClickable);
		iconButton.setClickable(bClickable);
		checkLayout.setFocusable(bClickable);
		checkBox.setFocusable(bClickable);
		if (!bClickable) {
			fidButton.setFocusableInTouchMode(false);
			fidLayout.setFocusableInTouchMode(false);
			secButton.setFocusableInTouchMode(false);
			secLayout.setFocusableInTouchMode(false);
			iconButton.setFocusableInTouchMode(false);
			checkLayout.setFocusableInTouchMode(false);
			checkBox.setFocusableInTouchMode(false);
		}
	}

	public void toggle() {
		if (checkBox != null)
			checkBox.toggle();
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
	private CheckBox checkBox; // checkbox
	private RelativeLayout fidLayout;
	private LinearLayout secLayout;
	private LinearLayout checkLayout;
	private ImageView fidMark; // 警告マーク
	/**
	 * Tint for the name button's background; null clears any tint on redraw.
	 */
	private ColorFilter colorFilter = null;
	private FunctionInfo finger = null;
	private BaseFingerActivity manager = null;
	private BaseEditActivity editSequence = null;
	private CheckStateListener checkStateListener = null;
	/**
	 * Read only in refreshView to choose the dark header background.
	 */
	private boolean dragging = false;
	private boolean flagged = false;
	private boolean helpMode = false;
	private boolean checkMode = false; // clicks only toggle the checkbox
	/**
	 * Subtracted, in degrees, from the finger's own rotation when flag 0x1000 is set.
	 */
	private int displayRotation = 0; // display rotation
	/**
	 * Time of the last accepted click in epoch milliseconds, used for the 500 ms debounce.
	 */
	private long lastClickTime = 0;

	/**
	 * Notified of every check change made through setChecked, including toggles and taps on the
	 * checkbox.
	 */
	public interface CheckStateListener {
		void onCheckChanged(FingerItemView view, boolean checked);
	}

	/**
	 * editSequence's setting wins over manager's; with neither bound, the layouts without the
	 * _nosel suffix are used.
	 */
	private boolean hasLabelSelectAll() {
		if (editSequence != null)
			return editSequence.labelsAllSelected;
		if (manager != null)
			return manager.labelselall;
		return true;
	}

} // End of FingerItemView
