/*
 * Provides an editor row for a function unit where the user picks where execution jumps on success
 * and on failure, and can attach a variable-setting script to each outcome. setFuncUnit builds the
 * two popup menus and the current jump texts from the item list. Clicks on the success or fail
 * area then show the matching menu, and the choice comes back through onMenuItemSelected. A jump
 * choice stores an action code and its text, while the set-variable entry opens a dialog whose
 * result is serialized into that outcome's script. updateViews redraws labels and icons from this
 * state, and saveParams and loadParams keep the two scripts in params.
 */
package com.x0.strai.frep;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public class EditFuncUnitCtrlView extends FuncUnitCtrlView
{
	static Dialog _s_dialog = null;

	public EditFuncUnitCtrlView(final Context context) { this(context, null); }

	public EditFuncUnitCtrlView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	// maps a popup menu entry id to a jump action
	private static int _toAction(final int i)
	{
		int action = 0;

		switch(i)
		{
		case 2: action = -3; break;
		case 3: action = 0; break;
		case 4: action = -1; break;
		default: action = i - 16;
		}

		return action;
	}

	/**
	 * Turns a stored action into display text. The three special codes use string resources. Any
	 * other code is matched against each item's index + 1, and label items are wrapped in
	 * brackets, so action 3 on a plain item titled "Tap" gives "3.Tap".
	 */
	private static CharSequence actionText(
		final int action, final ArrayList<FuncUnit> items, final Context cx)
	{
		CharSequence text = null;

		switch(action) {
		case -3: text = cx.getText(R.string.s_toreturn); break;
		case -1: text = cx.getText(R.string.s_toabort); break;
		case 0: text = cx.getText(R.string.s_tonextitem); break;
		default:
			if(items == null) { text = ""; break; }
			int k, sz;
			FuncUnit fu;
			for(k = 0, sz = items.size() ; k < sz ; ++k)
			{
				fu = items.get(k);

				if(fu == null) continue;
				if(action != (fu.index + 1)) continue;

				if(fu.isLabelItem())
					text = "["+ action +"."+ fu.title +"]";
				else
					text = action +"."+ fu.title;
				break;
			}
			// When no item matched, the loop ran to the end, and the text falls back to the bare
			// number, such as "7.".
			if(k == sz) text = action +".";
		}
		return text;
	}

	/**
	 * Returns null when there are no items. Otherwise the list starts with an optional
	 * set-variable entry (id 1), then return, next and abort (ids 2 to 4), then one entry per
	 * other visible item. The icon set depends on whether this is the success or the fail menu.
	 */
	private ArrayList<PopupMenuHelper.MenuEntry> buildMenu(
		final ArrayList<FuncUnit> items, final FuncUnit fu, boolean success)
	{
		if(items == null || items.size() <= 0) return null;

		final int sz = items.size();
		int k, eid;
		FuncUnit item;
		PopupMenuHelper.MenuEntry m;

		final ArrayList<PopupMenuHelper.MenuEntry> menu =
			new ArrayList<PopupMenuHelper.MenuEntry>();

		// The set-variable entry is offered only when the unit has a result variable and the fail
		// area exists.
		if(fu.getResultVariable() != null && failLayout != null)
		{
			menu.add(new PopupMenuHelper.MenuEntry(
				getResources().getText(R.string.s_menu_setvar),
				1, R.drawable.ic_edit_varset, false, false));
		}

		menu.add(new PopupMenuHelper.MenuEntry(
			getResources().getText(R.string.s_toreturn), 2,
			success ? IconRes.forSuccess(-3) : IconRes.forFail(-3), false, false));
		menu.add(new PopupMenuHelper.MenuEntry(
			getResources().getText(R.string.s_tonextitem), 3,
			success ? IconRes.forSuccess(0) : IconRes.forFail(0), false, false));
		menu.add(new PopupMenuHelper.MenuEntry(
			getResources().getText(R.string.s_toabort), 4,
			success ? IconRes.forSuccess(-1) : IconRes.forFail(-1), false, false));

		// vct is the position just after the fixed entries. Inserting each label item there places
		// the labels ahead of the plain items, with later labels before earlier ones.
		final int vct = menu.size();

		for(k = 0 ; k < sz ; ++k)
		{
			item = items.get(k);

			// Skips the unit being edited, so it cannot be chosen as its own jump target.
			if(item == null || item.isHidden() || item == fu) continue;

			eid = (success ? IconRes.forSuccess(16) : IconRes.forFail(16));

			// label items are listed before the plain items
			if(item.isLabelItem())
			{
				m = new PopupMenuHelper.MenuEntry(
					"["+ (item.index + 1) +"."+ item.title +"]",
					item.index + 16 + 1, eid, false, false);
				menu.add(vct, m);
			}
			else
			{
				m = new PopupMenuHelper.MenuEntry(
					(item.index + 1) +"."+ item.title,
					item.index + 16 + 1, eid, false, false);
				menu.add(m);
			}
		}

		return (menu.size() > 0 ? menu : null);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Both listeners pass this view as the menu callback, so every selection comes back to
		// onMenuItemSelected together with the clicked layout. The menus shown are the ones built
		// by the last setFuncUnit call.
		final View.OnClickListener l = new View.OnClickListener() {
		public void onClick(final View v) {
			PopupMenuHelper.show(v, successMenu, null, EditFuncUnitCtrlView.this);
		}
		};
		successLayout = (LinearLayout)findViewById(R.id.ll_success);
		if(successLayout != null) successLayout.setOnClickListener(l);

		final View.OnClickListener nc = new View.OnClickListener() {
		public void onClick(final View v) {
			PopupMenuHelper.show(v, failMenu, null, EditFuncUnitCtrlView.this);
		}
		};
		failLayout = (LinearLayout)findViewById(R.id.ll_fail);
		if(failLayout != null) failLayout.setOnClickListener(nc);

		successLabel = (TextView)findViewById(R.id.tv_successto);
		failLabel = (TextView)findViewById(R.id.tv_failto);

		successIcon = (ImageView)findViewById(R.id.iview_successicon);
		failIcon = (ImageView)findViewById(R.id.iview_failicon);
	}

	//override-able
	VarContent varContentFor(final View v)
	{
		if(v == successLayout) return getDefaultVarContentForSuccess();
		if(v == failLayout) return getDefaultVarContentForFail();
		return null;
	}

	//override-able
	int editModeFor(final View v)
	{
		// The same edit mode is used for both outcomes unless a subclass overrides this.
		return 14;
	}

	//override-able
	protected CharSequence buildLabel(
		final int action, final CharSequence text, final CharSequence labelV)
	{
		CharSequence label = null;
		switch(action)
		{
		case 0: label = getResources().getText(R.string.s_tonextitem); break;
		case -3: label = getResources().getText(R.string.s_toreturn); break;
		case -1: label = getResources().getText(R.string.s_toabort); break;
		default: break;
		}
		// The returned label is the given text, or empty when it is null. When a script is
		// attached, the variable mark string is appended after a space.
		label = (text == null ? "" : text);
		if(labelV != null)
			label = label + " " + getResources().getString(R.string.s_append_variablemark);
		return label;
	}

	//override-able
	VarContent getDefaultVarContentForSuccess()
	{
		return new VarContent("num", "vsuccess", "1", null, null);
	}

	//override-able
	VarContent getDefaultVarContentForFail()
	{
		return new VarContent("num", "vfail", "1", null, null);
	}

	//override-able
	protected void updateViews()
	{
		// Each view is null-checked, because a layout may omit some of these widgets.
		if(successLabel != null)
			successLabel.setText(buildLabel(successAction, successText, successScript));
		if(successIcon != null)
			successIcon.setImageResource(IconRes.forSuccess(successAction));
		if(failLabel != null)
			failLabel.setText(buildLabel(failAction, failText, failScript));
		if(failIcon != null)
			failIcon.setImageResource(IconRes.forFail(failAction));
	}

	@Override
	public void setFuncUnit(final FuncUnit fu, final Drawable bicon,
		final String note, final ArrayList<FuncUnit> items,
		final HashSet<String> uvs, boolean readOnly)
	{
		// Menus and texts are computed only for the areas that exist. They are set before the
		// superclass's setFuncUnit runs.
		if(successLayout != null)
		{
			successMenu = buildMenu(items, fu, true);
			successText = actionText(fu.successTo, items, getContext());
		}
		if(failLayout != null)
		{
			failMenu = buildMenu(items, fu, false);
			failText = actionText(fu.failTo, items, getContext());
		}

		super.setFuncUnit(fu, bicon, note, items, uvs, readOnly);
	}

	@Override
	public void saveParams()
	{
		// Scripts are stored under the same keys that loadParams reads. A null script is passed as
		// is.
		if(params != null) {
			params.put("onsuccess:", successScript);
			params.put("onfail:", failScript);
			params.commit();
		}
		super.saveParams();
	}

	@Override
	public boolean onMenuItemSelected(
		final View v, final int eid, final CharSequence text,
		boolean requestSetVar)
	{
		boolean mark = false;
		// Only the success and fail layouts are handled here, and any other view goes to the
		// superclass. For id 1, the existing script is parsed and the default content is used when
		// parsing gives null. Every other id becomes a jump action with the menu entry's text as
		// its label.
		if(v == successLayout)
		{
			if(eid == 1)
			{
				VarContent vc = VarContent.parse(successScript);
				if(vc == null) vc = varContentFor(v);
				showEditDialog(vc, v, editModeFor(v));
			}
			else
			{
				successAction = _toAction(eid);
				successText = text;
			}
			mark = true;
		}
		else if(v == failLayout)
		{
			if(eid == 1)
			{
				VarContent vc = VarContent.parse(failScript);
				if(vc == null) vc = varContentFor(v);
				showEditDialog(vc, v, editModeFor(v));
			}
			else
			{
				failAction = _toAction(eid);
				failText = text;
			}
			mark = true;
		}
		if(mark)
		{
			updateViews();
			// notifyChanged runs right after the dialog is opened, before any edit is applied.
			// applyVarContent later only refreshes the views.
			notifyChanged();
		}
		else
		{
			mark = super.onMenuItemSelected(v, eid, text, requestSetVar);
		}
		return mark;
	}

	@SuppressLint("InflateParams")
	protected void showEditDialog(
		final VarContent ovc, final View v, final int editMode)
	{
		// The editView field is replaced each time a dialog opens. The apply handler reads that
		// field when it is clicked, so it sees the view of the latest dialog.
		editView =
			(EditVarContentView)((LayoutInflater)getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.editvarcontent, null);
		editView.setMode(editMode);
		editView.setUsedVariables(getUsedVariables());
		editView.setVarContent(ovc);

		final AlertDialog dialog = new AlertDialog.Builder(getContext())
			.setView(editView)
			.setPositiveButton(R.string.apply,
				new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int item)
			{
				// applyInput runs before getVarContent so that the text currently typed is
				// included in the content that gets stored.
				editView.applyInput();
				applyVarContent(editView.getVarContent(), v);
				Log.d("editVarContentDialog: onClick vc:" + editView.getVarContent());
			}
			})
			.setNeutralButton(R.string.cancel,
				new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int item)
			{
				Log.d("editVarContentDialog: onClick neutral.");
			}
			})
			.setNegativeButton(R.string.s_dialog_delete,
				new DialogInterface.OnClickListener()
			{
			public void onClick(DialogInterface dialog, int which) {
				// The delete button clears the outcome's script by applying null.
				applyVarContent(null, v);
				Log.d("editVarContentDialog: onClick negative.");
			}
			})
			.create();

		editView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
		public boolean onEditorAction(
			final TextView v, final int actionId, final KeyEvent ev)
		{
			// Pressing Done or Go on the keyboard acts as a press of the apply button.
			if (actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_GO)
			{
				dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
				return true;
			}
			return false;
		}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			Log.d("editVarContentDialog: onCancel");
		}
		});

		// Outside touches are ignored, so the dialog closes only through its buttons or a
		// back-press cancel.
		dialog.setCanceledOnTouchOutside(false);

		final WindowManager.LayoutParams params =
			dialog.getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(params);
		dialog.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.show();

		// AlertDialog creates its buttons when the dialog is shown, so the delete button can only
		// be recolored after show().
		final Button negButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
		if (negButton != null)
			negButton.setTextColor(getResources().getColor(R.color.text_delete));
	}

	//override-able
	boolean applyVarContent(final VarContent vc, final View v)
	{
		boolean mark = false;
		if(v == successLayout)
		{
			if(vc == null) successScript = null;
			else successScript = vc.serialize();
			mark = true;
		}
		else if(v == failLayout)
		{
			if(vc == null) failScript = null;
			else failScript = vc.serialize();
			mark = true;
		}
		if(mark)
		{
			updateViews();
		}
		return mark;
	}

	@Override
	public void loadParams() {
		super.loadParams();
		if(params != null)
		{
			// The scripts are read after the superclass has loaded params, and the views are
			// redrawn even when params is null.
			successScript = params.get("onsuccess:");
			failScript = params.get("onfail:");
		}
		updateViews();
	}

	static boolean enabled = true;
	private LinearLayout successLayout = null;
	private LinearLayout failLayout = null;
	private ImageView successIcon = null;
	private ImageView failIcon = null;
	private TextView successLabel = null;
	private TextView failLabel = null;
	private ArrayList<PopupMenuHelper.MenuEntry> successMenu = null;
	private ArrayList<PopupMenuHelper.MenuEntry> failMenu = null;
	private CharSequence successText = null;
	private CharSequence failText = null;
	/**
	 * Holds a serialized VarContent, or null when no set-variable script is attached to the
	 * success outcome. failScript plays the same role for the fail outcome.
	 */
	private String successScript = null;
	private String failScript = null;
	EditVarContentView editView = null;
}
