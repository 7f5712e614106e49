/*
 * Edits the settings of an image-matching unit in a panel and lets the user try them on
 * screenshots before saving. refresh copies the stored control's flag bits, score, search
 * rectangle and tap offset into the widgets; applySettingsTo writes the widgets back, into a new
 * Control for tests or into control itself on save. A chain of dialogs, held one at a time in the
 * inherited dialog field and guarded by the editable2 flag, lets the user choose a search area, a
 * tap offset or test images. startTestThread matches the unit's image against each entry of the
 * shared testImages list on a background thread, then posts showTestResults to the UI thread. The
 * retry dialog carries tried settings in savedSpinnerIndex and savedRange until
 * confirmOverwriteSettings offers to copy them into the widgets.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.math.BigDecimal;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * panel showing properties of an image-matching function unit
 */
public class EditFuncUnitImgView extends ActionRowView
                                 implements View.OnClickListener,
                                            View.OnLongClickListener,
                                            AdapterView.OnItemSelectedListener,
                                            CompoundButton.OnCheckedChangeListener
{
	/**
	 * Widgets are bound in onFinishInflate, so they are null until inflation has finished;
	 * textAppName shows the unit name in refresh and is later reused as the search-area label.
	 */
	private TextView  textAppName;
	private TextView textSeconds;
	private TextView  textSummary;
	/**
	 * textRangeOver, textPercent and editPercent are shown, hidden or removed together by
	 * updateControlVisibility according to the spinner index.
	 */
	private TextView  textRangeOver;
	private TextView    textPercent;
	/**
	 * Holds the score threshold; applySettingsTo parses it into ctrl.from, clamping anything
	 * outside 0..100 to 100.
	 */
	private EditText editPercent;
	private CheckBox checkTakeScreenshot;
	private CheckBox checkTapOnSuccess;
	private ToggleButton toggleSuccess;
	private ToggleButton toggleFail;

	/** labels of the test conditions */
	private String[] spinnerItems;
	/**
	 * The selected position indexes spinnerItems and maps to the 0x70 bits of the flag through
	 * applyRotationFlag and rotationIndexOf.
	 */
	private Spinner spinner;
	private Button buttonSearchArea;
	/**
	 * Read from the "frepcalib" preferences in onFinishInflate; when false, checking
	 * tap-on-success on some API levels shows a calibration warning.
	 */
	private boolean calibrated = false;
	/**
	 * Set false by refresh when the stored image is under 32 pixels in both width and height;
	 * onItemSelected then refuses spinner index 4.
	 */
	private boolean searchAreaLarge = true;

	/**
	 * Loaded in onFinishInflate from "isrooted" in the "frepsettings" preferences, keeping 0 when
	 * that key is absent.
	 */
	private int rootedState = 0;

	/** intersection to search, or null if whole-screen. */
	private Instruction.Bounds searchRect = null;
	/** point to offset tap, or null. */
	private Instruction.Bounds offsetRect = null;

	/**
	 * Set through setParentActivity; the dialogs and the test read the screen size, database,
	 * label map and column count from it.
	 */
	private BaseEditActivity parentActivity = null;
	/**
	 * Created lazily by getSIC; startTestThread resets its showing and pending state, and
	 * runTestCase and the worker loop check isBusy on it to stop early.
	 */
	private ToastHelper testController = null;
	/** whether the base image has been looked up. */
	private boolean readImagesFlag = false;
	/** base image of this unit, or null */
	private ImageStore.Entry earlierImage = null;
	/** screenshots to test */
	private ArrayList<TestResult> testImages = null;
	/**
	 * Retry settings: -1 means not set. showTestMenu resets both, showRetryDialog fills them, and
	 * the result dialogs apply them over the current settings when building status text.
	 */
	private int savedSpinnerIndex = -1;
	private int savedRange = -1;
	/** rotation applied to test images of the same orientation as the screen */
	private int rotationNormal = 0;
	/** rotation applied to test images of the other orientation */
	private int rotationSideways = 3;
	/**
	 * First visible row and its pixel offset in the result list, kept so the list reopens where it
	 * was after a single result was viewed.
	 */
	private int scrollPosition = 0;
	private int scrollOffset = 0;
	/**
	 * Last tap offset remembered in the "frepmanager" preferences, offered by showTapOffsetEditor
	 * when the unit has no offset of its own.
	 */
	private String tapOffsetX = null;
	private String tapOffsetY = null;

	/** tap onto the matched point on success. */
	private static final int SUCCESS_TAPONSUCCESS = 0x0008;

	/**
	 * Built once on first use by showImageChooser and cleared and refilled on each later call.
	 */
	private BaseEditActivity.FunctionAdapter2 candidateAdapter = null;

	/**
	 * The rotation picker shown by prepareTestImage on top of the hidden file list dialog.
	 */
	private Dialog rotateDialog = null;
	/**
	 * Lets the rotation Apply button act once: prepareTestImage sets it false just before showing,
	 * and the first Apply sets it true again.
	 */
	private boolean rotateApplyPending = true;
	/**
	 * Cached by getBMFOforMatch so every decode for matching shares one set of options.
	 */
	private BitmapFactory.Options bitmapOptions = null;

	/**
	 * Shown by startTestThread while matching runs; the worker thread dismisses it and clears the
	 * field when done.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Paints for the result preview, each created on first use by its getter.
	 */
	private Paint paintMatchedRect = null;
	private Paint paintRectShadow = null;
	private Paint paintOutsideShadow = null;

	/**
	 * Reads the remembered offset; any value that Instruction.typeOf does not report as type 1 is
	 * replaced with "0", so both fields always end up holding a string.
	 */
	protected void loadTapOffset () {
		SharedPreferences pref = getContext().getSharedPreferences(
				"frepmanager", Context.MODE_PRIVATE);
		if (pref != null) {
			tapOffsetX = pref.getString ("imgtapoffsetx", null);
			tapOffsetY = pref.getString ("imgtapoffsety", null);
		}
		if (Instruction.typeOf(tapOffsetX) != 1) {
			tapOffsetX = "0";
		}
		if (Instruction.typeOf(tapOffsetY) != 1) {
			tapOffsetY = "0";
		}
	}

	/**
	 * Stores an offset only when both parts are type 1 and not both "0", so confirming a 0,0
	 * offset never overwrites an offset remembered earlier.
	 */
	protected void saveTapOffset (String x, String y) {
		if (Instruction.typeOf(x) != 1) return;
		if (Instruction.typeOf(y) != 1) return;
		if (x.equals("0") && y.equals("0")) return;
		SharedPreferences pref = getContext().getSharedPreferences(
				"frepmanager", Context.MODE_PRIVATE);
		if (pref != null) {
			pref.edit()
				.putString("imgtapoffsetx", x)
				.putString("imgtapoffsety", y)
				.commit()
				;
			// The fields are updated only when the preferences were found, keeping them in step
			// with what was committed.
			tapOffsetX = x;
			tapOffsetY = y;
		}
	}

	/**
	 * Builds a new Control from the stored control and applies the current widgets to it, so tests
	 * and status texts reflect unsaved edits while save() applies them to control itself.
	 */
	ControlDb.Control getControlWithCurrentSettings() {
		ControlDb.Control ctrl = new ControlDb.Control(control);
		applySettingsTo(ctrl);
		return(ctrl);
	}

	/**
	 * One test image and its outcome. A non-null candidate is a stored unit's image, a non-null
	 * imagePath is a picture file, and neither means the unit's base image, as decodeMatchBitmap
	 * resolves them.
	 */
	private static class TestResult {
		/**
		 * Cleared before each run and set only if the run ended without cancellation, so false
		 * means not tested or cancelled.
		 */
		boolean processed = false;
		String name = "";
		/**
		 * Matched area in screen coordinates, or null when no match was found.
		 */
		Rect hitRect = null;
		long elapsedMs = 0;
		int threshold = 0;
		/**
		 * Rotation code for a file image; -1 lets decodeMatchBitmap choose rotationNormal or
		 * rotationSideways by orientation.
		 */
		int rotation = 0;

		Route candidate = null;
		String imagePath = null;

		/**
		 * Three states: not processed, matched (hitRect set) and processed without a match.
		 */
		public int getIconRes() {
			if (! processed) return(R.drawable.clear);
			return(hitRect != null
					? R.drawable.passed
					: R.drawable.notfound
					);
		}
		/**
		 * Formats the match rectangle as corners, e.g. hitRect (10,20,110,70) gives
		 * "[10,20]-[110,70]"; unprocessed results show the cancelled text in parentheses.
		 */
		public String getSummary(Resources res) {
			if (res == null) return("");
			String summary = "";
			if (! processed) {
				summary += "(";
				summary +=  res.getString(R.string.s_dialog_cancelled);
				summary += ")";
			} else
			if (hitRect != null) {
				summary += "[";
				summary += hitRect.left;
				summary += ",";
				summary += hitRect.top;
				summary += "]-[";
				summary += hitRect.right;
				summary += ",";
				summary += hitRect.bottom;
				summary += "]";
			} else {
				summary += res.getString(R.string.s_dialog_nomatches);
			}
			return(summary);
		}
		@Override
		public String toString() {
			String ret = name;
			ret += processed ? " processed" : "";
			if (imagePath != null) {
				ret += " ";
				ret += imagePath;
				ret += " rot:";
				ret += rotation;
			}
			ret += " hitrect:";
			ret += hitRect;
			ret += " threshold:";
			ret += threshold;
			return(ret);
		}
	}

	/**
	 * Feeds TestResult rows to the result list dialog, each row showing the icon, name and summary
	 * of one result.
	 */
	private class ResultListAdapter extends ArrayAdapter<TestResult> {
		private LayoutInflater inflater = null;

		public ResultListAdapter(Context context) {
			super(context, 0);
			inflater = (LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			TestResult elem = getItem(position);
			StrFileListRow rowView;
			// Recycled rows are reused only if they are StrFileListRow rows.
			if (view == null || (! (view instanceof StrFileListRow))) {
				rowView = (StrFileListRow) inflater.inflate(
						R.layout.icontitlesummary, parent, false);
			} else {
				rowView = (StrFileListRow) view;
			}
			if (rowView == null) return(null);
			if (elem == null) return(null);
			rowView.setRowResources(
					elem.getIconRes(),
					elem.name,
					elem.getSummary(getResources()));
			return(rowView);
		}
	}

	/**
	 * spinner index of the test condition bits (0x70) of the flag
	 */
	private static int rotationIndexOf(int control_flag) {
		switch (control_flag & 0x70) {
		case 0x10:
			 return(1);
		case 0x20:
			 return(2);
		case 0x40:
			 return(3);
		case 0x60:
			 return(4);
		default:
			 return(0);
		}
	}
	/**
	 * Index 0 hides the threshold widgets but keeps their space (INVISIBLE), index 3 removes them
	 * from the layout (GONE), and 1, 2, 4 or any other index shows them.
	 */
	private void updateControlVisibility(int pos) {
		switch (pos) {
		case 2:
		case 1:
		case 4:
		default:
			textRangeOver.setVisibility(View.VISIBLE);
			 textPercent.setVisibility(View.VISIBLE);
			editPercent.setVisibility(View.VISIBLE);
			break;
		case 0:
			textRangeOver.setVisibility(View.INVISIBLE);
			 textPercent.setVisibility(View.INVISIBLE);
			editPercent.setVisibility(View.INVISIBLE);
			break;
		case 3:
			textRangeOver.setVisibility(View.GONE);
			 textPercent.setVisibility(View.GONE);
			editPercent.setVisibility(View.GONE);
			break;
		}
		// Only indices 3 and 4, whose flag values include the 0x40 bit, use a search area, so only
		// they show the search-area button; the others also clear the label.
		switch (pos) {
		case 3:
		case 4:
			buttonSearchArea.setVisibility(View.VISIBLE);
			updateSearchAreaLabel();
			break;
		default:
			buttonSearchArea.setVisibility(View.GONE);
			textAppName.setText("");
			break;
		}
	}

	/**
	 * Appends the offset as " (x,y)" to the checkbox label, e.g. offset 20,-5 gives the label
	 * followed by " (20,-5)".
	 */
	void updateTapOnSuccessText() {
		if (offsetRect != null) {
			checkTapOnSuccess.setText(
					getResources().getText(R.string.s_edit_taponsuccess) +
					describeOffset(offsetRect));
		} else {
			checkTapOnSuccess.setText(R.string.s_edit_taponsuccess);
		}
	}

	void updateSearchAreaLabel() {
		if (searchRect != null) {
			textAppName.setText(getResources().getText(R.string.s_searcharea));
		} else {
			textAppName.setText("");
		}
	}

	/** sets the test condition bits (0x70) from the spinner index */
	private static void applyRotationFlag(int spinnerIndex,
			ControlDb.Control ctrl) {
		// A negative index leaves the flag untouched, so callers pass -1 to mean no override.
		if (spinnerIndex < 0) return;
		if (ctrl == null) return;

		// The old condition bits are cleared first so the new pattern is not OR-ed onto them.
		// Example: flag 0x25 with index 3 becomes 0x05, then 0x45.
		ctrl.flag &= (~0x70);

		// Index 0 and indices above 4 leave all three bits clear.
		switch (spinnerIndex) {
		default: break;
		case 0:  break;

		case 1:
			ctrl.flag |= 0x10;
			break;
		case 2:
			ctrl.flag |= 0x20;
			break;
		case 3:
			ctrl.flag |= 0x40;
			break;
		case 4:
			ctrl.flag |= 0x60;
			break;
		}
	}

	/**
	 * Writes every widget into ctrl: bit 1 for screenshot, bit 2 and bit 4 from the two toggles,
	 * SUCCESS_TAPONSUCCESS from its checkbox, the score, the condition bits and both rectangles.
	 */
	private void applySettingsTo (ControlDb.Control ctrl) {
		/* take screenshot */
		if (checkTakeScreenshot.isChecked()) {
			ctrl.flag |= 1;
			// A checked screenshot box keeps the timeout but raises a negative one to 0; an
			// unchecked box always zeroes it.
			if (ctrl.timeout < 0) ctrl.timeout = 0;
		} else {
			ctrl.flag &= (~1);
			ctrl.timeout = 0;
		}
		// tap onto successful rect

		ctrl.flag &= (~SUCCESS_TAPONSUCCESS);
		if (checkTapOnSuccess.isChecked()) {
			ctrl.flag |= SUCCESS_TAPONSUCCESS;
		}

		if (toggleSuccess.isChecked()) {
			ctrl.flag |= 2;
		} else {
			ctrl.flag &= (~2);
		}

		if (toggleFail.isChecked()) {
			ctrl.flag |= 4;
		} else {
			ctrl.flag &= (~4);
		}

		// score threshold, 0 to 100%
		if (editPercent.getText().length() > 0) {
			int score = (-1);
			try {
				 score = Integer.valueOf(editPercent.getText().toString());
			} catch (NumberFormatException ignored) {
				;
			}
			if (score < 0 || score > 100) score = 100;
			ctrl.from = score;
		}
		ctrl.to = 100;

		// The spinner position is applied as-is; getSelectedItemPosition can be -1 with no
		// selection, which applyRotationFlag ignores.
		applyRotationFlag(spinner.getSelectedItemPosition(), ctrl);

		// A null search rect (whole screen) and a null offset are stored as null strings rather
		// than empty ones.
		if (searchRect != null) {
			ctrl.setImageRect(searchRect.toRectString());
		} else {
			ctrl.setImageRect(null);
		}

		if (offsetRect != null) {
			ctrl.setOffsetRect(offsetRect.toRectString());
		} else {
			ctrl.setOffsetRect(null);
		}

		/* from[0,100], to:100 */
		ctrl.markDirty();
	}

	/**
	 * Opens the manual search-area editor with number fields for the rectangle, plus buttons to
	 * pick the area on a stored image or a picture file instead.
	 */
	protected void showSearchAreaEditor() {
		if (dialog != null && dialog.isShowing()) return;
		if (parentActivity == null) return;
		LayoutInflater inflater =
				(LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		final ArrayList<Long> exists = new ArrayList<Long>();
		// The count decides below whether the "existing image" button is offered; exists is filled
		// by the same call.
		int count = parentActivity.pasteUnits(null, exists, true);

		// The base image is looked up only once per view; showTestMenu shares the same flag, so
		// whichever runs first does the lookup.
		if (! readImagesFlag) {
			readImagesFlag = true;

			if (BaseEditActivity.canRepeatItem(functionUnit, true, true)) {
				earlierImage = parentActivity.resolveMedia(
						functionUnit.getFirstSegment());
			} else {
				earlierImage = null;
			}
		}

		final EditRectManualView rectview =
			(EditRectManualView) inflater.inflate(R.layout.editrectmanual, null);
		// The editor receives the screen size so it can bound the rectangle and offer a
		// whole-screen choice.
		rectview.setRect(searchRect,
				parentActivity.screenSize.x,
				parentActivity.screenSize.y, true);
		rectview.setUsedVariables(getUsedVariables());
		rectview.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(
					TextView v, int actionId, KeyEvent event) {
				// The Done key applies the rectangle just like the positive button.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// editable2 is cleared just before show and set by whichever handler runs
					// first, so Done, the buttons and cancel can't each act on the same dialog.
					if (editable2) return(false);
					editable2 = true;
					dialog.dismiss();
					setSearchRect(rectview.getRect());
					updateSearchAreaLabel();
					dialog = null;
					return(true);
				}
				return(false);
			}
		});
		rectview.setWholeAreaButtonName(R.string.s_edit_searchwholearea);
		rectview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When a field gains focus the soft keyboard is forced visible for the dialog
				// window.
				if (hasFocus) {
					if (dialog != null) {
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			}
		});
		// The existing-image button appears only when there are stored units or a base image to
		// choose from.
		if (count > 0 || (readImagesFlag && earlierImage != null)) {
			rectview.setOnExistButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editable2) return;
					editable2 = true;
					if (dialog != null) dialog.dismiss();
					showImageChooser(false);
				}
			});
		}
		// Dismisses the editor and moves on to the file picker, whose chosen picture leads through
		// prepareTestImage to showSearchAreaDialog.
		rectview.setOnFileButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editable2) return;
				editable2 = true;
				if (dialog != null) dialog.dismiss();
				showScreenshotPicker();
			}
		});
		// The editor is wrapped in a ScrollView so it stays reachable when the keyboard takes part
		// of the screen.
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(rectview);
		dialog = new AlertDialog.Builder(getContext())
			.setView(scroll)
			.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					if (editable2) return;
					editable2 = true;
					dialog.dismiss();
					// setSearchRect turns a whole-screen rectangle into null before the label is
					// refreshed.
					setSearchRect(rectview.getRect());
					updateSearchAreaLabel();
					dialog = null;
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					if (editable2) return;
					editable2 = true;
					dialog.dismiss();
					dialog = null;
				}
			})
			.setCancelable(true)
			.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				if (editable2) return;
				editable2 = true;
				dialog.dismiss();
				dialog = null;
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		editable2 = false;
		dialog.show();
	}

	/**
	 * Shows one result: elapsed time, the condition and threshold used, the match summary and a
	 * preview with the search area darkened and the match framed; tapping the preview or
	 * cancelling goes back to the list or to the overwrite prompt.
	 */
	protected void showTestResultDialog(final TestResult result) {
		if (dialog != null && dialog.isShowing()) return;
		if (result == null) return;

		LayoutInflater inflater =
				(LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout resultview =
				(RelativeLayout) inflater.inflate(R.layout.testresult, null);
		TextView viewTitle = (TextView) resultview.findViewById(R.id.tv_title);
		TextView viewText1 = (TextView) resultview.findViewById(R.id.title);
		TextView viewText2 = (TextView) resultview.findViewById(R.id.summary);
		ImageView viewIcon = (ImageView) resultview.findViewById(R.id.iview_icon);
		ImageView      viewPreiew   = (ImageView)  resultview.findViewById(R.id.iview_preview);
		android.widget.Button  buttonRetry = (android.widget.Button)   resultview.findViewById(R.id.button_retry);

		viewTitle.setText(result.name);
		{
			// Rounds milliseconds to one decimal of seconds through the decimal text: 1234 ms
			// gives "1.234" and then 1.2; 1250 ms gives 1.25, which HALF_UP turns into 1.3.
			double           seconds     = result.elapsedMs;
			String   seconds1     = seconds/1000 + "";
			BigDecimal bd = new BigDecimal(seconds1);
			bd = bd.setScale(1,BigDecimal.ROUND_HALF_UP);
			String   seconds2     = bd.toString();
			String   secondsLine  = seconds2 + getResources().getString(R.string.s_seconds);
			// Starts from current settings, then applies the saved retry index and range so the
			// text describes the settings the last run used.
			ControlDb.Control ctrl = getControlWithCurrentSettings();
			applyRotationFlag(savedSpinnerIndex, ctrl);
			if (savedRange > 0) ctrl.from = savedRange;
			String   statusText   = secondsLine + " " +
					buildStatusText(
							ctrl.flag,
							result.threshold);
			if (buttonRetry != null) {
				// Retry closes this dialog and opens the retry dialog to rerun the test with
				// another condition or threshold.
				buttonRetry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (editable2) return;
						editable2 = true;
						dialog.dismiss();
						dialog = null;
						showRetryDialog();
					}
				});
			}

			/* viewIcon */
			viewIcon.setImageResource(result.getIconRes());
			/* viewText1 */
			viewText1.setText(result.getSummary(getResources()));
			/* viewText2 */
			viewText2.setText(statusText);

			/* previewImage from test image */
			ScaledBitmap scbmp = decodeMatchBitmap(result);
			// On a decode failure only the toast appears; the method returns before the dialog is
			// created.
			if (scbmp == null) {
				// image decode failed (file missing?)
				getSIC().show(0, R.string.toast_noimage);
				return;
			}

			// The stored search-area string is resolved through the activity's label map, so
			// variable references in it become numbers.
			Rect matchRect = RuleEngine.parseRectValue(
					ctrl.getImageRect(),
					parentActivity.getLabelMap(), null);

			Bitmap previewBitmap;
			// expand image if it uses smaller size
			if (scbmp.scale > 1) {
				previewBitmap = Bitmap.createScaledBitmap(scbmp.bitmap,
							scbmp.getScaledWidth() , scbmp.getScaledHeight(),
							true);
			} else {
				previewBitmap = scbmp.bitmap;
			}

			// draw mask areas
			// (1: area for search, 2: matched position)
			if (result.hitRect != null
					|| (matchRect != null
					&& ctrl.hasFlag(64)))
			{
				// A Canvas can only draw on a mutable bitmap, so an immutable one is replaced by a
				// mutable ARGB_8888 copy first.
				if (! previewBitmap.isMutable()) {
					previewBitmap = previewBitmap.copy(
							Bitmap.Config.ARGB_8888, true);
				}
				Canvas canvas = new Canvas(previewBitmap);
				// Value 64 is 0x40, the bit that applyRotationFlag sets for indices 3 and 4; only
				// then is the area outside the search rect darkened.
				if (matchRect != null
						&& ctrl.hasFlag(64)) {
					// darken not-to-search area
					if (matchRect.left > 0)
					canvas.drawRect(0,0,
							matchRect.left,
							canvas.getHeight(),
							getPaintForOutsideShadow());
					if (matchRect.right < canvas.getWidth()) {
					canvas.drawRect(matchRect.right, 0,
							canvas.getWidth(),
							canvas.getHeight(),
							getPaintForOutsideShadow());
					}
					// Left and right bands span the full height, while top and bottom bands span
					// only left..right, so no corner is darkened twice.
					if (matchRect.top > 0)
					canvas.drawRect(matchRect.left, 0,
							matchRect.right,
							matchRect.top,
							getPaintForOutsideShadow());
					if (matchRect.bottom < canvas.getHeight())
					canvas.drawRect(matchRect.left, matchRect.bottom,
							matchRect.right,
							canvas.getHeight(),
							getPaintForOutsideShadow());
				}

				// Example: hitRect [100,100]-[200,150] gets a 3-pixel dark stroke at
				// [97,97]-[203,153], then green hairlines at [98,98]-[202,152] and
				// [99,99]-[201,151].
				if (result.hitRect != null) {
					int wdth = 1;
					Rect wrect = new Rect(
							result.hitRect.left - wdth*3,
							result.hitRect.top - wdth*3,
							result.hitRect.right + wdth*3,
							result.hitRect.bottom + wdth*3);
					// use semi-transparent color
					canvas.drawRect(wrect, getPaintForRectShadow());
					// draw double-lined rect
					wrect.set(wrect.left + wdth, wrect.top + wdth,
						wrect.right - wdth, wrect.bottom - wdth);
					canvas.drawRect(wrect, getPaintForMatchedRect());
					wrect.set(wrect.left + wdth, wrect.top + wdth,
						wrect.right - wdth, wrect.bottom - wdth);
					canvas.drawRect(wrect, getPaintForMatchedRect());
				}
			}

			// The value from getSectionCount is passed as a rotation code; when non-zero the
			// preview is turned by the negative of its degrees.
			if (previewBitmap != null
				&& parentActivity.getSectionCount() != 0) {
				// let image follow device rotation
				previewBitmap = AndroidUtils.rotateBitmap(previewBitmap,
					-AndroidUtils.rotationToDegrees(parentActivity.getSectionCount()));
			}
			viewPreiew.setImageBitmap(previewBitmap);
			// With several test images this returns to the list; with one it goes straight to the
			// overwrite prompt.
			viewPreiew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editable2) return;
					editable2 = true;
					dialog.dismiss();
					dialog = null;
					if (getTestImageCount() > 1) {
						showTestResults(false);
					} else {
						confirmOverwriteSettings();
					}
				}
			});
		}
		Context context = getContext();
		// Built as a plain Dialog without a title so the result layout fills the window.
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(resultview, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				if (editable2) return;
				editable2 = true;
				dialog.dismiss();
				dialog = null;
				if (getTestImageCount() > 1) {
					showTestResults(false);
				} else {
					confirmOverwriteSettings();
				}
			}
		});
		// The window is widened to the full display width so the preview is not shrunk by the
		// default dialog width.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = getResources().getDisplayMetrics().widthPixels;
		dialog.getWindow().setAttributes(lp);
		editable2 = false;
		dialog.show();
	}

	/**
	 * Lists stored images to choose from. With test false the result opens the area picker for
	 * that image; with test true the unit's image is tested against it. Zero candidates return
	 * silently, one is used without showing a list.
	 */
	private void showImageChooser(final boolean test) {
		if (dialog != null && dialog.isShowing()) return;

		final ArrayList<Long> exists = new ArrayList<Long>();
		final ArrayList<Route> units = new ArrayList<Route>();
		int count = parentActivity.pasteUnits(units, exists, true);

		/* put image created for base image */
		Route unit = null;
		// Outside test mode the base image is offered first as a built Route titled "Base",
		// carrying its id, file, and rotation in firstLength.
		if (readImagesFlag && earlierImage != null && (! test)) {
			unit = Route.createFlaggedRoute(0, 0, 0, "Base", false);
			unit.name = functionUnit.name;
			unit.description = functionUnit.description;
			unit.getPrimaryAction().imgId = earlierImage.getBaseId();
			unit.text = earlierImage.getBaseFile();
			unit.firstLength = earlierImage.getBaseRot();
			unit.attachSequence(null);
			units.add(0, unit);
		}
		if (units.size() == 0) return;
		if (units.size() == 1) {
			if (test) {
				runSingleCandidate(units.get(0));
			} else {
				showSingleCandidate(units.get(0));
			}
			return;
		}
		// If the only stored unit has the same image id as the base image, the grid would show one
		// image twice, so the base entry at index 0 is used directly.
		if (count == 1 && unit != null && exists.size() == 1) {
			if (exists.get(0) == unit.getPrimaryAction().imgId) {
				// base image has been saved to exists; also it's in units
				if (test) {
					runSingleCandidate(units.get(0));
				} else {
					showSingleCandidate(units.get(0));
				}
				return;
			}
		}

		if (candidateAdapter == null) {
			candidateAdapter = parentActivity.new FunctionAdapter2(getContext());
		}
		final GridView gridView = new GridView(getContext());
		candidateAdapter.clear();
		candidateAdapter.addUnits(units);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		gridView.setLayoutParams(new AbsListView.LayoutParams(param));
		gridView.setAdapter(candidateAdapter);
		gridView.setNumColumns(parentActivity.getColumnCount());
		// On a pick the adapter is emptied and the database flushed before the image is opened or
		// tested.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					final View view, int position, long id) {
				if (editable2) return;
				editable2 = true;
				if (dialog != null) dialog.dismiss();
				Route unit = (Route) candidateAdapter.getItem(position);
				candidateAdapter.clear();
				parentActivity.flushDatabase(true);
				if (test) {
					runSingleCandidate(unit);
				} else {
					showSingleCandidate(unit);
				}
			}
		});
		dialog = new Dialog(getContext());
		if (test) {
			dialog.setTitle(R.string.s_dialog_testimage);
		} else {
			dialog.setTitle(R.string.s_dialog_selectscreenshot);
		}
		dialog.setContentView(gridView, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// Cancelling also empties the adapter and flushes the database, matching the item-click
		// path.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				candidateAdapter.clear();
				parentActivity.flushDatabase(true);
			}
		});
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Seven eighths of the display width, e.g. 945 pixels on a 1080-pixel display.
		params.width = getResources().getDisplayMetrics().widthPixels * 7 / 8;
		dialog.getWindow().setAttributes(params);
		editable2 = false;
		dialog.show();
	}

	/**
	 * Loads the chosen unit's image at full size, from the database when it has a positive id or
	 * from its file otherwise, then opens the area picker on it.
	 */
	private void showSingleCandidate(Route unit) {
		if (unit == null) return;
		if (unit.getPrimaryAction() == null) return;
		long id = unit.getPrimaryAction().imgId;
		parentActivity.flushDatabase(true);
		ScaledBitmap baseImage = null;
		if (id > 0) {
			// read bitmap from database
			baseImage = parentActivity.getDatabase().loadFullBitmap(id);
		} else if (unit.text != null) {
			// read bitmap from file
			baseImage = parentActivity.loadBaseImage(unit.text);
			// File images are turned by the rotation code stored in firstLength; database images
			// are used as loaded.
			if (baseImage != null && unit.firstLength != 0)
			baseImage.rotate(AndroidUtils.rotationToDegrees(unit.firstLength));
		}
		if (baseImage == null || baseImage.bitmap == null) return;
		showSearchAreaDialog(baseImage);
	}

	/**
	 * Tests the current settings against one chosen image, replacing any earlier test list; -1, -1
	 * means no retry overrides.
	 */
	private void runSingleCandidate(Route unit) {
		if (unit == null) return;
		SequenceEvent trig = unit.getFirstSegment();
		if (trig == null) return;
		TestResult result = new TestResult();
		// a screen kept as a picture file (no stored id) is tested as that file, in its rotation
		if (unit.getPrimaryAction().imgId > 0 || unit.text == null) {
			result.candidate = unit;
		} else {
			result.imagePath = unit.text;
			result.rotation = unit.firstLength;
		}
		// The unit's title names the row in the results.
		result.name = unit.title;
		setSingleTestImages(result);
		startTestThread(-1, -1);
	}

	/**
	 * Opens the test source menu. Rows are added in the order base image (if one was resolved),
	 * stored images (if pasteUnits reports any) and picture files (always). Returns false without
	 * doing anything when another dialog is showing.
	 */
	private boolean showTestMenu() {
		if (dialog != null && dialog.isShowing()) return(false);
		LayoutInflater inflater =
			(LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

		// A new test session drops retry values and list scroll from any earlier one.
		savedSpinnerIndex = -1;
		savedRange = -1;
		resetScrollPosition();

		final LinearLayout rootView =
			(LinearLayout) inflater.inflate(
					R.layout.editfuncunit_ctrl_title, null);
		TextView titleView = (TextView) rootView.findViewById(R.id.tv_title);
		if (titleView != null) {
			titleView.setText(R.string.s_dialog_testimage);
		}

		// add items
		StrFileListRow iifile = (StrFileListRow)
			inflater.inflate(R.layout.icontitlesummary, null);
		iifile.setResources(R.drawable.ic_folder, R.string.s_from_filepngbmp, 0);
		iifile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editable2) return;
				editable2 = true;
				if (dialog != null) dialog.dismiss();
				showTestImagePicker();
			}
		});

		StrFileListRow iiexist = null;
		int count = parentActivity.pasteUnits(null, null, false);
		if (count > 0) {
			iiexist = (StrFileListRow)
					inflater.inflate(R.layout.icontitlesummary, null);
			iiexist.setResources(R.drawable.ic_crop, R.string.s_from_exist, 0);
			iiexist.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editable2) return;
					editable2 = true;
					if (dialog != null) dialog.dismiss();
					showImageChooser(true);
				}
			});
		}

		if (! readImagesFlag) {
			readImagesFlag = true;
			if (BaseEditActivity.canRepeatItem(functionUnit, true, true)) {
				earlierImage = parentActivity.resolveMedia(
						functionUnit.getFirstSegment());
			} else {
				earlierImage = null;
			}
		}

		StrFileListRow iibase = null;
		if (readImagesFlag && earlierImage != null) {
			iibase = (StrFileListRow)
					inflater.inflate(R.layout.icontitlesummary, null);
			iibase.setResources(getImage(), R.string.s_test_baseimage, 0);
			iibase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editable2) return;
					editable2 = true;
					if (dialog != null) dialog.dismiss();
					// Neither candidate nor imagePath is set, which decodeMatchBitmap takes to
					// mean the unit's own base image.
					TestResult result = new TestResult();
					result.name = getFunctionUnit().title;
					setSingleTestImages(result);
					startTestThread(-1, -1);
				}
			});
		}
		if (iibase != null) {
			rootView.addView(iibase, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (iiexist != null) {
			rootView.addView(iiexist, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		rootView.addView(iifile, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog = new AlertDialog.Builder(getContext())
			.setView(rootView)
			.setCancelable(true)
			.create();
		dialog.setCanceledOnTouchOutside(true);
		editable2 = false;
		dialog.show();
		return(true);
	}

	/**
	 * Fills the spinner from spinnerItems and starts at index 0 with the threshold hidden; refresh
	 * later selects the stored index.
	 */
	public void setupSpinner() {
		if (spinner == null) return;
		// apply new items
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getContext(), android.R.layout.simple_spinner_item, spinnerItems);
		adapter.setDropDownViewResource(R.layout.spinneritem);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(this);
		updateControlVisibility(0);
	}

	public EditFuncUnitImgView(Context context) {
		this(context, null);
	}

	/**
	 * spinnerItems comes from a string array whose order must match indices 0 to 4 used by
	 * rotationIndexOf, applyRotationFlag and buildStatusText.
	 */
	public EditFuncUnitImgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		{
			Resources res = context.getResources();
			spinnerItems = res.getStringArray(R.array.array_list_imagematch);
		}

		readImagesFlag = false;
		earlierImage = null;
		testImages = new ArrayList<TestResult>();
	}

	@Override
	Instruction getDefaultVarContentForSuccess() {
		return(new Instruction("rect", "matched", "@lastmatch", null, null));
	}

	/**
	 * Loads the stored control into the widgets. control.content is a flattened Rect, e.g. "10 20
	 * 110 70" shows (X,Y): (10,20) and [W,H]: [100,50].
	 */
	@Override
	public void refresh() {
		if (getName() != null) {
			textAppName.setText(getName());
		} else {
			textAppName.setText("");
		}
		searchAreaLarge = true;
		Rect rect = Rect.unflattenFromString(control.content);
		if (rect != null) {
			textSeconds.setText("(X,Y): (" + rect.left + "," + rect.top + ")");
			textSummary.setText(
				"[W,H]: [" +
				(rect.right - rect.left) +
				"," +
				(rect.bottom - rect.top) + "]");
			// Both sides must be under 32 to disable score matching; 20×40 still counts as large.
			if (rect.width() < 32 && rect.height() < 32) {
				/* image is too small for score-based matching */
				searchAreaLarge = false;
			}
		}

		// Search area and tap offset are parsed from the control's strings; null means whole
		// screen and no offset.
		searchRect = Instruction.parseRect(
				control.getImageRect());
		offsetRect = Instruction.parseRect(
				control.getOffsetRect());

		checkTakeScreenshot.setChecked(
				control.hasFlag(1));
		checkTapOnSuccess.setChecked(
				control.hasFlag(SUCCESS_TAPONSUCCESS));
		toggleSuccess.setChecked(
				control.hasFlag(2));
		updateTapOnSuccessText();

		toggleFail.setChecked(
				control.hasFlag(4));
		// A stored score of 0 is shown as 80, so a new unit starts with an 80% threshold.
		editPercent.setText(
				String.valueOf(control.from == 0 ? 80 : control.from));

		// The index is taken from control.flag before super.refresh runs, and the spinner and
		// visibility are set after it.
		int index = rotationIndexOf(control.flag);
		super.refresh();
		updateConsoleState(checkTakeScreenshot.isChecked());

		spinner.setSelection(index);
		updateControlVisibility(index);
	}

	/**
	 * The base class saves first, then this panel's widgets are written into control and the unit
	 * is told it changed.
	 */
	@Override
	public void save() {
		super.save();
		applySettingsTo(control);
		functionUnit.notifyEdited();
	}

	/**
	 * Binds widgets, installs this view as their listener and reads the calibration and rooted
	 * state from preferences.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		textAppName = (TextView)
			findViewById(R.id.text_appname);
		textSeconds = (TextView)
			findViewById(R.id.text_seconds);
		textSummary = (TextView)
			findViewById(R.id.text_summary);
		textRangeOver = (TextView)
			findViewById(R.id.text_rangeover);
		textPercent = (TextView)
			findViewById(R.id.text_percent);
		editPercent = (EditText)
			findViewById(R.id.editText_percent);
		checkTakeScreenshot = (CheckBox)
			findViewById(R.id.checkBox_takescreenshot);
		checkTapOnSuccess = (CheckBox)
			findViewById(R.id.checkBox_taponsuccess);
		toggleSuccess = (ToggleButton)
			findViewById(R.id.toggle_success);
		toggleFail = (ToggleButton)
			findViewById(R.id.toggle_fail);
		spinner = (Spinner)
			findViewById(R.id.spinner);
		buttonSearchArea = (Button)
			findViewById(R.id.button_searcharea);
		checkTakeScreenshot.setOnCheckedChangeListener(this);
		checkTapOnSuccess.setOnCheckedChangeListener(this);
		checkTapOnSuccess.setOnLongClickListener(this);
		toggleSuccess.setOnCheckedChangeListener(this);
		toggleFail.setOnCheckedChangeListener(this);
		setupSpinner();
		buttonSearchArea.setOnClickListener(this);

		{
			SharedPreferences pri = getContext().getSharedPreferences(
					"frepcalib", Context.MODE_PRIVATE);
			calibrated = Calibration.isCalibrated(pri);
		}
		{
			SharedPreferences pref = getContext().getSharedPreferences(
					"frepsettings", Context.MODE_PRIVATE);
			rootedState = pref.getInt("isrooted", rootedState);
		}

		// The inherited test action opens the test menu through testClickListener.
		setOnClickTestListener(testClickListener);
	}

	/**
	 * Gives " (x,y)" from the offset's left and top strings, or an empty string when either is
	 * missing.
	 */
	public static String describeOffset (Instruction.Bounds offset) {
		if (offset != null && offset.left != null && offset.top != null) {
			return(
					" (" +
					offset.left +
					"," +
					offset.top +
					")");
		} else {
			return("");
		}
	}

	private View.OnClickListener testClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showTestMenu();
		}
	};

	/**
	 * Screenshot toggling enables or disables the console controls. Checking tap-on-success while
	 * uncalibrated on API levels below 16 or from 29 up only shows a warning; the box stays
	 * checked.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == checkTakeScreenshot) {
			updateConsoleState(isChecked);
		} else
		if (buttonView == checkTapOnSuccess) {
			if (isChecked && (! calibrated)
				&& (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
					|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
					)
				) {
				Toast.makeText(getContext(), R.string.toast_errortouch_requirecalibration,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * When the image is too small, index 4 is refused with a toast and the spinner is moved to 3,
	 * which fires this listener again with 3.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		Spinner spinner2 = (Spinner) parent;
		int item = spinner2.getSelectedItemPosition();
		if (! searchAreaLarge) {
			if (item == 4) {
				// the area is too small to compare by score
				Toast.makeText(getContext(), R.string.toast_toosmalltosearchscore,
						Toast.LENGTH_SHORT).show();
				item = 3;
				spinner2.setSelection(item);
			}
		}
		updateControlVisibility(item);
	}

	/**
	 * Runs every test image on a worker thread. A positive range overrides the threshold and a
	 * non-negative index overrides the condition bits; cancelling the progress dialog marks the
	 * helper pending, and the loop stops once it reports busy.
	 */
	private void startTestThread (int range, int spinnerIndex) {
		if (dialog != null && dialog.isShowing()) return;

		ToastHelper sic = getSIC();
		sic.setShowing(false);
		sic.setPending(false);

		final ControlDb.Control ctrl = getControlWithCurrentSettings();
		if (range > 0) {
			ctrl.from = range;
		}
		if (spinnerIndex >= 0) {
			applyRotationFlag(spinnerIndex, ctrl);
		}

		progressDialog = ProgressDialog.show(
			getContext(),
			"",
			getResources().getText(R.string.s_dialog_progress),
			true,
			true,
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					getSIC().setPending(true);
				}
			});

		(new Thread(null, new Runnable() {
			@Override
			public void run() {
				// The "allbit_imagematch" preference defaults to true and is passed inverted to
				// bitmapToIntBuffer.
				boolean allbitsFlag = getPrefs().getBoolean("allbit_imagematch", true);
				// The template is this unit's own stored image, read from the database when not
				// already held in memory.
				ImageStore.Entry imgEntry =
				fetchMatchResult(parentActivity.getDatabase(), getElement());
				ScaledBitmap scbmp = decodeEntryBitmap(imgEntry);
				IntBuffer img1Buffer = null;
				if (scbmp != null) {
					img1Buffer = AndroidUtils.bitmapToIntBuffer(scbmp.bitmap, (! allbitsFlag));
				}
				if (scbmp != null && img1Buffer != null) {
					/* about to match */
					synchronized (testImages) {
						for (final TestResult test : testImages) {
							if (test == null) continue;
							// All results are reset first, so entries left after a cancellation
							// show as not processed.
							test.processed = false;
						}
						for (final TestResult test : testImages) {
							if (test == null) continue;
							runTestCase(test, ctrl, imgEntry, scbmp, img1Buffer,
									allbitsFlag, getSIC());
							if (getSIC().isBusy()) {
								getSIC().show(0, R.string.toast_cancelled);
								break;
							}
						}
					}
				}

				// Dismissed from the worker thread, before the results are shown.
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
				/* show the results on the UI thread */
				post(new Runnable() {
					@Override
					public void run() {
						showTestResults(false);
					}
				});
			}
		}, "TestImage")).start();
	}

	SharedPreferences getPrefs() {
		return getContext().getSharedPreferences("frepsettings",
				Context.MODE_PRIVATE);
	}

	/**
	 * Matches the template against one test image. The target must be at least as large as the
	 * template in scaled size. Without bit 0x40 a masked whole-image comparison decides; with it,
	 * a masked search within the search area returns the matched top-left point.
	 */
	private void runTestCase(TestResult result, ControlDb.Control ctrl,
			ImageStore.Entry writableEntry,
			ScaledBitmap img1, IntBuffer img1Buffer, boolean allbitsFlag,
			ToastHelper controller) {
		// Elapsed time covers decoding the test image as well as matching.
		long msec = System.currentTimeMillis();
		boolean matched = false;

		ScaledBitmap target = decodeMatchBitmap(result);
		Point matchedPoint = null;
		result.hitRect = null;
		if (target != null
				&& target.getScaledWidth() >= img1.getScaledWidth()
				&& target.getScaledHeight() >= img1.getScaledHeight() ) {
			if (!ctrl.hasFlag(64)) {
				matched = ImageSearch.matchesMasked(target.bitmap, target.scale,
						writableEntry, ctrl, img1, img1Buffer, allbitsFlag,
						controller);
			} else {
				Rect searchRect = RuleEngine.parseRectValue(ctrl.getImageRect(),
						parentActivity.getLabelMap(), null);
				matchedPoint = ImageSearch.searchMaskedBitmap(target.bitmap, target.scale,
						writableEntry, ctrl, img1, img1Buffer, allbitsFlag,
						true, searchRect, controller);
				matched = matchedPoint != null;
			}
		}

		msec = System.currentTimeMillis() - msec;
		result.elapsedMs = msec;
		// The threshold used is recorded so the result dialog can show it.
		result.threshold = ctrl.from;

		if (matched) {
			// The hit rectangle is the template's stored rect; in search mode it is moved to the
			// matched point, e.g. rect (10,20,110,70) matched at (300,400) becomes
			// (300,400,400,450).
			Rect matchRect = Rect.unflattenFromString(ctrl.content);
			// A cancellation that arrives after a match discards it, so cancelled runs never
			// report hits.
			if (controller.isBusy()) {
				matched = false;
			}
			if (matched) {
				/* write rect to runtime variable */
				if (ctrl.hasFlag(64)
						&& matchRect != null && matchedPoint != null) {
					matchRect.offsetTo(matchedPoint.x, matchedPoint.y);
				}
				// The match is written as the last match into the activity's label map, marking
				// the changed keys in editedKeys.
				RuleEngine.setLastMatch(parentActivity.getLabelMap(), matchRect,
						parentActivity.editedKeys);
				result.hitRect = matchRect;
			}
		}
		result.processed = ! (controller.isBusy());
	}

	/**
	 * Lists every result of a multi-image test; the title shows the unit name with the condition
	 * and threshold the run used.
	 */
	private void showTestResultList () {
		if (dialog != null && dialog.isShowing()) return;
		if (getTestImageCount() <= 0) return;
		final EditFuncUnitImgView thisView = this;

		/*
		 * if there are two or more test schemes
		 * test results are shown by ListDialog
		 */
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout rootView = (LinearLayout)inflater.inflate(
				R.layout.editfuncunit_ctrl_title, null);
		TextView titleView = (TextView) rootView.findViewById(R.id.tv_title);
		if (titleView != null) {
			ControlDb.Control ctrl = getControlWithCurrentSettings();
			applyRotationFlag(savedSpinnerIndex, ctrl);
			if (savedRange > 0) ctrl.from = savedRange;
			titleView.setText(
					getFunctionUnit().title
					+ " "
					+ buildStatusText(ctrl.flag, ctrl.from));
		}

		final ResultListAdapter adapter = new ResultListAdapter(getContext());
		final ListView listView = new ListView(getContext());
		adapter.clear();
		// Rows are copied into the adapter under the lock so the worker thread can't change the
		// list mid-copy.
		synchronized (testImages) {
			for (final TestResult test : testImages) {
				if (test == null) continue;
				adapter.add(test);
			}
		}
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
		rootView.addView(listView);

		dialog = new AlertDialog.Builder(getContext())
				.setView(rootView)
				.setCancelable(true)
				.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				if (editable2) return;
				editable2 = true;
				dialog.dismiss();
				dialog = null;
				thisView.confirmOverwriteSettings();
			}
		});
		// Remembers the scroll before opening one result, so showTestResults can reopen the list
		// at the same place.
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				if (editable2) return;
				editable2 = true;
				dialog.dismiss();
				dialog = null;
				TestResult result = adapter.getItem(position);
				saveScrollPosition(listView);
				if (result != null) {
					showTestResultDialog(result);
				}
			}
		});

		restoreScrollPosition(listView);

		dialog.setCanceledOnTouchOutside(true);
		editable2 = false;
		dialog.show();
	}

	private void resetScrollPosition() {
		scrollPosition = 0;
		scrollOffset = 0;
	}
	/**
	 * Example: the first visible row is 5 and its top is 30 pixels above the list padding, giving
	 * position 5 and offset -30.
	 */
	private void saveScrollPosition(ListView listView) {
		if (listView == null) { resetScrollPosition(); return; }
		View view = listView.getChildAt(0);
		scrollPosition = listView.getFirstVisiblePosition();
		scrollOffset = (view == null) ? 0 : (view.getTop() - listView.getPaddingTop());
		if (scrollPosition < 0) {
			scrollPosition = 0;
		}
	}
	private void restoreScrollPosition(final ListView listView) {
		if (listView == null) return;
		// setSelectionFromTop(int, int) places item below offset pixels
		listView.setSelectionFromTop(scrollPosition, scrollOffset);
	}

	/**
	 * Runs only after a retry stored values. Overwrite copies them into the spinner and percent
	 * field, where save() would pick them up; discard leaves the widgets and saved values as they
	 * are.
	 */
	private void confirmOverwriteSettings() {
		if (savedSpinnerIndex < 0 && savedRange < 0) return;
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setTitle(R.string.s_dialog_overwritethesetting);
		b.setPositiveButton(R.string.s_dialog_overwrite, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				if (savedSpinnerIndex >= 0) {
					spinner.setSelection(savedSpinnerIndex);
				}
				// A range of 0 is not copied, though a saved index of 0 is.
				if (savedRange > 0) {
					editPercent.setText(String.valueOf(savedRange));
				}
			}
		});
		b.setNegativeButton(R.string.s_dialog_discard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
			}
		});
		b.show();
	}

	/**
	 * Opens the retry dialog. If either saved value is unset, both are seeded from the current
	 * settings, so the dialog starts from what the last test used.
	 */
	private void showRetryDialog () {
		if (dialog != null && dialog.isShowing()) return;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		if (savedSpinnerIndex < 0 || savedRange < 0) {
			ControlDb.Control ctrl = getControlWithCurrentSettings();
			savedSpinnerIndex = rotationIndexOf(ctrl.flag);
			savedRange = ctrl.from;
		}

		final RetryImgTestView retryView =
				(RetryImgTestView) inflater.inflate(R.layout.retryimgtest, null);
		retryView.setSettings(
				savedSpinnerIndex,
				savedRange,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (editable2) return;
						editable2 = true;
						dialog.dismiss();
						dialog = null;
						// A negative range or index from the retry view keeps the previous saved
						// value; otherwise the new value is saved for the status texts.
						int range = retryView.getRange1();
						int index = retryView.getSelectedSpinner();
						if (range < 0) {
							range = savedRange;
						} else {
							savedRange = range;
						}
						if (index < 0) {
							index = savedSpinnerIndex;
						} else {
							savedSpinnerIndex = index;
						}
						startTestThread(range, index);
					}
				});

		dialog = new AlertDialog.Builder(getContext())
			.setView(retryView)
			.setCancelable(true)
			.create();
		// Cancelling returns to the results rather than closing the test session.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				if (editable2) return;
				editable2 = true;
				dialog.dismiss();
				dialog = null;
				showTestResults(false);
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		editable2 = false;
		dialog.show();
	}

	/**
	 * Names the condition from the 0x70 bits, adding the threshold for indices 1, 2 and 4.
	 * Example: flag 0x20 with score 75 gives " " + spinnerItems[2] + the range label + "75";
	 * patterns outside the five known ones show the threshold label.
	 */
	private String buildStatusText (int flag, int score) {
		String percent = getResources().getString(R.string.s_edit_rangege);
		StringBuilder b = new StringBuilder ();
		b.append (" ");
		switch (flag & 0x70) {
		case 0x00:
			b.append (spinnerItems[0]);
			break;
		case 0x10:
			b.append (spinnerItems[1]).append (percent).append (score);
			break;
		case 0x20:
			b.append (spinnerItems[2]).append (percent).append (score);
			break;
		case 0x40:
			b.append (spinnerItems[3]);
			break;
		case 0x60:
			b.append (spinnerItems[4]).append (percent).append (score);
			break;
		default:
			b.append (getResources().getString(R.string.s_dialog_threshold))
				.append (":").append (score);
			break;
		}
		return b.toString();
	}

	/**
	 * decode test image.
	 * @return the decoded image, or null
	 */
	private ScaledBitmap decodeMatchBitmap (TestResult result) {
		ScaledBitmap scbmp = null;
		if (result == null) return null;
		if (result.candidate != null) {
			ImageStore.Entry entry =
				fetchMatchResult(parentActivity.getDatabase(), result.candidate.getFirstSegment());
			if (entry != null) {
				scbmp = decodeEntryBitmap(entry);
			}
		} else
		if (result.imagePath == null) {
			if (earlierImage != null) {
				long id = earlierImage.getBaseId();
				if (id > 0) {
					ScaledBitmap scbmp1r =
						parentActivity.getDatabase().loadFullBitmap(id);
					// A database bitmap in another config is redrawn unfiltered into an ARGB_8888
					// bitmap of the same size and scale.
					if (scbmp1r != null
							&& (scbmp1r.getConfig() == getBMFOforMatch().inPreferredConfig)
							) {
						scbmp = scbmp1r;
					} else if (scbmp1r != null) {
						scbmp = new ScaledBitmap(
								Bitmap.createBitmap(
									scbmp1r.getWidth(), scbmp1r.getHeight(),
									getBMFOforMatch().inPreferredConfig),
								scbmp1r.scale);
						Paint paint = new Paint();
						paint.setAntiAlias(false);
						paint.setFilterBitmap(false);
						new Canvas(scbmp.bitmap).drawBitmap(
								scbmp1r.bitmap, 0, 0, paint);
					}
				}
				// When the base image can't be read by id, its file path and rotation are written
				// into the result, so this and later decodes read the file.
				if (scbmp == null) {
					result.imagePath = parentActivity.getDatabase().imagePath(earlierImage);
					result.rotation = earlierImage.getBaseRot();
				}
			}
		}
		if (scbmp == null && result.imagePath != null) {
			File file = new File(result.imagePath);
			BitmapFactory.Options options = AndroidUtils.readImageBounds(file);
			if (options == null) {
				getSIC().show(0, R.string.toast_noimage);
			} else {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), getBMFOforMatch());
				if (bitmap != null) {
					scbmp = new ScaledBitmap(bitmap, 1);
				}
			}
			int rotation = result.rotation;
			// Rotation -1 picks by orientation: a portrait image on a landscape screen or the
			// reverse uses rotationSideways, otherwise rotationNormal. Example: on a 1080×2400
			// screen, a 2400×1080 image takes rotationSideways.
			if (rotation < 0 && options != null) {
				if ((parentActivity.screenSize.x > parentActivity.screenSize.y && options.outWidth < options.outHeight)
						|| (parentActivity.screenSize.x < parentActivity.screenSize.y && options.outWidth > options.outHeight)
				) {
					rotation = rotationSideways;
				} else {
					rotation = rotationNormal;
				}
			}
			if (scbmp != null) {
				if (rotation != 0) {
					scbmp.rotate(AndroidUtils.rotationToDegrees(rotation));
				}
			}
		}
		return(scbmp); // may be null
	}

	/**
	 * Turns a stored entry's bytes into an ARGB_8888 bitmap at its stored scale; a dirty entry or
	 * undecodable bytes give null.
	 */
	private ScaledBitmap decodeEntryBitmap (ImageStore.Entry entry) {
		if (entry == null) return(null);
		if (entry.isDirty()) return(null);

		Bitmap scaledBitmap, copiedBitmap;
		BitmapFactory.Options options = getBMFOforMatch();

		scaledBitmap = BitmapFactory.decodeByteArray(entry.buf, 0, entry.buf.length, options);
		if (scaledBitmap == null) return(null);
		// The stored rotation in getMode is applied only when the entry's flag is set.
		if (entry.isFlagSet()) {
			if (entry.getMode() != 0) {
				scaledBitmap = AndroidUtils.rotateBitmap(scaledBitmap,
						AndroidUtils.rotationToDegrees(entry.getMode()));
			}
		}
		copiedBitmap = Bitmap.createBitmap(
				scaledBitmap.getWidth(), scaledBitmap.getHeight(),
				options.inPreferredConfig);
		// copy into a bitmap of the matching config
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
		(new Canvas(copiedBitmap)).drawBitmap(scaledBitmap, 0, 0, paint);
		return(new ScaledBitmap(copiedBitmap, entry.getScale()));
	}

	/**
	 * will NOT rotate or scale the image.
	 */
	private ImageStore.Entry fetchMatchResult (FingerDatabase db, SequenceEvent trig) {
		if (db == null || trig == null) return(null);
		boolean result = false;
		ControlDb.Control ctrl = trig.section;
		ImageStore.Entry entry = trig.tag;
		long id  = (-1);
		if (entry == null || entry.isDirty()) {
			if      (entry != null && entry.id > 0) id = entry.id;
			else if (ctrl != null && ctrl.imgId > 0) id = ctrl.imgId;
			if (id <= 0) return(null);
			if (! db.openWritable(500)) return(null);
			if (entry == null) entry = new ImageStore.Entry();
			result = db.readImageRow(entry, id);
			// The busy mark is cleared whether or not the read succeeded.
			db.clearBusy();
			if (! result) {
				return(null);
			}
		}
		return(entry);
	}

	/**
	 * Stroke width 0 draws one-pixel hairlines; the colour is green with the alpha set to half.
	 */
	private Paint getPaintForMatchedRect() {
		if (paintMatchedRect == null) {
			paintMatchedRect = new Paint();
			paintMatchedRect.setColor(0xff00ff00);
			paintMatchedRect.setStyle(Paint.Style.STROKE);
			paintMatchedRect.setAlpha(0x80);
			paintMatchedRect.setStrokeWidth(0);
		}
		return paintMatchedRect;
	}

	/**
	 * A 3-pixel black stroke at half alpha, drawn under the green lines so they stand out on any
	 * background.
	 */
	private Paint getPaintForRectShadow() {
		if (paintRectShadow == null) {
			paintRectShadow = new Paint();
			paintRectShadow.setColor(0xff000000);
			paintRectShadow.setStyle(Paint.Style.STROKE);
			paintRectShadow.setAlpha(0x80);
			paintRectShadow.setStrokeWidth(3);
		}
		return paintRectShadow;
	}

	/**
	 * Half-transparent dark gray fill that dims the area outside the search rect.
	 */
	private Paint getPaintForOutsideShadow() {
		if (paintOutsideShadow == null) {
			paintOutsideShadow = new Paint();
			paintOutsideShadow.setStyle(Paint.Style.FILL);
			paintOutsideShadow.setColor(Color.DKGRAY);
			paintOutsideShadow.setAntiAlias(true);
			paintOutsideShadow.setAlpha(0x80);
		}
		return paintOutsideShadow;
	}

	/**
	 * inScaled false keeps the decoded size equal to the file's pixel size, and ARGB_8888 gives
	 * the config the matcher's buffers use.
	 */
	private BitmapFactory.Options getBMFOforMatch () {
		if (bitmapOptions != null) return(bitmapOptions);

		bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inScaled = false;
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

		return bitmapOptions;
	}

	private ToastHelper getSIC () {
		if (testController == null) {
			testController = new ToastHelper(getContext(), getHandler());
		}
		return(testController);
	}

	/**
	 * Read under the lock because the worker thread may be changing the list.
	 */
	private int getTestImageCount () {
		synchronized (testImages) {
			return(testImages.size());
		}
	}

	/**
	 * shows a dialog to select the search area on the given image.
	 */
	private void showSearchAreaDialog(final ScaledBitmap scbmp) {
		if (dialog != null && dialog.isShowing()) return;

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final EditImageView imgView = (EditImageView)
			inflater.inflate(R.layout.editimage, null);

		imgView.setMode(3);
		imgView.setImage(scbmp,
			parentActivity.getSectionCount(),
			0L, "", 0);
		imgView.setTitle(R.string.s_searcharea);

		// install search rect
		Rect initialRect = (searchRect != null)
				? searchRect.toRect() : null;
		if (initialRect == null) {
			initialRect = Rect.unflattenFromString(control.content);
		}
		imgView.setSelectedRect(initialRect);

		imgView.setOnClickCancel(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel sets the guard itself, then cancel() runs the cancel listener, which
				// flushes the database.
				editable2 = true;
				if (dialog != null) dialog.cancel();
			}
		});
		imgView.setOnClickPositive(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editable2) return;
				editable2 = true;
				Rect newRect = imgView.getSelectedRect();
				setSearchRect(newRect);
				updateSearchAreaLabel();
				parentActivity.flushDatabase(true);
				if (dialog != null) dialog.dismiss();
			}
		});

		dialog = new Dialog (getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(imgView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				parentActivity.flushDatabase(true);
			}
		});
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = getResources().getDisplayMetrics().widthPixels;
		dialog.getWindow().setAttributes(params);
		editable2 = false;
		dialog.show();
	}

	/**
	 * Checks a picked picture against the screen and opens the rotation picker. Rotation 3 is
	 * suggested when the picture's orientation differs from the screen's; the picture must then
	 * cover the screen with sides swapped. Example: on a 1080×2400 screen a 2400×1080 picture
	 * passes, a 1920×1080 one is rejected.
	 */
	private void prepareTestImage(final File file, final boolean test) {
		BitmapFactory.Options options = AndroidUtils.readImageBounds(file);
		if (options == null) {
			Toast.makeText(getContext(), R.string.toast_noimage, Toast.LENGTH_SHORT).show();
			return;
		}

		int rotated = 0;
		if ((parentActivity.screenSize.x > parentActivity.screenSize.y && options.outWidth < options.outHeight)
				|| (parentActivity.screenSize.x < parentActivity.screenSize.y && options.outWidth > options.outHeight)
		) {
			rotated = 3;
		}

		if (rotated == 0 || rotated == 2) {
			if (options.outWidth < parentActivity.screenSize.x || options.outHeight < parentActivity.screenSize.y) {
				Toast.makeText(getContext(), R.string.toast_invalidimage, Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			if (options.outWidth < parentActivity.screenSize.y || options.outHeight < parentActivity.screenSize.x) {
				Toast.makeText(getContext(), R.string.toast_invalidimage, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// The first decode is only for the preview in the rotation picker; Apply decodes the file
		// again.
		Bitmap bitmap = AndroidUtils.decodeSampledBitmap(file, options.outWidth, options.outHeight);
		if (bitmap == null) {
			Toast.makeText(getContext(), R.string.toast_noimage, Toast.LENGTH_SHORT).show();
			return;
		}
		// Setting the guard blocks clicks in the hidden file list while the rotation picker is
		// open; back and cancel clear it and show the list again.
		editable2 = true;
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final StrImageRotateView rot = (StrImageRotateView)inflater.inflate(
				R.layout.selectimagerot, null);
		rot.setPreview(bitmap, rotated, parentActivity.getSectionCount(), file.getAbsolutePath(), true);
		rot.setOnClickBackListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotateDialog.dismiss();
				editable2 = false;
				if (dialog != null) {
					dialog.show();
				}
			}
		});
		rot.setOnClickApplyListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rotateApplyPending) return;
				rotateApplyPending = true;
				if (rotateDialog != null) rotateDialog.dismiss();
				if (dialog != null) dialog.dismiss();
				// decode full-size bitmap
				Bitmap bitmap = AndroidUtils.decodeSampledBitmap(file, 0, 0);
				if (bitmap == null) {
					Toast.makeText(getContext(), R.string.toast_invalidimage, Toast.LENGTH_SHORT).show();
					return;
				}

				final int rotated2 = rot.getResultRotation();
				if (test) {
					// For tests every image is reset to -1, and the chosen rotation goes to the
					// first one. It is also kept as rotationNormal for codes 0 or 2 and
					// rotationSideways otherwise, so the other images follow by orientation.
					if (getTestImageCount() > 0) {
						// there are one or more saved test schemes
						synchronized (testImages) {
							for (final TestResult test : testImages) {
								if (test == null) continue;
								test.rotation = -1;
							}
							TestResult test1 = testImages.get(0);
							test1.rotation = rotated2;
							if (rotated2 == 0
									|| rotated2 == 2) {
								rotationNormal = rotated2;
							} else {
								rotationSideways = rotated2;
							}
						}
						startTestThread(-1, -1);
					}
				} else {
					// always rotate actual bitmap instead of drawing it
					if (rotated2 != 0) {
						bitmap = AndroidUtils.rotateBitmap(bitmap,
							AndroidUtils.rotationToDegrees(rotated2));
					}
					showSearchAreaDialog(new ScaledBitmap(bitmap));
				}
			}
		});
		rotateDialog = new Dialog (getContext());
		rotateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rotateDialog.setContentView(rot,
				new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		rotateDialog.setCancelable(true);
		rotateDialog.setCanceledOnTouchOutside(false);
		rotateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				rotateDialog.dismiss();
				editable2 = false;
				if (dialog != null) {
					dialog.show();
				}
			}
		});
		rotateApplyPending = false;
		// The file list is hidden, not dismissed, so back or cancel in the rotation picker can
		// show it again.
		dialog.hide();
		rotateDialog.show();
	}

	/**
	 * Picks a picture file for choosing the search area. Without storage permission it shows a
	 * toast, switches the activity to pick mode and requests permission instead.
	 */
	private void showScreenshotPicker () {
		if (dialog != null && dialog.isShowing()) return;
		if (parentActivity == null) return;

		if (! AndroidUtils.hasStoragePermission(parentActivity)) {
			getSIC().show(0, R.string.toast_require_storagepermission);
			parentActivity.enablePickMode();
			AndroidUtils.requestStoragePermission(parentActivity, 0, 0);
			return;
		}
		String[] extensions = parentActivity.getImageExtensions();
		LayoutInflater inflater =
			(LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		final StrFileListView flistView =
			(StrFileListView) inflater.inflate(R.layout.filelist, null);
		flistView.setTitle(R.string.s_dialog_selectscreenshot);
		flistView.setFileExtensionAllowFilter(extensions);
		File picturesDir =
			Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
		// Starts in the public Pictures directory, or in "/Pictures" under external storage when
		// that is null.
		flistView.setStartPath(
				(picturesDir != null)
					? picturesDir.getAbsolutePath() :
					Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures",
				true);
		flistView.setDefaultIcon(R.drawable.ic_crop, true);
		flistView.setPreferenceName("imagefilelist");
		flistView.setOnFileItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks are ignored while the rotation picker is open over this list.
				if (editable2) return;
				File file = (File) parent.getItemAtPosition(position);
				prepareTestImage(file, false);
			}
		});
		dialog = new AlertDialog.Builder(getContext())
				.setView(flistView)
				.setCancelable(true)
				.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				if (rotateDialog != null && rotateDialog.isShowing()) {
					rotateDialog.cancel();
				}
			}
		});
		editable2 = false;
		dialog.show();
	}

	/**
	 * shows a file list to pick the images to test.
	 */
	private void showTestImagePicker () {
		if (dialog != null && dialog.isShowing()) return;
		if (parentActivity == null) return;

		if (! AndroidUtils.hasStoragePermission(parentActivity)) {
			getSIC().show(0, R.string.toast_require_storagepermission);
			parentActivity.enablePickMode();
			AndroidUtils.requestStoragePermission(parentActivity, 0, 0);
			return;
		}
		String[] extensions = parentActivity.getImageExtensions();
		LayoutInflater inflater =
			(LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		final StrFileListView flistView =
			(StrFileListView) inflater.inflate(R.layout.filelist, null);
		flistView.setTitle(R.string.s_dialog_testimage);
		flistView.setFileExtensionAllowFilter(extensions);
		File picturesDir =
			Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
		flistView.setStartPath(
			(picturesDir != null) ? picturesDir.getAbsolutePath() : Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures",
			false);
		flistView.setDefaultIcon(R.drawable.ic_crop, true);
		flistView.setPreferenceName("imagetestlist");
		flistView.setOnFileItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (editable2) return;
				File file = (File) parent.getItemAtPosition(position);
				clearTestImages();
				TestResult test1 = new TestResult();
				test1.imagePath = file.getAbsolutePath();
				test1.name = file.getName();
				addTestImage(test1);
				prepareTestImage(file, true);
			}
		});
		flistView.setActionButton(getResources().getText(R.string.s_selectdir), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editable2) return;
				ArrayList<File> svbuf = new ArrayList<File>();
				flistView.collectFiles(svbuf);
				// An empty directory falls through to the no-image toast.
				if (svbuf.size() != 0) {
					clearTestImages();
					for (final File file : svbuf) {
						if (file == null) continue;
						TestResult test1 = new TestResult();
						test1.imagePath = file.getAbsolutePath();
						test1.name = file.getName();
						addTestImage(test1);
					}
					if (getTestImageCount() > 0) {
						File file = svbuf.get(0);
						prepareTestImage(file, true);
						return;
					}
				}
				getSIC().show(0, R.string.toast_noimage);
			}
		});
		dialog = new AlertDialog.Builder(getContext())
				.setView(flistView)
				.setCancelable(true)
				.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				if (rotateDialog != null && rotateDialog.isShowing()) {
					rotateDialog.cancel();
				}
			}
		});
		editable2 = false;
		dialog.show();
	}

	/**
	 * Opens the list for several results or the single result dialog for one; with no results only
	 * a toast appears.
	 */
	private void showTestResults (boolean resetScroll) {
		if (dialog != null && dialog.isShowing()) return;
		int count = getTestImageCount();
		if (count <= 0) {
			Toast.makeText(getContext(), R.string.toast_noresult, Toast.LENGTH_SHORT).show();
			return;
		}
		if (resetScroll) {
			resetScrollPosition();
		}
		if (count > 1) {
			showTestResultList();
		} else {
			showTestResultDialog(testImages.get(0));
		}
	}

	/**
	 * Waiting and the console are available only with a screenshot; disabling also turns the
	 * console display off.
	 */
	private void updateConsoleState (boolean enable) {
		setWaitEnabled(enable);
		if (! enable) {
			setShowConsole(false);
		}
		setShowConsoleEnabled(enable);
	}

	/**
	 * contains compares TestResult objects by identity, since they define no equality of their
	 * own, so only the same object is kept out twice.
	 */
	private void addTestImage (TestResult result) {
		if (result == null) return;
		synchronized (testImages) {
			if (! testImages.contains(result)) {
				testImages.add(result);
			}
		}
	}

	private void clearTestImages () {
		synchronized (testImages) {
			testImages.clear();
		}
	}

	/**
	 * Replaces the whole list with one result under the lock.
	 */
	private void setSingleTestImages (TestResult result) {
		synchronized (testImages) {
			testImages.clear();
			testImages.add(result);
		}
	}

	/**
	 * A rectangle equal to the whole screen is stored as null, e.g. (0,0,1080,2400) on a 1080×2400
	 * screen. Otherwise an existing Bounds is updated in place.
	 */
	void setSearchRect(Rect rect) {
		if (rect == null) {
			searchRect = null;
			return;
		}
		if (rect.left == 0 && rect.top == 0
				&& rect.right == parentActivity.screenSize.x
				&& rect.bottom == parentActivity.screenSize.y
				) {
			searchRect = null;
			return;
		}
		if (searchRect != null) {
			searchRect.setFromRect(rect);
		} else {
			searchRect = new Instruction.Bounds(rect);
		}
	}

	/**
	 * Same rule for string bounds: exactly "0","0" and the screen size as text count as the whole
	 * screen, so variable expressions are never treated as full screen.
	 */
	void setSearchRect(Instruction.Bounds bounds) {
		if (bounds == null) {
			searchRect = null;
			return;
		}
		// the whole screen is stored as no search rect
		if (bounds.matches("0","0",
				String.valueOf(parentActivity.screenSize.x),
				String.valueOf(parentActivity.screenSize.y))) {
			searchRect = null;
			return;
		}
		if (searchRect != null) {
			searchRect.copyFrom(bounds);
		} else {
			searchRect = new Instruction.Bounds(bounds);
		}
	}

	/**
	 * Only left and top carry the offset; 0,0 means no offset and is stored as null.
	 */
	void setOffsetRect(Rect rect) {
		if (rect == null) {
			offsetRect = null;
			return;
		}
		if (rect.left == 0 && rect.top == 0) {
			offsetRect = null;
			return;
		}
		if (offsetRect != null) {
			offsetRect.setFromRect(rect);
		} else {
			offsetRect = new Instruction.Bounds(rect);
		}
	}

	/**
	 * Missing coordinates or an exact "0","0" clear the offset; other strings, including
	 * variables, are kept.
	 */
	void setOffsetRect(Instruction.Bounds bounds) {
		if (bounds == null) {
			offsetRect = null;
			return;
		}
		// offset==0,0: not set
		if (bounds.left == null || bounds.top == null
				|| ((bounds.left.equals("0") && bounds.top.equals("0")))) {
			offsetRect = null;
			return;
		}
		if (offsetRect != null) {
			offsetRect.copyFrom(bounds);
		} else {
			offsetRect = new Instruction.Bounds(bounds);
		}
	}

	public void setParentActivity(BaseEditActivity rev) {
		parentActivity = rev;
	}

	@Override
	public void onClick(View v) {
		// The label is refreshed on each click, even when no parent activity lets the editor open.
		if (v == buttonSearchArea) {
			if (parentActivity != null) {
				showSearchAreaEditor();
			}
			updateSearchAreaLabel();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on the tap checkbox edits its offset and consumes the press so the checkbox
		// does not toggle.
		if (v == checkTapOnSuccess) {
			showTapOffsetEditor();
			return(true);
		}
		return(false);
	}

	/**
	 * Edits the tap offset. The unit's own non-zero offset is offered first, else the remembered
	 * one. Applying stores it, remembers it in preferences and checks tap-on-success.
	 */
	protected void showTapOffsetEditor () {
		if (dialog != null && dialog.isShowing()) return;
		if (parentActivity == null) return;

		LayoutInflater inflater = (LayoutInflater) getContext().
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final EditPointManualView pointView = (EditPointManualView)
				inflater.inflate(R.layout.editpointmanual, null);
		{
			final String valueX, valueY;
			if (offsetRect != null &&
					(! (offsetRect.left.equals("0") && offsetRect.top.equals("0")))
					) {
				valueX = offsetRect.left;
				valueY = offsetRect.top;
			} else {
				loadTapOffset();
				valueX = tapOffsetX;
				valueY = tapOffsetY;
			}
			pointView.setValues(valueX, valueY, getUsedVariables());
		}
		pointView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// An action id of 0 is accepted alongside Done, so Enter without an IME action
				// also applies.
				if (actionId != EditorInfo.IME_ACTION_DONE && actionId != 0) return(false);
				if (editable2) return(false);
				editable2 = true;
				Instruction.Bounds bounds =
						new Instruction.Bounds(
								pointView.getXValue(),
								pointView.getYValue(),
								"0", "0");
				setOffsetRect(bounds);
				dialog.dismiss();
				updateTapOnSuccessText();
				saveTapOffset(bounds.left, bounds.top);
				checkTapOnSuccess.setChecked(true);
				dialog = null;
				return(true);
			}
		});
		dialog = new AlertDialog.Builder(getContext())
				.setView(pointView)
				.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (editable2) return;
						editable2 = true;
						Instruction.Bounds bounds =
								new Instruction.Bounds(
									pointView.getXValue(),
									pointView.getYValue(),
									"0", "0");
						setOffsetRect(bounds);
						dialog.dismiss();
						updateTapOnSuccessText();
						saveTapOffset(bounds.left, bounds.top);
						checkTapOnSuccess.setChecked(true);
						dialog = null;
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (editable2) return;
						editable2 = true;
						dialog.dismiss();
						dialog = null;
					}
				})
				.setCancelable(true)
				.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				if (editable2) return;
				editable2 = true;
				dialog.dismiss();
				dialog = null;
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		editable2 = false;
		dialog.show();
	}
}
