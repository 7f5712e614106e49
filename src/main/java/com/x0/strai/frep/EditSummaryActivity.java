/*
 * An activity for editing the settings of one stored recorded entry: its label, repeat count, play
 * mode, scope and page flags. onCreate reads the entry id from the "editfinger" extra, opens the
 * database path stored in preferences, finds the matching row with findEntry and fills the form
 * with loadEntryToForm. Clicks change the form state (mode, scope, stock, reverse and edge)
 * through cycleMode, selectScope and cyclePageMode. saveFormToEntry folds that state back into the
 * entry. Apply and delete both write a "dbupdate" timestamp before finishing, while a touch
 * outside the window finishes without saving.
 */
package com.x0.strai.frep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * summary page for editing reps of a complete recorded motion
 */

public class EditSummaryActivity extends Activity implements View.OnClickListener {
	/**
	 * Set to this in onCreate; getDatabase falls back to this when it is still null.
	 */
	private Context context;

	SharedPreferences prefs;

	TextView scopeText = null;
	TextView playText = null;
	TextView titleText = null;

	EditText labelEdit = null;
	FunctionInfo entry = null;

	ToggleButton scopeAllButton = null;
	ToggleButton scopeClassButton = null;
	ToggleButton scopePackageButton = null;
	Button resetRepeatButton = null;
	Button applyButton = null;
	Button resetAllButton = null;
	Button deleteButton = null;
	Button pageButton = null;
	ImageButton modeButton = null;

	EditText repeatEdit = null;

	// current settings
	int mode = 2;
	/**
	 * The last nonzero scope picked (1 all, 2 class, 3 package). Leaving stock mode re-checks the
	 * matching toggle from this value.
	 */
	int scope = 3;
	/**
	 * Page state: stock means the scope bits are zero, reverse mirrors flag 0x100 and edge mirrors
	 * flag 0x200000. saveFormToEntry tests reverse before edge.
	 */
	boolean reverse = false;
	boolean edge = false;
	boolean stock = false;

	/**
	 * Decides whether the label field can take focus and whether saveFormToEntry copies the label
	 * into the entry.
	 */
	boolean editable = true; // true means you can edit

	private boolean resumed = false;

	// record the state of the screen rotation
	int rotation = 0; // 0 or 2: zero, 1 or 3: ninety

	/**
	 * The unresolved path last opened by openDatabase; getDatabase resolves it again whenever db
	 * is null.
	 */
	private String dbPath = "";
	private FingerDatabase db = null;
	private Intent intent = null;

	protected FingerDatabase getDatabase() {
		if (db != null) {
			return db;
		}
		// resolve context
		String s = FingerDatabase.resolveStoragePath(context, dbPath);
		if (s == null) {
			return null;
		}
		if (context == null) {
			context = this;
		}
		db = FingerDatabase.getInstance(context, s);
		return db;
	}

	/**
	 * Reuses the open database only when the path matches. The path is recorded only after
	 * resolution succeeds, so a failed call leaves dbPath as it was.
	 */
	private boolean openDatabase(String path) {
		if (db != null && dbPath.equals(path)) {
			return true;
		}
		String s = FingerDatabase.resolveStoragePath(this, path);
		if (s == null) {
			return false;
		}
		db = FingerDatabase.getInstance(this, s);
		dbPath = path;
		return true;
	}

	/** update display for current page flags */
	private void updatePageButton(int flags) {
		// Bit layout: the low two bits are the scope, and zero means stock; 0x100 is reverse;
		// 0x200000 is edge, read only when neither stock nor reverse applies, so otherwise edge
		// keeps its old value. Example: 0x102 gives the back label, and 0x200001 gives the sub
		// label.
		stock = (flags & 3) == 0;
		reverse = (flags & 0x100) == 0x100;
		if (stock) {
			pageButton.setBackgroundResource(R.drawable.sel_flatblack_round);
			pageButton.setText(R.string.s_stockshort);
		} else {
			if (reverse) {
				pageButton.setBackgroundResource(R.drawable.sel_grey_round_rev);
				pageButton.setText(R.string.s_backshort);
			} else {
				edge = (flags & 0x200000) == 0x200000;
				if (edge) {
					pageButton.setBackgroundResource(R.drawable.sel_grey_edge);
					pageButton.setText(R.string.s_subshort);
				} else {
					pageButton.setBackgroundResource(R.drawable.sel_grey_round);
					pageButton.setText(R.string.s_frontshort);
				}
			}
		}
	}

