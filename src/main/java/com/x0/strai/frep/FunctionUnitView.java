/*
 * Edits one Route as a row in a list. onFinishInflate finds the child views, and bind stores the
 * route with its primary action and first segment, then calls refresh to fill the fields. save
 * writes the label, wait time, wait variable, codes and a flag bit back to the route, action and
 * segment. While editing, the wait variable lives only in waitVariable and reaches the action in
 * save, under the "waitsec:" parameter. updateIcons redraws the icons from the route's state after
 * each refresh and save.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources.Theme;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;

public class FunctionUnitView extends LinearLayout implements MenuHelper.MenuSelectListener {

	private TextView orderText = null;
	private EditText labelEdit = null;
	private CheckBox showConsoleBox = null;
	private Drawable image = null;
	private String name = null;
	private boolean editable = true;
	private int order = 0;
	private EditText waitEdit = null;
	private TextView waitTextView = null;
	private ImageButton iconButton;
	private ImageView iconView;
	private ImageView successIconView;
	private ImageView failIconView;
	private TextView iconText;
	private TextView successText;
	private TextView failText;

	private ArrayList<Route> allFunctionUnits = null;

	private int displayRotation = 0;

	private Button testButton = null;

	private Button resetWaitButton = null;

	Route functionUnit = null;
	ControlDb.Control control = null;
	SequenceEvent element = null;
	
	String waitVariable = null;
	private HashSet<String> usedVariables = null;

	private ArrayList<MenuHelper.MenuEntry> resetMenuItems = null;

	private CharSequence defaultWaitText = null;

	public FunctionUnitView(Context context) {
		this(context, null);
	}

	public FunctionUnitView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns the literal color when the theme attribute resolves to a color value, the resource
	 * id when it resolves to a reference, and defaultColor when it does not resolve or holds
	 * another kind of value. Callers therefore get either a color or a resource id.
	 */
	protected int resolveAttr(int id, int defaultColor) {
		TypedValue typedValue = new TypedValue();
		Theme theme = getContext().getTheme();
		if (theme.resolveAttribute(id, typedValue, true)) {
			if (typedValue.resourceId == 0)  {
				switch (typedValue.type) {
				case TypedValue.TYPE_INT_COLOR_ARGB4:
				case TypedValue.TYPE_INT_COLOR_ARGB8:
				case TypedValue.TYPE_INT_COLOR_RGB4:
				case TypedValue.TYPE_INT_COLOR_RGB8:
					return typedValue.data;
				default:
					return defaultColor;
				}
			}
			return typedValue.resourceId;
		} else {
			return defaultColor;
		}			
	}
	
	public void refresh() {
		labelEdit.setText(functionUnit.title);

		// order is Route.index + 1, so Route index 0 shows "1." and anything below 0 shows
		// nothing.
		orderText.setText((order > 0) ? ("" + order + ".") : "");
		if (showConsoleBox != null && element != null && element.isSectionType()) {
			showConsoleBox.setChecked((element.flags & 1) == 1);
		}
		// The counts are held in the view between refresh and save, which copies them back to
		// startCode and endCode.
		successCount = functionUnit.startCode;
		failCount = functionUnit.endCode;
		
		updateWaitFields();
		updateIcons();
	}
	
	int successCount = 0;
	int failCount = -1;

	protected void loadPreferences(SharedPreferences preferences) {
	}

	public void bind(Route func, Drawable image,  String name, ArrayList<Route> allFunctions, 
			HashSet<String> usedVariables, boolean editable) {
		if (func == null)
			return;

		functionUnit = func;
		control = func.getPrimaryAction();
		element = func.getFirstSegment();
		this.image = image;
		this.name = name;
		this.allFunctionUnits  = allFunctions;
		this.usedVariables = usedVariables;
		order = func.index + 1;
		this.editable  = editable;
		
		// With used variables, the reset menu lists them after two fixed entries: id 65537 reloads
		// the wait fields and 65538 clears the variable. Without them, resetWaitButton's text is
		// cleared.
		if (this.usedVariables != null && this.usedVariables.size() > 0) {
			resetMenuItems = MenuHelper.toItemsFromCollection(this.usedVariables, 1, true);
			if (resetMenuItems != null) {
				resetMenuItems.add(0, new MenuHelper.MenuEntry(getResources().getText(R.string.s_menu_resetvar),
						65537));
				resetMenuItems.add(1, new MenuHelper.MenuEntry(getResources().getText(R.string.s_menu_removevar),
						65538));
			}
		} else {
			resetWaitButton.setText("");
		}
		
		refresh();
	}

	@Override
	public boolean onMenuItemSelected(View caller, int id, CharSequence name, boolean isSystem) {
		// Only menus opened from resetWaitButton are handled here. Any other item id is taken as a
		// variable name, which becomes the pending wait variable.
		if (caller == resetWaitButton) {
			switch (id) {
			case 65537:
				updateWaitFields();
				break;
			case 65538:
				setWaitVariable(null);
				break;
			default:
				// Varname
				if (name != null && name.length() > 0) {
					setWaitVariable(name);
				}
			}
			return true;
		}
		return false;
	}

	public void save() {
		// The label is written only when the view is editable. It goes to the route title and is
		// copied to the segment text and the action label.
		if (labelEdit != null && editable) {
			if (labelEdit.getText().length() >= 0) {
				functionUnit.title = labelEdit.getText().toString();
				if (element != null) {
					element.text = functionUnit.title;
				}
				if (control != null) {
					control.label = functionUnit.title;
					control.markDirty();
				}
			}
		}
		// Wait field
		if (waitEdit.getText().length() > 0) {
			// The seconds text is parsed exactly, then turned into milliseconds with truncation,
			// so "1.5" becomes 1500 and "0.0015" becomes 1. Unparsable text becomes -1 and leaves
			// the timeout untouched.
			double sec;
			try {
				sec = new BigDecimal(waitEdit.getText().toString()).doubleValue();
			} catch (NumberFormatException nfe) {
				sec = -1;
			}
			if (sec >= 0) {
				if (control != null) {
					control.timeout = (int) (sec * 1000.0);
					control.markDirty();
				}
			}
		}
		if (control != null) {
			// WaitVar
			String assignedVar = control.getParam("waitsec:");
			if (assignedVar == null) {
				if (waitVariable != null) {
					control.setParam("waitsec:", waitVariable);
				}
			} else {
				if (waitVariable == null) {
					control.setParam("waitsec:", null);
				} else if (!assignedVar.equals(waitVariable)) {
					control.setParam("waitsec:", waitVariable);
				}
			}
		}
		functionUnit.startCode = successCount;
		functionUnit.endCode = failCount;
		
		// Bit 0 of the segment flags is cleared first and set again only for a section-type
		// segment whose box is checked. Saving any other segment therefore always leaves bit 0
		// off.
		if (element != null) {
			element.flags = element.flags & ~1;
		}
		if (showConsoleBox != null && element != null && element.isSectionType()
				&& showConsoleBox.isChecked()) {
			element.flags |= 1;
		}
		
		functionUnit.notifyEdited();
		functionUnit.setClosed(true);
		
		updateIcons();
	}

	protected void savePreferences(SharedPreferences preferences) {
	}
	
	protected void updateWaitFields() {
		if (control != null) {
			// milliseconds to seconds
			String str = "" + ((double) control.timeout / 1000);
			BigDecimal b = new BigDecimal(str);
			waitEdit.setText(b.toString());

			setWaitVariable(control.getParam("waitsec:"));
		}
	}

	protected void updateIcons() {
		if (image != null) {
			iconButton.setImageDrawable(image);
		}
		
		if (functionUnit != null) {
			int iconResource = 0;
			int resource = 0;
			int colorResource = 0;
			// The route's start and end codes serve directly as drawable resource ids for the
			// success and fail icons, while the text fields below show the startCode and endCode
			// numbers.
			int successCode = functionUnit.getStartCode();
			int failCode = functionUnit.getEndCode();

			SequenceEvent element = functionUnit.getFirstSegment();
			if (element != null) {
				resource = element.getIconRes();
				iconResource = element.getDuration();

				if (element.isLoopMarker()) {
					// Loop/Section icons into icon
					int se = getSEcountForIcon();
					if (element.type == 512) {
						if (se == 1)
							resource = R.drawable.ic_edit_secstart;
						else
							resource = R.drawable.ic_edit_loopstart;
					} else if (element.type == 1024) {
						if (se == 1)
							resource = R.drawable.ic_edit_secend;
						else
							resource = R.drawable.ic_edit_loopend;
					}
					failCode = R.drawable.loop_infinite;
					if (se > 0) {
						failCode = 0;
					} else if (element.type == 512) {
						failCode = 0;
						iconResource = R.drawable.loop_infinite;
					} else if (element.type != 1024) {
						failCode = 0;
					}
					// A paused route shows the folded icon in place of the start or end icon.
					if (functionUnit.isPaused()) {
						if (se == 1)
							resource = R.drawable.ic_edit_secfold;
						else
							resource = R.drawable.ic_edit_loopfold;
					}
					// Loop markers never show a success icon.
					successCode = 0;
				} else  {
					// Normal segment
					ControlDb.Control ctrl = functionUnit.getPrimaryAction();
					if (ctrl != null) {
						// setRotation exists only from API 11 on. Type 1 actions rotate the icon
						// by minus the display rotation in degrees, and every other type resets it
						// to 0.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							if (ctrl.type != 1) {
								iconButton.setRotation(0);
							} else {
								iconButton.setRotation(- AndroidUtils.rotationToDegrees(displayRotation));
							}
						}
						switch (ctrl.type) {
						case 0:
							// Type 0 with more than one repeat gets the play badge and sets
							// resource to -1. The resource > 0 check below then skips it, so the
							// button keeps its previous image.
							if (functionUnit.getRepeatCount() > 1) {
								resource = -1;
								iconResource = R.drawable.ic_play;
							}
							if (element.isLocked()) {
								iconResource = R.drawable.ic_edit_wait;
							}
							failCode = 0;
							break;
						case 1:
							if (element.isLocked()) {
								iconResource = R.drawable.ic_edit_wait;
							}
							break;
						case 5:
							failCode = 0;
							break;
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 17:
							// For these types only the ng_next fail icon is hidden; any other fail
							// code stays.
							if (failCode == R.drawable.ng_next)
								failCode = 0;
							break;
						default:
							break;
						}
					}
				}
				// Locked segments get the theme's manual background behind the small icon. Others
				// get 0, which clears the background.
				colorResource = element.isLocked()
						? resolveAttr(R.attr.background_llmanual, R.drawable.sel_flatblack_round) : 0;
			}
			
			if (resource > 0) {
				iconButton.setImageResource(resource);
			}
			// The ok_next success icon is never shown.
			if (successCode == R.drawable.ok_next)
				successCode = 0;
			
			iconView.setBackgroundResource(colorResource);
			iconView.setImageResource(iconResource);
			successIconView.setImageResource(successCode);
			failIconView.setImageResource(failCode);
			iconText.setText("");
			successText.setText((functionUnit.startCode > 0)?("" + functionUnit.startCode):"");
			failText.setText((functionUnit.endCode > 0)?("" + functionUnit.endCode):"");
		}
	}

	public ArrayList<Route> getAllFunctionUnits() {
		return allFunctionUnits;
	}

	public ControlDb.Control getControl() {
		return control;
	}

	public SequenceEvent getElement() {
		return element;
	}

	public Route getFunctionUnit() {
		return functionUnit;
	}

	public Drawable getImage() {
		return image;
	}

	protected CharSequence getLabelInEditbox() {
		return labelEdit.getText();
	}

	public String getName() {
		return name;
	}
	protected int getSEcountForIcon() {
		// Without a route or first segment the count defaults to 1, which selects the section
		// icons.
		if (functionUnit == null)
			return 1;
		SequenceEvent frep = functionUnit.getFirstSegment();
		if (frep == null)
			return 1;
		return frep.variant;
	}

	protected HashSet<String> getUsedVariables() {
		return usedVariables;
	}

	protected ImageView getIconView() {
		return iconView;
	}

	protected void requestLabelFocus() {
		labelEdit.requestFocus();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		iconButton = (ImageButton) findViewById(R.id.ibutton_icon);
		iconView = (ImageView) findViewById(R.id.iview_icon);
		successIconView = (ImageView) findViewById(R.id.iview_success);
		failIconView = (ImageView) findViewById(R.id.iview_fail);
		iconText = (TextView) findViewById(R.id.tv_icon);
		successText = (TextView) findViewById(R.id.tv_success);
		failText = (TextView) findViewById(R.id.tv_fail);
		
		orderText = (TextView) findViewById(R.id.text_order);

		waitTextView = (TextView) findViewById(R.id.textView_wait);
		waitEdit = (EditText) findViewById(R.id.editText_wait);

		resetWaitButton = (Button) findViewById(R.id.button_resetwait);
		// A click opens the reset menu when one exists; otherwise it reloads the wait fields from
		// the action, dropping unsaved edits.
		resetWaitButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (resetMenuItems != null && resetMenuItems.size() > 0) {
					MenuHelper.showItemsMenu(resetWaitButton, resetMenuItems, null, FunctionUnitView.this);
				} else {
					updateWaitFields();
				}
			}
		});
		
		labelEdit = (EditText) findViewById(R.id.editText_label);
		if (labelEdit != null) {
			// Uses the editable field as it stands at inflation, true by default. bind changes the
			// field afterwards, and from then on it only gates save.
			labelEdit.setFocusable(editable);
			labelEdit.setFocusableInTouchMode(editable);
			labelEdit.setEnabled(editable);
		}
		showConsoleBox = (CheckBox) findViewById(R.id.checkBox_showwaitpanel);

		testButton = (Button) findViewById(R.id.button_test);
	}

	/**
	 * The new rotation takes effect at the next updateIcons.
	 */
	public void setDisplayRotation(int displayRotation) {
		this.displayRotation = displayRotation;
	}
	
	protected void setLabelEnabled(boolean enabled) {
		labelEdit.setEnabled(enabled);
	}
	
	protected void setLabelToEditbox(CharSequence text) {
		labelEdit.setText(text);
	}

	protected void setOnClickTestListener(OnClickListener listener) {
		if (testButton == null)
			return;
		
		// A null listener hides the test button.
		testButton.setVisibility( (listener == null) ? View.GONE : View.VISIBLE);
		testButton.setOnClickListener(listener);
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
		labelEdit.setOnEditorActionListener(listener);
		waitEdit.setOnEditorActionListener(listener);
	}

	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		// Focus listeners go to the label and wait fields, not to this layout itself.
		labelEdit.setOnFocusChangeListener(l);
		waitEdit.setOnFocusChangeListener(l);
	}
	
	protected void setShowConsole(boolean value) {
		if (showConsoleBox != null && element != null && element.isSectionType())
			showConsoleBox.setChecked(value);		
	}

	protected void  setShowConsoleEnabled(boolean enabled) {
		if (showConsoleBox != null && element != null && element.isSectionType())  {
			showConsoleBox.setEnabled(enabled);
			showConsoleBox.setFocusable(enabled);
		}
	}

	protected void setWaitEnabled(boolean enabled) {
		waitEdit.setEnabled(enabled);
		waitEdit.setFocusable(enabled);
	}
	
	protected void  setWaitVariable(CharSequence waitVar) {
		// The wait label's original text is captured on the first call so that clearing the
		// variable can restore it. A set variable shows as its name followed by the "or" string.
		if (defaultWaitText == null && waitTextView != null)
			defaultWaitText = waitTextView.getText();
		if (waitVar == null || waitVar.length() == 0) {
			waitVariable = null;
			if (waitTextView != null && defaultWaitText != null) {
				waitTextView.setText(defaultWaitText);
			}
		} else {
			waitVariable = waitVar.toString();
			if (waitTextView != null) {
				waitTextView.setText(waitVariable + " " + getResources().getText(R.string.s_or));
			}
		}
	}
}
