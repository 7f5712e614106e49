package com.x0.strai.frep;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.x0.strai.frep.Instruction.Bounds;
import com.x0.strai.frep.MenuHelper.MenuEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Acts as its own click, spinner-selection, editor-action and menu-selection listener, so each
 * callback first checks which view fired it.
 */
public class EditVarContentView extends LinearLayout
		implements View.OnClickListener, AdapterView.OnItemSelectedListener,
		TextView.OnEditorActionListener, MenuHelper.MenuSelectListener {
	/**
	 * Shown on the operator button in place of an empty operator; getSelectedOp maps it back to ""
	 * and onClick uses it as the title of empty operator entries.
	 */
	private static final CharSequence SPACE = " ";
	/**
	 * Host activity supplying screen size, screenshots, image loading and the database; while it
	 * is null the file, screenshot and rectangle-editor pickers return at once and the manual
	 * rectangle dialog gets a screen size of 0 by 0.
	 */
	private BaseEditActivity parent = null;
	private TextView checkMessage, equalsLabel; 
	private EditText labelField;
	private Spinner codeSpinner;
	private AutoCompleteTextView dstField, refField, opRefField;
	private Button dstButton, refButton, opRefButton, opButton;
	private Drawable dstBackground, refBackground, opRefBackground, opBackground;
	/**
	 * varContent is the caller's instruction and is written only by resetState; workingContent is
	 * a copy that updateResultText reassigns on every refresh, so edits stay off the caller's
	 * object until resetState accepts them.
	 */
	private Instruction varContent = null, workingContent = null;
	/**
	 * Result of RuleEngine.lookupOpCode for the current code and operator; its low three bytes
	 * govern dst, ref and opref, and onClick also passes bit 0x1000000 on to buildMenuItems.
	 */
	private int flags = 0;
	
	public Instruction getVarContent() {
		return varContent;
	}
	
	/**
	 * Reconfigures the operand fields for a code and operator. An operator button is needed unless
	 * getOperators returns null or a single empty string, and only then is the operator used in
	 * the flag lookup. The ref and opref texts are rewritten to fit their flag byte unless their
	 * type is 4, which is left as typed and shown bold; last, visibility, enabled state and
	 * keyboard actions follow the needs.
	 */
	private void applyVarContent(String code, String opr) {
		boolean needOp, needDst, needRef, needOpRef;
		String[] operators = RuleEngine.getOperators(code);
		needOp = !(operators == null || (operators.length == 1 && operators[0].equals("")));
		
		if (needOp)
			flags = RuleEngine.lookupOpCode(code, opr);
		else
			flags = RuleEngine.lookupOpCode(code, "");
		
		// one byte each for dst, ref and opref; a value of 1 hides that operand
		needDst = ((flags & 0xff) != 1);
		needRef = ((flags & 0xff00) != 0x100);
		needOpRef = ((flags & 0xff0000) != 0x10000);
		
		String refByteOpr = refField.getText().toString();
		String oprRefByteOpr = opRefField.getText().toString();
		// Types come from the text already in the fields, so switching codes converts what the
		// user typed instead of clearing it.
		int refByteOprType = Instruction.typeOf(refByteOpr);
		int oprRefByteOprType = Instruction.typeOf(oprRefByteOpr);
		
		// Example with ref byte 0x400 and text "5" of type 1: the quote branch is skipped because
		// 0x400 is set, and the last branch wraps it as "(5 0 0 0)". With the byte at 0 the same
		// text goes through Instruction.quote instead.
		if (needRef && refByteOprType != 4) {
			final int maskRef = (flags & 0xff00);
			// Type 3 text is unquoted when bit 0x800 is clear; text of any other type is quoted
			// when both 0x200 and 0x400 are clear.
			if (refByteOprType == 3
					&& (maskRef & 0x800) == 0) {
				refByteOpr = Instruction.unquote(refByteOpr);
				refByteOprType = Instruction.typeOf(refByteOpr);
			} else if (refByteOprType != 3
					&& (maskRef & 0x200) == 0
					&& (maskRef & 0x400) == 0) {
				refByteOpr = Instruction.quote(refByteOpr);
				refByteOprType = Instruction.typeOf(refByteOpr);
			}
			if (refByteOprType == 2
					&& (maskRef & 0x400) == 0) {
				// Unwraps a type 2 value when bit 0x400 is clear: "(5 0 0 0)" has length 9, so
				// substring(1, 2) leaves "5". Requiring a length above 8 keeps at least one
				// character between the parenthesis and the suffix.
				if (refByteOpr.endsWith(" 0 0 0)")
						&& refByteOpr.length() > 8) {
					refByteOpr = refByteOpr.substring(1, refByteOpr.length()-7);
					Instruction.typeOf(refByteOpr);
				}
			} else if (refByteOprType == 1
					&& (maskRef & 0x200) == 0
					&& (maskRef & 0x400) == 0x400) {
				refByteOpr = '(' + refByteOpr + " 0 0 0)";
				Instruction.typeOf(refByteOpr);
			}
			refField.setText(refByteOpr);
			refField.setTypeface(Typeface.DEFAULT);
		} else
			refField.setTypeface(Typeface.DEFAULT_BOLD);
		
		if (needOpRef && oprRefByteOprType != 4) {
			final int maskOprRef = (flags & 0xff0000);
			// Unlike ref, an empty opref (type 0) is first filled with "0" when bit 0x10000 is
			// clear, so the later steps work on a value; the rest mirrors the ref steps with each
			// bit one byte higher (0x80000, 0x20000, 0x40000).
			if (oprRefByteOprType == 0
					&& (maskOprRef & 0x10000) == 0) {
				oprRefByteOpr = "0";
				oprRefByteOprType = Instruction.typeOf(oprRefByteOpr);
			}
			if (oprRefByteOprType == 3
					&& (maskOprRef & 0x80000) == 0) {
				oprRefByteOpr = Instruction.unquote(oprRefByteOpr);
				oprRefByteOprType = Instruction.typeOf(oprRefByteOpr);
			} else if (oprRefByteOprType != 3
					&& (maskOprRef & 0x20000) == 0
					&& (maskOprRef & 0x40000) == 0) {
				oprRefByteOpr = Instruction.quote(oprRefByteOpr);
				oprRefByteOprType = Instruction.typeOf(oprRefByteOpr);
			}
			if (oprRefByteOprType == 2
					&& (maskOprRef & 0x40000) == 0) {
				if (oprRefByteOpr.endsWith(" 0 0 0)")
						&& oprRefByteOpr.length() > 8) {
					oprRefByteOpr = oprRefByteOpr.substring(1, oprRefByteOpr.length()-7);
					Instruction.typeOf(oprRefByteOpr);
				}
			} else if (oprRefByteOprType == 1
					&& (maskOprRef & 0x20000) == 0
					&& (maskOprRef & 0x40000) == 0x40000) {
				oprRefByteOpr = '(' + oprRefByteOpr + " 0 0 0)";
				Instruction.typeOf(oprRefByteOpr);
			}
			opRefField.setText(oprRefByteOpr);
			opRefField.setTypeface(Typeface.DEFAULT);
		} else
			opRefField.setTypeface(Typeface.DEFAULT_BOLD);
		
		// INVISIBLE rather than GONE keeps each hidden operand's space, so the row does not shift
		// when the code changes.
		dstField.setVisibility(needDst ? VISIBLE : INVISIBLE);
		equalsLabel.setVisibility(needDst ? VISIBLE : INVISIBLE);
		refField.setVisibility(needRef ? VISIBLE : INVISIBLE);
		opRefField.setVisibility(needOpRef ? VISIBLE : INVISIBLE);
		opButton.setVisibility(needOp ? VISIBLE : INVISIBLE);
		dstButton.setVisibility(needDst ? VISIBLE : INVISIBLE);
		refButton.setVisibility(needRef ? VISIBLE : INVISIBLE);
		opRefButton.setVisibility(needOpRef ? VISIBLE : INVISIBLE);
		// The keyboard action reads Next while a later operand follows and Done on the last one,
		// matching the forwarding rule in onEditorAction.
		dstField.setImeOptions(needRef ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		refField.setImeOptions(needOpRef ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
		// Enabled state is what updateResultText and onEditorAction read to decide which operands
		// count, so it must track the needs exactly.
		dstField.setEnabled(needDst);
		refField.setEnabled(needRef);
		opButton.setEnabled(needOp);
		// Clearing the text makes getSelectedOp return "" for a code without operators.
		if (needOp == false) opButton.setText("");
	    opRefField.setEnabled(needOpRef);
		dstButton.setEnabled(needDst);
		refButton.setEnabled(needRef);
		opRefButton.setEnabled(needOpRef);
		
	}
	
	/**
	 * Opens a dialog for typing a rectangle for the field behind the button, seeded by parseRect
	 * from its current text. Apply, the Done key, Cancel and outside-tap cancel each start with
	 * the busy check and then set busy, so only the first of them acts; busy is cleared just
	 * before show. Applying writes Bounds.toRectString, or "" when the view returns null, through
	 * setButtonText.
	 */
	protected void showRectManualDialog(final Button button) {
		if (dialog != null && dialog.isShowing())
			return;	
		final Bounds rect = parseRect(buttonText(button));
		LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		int countScreenShot = 0;
		int screenWidth = 0, screenHeight = 0;
		if (parent != null) {
			ArrayList<Long> ids = new ArrayList<Long>();
			// Only the returned count is used here: when it is above 0 the dialog gets a button
			// for picking from existing screenshots.
			countScreenShot = parent.pasteUnits(null, ids, false);
			screenWidth = parent.screenSize.x;
			screenHeight = parent.screenSize.y;
		}
		
		final EditRectManualView rectManual = (EditRectManualView)
				inflater.inflate(R.layout.editrectmanual, null);
		rectManual.setRect(rect, screenWidth, screenHeight, false);
		rectManual.setUsedVariables(usedVariables);
		rectManual.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (busy)
						return false;
					busy = true;
					// The dialog is dismissed before the field is written and the reference
					// dropped afterwards, so the isShowing check at the top of every picker passes
					// next time.
					dialog.dismiss();
					
					Bounds next = rectManual.getRect();
					if (next != null)
						setButtonText(button, next.toRectString());
					else
						setButtonText(button, "");
					dialog = null;
					
					return true;
				}
				return false;
			} 
		});
		if (screenWidth > 0 && screenHeight > 0)
			rectManual.setWholeAreaButtonName(R.string.s_edit_wholescreen);
		else
			rectManual.setWholeAreaButtonName(null);
		
		rectManual.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Keeps the soft keyboard up while the rectangle view has focus.
				if (hasFocus) {
					if (dialog != null)
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		
		if (countScreenShot > 0) {
			rectManual.setOnExistButtonClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (busy)
						return;
					busy = true;
					// Dismissing first lets showScreenshotPicker pass its own check for a showing
					// dialog; busy stays set until the next dialog clears it.
					if (dialog != null)
						dialog.dismiss();
					
					showScreenshotPicker(button);
				}
			});
		}
		
		if (parent != null) {
			rectManual.setOnFileButtonClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (busy)
						return;
					busy = true;
					if (dialog != null)
						dialog.dismiss();
					
					showScreenshotFileChooser(button);
				}
			});
		}
		
		dialog = new AlertDialog.Builder(getContext())
			.setView(rectManual)
			.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (busy)
						return;
					busy = true;
					// The outer field is named in full because the callback's own parameter
					// shadows it.
					EditVarContentView.this.dialog.dismiss();
					
					Bounds next = rectManual.getRect();
					if (next != null)
						setButtonText(button, next.toRectString());
					else
						setButtonText(button, "");
					
					EditVarContentView.this.dialog = null;
				}
			})
			.setNegativeButton(R.string.cancel, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (busy)
							return;
						busy = true;
						EditVarContentView.this.dialog.dismiss();
						EditVarContentView.this.dialog = null;
					}
			})
			.setCancelable(true)
			.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (busy)
					return;
				busy = true;
				EditVarContentView.this.dialog.dismiss();
				EditVarContentView.this.dialog = null;
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		busy = false;
		dialog.show();
	}
	
	/**
	 * Lists image files so a screenshot file can serve as background for the rectangle editor.
	 * Without storage permission it shows a toast, switches the activity to pick mode, requests
	 * permission and returns, so the user has to open it again. A chosen file goes to
	 * loadImageFile, and taps are ignored while busy is set.
	 */
	private void showScreenshotFileChooser(final Button button) {
		if (dialog != null && dialog.isShowing())
			return;
		if (parent == null)
			return;
		
		if (!AndroidUtils.hasStoragePermission(parent)) {
			Toast.makeText(getContext(), R.string.toast_require_storagepermission, Toast.LENGTH_SHORT).show();
			parent.enablePickMode();
			AndroidUtils.requestStoragePermission(parent, 0, 0);
			return;
		}
		final String[] fileFilters = parent.getImageExtensions();
		
		LayoutInflater inflater = (LayoutInflater)getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final StrFileListView fileView = (StrFileListView)
			inflater.inflate(R.layout.filelist, null);
		
		fileView.setTitle(R.string.s_dialog_selectscreenshot);
		fileView.setFileExtensionAllowFilter(fileFilters);
		// Starts in the public Pictures folder, or in "/Pictures" under external storage when that
		// folder is null.
		File pics = Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		fileView.setStartPath(pics != null ? pics.getAbsolutePath() :
				(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures"), true);
		fileView.setPreferenceName("imagefilelist");
		fileView.setDefaultIcon(R.drawable.ic_crop, true);
		
		
		fileView.setOnFileItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (!busy) {
					File f = (File)parent.getItemAtPosition(pos);
					loadImageFile(button, f);
				}
			}
		});		
		
		dialog = new AlertDialog.Builder(getContext())
			.setView(fileView)
			.setCancelable(true)
			.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// Cancelling the file list also cancels a rotation preview left open over it.
				if (imageDialog != null && imageDialog.isShowing())
					imageDialog.cancel();
			}
		});
		busy = false;
		dialog.show();
	}
	
	/**
	 * The one dialog this view keeps open at a time; every picker refuses to open while it is
	 * showing. imageDialog is the rotation preview stacked on the hidden file list.
	 */
	private Dialog dialog = null;
	private Dialog imageDialog = null;
	/**
	 * Both start true and are cleared just before the matching dialog is shown, so input reaching
	 * a callback earlier is ignored; busy also stays set from the first action in a dialog until
	 * the next dialog opens.
	 */
	private boolean busy = true, imageBusy = true;
	
	/**
	 * Checks a chosen image against the screen and opens a rotation preview over the hidden file
	 * list. An image whose orientation differs from the screen gets rotation 3 and its sides are
	 * compared crosswise: on a 1080x1920 screen a 1920x1080 image passes as 1920 ≥ 1920 and 1080 ≥
	 * 1080, while a 1280x720 image is refused with a toast. Apply decodes the file again, rotates
	 * it by the preview's result and opens showRectEditor.
	 */
	private void loadImageFile(final Button button, final File file) {
		if (parent == null)
			return;
		
		// The size checks below use only these options, so a file without bounds or an image too
		// small is refused before any bitmap is decoded.
		BitmapFactory.Options opts = AndroidUtils.readImageBounds(file);
		if (opts == null) {
			Toast.makeText(getContext(), R.string.toast_noimage, Toast.LENGTH_SHORT).show();
			return;
		}
		
		int rotation = 0;
		if (parent.screenSize.x > parent.screenSize.y && opts.outWidth < opts.outHeight
				|| parent.screenSize.x < parent.screenSize.y && opts.outWidth > opts.outHeight) {
			rotation = 3;
		}
		
		if (rotation == 0 || rotation == 2) {
			if (opts.outWidth < parent.screenSize.x || opts.outHeight < parent.screenSize.y) {
				Toast.makeText(getContext(), R.string.toast_invalidimage, Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			if (opts.outWidth < parent.screenSize.y || opts.outHeight < parent.screenSize.x) {
				Toast.makeText(getContext(), R.string.toast_invalidimage, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		Bitmap bmp = AndroidUtils.decodeSampledBitmap(file, opts.outWidth, opts.outHeight);
		
		if (bmp == null) {
			Toast.makeText(getContext(), R.string.toast_noimage, Toast.LENGTH_SHORT).show();
			return;
		}
		// Blocks further taps in the file list while the preview is up; back and cancel clear it
		// again.
		busy = true;
		
		LayoutInflater inf = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final StrImageRotateView selView = (StrImageRotateView) inf
				.inflate(R.layout.selectimagerot, null);
		selView.setPreview(bmp, rotation, parent.getSectionCount(), file.getAbsolutePath(), true);

		selView.setOnClickBackListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Back closes only the preview and shows the file list hidden below it
						// again.
						imageDialog.dismiss();
						busy = false;
						if (dialog != null)
							dialog.show();
					}
		});

		selView.setOnClickApplyListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// imageBusy lets a single apply through.
						if (imageBusy)
							return;
						else
							imageBusy = true;
						
						if (imageDialog != null)
							imageDialog.dismiss();
						if (dialog != null)
							dialog.dismiss();
						// The file is decoded again, with both size arguments 0, instead of
						// reusing the preview bitmap, and the rotation chosen in the preview is
						// applied to this copy.
						Bitmap rawBmp = AndroidUtils.decodeSampledBitmap(file, 0, 0);
						if (rawBmp == null) {
							Toast.makeText(getContext(), R.string.toast_invalidimage,
									Toast.LENGTH_SHORT).show();
							return;
						}
						int r = selView.getResultRotation();
						Bitmap bRot = rawBmp;
						if (r != 0) {
							bRot = AndroidUtils.rotateBitmap(rawBmp, AndroidUtils.rotationToDegrees(r));
						}
						// The file list was dismissed just above, so showRectEditor's isShowing
						// check passes even though the field still holds it.
						showRectEditor(button, new ScaledBitmap(bRot, 1));
					}
		});

		imageDialog = new Dialog(getContext());
		imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		imageDialog.setContentView(selView, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		imageDialog.setCancelable(true);
		imageDialog.setCanceledOnTouchOutside(false);
		imageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				imageDialog.dismiss();
				busy = false;
				if (dialog != null)
					dialog.show();
			}
		});
		imageBusy = false;
		// Hidden rather than dismissed, so back or cancel on the preview can show the file list
		// again.
		dialog.hide();
		imageDialog.show();
	}
	/**
	 * Keeps the caller's instruction and edits a copy; must run before any refresh, since
	 * updateResultText assigns into workingContent.
	 */
	public void setVarContent(Instruction content) {
		varContent = content;
		workingContent = new Instruction(varContent);
		bindVarContent(varContent);
	}

	/**
	 * Writes a picked value into the field that belongs to the button, or onto the operator button
	 * itself, then refreshes validity. Ref and opref turn bold for type 4 text and the cursor
	 * moves to the end. A view other than the four buttons changes nothing and skips the refresh.
	 */
	private void setButtonText(Button button, String text) {
		if (button == dstButton) {
			dstField.setText(text);
			dstField.setSelection(text.length());
		} else if (button == refButton) {
			refField.setText(text);
			int type = Instruction.typeOf(text);
			if (type == 4)
				refField.setTypeface(Typeface.DEFAULT_BOLD);
			else
				refField.setTypeface(Typeface.DEFAULT);
			refField.setSelection(text.length());
		} else if (button == opRefButton) {
			opRefField.setText(text);
			int type = Instruction.typeOf(text);
			if (type == 4)
				opRefField.setTypeface(Typeface.DEFAULT_BOLD);
			else
				opRefField.setTypeface(Typeface.DEFAULT);
			opRefField.setSelection(text.length());
		} else if (button == opButton) {
			opButton.setText(text);
		} else
			return;
		refreshValidity(true);
	}
	
	/**
	 * File list for filling an operand with a quoted, escaped file path. With selectImageFile set
	 * it offers only image extensions from the Pictures folder; otherwise it hides .png, .bmp,
	 * .gif, .jpg and .jpeg files and starts at the external storage root. The two modes keep
	 * separate preference names, and permission handling matches showScreenshotFileChooser.
	 */
	private void showFilePicker(final Button button, boolean selectImageFile) {
		if (dialog != null && dialog.isShowing())
			return;

		if (parent == null)
			return;
		
		if (!AndroidUtils.hasStoragePermission(parent)) {
			Toast.makeText(getContext(), R.string.toast_require_storagepermission, Toast.LENGTH_SHORT).show();			
			parent.enablePickMode();
			AndroidUtils.requestStoragePermission(parent, 0, 0);
			return;
		}
	
		final String[] imageExts = parent.getImageExtensions();
		
		LayoutInflater inflater = (LayoutInflater)getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final StrFileListView fileView = (StrFileListView)
				inflater.inflate(R.layout.filelist, null);

		fileView.setTitle(R.string.s_menu_varselectfilepath);
		
		String prefName;
		if (selectImageFile) {
			fileView.setFileExtensionAllowFilter(imageExts);
			fileView.setFileExtensionDenyFilter(null);
			fileView.setDefaultIcon(R.drawable.ic_crop, true);
			File pics = Environment.
					getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			fileView.setStartPath(pics != null ? pics.getAbsolutePath() :
					(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures"), true);
			prefName = "editvarimg";
		} else {
			fileView.setFileExtensionAllowFilter(null);
			fileView.setFileExtensionDenyFilter(new String[]{".png", ".bmp", ".gif", ".jpg", ".jpeg"});
			fileView.setDefaultIcon(R.drawable.ic_file, false);
			fileView.setStartPath(Environment.getExternalStorageDirectory().getAbsolutePath(), true);
			prefName = "editvar";
		}

		fileView.setPreferenceName(prefName);
		
		fileView.setOnFileItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (!busy) {
					File f = (File)parent.getItemAtPosition(pos);
					setButtonText(button, Instruction.quoteEscaped(f.getAbsolutePath()));
					// Closing the list and dropping the reference lets the next picker open.
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			}
		});		
		
		dialog = new AlertDialog.Builder(getContext())
			.setView(fileView)
			.setCancelable(true)
			.create();
		dialog.setCanceledOnTouchOutside(true);
		busy = false;
		dialog.show();
		
	}
	// 14: variable codes, 15: custom function codes, 16/18: if codes (18 hides the spinner)
	private int mode = 14;
	
	/**
	 * Spinner labels loaded by setMode; a label's position is what codeOfMode turns into a code.
	 */
	private String[] codes = null;
	/**
	 * Turns a spinner position into a RuleEngine code for the current mode. Mode 15 builds the
	 * code from the position, so 2 gives "custom2" and no selection (-1) gives "custom0"; the
	 * other modes map fixed positions and return null outside them, as does any other mode.
	 */
	private String codeOfMode(int position) {
		if (mode == 14) {
			switch (position) {
			case 0: return "num";
			case 1: return "rect";
			case 2: return "str";
			case 3: return "toast";
			case 4: return "clean";
			}
		} else if (mode == 15) {
			if (position < 0) position = 0;
			String code = "custom" + position;
			return code;
		} else if (mode == 16
				|| mode == 18) {
			switch (position) {
			case 0: return "and";
			case 1: return "or";
			case 2: return "andnot";
			case 3: return "ornot";
			}
		}
		return null;
	}
	/**
	 * Sets the mode and gives the spinner the label array for it; a mode other than 14, 15, 16 and
	 * 18 keeps the previous adapter. Mode 18 uses the labels of mode 16 but hides the spinner, so
	 * the code stays at whatever bindVarContent selects.
	 */
	public void setMode(int o) {
		mode = o;
		codes = null;
		
		switch (o) {
		case 14:
			codes = getResources().getStringArray(R.array.array_list_varcodes);
			break;
		case 15:
			codes = getResources().getStringArray(R.array.array_list_varfncodes);
			break;
		case 16:
		case 18:
			codes = getResources().getStringArray(R.array.array_list_varifcodes);
			break;
		}
		
		if (codes != null) {
			ArrayAdapter<String> codeAdapter = 
					new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, codes);
			codeAdapter.setDropDownViewResource(R.layout.spinneritem);
			codeSpinner.setAdapter(codeAdapter);
		}
		
		if (mode == 18)
			codeSpinner.setVisibility(View.GONE);
	}
	
	/**
	 * Rebuilds workingContent and the label on every call. With updateErrorText it also validates
	 * the operands, frames each invalid field in red by the error bits (0x200 dst, 0x400 ref,
	 * 0x800 operator, 0x1000 opref) and shows the message. It returns false only when a non-empty
	 * message was shown, and always true when updateErrorText is false.
	 */
	private boolean refreshValidity(boolean updateErrorText) {
		updateResultText();
		
		if (updateErrorText) {
			int error = RuleEngine.validateOperands(workingContent);
			String text = null;
			
			if (RuleEngine.isErrorCode(error)) {
				CharSequence s = getResources().getText(RuleEngine.getErrorResId(error));
				if (s != null)
					text = RuleEngine.formatError(error, s.toString(), workingContent, true);
			}
			
			dstField.getBackground();
			
			// A cleared error bit restores the background saved in onFinishInflate, since the red
			// frame replaced the field's own drawable.
			if ((error & 0x200) == 0x200)
				dstField.setBackgroundResource(R.drawable.sd_red_frame);
			else
				dstField.setBackgroundDrawable(dstBackground);
			if ((error & 0x400) == 0x400)
				refField.setBackgroundResource(R.drawable.sd_red_frame);
			else
				refField.setBackgroundDrawable(refBackground);
			if ((error & 0x800) == 0x800)
				opButton.setBackgroundResource(R.drawable.sd_red_frame);
			else
				opButton.setBackgroundDrawable(opBackground);
			if ((error & 0x1000) == 0x1000) 
				opRefField.setBackgroundResource(R.drawable.sd_red_frame);
			else
				opRefField.setBackgroundDrawable(opRefBackground);
			
			if (text != null && text.length() > 0) {
				checkMessage.setText(text);
				return false;
			}
			else
				checkMessage.setText("");
		}
		return true;
	}

	public EditVarContentView(Context context) {
		this(context, null);
	}
	
	public EditVarContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Returns the text behind a button: the field text for the three operand buttons, the operator
	 * button's own label, and null for any other view.
	 */
	private String buttonText(Button button) {
		if (button == dstButton) {
			return dstField.getText().toString();
		} else if (button == refButton) {
			return refField.getText().toString();
		} else if (button == opRefButton) {
			return opRefField.getText().toString();
		} else if (button == opButton) {
			return opButton.getText().toString();
		} else
			return null;
	}
	
	/**
	 * Prepares field text for workingContent: type 0 becomes null so the operand is left out, type
	 * -1 is run through unquoteEscaped and then quoteEscaped, and every other type passes
	 * unchanged.
	 */
	private String normalizeValue(String value) {
		int vType = Instruction.typeOf(value);
		switch (vType) {
		case 0:
			return null;
		case -1:
			value = Instruction.quoteEscaped(Instruction.unquoteEscaped(value));
			break;
		}
		return value;
	}
	
	/**
	 * Disabled fields and a disabled operator button give null, so hidden operands never reach
	 * workingContent; the label then shows the rebuilt source, replacing whatever was typed there.
	 */
	private void updateResultText() {
		String code = getSelectedCode();
		String dst = dstField.isEnabled() ? normalizeValue(dstField.getText().toString()) : null;
		String ref = refField.isEnabled() ? normalizeValue(refField.getText().toString()) : null;
		String op = opButton.isEnabled() ? getSelectedOp() : null;
		String opref = opRefField.isEnabled() ? normalizeValue(opRefField.getText().toString()) : null;
		
		workingContent.assign(code, dst, ref, op, opref);
		labelField.setText(workingContent.toSource());
	}
	
	private static final String nonNull(String s) {
		if (s == null)
			return "";
		else
			return s;
	}

	/**
	 * Created in onFinishInflate and refilled by setUsedVariables; the rectangle and range dialogs
	 * and the auto-complete adapters are given this list. menuItems holds the names as menu
	 * entries for the dst button and the variable part of the operand menus.
	 */
	private ArrayList<String> usedVariables = null;
	private ArrayList<MenuEntry> menuItems = null;
	
	/**
	 * Builds an operand menu from the flags masked in onClick. A mask of 0 returns the variable
	 * entries as given, possibly null. Otherwise the order is a file path entry (bit 0x1000000),
	 * then a rectangle entry when bit 0x400 or 0x40000 is set (for code "str", instead, a range
	 * entry only with operator "sub"), then the variable names, then entries RuleEngine adds.
	 * Example: the ref button with flags 0x40400 gets mask 0x400 and lists the rectangle entry
	 * before the names.
	 */
	private ArrayList<MenuEntry> buildMenuItems(int mask, ArrayList<MenuEntry> goToVariable) {
		if (mask == 0)
			return goToVariable;
		ArrayList<MenuEntry> menu = new ArrayList<MenuEntry>();
		
		if ((mask & 0x1000000) != 0) {
			MenuEntry item = new MenuEntry(getResources().getText(R.string.s_menu_varselectfilepath),
					65539);
			menu.add(item);
		}
		
		String code = getSelectedCode();
		
		if (code != null
				&&
				(((mask & 0x400) != 0) || ((mask & 0x40000) != 0))) {
			MenuEntry item;
			if (code.equals("str")) {
				if (getSelectedOp().equals("sub")) {
					item = new MenuEntry(getResources().getText(R.string.s_menu_vareditrange),
							65538);
					menu.add(item);
				}
			} else {
				item = new MenuEntry(getResources().getText(R.string.s_menu_vareditrect),
						65537);
				menu.add(item);
			}
		}
		
		if (goToVariable != null && goToVariable.size() > 0) {
			menu.addAll(goToVariable);
		}
		
		RuleEngine.addVarMenuItems(mask, menu, getResources());
		
		return menu;
	}
	
	/**
	 * Created on first use and reused; it is cleared before each fill and after a pick or cancel.
	 */
	private BaseEditActivity.FunctionAdapter2 screenShotAdapter = null;
	
	/**
	 * Shows an image with a selectable rectangle at full display width, preselecting the button's
	 * current rectangle when it parses and is not empty. Apply writes the flattened rectangle, or
	 * "" when none is selected, and flushes the database before dismissing; cancelling by button
	 * or outside tap flushes through onCancel.
	 */
	private void showRectEditor(final Button button, final ScaledBitmap scaledBmp) {
		if (dialog != null && dialog.isShowing())
			return;
		if (parent == null)
			return;

		LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final EditImageView editView = (EditImageView) inflater.inflate(R.layout.editimage, null);
		editView.setMode(4);
		editView.setImage(scaledBmp, parent.getSectionCount(), 0L,
				"", 0);
		editView.setTitle(R.string.s_rectangle);

		Rect rect = Instruction.toRect(buttonText(button));
		if (rect != null && !rect.isEmpty())
			editView.setSelectedRect(rect);
		
		editView.setOnClickCancel(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// busy is set before cancelling so a later tap on apply does nothing.
				busy = true;
				if (dialog != null)
					dialog.cancel();
			}
		});
		
		editView.setOnClickPositive(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (busy) return;
				busy = true;
				
				Rect rect = editView.getSelectedRect();
				if (rect == null)
					setButtonText(button, "");
				else
					setButtonText(button, Instruction.flattenRect(rect));
				parent.flushDatabase(true);
				
				if (dialog != null)
					dialog.dismiss();
			}
		});
			
		dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(editView, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				parent.flushDatabase(true);
			}
		});
		WindowManager.LayoutParams lp = dialog.getWindow()
				.getAttributes();
		lp.width = getResources().getDisplayMetrics().widthPixels;
		dialog.getWindow().setAttributes(lp);
		busy = false;
		dialog.show();
	}
	
	/**
	 * Opens the rectangle editor on a screenshot: the full bitmap from the database when the
	 * primary action's image id is above 0, else the base image named by the unit's text, rotated
	 * when firstLength is non-zero. Without a unit, action, parent or image it returns with
	 * nothing shown.
	 */
	private void applyScreenshotItem(Button button, Route unit) {
		if (unit == null)
			return;
		final ControlDb.Control action = unit.getPrimaryAction();
		if (action == null)
			return;
		if (parent == null)
			return;
		long id = action.imgId;
		parent.flushDatabase(true);
		ScaledBitmap scaledBmp = null;
		if (id > 0) {
			scaledBmp = parent.getDatabase().loadFullBitmap(id);
		} else if (unit.text != null) {
			scaledBmp = parent.loadBaseImage(unit.text);
			if (scaledBmp != null && unit.firstLength != 0)
				scaledBmp.rotate(AndroidUtils.rotationToDegrees(unit.firstLength));
		}
		if (scaledBmp == null)
			return;
		
		showRectEditor(button, scaledBmp);
	}
	
	/**
	 * Offers the screenshots from parent.pasteUnits. None returns at once, exactly one goes
	 * straight to the rectangle editor, and more show a grid at 7/8 of the display width (945
	 * pixels on a 1080-pixel display) with the activity's column count.
	 */
	private void showScreenshotPicker(final Button button) {
		if (dialog != null && dialog.isShowing())
			return;

		if (parent == null)
			return;
		
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<Route> units = new ArrayList<Route>();
		
		parent.pasteUnits(units, ids, false);
		
		if (units.size() == 0)
			return; 
		
		if (units.size() == 1) {
			applyScreenshotItem(button, units.get(0));
		} else {
			if (screenShotAdapter == null) {
				screenShotAdapter = parent.new FunctionAdapter2(getContext()); 
			}
			
			final GridView gridView = new GridView(getContext());
			screenShotAdapter.clear();
			screenShotAdapter.addUnits(units);
			
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			gridView.setLayoutParams(new AbsListView.LayoutParams(lParams));
			gridView.setAdapter(screenShotAdapter);
			gridView.setNumColumns(parent.getColumnCount());
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (busy)
						return;
					busy = true;
					// Dismissed first so showRectEditor's isShowing check passes; the adapter is
					// cleared only after the chosen unit is read from it.
					if (dialog != null)
						dialog.dismiss();
					
					Route unit = (Route)screenShotAdapter.getItem(position);
					screenShotAdapter.clear();
					
					EditVarContentView.this.parent.flushDatabase(true);
					applyScreenshotItem(button, unit);
				}
			});
			
			dialog = new Dialog(getContext());
			dialog.setTitle(R.string.s_dialog_selectscreenshot);
			dialog.setContentView(gridView, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					screenShotAdapter.clear();
					EditVarContentView.this.parent.flushDatabase(true);
				}
			});
			WindowManager.LayoutParams lp = dialog.getWindow()
					.getAttributes();
			lp.width = getResources().getDisplayMetrics().widthPixels*7/8;
			dialog.getWindow().setAttributes(lp);
			busy = false;
			dialog.show();
		}
	}
	
	/** Returns the bounds given by a rect literal, or by the
	 * .left/.top/.right/.bottom fields of an expression's base name.
	 * 
	 * @param in
	 * @return the bounds, <code>null</code> if none can be derived
	 */
	private static Bounds parseRect(String in) {
		// Null input gives null, and so does a type 4 name whose base name has operand kind 1;
		// only types 2 and 4 can produce bounds.
		if (in == null)
			return null;
		int type = Instruction.typeOf(in);
		if (type == 2) {
			return Instruction.parseRect(in);
		} else if (type == 4) {
			String var = Instruction.baseName(in);
			if (Instruction.operandKind(var) != 1) {
				return new Bounds(var + ".left",
						var + ".top", var + ".right", var + ".bottom");
			}
		}
		return null;
	}
	
	/**
	 * On leaving a field, dst text is replaced by its sanitized name and ref and opref turn bold
	 * for type 4 text; validity is refreshed for any view, including the spinner, which also uses
	 * this listener.
	 */
	View.OnFocusChangeListener focusListener = 
		new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					if (v == dstField) {
						String name = RuleEngine.sanitizeName(dstField.getText().toString(), false);
						dstField.setText(name);
					} else if (v == refField) {
						if (Instruction.typeOf(refField.getText().toString()) != 4)
							refField.setTypeface(Typeface.DEFAULT);
						else
							refField.setTypeface(Typeface.DEFAULT_BOLD);
					} else if (v == opRefField) {
						if (Instruction.typeOf(opRefField.getText().toString()) != 4)
							opRefField.setTypeface(Typeface.DEFAULT);
						else
							opRefField.setTypeface(Typeface.DEFAULT_BOLD);
					}
					refreshValidity(true);
				}
			}
		};
		
	/**
	 * Only the code spinner acts. The operator refresh comes first, since applyVarContent sets the
	 * enabled states that refreshValidity then reads to rebuild workingContent.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		if (parent == codeSpinner) {
			refreshOperator();
			refreshValidity(true);
		} else if (v == refField) {
		} else if (v == opRefField) {
			
		}
	}
	
	/**
	 * Null text and the single SPACE both count as no operator.
	 */
	private String getSelectedOp() {
		CharSequence text = opButton.getText();
		if (text == null || text.equals(SPACE))
			return "";
		else
			return text.toString();
	}
	
	/**
	 * Re-applies the flags for the spinner's code and the button's operator, keeping the operand
	 * fields in step with both.
	 */
	private void refreshOperator() {
		String code = getSelectedCode();
		applyVarContent(code, getSelectedOp());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * With nothing selected the spinner reports -1, and codeOfMode gives null for it except in
	 * mode 15.
	 */
	private String getSelectedCode() {
		int idx = codeSpinner.getSelectedItemPosition();
		return codeOfMode(idx);
	}
	
	/** Open substr range dialog
	 * 
	 */
	private void showSubstrRectDialog(final Button button) {
		// The button argument only seeds the range from its current text; the result, from Apply
		// or the Done key, is always written to the opref field. The busy handling matches
		// showRectManualDialog.
		if (dialog != null && dialog.isShowing())
			return;
		
		final Bounds rect = parseRect(buttonText(button));
		
		LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final EditSubstrRectView substrRect = (EditSubstrRectView)
				inflater.inflate(R.layout.editsubstrrect, null);			
		
		substrRect.setVarRect(rect);
		substrRect.setUsedVariables(usedVariables);
		substrRect.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (busy)
						return false;
					busy = true;
					dialog.dismiss();
					
					Bounds next = substrRect.getRect();
					if (next != null)
						setButtonText(opRefButton, next.toRectString());
					else
						setButtonText(opRefButton, "");
					dialog = null;
					
					return true;
				}
				return false;
			} 
		});
		
		substrRect.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (dialog != null)
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		dialog = new AlertDialog.Builder(getContext())
			.setTitle(R.string.s_dialog_editrange)
			.setView(substrRect)
			.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (busy)
						return;
					busy = true;
					EditVarContentView.this.dialog.dismiss();
					
					Bounds next = substrRect.getRect();
					if (next != null)
						setButtonText(opRefButton, next.toRectString());
					else
						setButtonText(opRefButton, "");
					
					EditVarContentView.this.dialog = null;
				}
			})
			.setNegativeButton(R.string.cancel, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (busy)
							return;
						busy = true;
						EditVarContentView.this.dialog.dismiss();
						EditVarContentView.this.dialog = null;
					}
			})
			.setCancelable(true)
			.create();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (busy)
					return;
				busy = true;
				EditVarContentView.this.dialog.dismiss();
				EditVarContentView.this.dialog = null;
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		busy = false;
		dialog.show();
	}

	/**
	 * The dst button lists variable names and does nothing without them. Ref and opref pass their
	 * own flag byte plus bit 0x1000000 to buildMenuItems: 0x100ff00 keeps the ref byte, 0x1ff0000
	 * the opref byte. The operator button lists RuleEngine's operators for the code, with empty
	 * ones titled SPACE, which getSelectedOp reads back as no operator.
	 */
	@Override
	public void onClick(View v) {
		ArrayList<MenuEntry> items = null;
		
		if (v == dstButton) {
			if (menuItems == null || menuItems.size() <= 0)
				return;
			items = menuItems;
		} else if (v == refButton || v == opRefButton) {
			int mask = (v == refButton ? 0x100ff00 : 0x1ff0000);
			MenuHelper.showMenuFor(v, 0, buildMenuItems(flags & mask, menuItems), true, null, this);
			return;
		} else if (v == opButton) {
			String[] ops = RuleEngine.getOperators(getSelectedCode());
			if (ops == null)
				return;
			items = MenuHelper.toItemsFromArray(ops,
					1, false);
			for (MenuEntry op: items) {
				if (op.title == null || op.title.length() == 0)
					op.title = SPACE;
			}
		} else
			return;
		
		MenuHelper.MenuSelectListener listener = this;
		
		MenuHelper.showItemsMenu(v, items, null, listener);
	}

	/**
	 * Applies a menu choice to its anchor button. A variable id writes the name; ids 65537, 65538
	 * and 65539 open the manual rectangle, range and file dialogs, whose results arrive later
	 * through setButtonText; any other id writes the entry's title. An operator choice re-applies
	 * the flags before the validity refresh, so the enabled fields match the new operator.
	 */
	@Override
	public boolean onMenuItemSelected(View anchor, int itemId,
			CharSequence title, boolean created) {
		if (!(anchor instanceof Button))
			return false;
		
		Button button = (Button) anchor;
		String text;
		
		String name = RuleEngine.getVarName(itemId);
		if (name != null) {
			setButtonText(button, name);
		} else {
			switch (itemId) {
			case 65537:
				showRectManualDialog(button);
				break;
			case 65538:
				showSubstrRectDialog(button);
				break;
			case 65539:
				showFilePicker(button, false);
				break;
			default:
				text = (title == null ? "" : title.toString());
				setButtonText(button, text);
				break;
			}
		}
		
		if (anchor == opButton)
			refreshOperator();
		refreshValidity(true);
		return true;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == labelField) {
			// If the typed source cannot be parsed, the action is consumed and nothing is rebound. It is
			// parsed apart from workingContent, which the fields' callbacks rebuild while it is bound.
			Instruction instr = Instruction.parseInto(null, labelField.getText().toString());
			if (instr == null)
				return true;
			// A dst that sanitizes to a different name is replaced, and the label rewritten with
			// the corrected source.
			String uniName = RuleEngine.sanitizeName(instr.dst, false);
			if (uniName != null) {
				if (!uniName.equals(instr.dst)) {
					instr.dst = uniName;
					labelField.setText(instr.toSource());
				}
			}
			// Binding reloads the spinner and fields from the parsed instruction; varContent is
			// left as it was.
			bindVarContent(instr);
			if (editorActionListener != null)
				return editorActionListener.onEditorAction(v, actionId, event);
			else
				return true;
		} if (refreshValidity(true) && editorActionListener != null) {
			if (v == dstField && !refField.isEnabled() && !opRefField.isEnabled()
					|| v == refField && !opRefField.isEnabled()
					|| v == opRefField)
				return editorActionListener.onEditorAction(v, actionId, event);
		}
		return false;
	}

	/**
	 * Receives the action from the label and from the last enabled operand field.
	 */
	private TextView.OnEditorActionListener editorActionListener = null;
	public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
		editorActionListener = l;
	}

	/**
	 * Looks up the child views and registers this view as their listener. The backgrounds saved at
	 * the end are what refreshValidity restores after a red frame, and usedVariables is created
	 * here, so setUsedVariables only works after inflation.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		usedVariables = new ArrayList<String>();
		checkMessage = (TextView) findViewById(R.id.tv_chkmsg);
		labelField = (EditText) findViewById(R.id.editText_label);
		codeSpinner = (Spinner) findViewById(R.id.spinner);
		dstField = (AutoCompleteTextView) findViewById(R.id.auto_dstvar);
		equalsLabel = (TextView) findViewById(R.id.tv_eq);
		refField = (AutoCompleteTextView) findViewById(R.id.auto_ref);
		opRefField = (AutoCompleteTextView) findViewById(R.id.auto_opref);
		dstButton = (Button) findViewById(R.id.button_dst);
		refButton = (Button) findViewById(R.id.button_ref);
		opButton = (Button) findViewById(R.id.button_op);
		opRefButton = (Button) findViewById(R.id.button_opref);
		labelField.setOnEditorActionListener(this);
		codeSpinner.setOnFocusChangeListener(focusListener);
		codeSpinner.setOnItemSelectedListener(this);
		dstField.setOnFocusChangeListener(focusListener);
		dstField.setOnEditorActionListener(this);
		refField.setOnFocusChangeListener(focusListener);
		refField.setOnEditorActionListener(this);
		opRefField.setOnFocusChangeListener(focusListener);
		opRefField.setOnEditorActionListener(this);
		dstButton.setOnClickListener(this);
		refButton.setOnClickListener(this);
		opButton.setOnClickListener(this);
		opRefButton.setOnClickListener(this);
		dstBackground = dstField.getBackground();
		refBackground = refField.getBackground();
		opBackground = opButton.getBackground();
		opRefBackground = opRefField.getBackground();
	}
	
	public void setParent(BaseEditActivity actv) {
		parent = actv;
	}
	
	/**
	 * Replaces the variable list, rebuilds the menu entries and, when the list is not empty, gives
	 * each operand field its own auto-complete adapter that suggests after one typed character.
	 */
	public void setUsedVariables(Collection<String> vars) {
		usedVariables.clear();
		usedVariables.addAll(vars);
		menuItems = MenuHelper.toItemsFromList(usedVariables, 1, false);
		
		if (usedVariables != null && usedVariables.size() > 0) {
			ArrayAdapter<String> varNameAdapter = 
					new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_item,
							usedVariables);
			ArrayAdapter<String> refNameAdapter = 
					new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_item,
							usedVariables);
			ArrayAdapter<String> oprefNameAdapter = 
					new ArrayAdapter<String>(getContext(), android.R.layout.select_dialog_item,
							usedVariables);
			dstField.setAdapter(varNameAdapter);
			dstField.setThreshold(1);
			refField.setAdapter(refNameAdapter);
			refField.setThreshold(1);
			opRefField.setAdapter(oprefNameAdapter);
			opRefField.setThreshold(1);
		}
	}
	
	/**
	 * Rebuilds workingContent without touching the error display and copies it into varContent
	 * only when evaluate returns 0; on any other result varContent keeps its previous content.
	 */
	public void resetState() {
		refreshValidity(false);
		int code = workingContent.evaluate();
		
		if (code == 0) {
			varContent.copyFrom(workingContent);
		}
	}
	
	/** 绑定变量
	 * @param name 变量内容
	 */
	public void bindVarContent(Instruction name) {
		if (name == null)
			return;

		// Maps the code to a spinner position for the current mode; an unknown code gives 0, and
		// mode 15 parses the suffix, so "custom7" gives 7 and "customx" gives 0. A position
		// outside the adapter's range falls back to 0, and without an adapter no selection is
		// made.
		int index = 0;

		if (name.code != null && name.code.length() != 0) {
			switch (mode) {
			case 14:
				if (name.code.equals("num"))
					index = 0;
				else if (name.code.equals("rect"))
					index = 1;
				else if (name.code.equals("str"))
					index = 2;
				else if (name.code.equals("toast"))
					index = 3;
				else if (name.code.equals("clean"))
					index = 4;
				else
					index = 0;
				break;
			case 15:
				if (name.code.startsWith("custom")) {
					String idx = name.code.substring(6);
					try {
						index = Integer.valueOf(idx);
					} catch (NumberFormatException err) {
						index = 0;
					}
				} else
					index = 0;
				break;
			case 16:
			case 18:
				if (name.code.equals("and"))
					index = 0;
				else if (name.code.equals("or"))
					index = 1;
				else if (name.code.equals("andnot"))
					index = 2;
				else if (name.code.equals("ornot"))
					index = 3;
				else
					index = 0;
				break;
			}
		}

		if (codeSpinner != null && codeSpinner.getAdapter() != null) {
			if (index < 0 || index >= codeSpinner.getAdapter().getCount())
				index = 0;
			codeSpinner.setSelection(index);
		}

		// An instruction without a code binds the default var=num:0, with the fields set up for
		// code "num".
		if (name.code == null || name.code.length() == 0) {
			labelField.setText("");
			dstField.setText("var");
			refField.setText("0");
			setSelectedOp("");
			opRefField.setText("");
			labelField.setText("var=num:0");
			applyVarContent("num", null);
		} else {
			labelField.setText(name.toSource());
			dstField.setText(nonNull(name.dst));
			refField.setText(nonNull(name.ref));
			// Bold marks type 4 operands, as in setButtonText.
			if (name.refType == 4)
				refField.setTypeface(Typeface.DEFAULT_BOLD);
			else
				refField.setTypeface(Typeface.DEFAULT);
			setSelectedOp(nonNull(name.op));
			opRefField.setText(nonNull(name.opref));
			if (name.opType == 4)
				opRefField.setTypeface(Typeface.DEFAULT_BOLD);
			else
				opRefField.setTypeface(Typeface.DEFAULT);
			applyVarContent(name.code, name.op);
		}
	}

	/**
	 * An empty operator is shown as SPACE, which getSelectedOp reads back as "".
	 */
	private void setSelectedOp(String op) {
		if (op == null || op.equals(""))
			opButton.setText(SPACE);
		else
			opButton.setText(op);
	}
}