	/** update display for current frep mode */
	private void applyMode(int storedMode) {
		// Modes 0 and 1 share the skip-none display and mode 2 shows skip-first; any other value
		// is stored in mode but leaves the display as it was.
		mode = storedMode;
		switch (storedMode) {
		case 0:
		case 1:
			modeButton.setImageResource(R.drawable.modeplay);
			playText.setText(R.string.s_edit_skipnone);
			break;
		case 2:
			modeButton.setImageResource(R.drawable.modeskip);
			playText.setText(R.string.s_edit_skipfirst);
			break;
		}
	}

	/**
	 * Also recomputes stock, which becomes true only when no scope bit is set.
	 */
	private void updateScopeDesc(int scope2) {
		stock = false;
		switch (scope2 & 3) {
		case 1:
			scopeText.setText(R.string.s_edit_scopealldesc);
			break;
		case 2:
			scopeText.setText(R.string.s_edit_scopeclsdesc);
			break;
		case 3:
			scopeText.setText(R.string.s_edit_scopepkgdesc);
			break;
		default:
			scopeText.setText(R.string.s_edit_scopenonedesc);
			stock = true;
			break;
		}
	}

	/**
	 * Makes the three toggles behave like radio buttons by unchecking every toggle except the one
	 * passed; null unchecks all three. A toggle clicked a second time is unchecked by the widget
	 * itself, so none stays checked and updateScopeDesc then marks the form as stock.
	 */
	private void selectScope(ToggleButton button) {
		if (button != scopeAllButton) {
			scopeAllButton.setChecked(false);
		}
		if (button != scopeClassButton) {
			scopeClassButton.setChecked(false);
		}
		if (button != scopePackageButton) {
			scopePackageButton.setChecked(false);
		}
		int cscope = getSelectedScope();
		if (cscope != 0) {
			scope = cscope;
			// leave stock mode once a scope is chosen
			if (stock) {
				// cyclePageMode clears stock before calling updateScopeButtons, which re-enters
				// selectScope, so this branch does not run again.
				cyclePageMode();
			}
		}
		updateScopeDesc(getSelectedScope());
	}

	/** convenience function to do needed updates after loading entry */
	public void loadEntryToForm() {
		// Order matters: updatePageButton sets stock and reverse from the flags before
		// updateScopeButtons checks a toggle. A negative category leaves the repeat field empty.
		labelEdit.setText(entry.name);
		updatePageButton(entry.flags);
		applyMode(entry.level);
		updateScopeButtons(entry.flags);
		if (entry.category == 0) {
			entry.category = 1; // old database
		}
		repeatEdit.setText(entry.category > 0 ?
				"" + entry.category : "");
		updateTitle();
	}

	@Override
	protected void attachBaseContext(Context context) {
		// Wraps the base context in the language saved in "frepsettings" before any resources
		// load, so all getText calls use that locale.
		SharedPreferences appExtPrefs = context.getSharedPreferences(
				"frepsettings", Context.MODE_PRIVATE);
		String lang = appExtPrefs.getString("language", "");
		super.attachBaseContext(AndroidUtils.withLocale(context, lang));
	}

	/** save entry to current database */
	protected boolean isSaved() {
		// Writes the entry through checkSaved and returns true only when insertFingerRow returns a
		// positive result.
		return checkSaved(false);
	}

	/** save entry to current database */
	protected boolean checkSaved(boolean create) {
		// open database in writable mode
		if (!getDatabase().openWritable(500)) {
			return false;
		}
		long result = -1;
		result = getDatabase().insertFingerRow(entry);
		// Releases the busy state taken by openWritable once the insert is done.
		getDatabase().clearBusy();
		return result > 0;
	}

	/** delete specified entry */
	protected boolean deleteEntry(FunctionInfo entry2, boolean showToast) {
		if (!getDatabase().openWritable(500)) {
			return false;
		}
		// An id of 0 counts as nothing to delete and is reported as success.
		if (entry2.id == 0L) {
			return true;
		}
		// a negative id marks the entry for removal
		if (entry2.id > 0L) {
			entry2.id = -entry2.id;
		}
		// The merge gets a one-element list that holds the negated entry.
		ArrayList<FunctionInfo> entries = new ArrayList<FunctionInfo>();
		entries.add(entry2);
		boolean result = false;
		result = getDatabase().mergeFingersNoProgress(entries,
				showToast,
				false);
		getDatabase().clearBusy();
		return result;
	}

	/** find entry with the given id */
	protected FunctionInfo findEntry(long id) {
		// Scans every row in turn, filling a fresh FunctionInfo from the cursor. The cursor moves
		// on only when a row fails to read or its id differs. Returns null when the database
		// cannot be opened or no row matches.
		if (!getDatabase().openWritable(1500)) {
			return null;
		}
		FunctionInfo result = null;
		Cursor c = getDatabase().queryAllFingers();
		if (c != null) {
			for (int i = 0, l = c.getCount(); i < l; ++i) {
				FunctionInfo entry = new FunctionInfo();
				if (getDatabase().readFingerRow(entry, c)
						&& entry.id == id) {
					result = entry;
					break;
				} else {
					c.moveToNext();
				}
			}
			c.close();
		}
		getDatabase().clearBusy();
		return result;
	}

	/** update title to match entry */
	private void updateTitle() {
		// extra is taken as milliseconds and shown as seconds rounded half up to one decimal.
		// Going through the double's string form makes BigDecimal work on its short decimal text.
		// Example: extra 2345 and category 3 give " (3x2.3" plus the seconds unit and ")". A
		// category of 1 or less omits the count.
		String timeStr = "";
		if (entry != null) {
			CharSequence unitString = getResources().getText(R.string.s_seconds);
			String timeString = "";
			timeString = "" + (double) entry.extra / 1000.0;
			timeString = (
					new BigDecimal(timeString).setScale(1, BigDecimal.ROUND_HALF_UP)
					).toString() + unitString;
			timeStr = " (" +
					(entry.category > 1 ? entry.category + "x" + timeString : timeString)
					+ ")";
		}
		titleText.setText(getText(R.string.app_editsummary) + timeStr);
	}

	private void setResumed() {
		resumed = true;
	}

	/**
	 * Cycles 1 and 2 back and forth; a stored 0 becomes 1 on the first click and is never reached
	 * again.
	 */
	private void cycleMode() {
		++mode;
		if (mode > 2) {
			mode = 1;
		}
		applyMode(mode);
	}

	/**
	 * Cycles stock, then front, then sub (edge), then back (reverse), then stock again. From sub,
	 * edge stays set while reverse becomes true, which works because reverse takes priority on
	 * save.
	 */
	private void cyclePageMode() {
		if (stock) {
			stock = false;
			reverse = false;
			edge = false;
			pageButton.setBackgroundResource(R.drawable.sel_grey_round);
			pageButton.setText(R.string.s_frontshort);
			// Re-checks the toggle for the remembered scope, because stock mode had unchecked them
			// all.
			updateScopeButtons(scope);
		} else {
			if (!edge && !reverse) {
				edge = true;
				pageButton.setBackgroundResource(R.drawable.sel_grey_edge);
				pageButton.setText(R.string.s_subshort);
			} else {
				if (reverse) {
					stock = true;
					// always set to stock display
					pageButton.setBackgroundResource(R.drawable.sel_flatblack_round);
					pageButton.setText(R.string.s_stockshort);
					// Unchecks every scope toggle so the form matches stock, and returns early to
					// skip nothing further.
					selectScope((ToggleButton) null);
					return;
				} else { // !reverse
					reverse = true;
					pageButton.setBackgroundResource(R.drawable.sel_grey_round_rev);
					pageButton.setText(R.string.s_backshort);
				}
			}
		}
	}

	/**
	 * Checks the toggle matching the low two flag bits; selectScope then unchecks the rest. With
	 * 0, the button stays null and all three end up unchecked.
	 */
	private void updateScopeButtons(int flags) {
		ToggleButton button = null;
		switch (flags & 3) {
		case 1:
			button = scopeAllButton;
			button.setChecked(true);
			break;
		case 2:
			button = scopeClassButton;
			button.setChecked(true);
			break;
		case 3:
			button = scopePackageButton;
			button.setChecked(true);
			break;
		case 0:
			break;
		}
		selectScope(button);
	}

	/** return current selection as flag */
	private int getSelectedScope() {
		// If several toggles are checked, all wins over class and class wins over package; with
		// none checked it returns 0.
		int result = 0;
		if (scopeAllButton.isChecked()) {
			result = 1;
		}
		else if (scopeClassButton.isChecked()) {
			result = 2;
		}
		else if (scopePackageButton.isChecked()) {
			result = 3;
		}
		return result;
	}

	/** return to previous activity */
	private void saveAndExit() {
		// The save result is not checked. The timestamp is written with commit, so it is stored
		// before finish runs.
		saveFormToEntry();
		isSaved();

		// updated, can now gracefully exit and then refresh view when resumed
		getSharedPreferences("frepsettings", Activity.MODE_PRIVATE)
			.edit().putLong("dbupdate", System.currentTimeMillis())
			.commit();
		finish();
	}

	/** return to previous activity */
	private void deleteAndExit() {
		// Stamps "dbupdate" the same way as saveAndExit, whether or not the delete succeeded.
		deleteEntry(entry, false);

		// updated, can now gracefully exit and then refresh view when resumed
		getSharedPreferences("frepsettings", Activity.MODE_PRIVATE)
			.edit().putLong("dbupdate", System.currentTimeMillis())
			.commit();
		finish();
	}

	/** convenience function to save form data to entry object */
	public void saveFormToEntry() {
		// An empty label keeps the old name. Repeat text that does not parse or is negative is
		// ignored, while "0" is stored as 0.
		if (editable) {
			if (labelEdit.getText().length() > 0) {
				entry.name = labelEdit.getText().toString();
			}
		}
		if (repeatEdit.getText().length() > 0) {
			int repeatRead = -1; // -1 as bad data flag
			try {
				repeatRead = Integer.valueOf(
						repeatEdit.getText().toString());
			} catch (NumberFormatException e) {
				// let -1 signify bad data
			}
			if (repeatRead >= 0) {
				entry.category = repeatRead;
			}
		}
		entry.level = mode;
		// selected scope overrides previous
		entry.flags = (entry.flags & ~3)
				| getSelectedScope();
		if (!stock) {
			// force class scope if no other scope selected
			if ((entry.flags & 3) == 0) {
				entry.flags |= 2;
			}
			// set range flag depending on range variable
			if (reverse) {
				entry.flags |= 0x100;
				entry.flags &= ~0x200000;
			} else {
				if (edge) {
					entry.flags |= 0x200000;
					entry.flags &= ~0x100;
				} else {
					entry.flags &= ~0x100;
					entry.flags &= ~0x200000;
				}
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Compares the event coordinates with the decor view's hit rectangle. The event is still
		// dispatched after finish is requested.
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		// go back if touch was outside dialog bounds
		if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
			finish();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		if ((v == scopeAllButton)
				|| (v == scopeClassButton)
				|| (v == scopePackageButton)) {
			selectScope((ToggleButton) v);
		} else if (v == applyButton) {
			saveAndExit();
		} else if (v == resetAllButton) {
			loadEntryToForm();
		} else if (v == deleteButton) {
			deleteAndExit();
		} else if (v == pageButton) {
			cyclePageMode();
		} else if (v == modeButton || v == playText) {
			cycleMode();
		} else if (v == resetRepeatButton) {
			// Restores the count from the entry, not from the form, and selects the text so typing
			// replaces it.
			repeatEdit.setText(entry.category > 0 ?
					"" + entry.category : "");
			repeatEdit.selectAll();
		}
	}

	// detect screen rotation
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Display display = getWindowManager().getDefaultDisplay();
		int newRotation = rotation;
		if (display != null) {
			newRotation = display.getRotation();
		}
		// Masks the rotation to the range 0..3, keeping the last known value when no display is
		// available.
		newRotation &= 0x3;
		if (rotation != newRotation) {
			rotation = newRotation;
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// discover state
		intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		// populate base variables from current intent
		long fingerId = -1;
		// A missing extra yields -1, so the activity closes at once.
		fingerId = intent.getLongExtra("editfinger", -1);
		if (fingerId < 0) {
			// no entry selected
			finish();
			return;
		}
		context = this;

		// make new preferences objects so values can be saved
		prefs = getSharedPreferences("frepsettings", Activity.MODE_PRIVATE);
		prefs.edit().putLong("utility", System.currentTimeMillis()).commit();

		// load database now for reuse later
		if (!openDatabase(prefs.getString("path_database", StrSettings.defaultDatabasePath))) {
			finish();
			return;
		}

		// Picks between two layout variants; the stored choice defaults to true on SDK 24 and
		// below.
		boolean labelselall = prefs.getBoolean("labelselall", Build.VERSION.SDK_INT <= 24);
		// set the correct language as defined in the app settings
		AndroidUtils.setAppLanguage(getBaseContext(),
				prefs.getString("language", ""));

		setContentView(labelselall ? R.layout.editsummary : R.layout.editsummary_nosel);

		repeatEdit = (EditText) findViewById(R.id.editText_repeat);
		modeButton = (ImageButton) findViewById(R.id.button_fsec_);
		resetRepeatButton = (Button) findViewById(R.id.button_resetrepeat);
		pageButton = (Button) findViewById(R.id.button_page);
		applyButton = (Button) findViewById(R.id.button_apply);
		resetAllButton = (Button) findViewById(R.id.button_resetall);
		deleteButton = (Button) findViewById(R.id.button_delete);
		titleText = (TextView) findViewById(R.id.tv_title);
		scopeText = (TextView) findViewById(R.id.text_choosescope);
		playText = (TextView) findViewById(R.id.text_fplay);

		labelEdit = (EditText) findViewById(R.id.editText_label);
		// Only the label field is null-checked; every other view here is assumed to exist in both
		// layouts.
		if (labelEdit != null) {
			labelEdit.setFocusable(editable);
			labelEdit.setFocusableInTouchMode(editable);
			labelEdit.setEnabled(editable);
		}

		scopeAllButton = (ToggleButton) findViewById(R.id.toggleButton_scopeall);
		scopeClassButton = (ToggleButton) findViewById(R.id.toggleButton_scopecls);
		scopePackageButton = (ToggleButton) findViewById(R.id.toggleButton_scopepkg);
		scopeAllButton.setOnClickListener(this);
		scopeClassButton.setOnClickListener(this);
		scopePackageButton.setOnClickListener(this);
		// all other fields
		playText.setOnClickListener(this);
		modeButton.setOnClickListener(this);
		resetRepeatButton.setOnClickListener(this);
		pageButton.setOnClickListener(this);
		applyButton.setOnClickListener(this);
		resetAllButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		if (labelEdit != null) {
			labelEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						// Keeps the soft keyboard visible while the label is being edited.
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			labelEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
					// Done on the label field saves the form and leaves the screen.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// return to main activity
						saveAndExit();
						return true;
					}
					return false;
				}
			});
		}
		if (repeatEdit != null) {
			repeatEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
					// Done, Go or Next on the repeat field all save and exit.
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| actionId == EditorInfo.IME_ACTION_GO
							|| actionId == EditorInfo.IME_ACTION_NEXT) {
						// return to main activity
						saveAndExit();
						return true;
					}
					return false;
				}
			});
		}

		// The entry is loaded only after all views are bound, because loadEntryToForm writes to
		// them; if no row matches, the activity closes.
		entry = findEntry(fingerId);
		if (entry == null) {
			finish();
		} else {
			// also sets all display elements
			loadEntryToForm();
		}
	}

	@Override
	public void onPause() {
		// Clears "tmppkg" in "accserv", undoing the package name that onResume writes there.
		SharedPreferences prefs = this.getSharedPreferences(
				"accserv",
				Activity.MODE_PRIVATE);
		if (prefs != null) {
			prefs.edit().putString("tmppkg", "").commit();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		setResumed();

		// check reverse of rotation
		Display display = getWindowManager().getDefaultDisplay();
		if (display != null) {
			// Refreshes rotation when the screen returns, since rotation changes while paused are
			// not seen by onConfigurationChanged.
			rotation = display.getRotation();
		}
		// only care if it's upside down or not
		rotation &= 0x3;

		SharedPreferences prefs = getSharedPreferences(
				"accserv",
				Activity.MODE_PRIVATE);
		if (prefs != null) {
			prefs.edit().putString("tmppkg", getPackageName()).commit();
		}

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
