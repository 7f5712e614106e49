/*
 * Edits a switch made of ordered rows, each holding a bound value, a success action and a result
 * code, and maps those rows onto the sections of the inherited function unit. refresh() reads
 * this.control (row 0) and the later sections of functionUnit into the SwitchAdapter and appends
 * addItem as the last row. The user then reorders rows by dragging, inserts and removes them by
 * key, click or popup menu, and edits them in dialogs, each of which rebuilds usedVariables2.
 * save() writes row 0 back to this.control and each later row to a reused or new section, trims
 * leftover sections, moves the failure parameter to the last section and refreshes the switch list
 * and connection flags. onFinishInflate() must run before refresh() or save(), since it creates
 * the adapter, addItem and usedVariables2.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class EditFuncUnitVSwitchView extends ActionRowView {
	/**
	 * Sorted, duplicate-free variable names taken from the rows plus getUsedVariables(); it is
	 * null until onFinishInflate(), and rebuildUsedVariables() clears it without a null check.
	 */
	private ArrayList<String> usedVariables2;
	/**
	 * Set to 18 in the constructor and never changed here; createNewItem() and the adapter's
	 * grouping only act in mode 18.
	 */
	private int mode;
	
	/**
	 * Row drawn as being dragged; getView() compares each row to it with equals(), and it is
	 * cleared on cancel, on drop or by the 3 second timeout.
	 */
	SwitchItemView.SwitchItem draggingItem;
	/**
	 * The trailing "new" row; save(), rebuildUsedVariables() and the drag code treat it as the end
	 * marker and skip it.
	 */
	SwitchItemView.SwitchItem addItem;
	private SortableListView listView;
	private SwitchAdapter adapter;
	
	private BaseEditActivity parentActivity;
	/**
	 * Created on the constructing thread and used only to post and remove the task that clears the
	 * drag highlight.
	 */
	private final Handler handler;
	
	public EditFuncUnitVSwitchView(Context context) {
		this(context, null);
	}
	public EditFuncUnitVSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);

		usedVariables2 = null;
		mode = 18;
		draggingItem = null;
		addItem = null;
		listView = null;
		adapter = null;
		
		parentActivity = null;
		handler = new Handler();
	}
	
	/**
	 * Builds a type-8 event that carries control as its section, with sourceId and text copied
	 * from the caller; save() uses it when no reusable type-18 section exists at an index.
	 */
	private static SequenceEvent createFunctionItem(
			ControlDb.Control control, long next, String label)
	{
		SequenceEvent element = new SequenceEvent();
		element.id = 0;
		element.sourceId = next;
		element.linkId = 0;
		element.type = 8;
		element.flags = 0;
		element.number = 0;
		element.offset = 0;
		element.state = -1;
		element.variant = 1;
		element.text = label;
		element.outline = null;
		element.tag = null;
		element.section = control;
		return element;
	}
	
	/**
	 * Builds a type-18 control with id 0 and timeout 1, carrying the given label and drive; save()
	 * fills in its content and parameters afterwards.
	 */
	private static ControlDb.Control createFunctionBlock(
			String label, int drive)
	{
		ControlDb.Control control = new ControlDb.Control();
		control.id = 0;
		control.type = 18;
		control.drive = drive;
		control.timeout = 1;
		control.label = label;
		return control;
	}
	
	/**
	 * Recomputes the low three bits of control.flag from the variable flags reported for
	 * control.content, leaving higher bits alone; varSet is cleared first, so one set can be
	 * reused as scratch. Example: collectVarNames returning 5 sets bits 1 and 4 and clears bit 2.
	 */
	private static void updateFlagsFromVars(
			ControlDb.Control control, HashSet<String> varSet)
	{
		if (varSet == null || control == null) return;
		
		varSet.clear();
		int varFlags = RuleEngine.collectVarNames(varSet, control.content);
		// Clears the old bits first, so flags left from previous content do not survive when the
		// new content no longer reports them.
		control.flag &= ~7;
		if ((varFlags & 1)!=0) {
			control.flag |= 1;
		}
		if ((varFlags & 2)!=0) {
			control.flag |= 2;
		}
		if ((varFlags & 4)!=0) {
			control.flag |= 4;
		}
	}
	
	/**
	 * Opens a mode-18 editor on initialContent. Unlike editItemVar(), the apply handler assigns
	 * nothing back to a row: it only resets the editor, rebuilds the variable list and redraws the
	 * list.
	 */
	private void showVarEditDialog(Instruction initialContent) {
		final LayoutInflater inflater = (LayoutInflater)getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final EditVarContentView contentView =
			(EditVarContentView)inflater.inflate(
					R.layout.editvarcontentif, null);
		contentView.setMode(18);
		contentView.setUsedVariables(this.usedVariables2);
		contentView.setParent(parentActivity);
		contentView.setVarContent(initialContent); // after "setUsed..."
		
		final AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setView(contentView)
				.setPositiveButton(R.string.apply,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							contentView.resetState();
							rebuildUsedVariables();
							adapter.notifyDataSetChanged();

							FrepUtils.logInfo("editSwitchVarContentDialog: onClick cv:" +
									contentView.getVarContent());
						}
					})
				.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							adapter.notifyDataSetChanged();
						}
					})
				.create();
		
		contentView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				FrepUtils.logInfo("onEditorAction actionId:" + actionId + " KeyEvent:" + event);
				// Done or Go from the keyboard, or a key-down of Enter or D-pad center, acts as
				// the apply button.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_GO ||
						(event != null &&
						(event.getAction() == KeyEvent.ACTION_DOWN) &&
						(event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
					
					// The dialog already exists here because it is built before this listener is
					// attached, and edits can only arrive after show().
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					return true;
				} else return false;
			}
		});
		
		// Back-key cancel redraws the list, the same as the cancel button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				adapter.notifyDataSetChanged();
			}
		});
		// Touching outside does not close the dialog, so it closes only through its buttons or the
		// back key.
		dialog.setCanceledOnTouchOutside(false);
		
		// Stretches the dialog to full height and keeps the soft keyboard hidden when it opens.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.show();
	}
	
	/**
	 * Marks each section event: 0x100 only on the section that is the primary action, 0x200 only
	 * on the event at the last position, and clears both bits elsewhere. Example: sections A
	 * (primary), B, C give A 0x100, C 0x200 and B neither. If the last event is null or not a
	 * section, no section gets 0x200.
	 */
	private static void updateConnectionFlags(Route functionUnit) {
		if (functionUnit == null) return;
		ControlDb.Control chainHead = functionUnit.getPrimaryAction();
		if (chainHead==null) return;
		
		final int evCount = functionUnit.size();
		for (int p = 0; p < evCount; ++p) {
			SequenceEvent element = functionUnit.elementAt(p);
			if (element == null) continue;
			
			boolean isLast = (p == evCount - 1);
			if (element.isSectionType() && element.section != null) {
				if (chainHead == element.section) {
					element.section.flag |= 0x100;
				} else {
					element.section.flag &= ~0x100;
				}
				if (isLast) {
					element.section.flag |= 0x200;
				} else {
					element.section.flag &= ~0x200;
				}
			}
		}
	} 
	
	/**
	 * Adds a variable's base name only when varType is 4. Empty names and names starting with "@"
	 * are ignored, "a.b" is stored as "a", and ".b" is dropped.
	 */
	private static void collectVariable(
			HashSet<String> varSet, String var, int varType)
	{
		if (varSet == null || var == null || varType != 4) return;
		if (var.length() <= 0 || var.startsWith("@")) return;
		
		int fno = var.indexOf('.');
		if (fno >= 0) {
			if (fno > 0) {
				var = var.substring(0, fno);
			} else return; // discard
		}
		
		varSet.add(var);
	}
	
	/**
	 * True only when the row's content value renders through toExpression() to exactly var; a null
	 * row, content or expression, or an empty var, gives false.
	 */
	static boolean matchesItemVar(SwitchItemView.SwitchItem item, String var) {
		if (item == null || var == null || var.length() <= 0) return false;
		Instruction content = item.getContentValue();
		if (content == null) return false;
		String varTest = content.toExpression();
		if (varTest == null) return false;
		return var.equals(varTest);
	}
	
	/**
	 * Gives a BoundSwitchItem with the default mode-18 statement, or null in any other mode;
	 * refresh() uses the result without a null check.
	 */
	private SwitchItemView.SwitchItem createNewItem() {
		if (this.mode == 18) {
			SwitchItemView.BoundSwitchItem item = new SwitchItemView.BoundSwitchItem();
			item.content2 = RuleEngine.defaultStatement(18);
			return item;
		}
		return null;
	}
	
	/**
	 * Passes the content's source text, or null when there is no content, to buildTargetLabel()
	 * together with the group number and destination tag.
	 */
	CharSequence describeItem(int groupNo,
			CharSequence destinationTag, Instruction content)
	{
		String text = null;
		if (content != null) {
			text = content.toSource();
		}
		return buildTargetLabel(groupNo, destinationTag, text);
	}
	
	@Override
	public void refresh() {
		// analyze the control: 
		//   prepare the switch items
		// clear adapter
		// populate the adapter 
		
		String onFail = null;
		if (this.element != null && this.control != null) {
			// Holds one result code per position; positions with no entry get type 0.
			ArrayList<Integer> outList = Route.parseSwitchList(this.functionUnit);
			ArrayList<Instruction> ifList = new ArrayList<Instruction>();
			RuleEngine.parseLines(ifList, control.content);
			
			this.adapter.clear();
			
			// set up first item (follows then-block)
			String s = this.control.getParam("onsuccess:");
			SwitchItemView.SwitchItem item = createNewItem();
			// The "onsuccess:" parameter becomes item.content, while the first line parsed from
			// the control's content is passed to setContent().
			item.content = Instruction.parseInstruction(s);
			if (outList != null && outList.size() > 0) {
				item.type = outList.get(0).intValue();
				item.label = describeTarget(item.type,
						getAllFunctionUnits(), getContext());
			} else item.type = 0;
			// Row 0 is added only when the control yields at least one parsed line, whereas later
			// rows are added even when their section parses to nothing.
			if (ifList.size() > 0) {
				item.setContent(ifList.get(0));
				this.adapter.add(item);
			}
			
			// following items show up as consequences, the ones after the first
			final int evCount = this.functionUnit.size();
			// Position 0 was already covered by this.control above.
			for (int p = 1; p < evCount; ++p) { // start at 1
				SequenceEvent element = this.functionUnit.elementAt(p);
				if (element == null) continue;
				
				ControlDb.Control section = element.section;
				if (section != null) {
					ifList.clear();
					RuleEngine.parseLines(ifList, section.content);
					
					s = section.getParam("onsuccess:");
					// Overwritten on every section, so after the loop it holds the last section's
					// value, which may be null.
					onFail = section.getParam("onfail:");
					
					item = createNewItem();
					item.content = Instruction.parseInstruction(s);
					if (outList != null && outList.size() > p) {
						item.type = outList.get(p).intValue();
						item.label = describeTarget(item.type,
								getAllFunctionUnits(), getContext());
					} else item.type = 0;
					
					if (ifList.size() > 0) {
						item.setContent(ifList.get(0));
					}
					this.adapter.add(item);
				}
			}
			
			// only the last of a switch has a failure condition
			if (onFail != null && onFail.length() > 0) {
				// Sets the failure parameter on this.control only while super.refresh() runs; it
				// is cleared again after that call, and save() moves it back to the last section.
				this.control.setParam("onfail:", onFail);
			}
			
			// add the 'new' item
			this.adapter.add(this.addItem);
		}
		
		// collect variable names
		rebuildUsedVariables();
		
		super.refresh();
		
		if (onFail != null && onFail.length() > 0) {
			this.control.setParam("onfail:", null);
		}
	}
	
	/**
	 * Changes only the adapter; the function unit is rewritten only when save() runs. The explicit
	 * notify also recomputes the row grouping.
	 */
	public void removeItem(final SwitchItemView.SwitchItem item) {
		adapter.remove(item);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Opens a mode-14 editor for a row's success content. Apply stores the edited value in
	 * wrapperItem.content, delete sets it to null, and cancel changes nothing; the editor receives
	 * getUsedVariables() rather than usedVariables2.
	 */
	protected void editItemVar(Instruction initialContent,
			final SwitchItemView.SwitchItem wrapperItem) {
		if (wrapperItem == null) return;
		
		final Context context = getContext();
		LayoutInflater inflater = (LayoutInflater)context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final EditVarContentView contentView =
			(EditVarContentView)inflater.inflate(R.layout.editvarcontent, null);
		contentView.setMode(14);
		contentView.setUsedVariables(this.getUsedVariables());
		contentView.setVarContent(initialContent); // after "setUsed..."
		
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setView(contentView)
				.setPositiveButton(R.string.apply,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							contentView.resetState();
							wrapperItem.content = contentView.getVarContent();
							rebuildUsedVariables();
							adapter.notifyDataSetChanged();
						}
					})
				.setNeutralButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
				.setNegativeButton(R.string.s_dialog_delete,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							wrapperItem.content = null;
							rebuildUsedVariables();
							adapter.notifyDataSetChanged();
						}
					})
				.create();
		
		contentView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only Done or Go submit here; a hardware Enter key is not handled, unlike in
				// showVarEditDialog().
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_GO) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					return true;
				} else return false;
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();  
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.show();

		// The negative button only exists after show(), which is why it is recolored after that
		// call.
		Button zButtonNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		if (zButtonNeg != null) {
			Resources res = getResources();
			zButtonNeg.setTextColor(res.getColor(R.color.text_delete));
		}
	}
	
	/**
	 * Delegates to SequenceEvent.getOkIcon with the group index.
	 */
	int mapIndex(int groupIndex) {
		return SequenceEvent.getOkIcon(groupIndex);
	}
	
	/**
	 * Runs super.save() first, then writes row 0 into this.control and each later real row into
	 * the function-unit event at the same index. It then trims extra events, moves the failure
	 * parameter to the last section, stores the result codes and updates the connection flags.
	 */
	@Override
	public void save() {
		super.save();
		
		// rebuild functionUnit from items
		final ArrayList<Integer> outList = new ArrayList<Integer>();
		
		int index = 0;
		// Starts empty, so a row 0 without a bound value leaves this.control.content as "".
		String inText = "";
		String okText = null;
		final HashSet<String> varSet = new HashSet<String>();
		if (element != null && control != null) {
			
			// first item: take values from control section itself
			if (adapter.getCount() > 0) {
				SwitchItemView.SwitchItem item = adapter.getItem(0);
				// If row 0 is addItem, the list has no real rows, so the control gets empty
				// content, no success parameter and no entry in outList.
				if (item != null && item != this.addItem) {
					if (item instanceof SwitchItemView.BoundSwitchItem &&
							item.getContentValue() != null) {
						Instruction varAssign = item.getContentValue();
						// Each stored source line ends with a newline.
						inText = varAssign.toSource() + "\n";
					}
					
					outList.add(Integer.valueOf(item.type));
					
					if (item.content != null) {
						okText = item.content.toSource();
						// An empty source string is stored as no parameter at all.
						if (okText != null && okText.length() <= 0) {
							okText = null;
						}
					}
				}
			}
			control.content = inText;
			control.setParam("onsuccess:", okText);
			
			updateFlagsFromVars(control, varSet);
			control.markDirty();
			
			int itemCount = adapter.getCount();
			// Stops at addItem, so index ends equal to the number of real rows; with rows [A, B,
			// addItem] it ends at 2.
			for (index = 1; index < itemCount; ++index) {
				SwitchItemView.SwitchItem item = adapter.getItem(index);
				if (item == null) continue;
				if (item == this.addItem) break;
				
				if (item instanceof SwitchItemView.BoundSwitchItem &&
						item.getContentValue() != null) {
					Instruction varAssign = item.getContentValue();
					inText = varAssign.toSource() + "\n";
				}
				
				outList.add(Integer.valueOf(item.type));
				
				if (item.content != null) {
					okText = item.content.toSource();
					if (okText != null && okText.length() <= 0) {
						okText = null;
					}
				} else okText = null;
				
				SequenceEvent element2;
				ControlDb.Control section;
				
				// Reuses the existing event only when its section has type 18, and then syncs its
				// text and label with this row's; otherwise a new section is built with this
				// control's label and drive.
				if (index < this.functionUnit.size()
						&& this.functionUnit.elementAt(index) != null
						&&  this.functionUnit.elementAt(index).section != null
						&&  this.functionUnit.elementAt(index).section.type
						== 18)
				{
					element2 = functionUnit.elementAt(index);
					section = element2.section;
					element2.text = this.element.text;
					section.label = this.control.label;
				} else {
					section = createFunctionBlock(
							this.control.label, this.control.drive);
					element2 = createFunctionItem(
							section, this.element.sourceId, this.element.text);
				}
				
				section.content = inText;
				section.setParam("onsuccess:", okText);
				section.setParam("onfail:", null);
				updateFlagsFromVars(section, varSet);
				section.markDirty();
				
				// Replaces an event in place, or appends one once the function unit is shorter
				// than the row list.
				if (index < this.functionUnit.size()) {
					this.functionUnit.getElements().set(index, element2);
				} else {
					this.functionUnit.addElement(element2);
				}
			}
			// Also applies when the adapter holds only addItem (count 1), because the loop never
			// runs and index stays 1.
			if (index >= itemCount) {
				// the 'new' item was not found after the first item
				index = 0;
			}
			if (functionUnit.size() > index) {
				// Reached only when index was reset to 0; this.control's content (for type 18) and
				// success parameter are cleared, and then every event after position 0 is removed.
				if (index == 0) {
					if (control.type == 18) {
						// trash conditional content
						this.control.content = "";
					}
					this.control.setParam("onsuccess:", null);
					index = 1; // shouldn't trash all sections
				}
				// Example: rows [A, addItem] leave index 1, so a function unit of size 3 loses its
				// last two events.
				for (; functionUnit.size() > index;) {
					functionUnit.removeAt(index);
				}
			}
			
			// With two or more events the failure parameter moves from this.control to the last
			// action; with one event it stays on the control.
			if (functionUnit.size() >= 2) {
				String onFail = this.control.getParam("onfail:");
				this.control.setParam("onfail:", null);
				
				ControlDb.Control section = functionUnit.getLastAction();
				if (onFail != null && onFail.length() > 0 && section != null) {
					section.setParam("onfail:", onFail); 
				}
			}
		}
		// Runs even without an element or control, in which case outList is empty.
		Route.writeSwitchList(functionUnit, outList);
		updateConnectionFlags(functionUnit); // mark the primary and the last section
		functionUnit.release();
	}
	
	/**
	 * Inserts a new row before the given row, or before addItem when the given row is not in the
	 * adapter, then opens the value dialog for it.
	 */
	public void insertItem(final SwitchItemView.SwitchItem item) {
		final SwitchItemView.SwitchItem newItem = createNewItem();
		if (newItem != null) {
			if (adapter.getPosition(item) < 0) {
				adapter.insert(newItem, adapter.getPosition(addItem));
			} else adapter.insert(newItem, adapter.getPosition(item));
			adapter.notifyDataSetChanged();
			
			editItemContent(newItem);
		}
	}
	
	/**
	 * Menu id 1 edits the row's success content, starting from a fixed default instruction when
	 * the row has none; any other id is turned into a result code and label for the row. Only the
	 * anchor row is redrawn.
	 */
	MenuHelper.MenuSelectListener popupCallback =
		new MenuHelper.MenuSelectListener() {
		@Override
		public boolean onMenuItemSelected(View anchor, int itemId, CharSequence label, boolean toplevel) {
			boolean result = false;
			if (anchor != null && anchor instanceof SwitchItemView) {
				SwitchItemView zItemView = (SwitchItemView)anchor;
				SwitchItemView.SwitchItem item = zItemView.getSwitchItem();
				if (item != null) {
					if (itemId == 1) {
						Instruction initialContent = item.getContent();
						if (initialContent == null) {
							initialContent = new Instruction("num", "vswitch", "1", null, null);
						}
						editItemVar(initialContent, item);
					} else {
						item.type = ActionRowView.toResultCode(itemId);
						item.label = label;
					}
					result = true;
				}
				if (result) {
					zItemView.refresh();
				}
			}
			return result;
		}
	};
	
	/**
	 * Acts only on a BoundSwitchItem that has a content value; other rows are ignored.
	 */
	protected void editItemContent(SwitchItemView.SwitchItem item) {
		if (item == null) return;
		
		if (item instanceof SwitchItemView.BoundSwitchItem) {
			SwitchItemView.BoundSwitchItem zItem =
				(SwitchItemView.BoundSwitchItem)item;
			if (zItem.getContentValue() != null) {
				showVarEditDialog(zItem.getContentValue());
			}
		}
	}
	
	/**
	 * Shows the success menu on the row; popupCallback applies the choice.
	 */
	void showPopupMenu(View anchorView) {
		MenuHelper.showItemsMenu(anchorView,
				getPopupMenuForSuccess(),
				null, popupCallback);
	}
	
	/**
	 * Gathers names from both the content value and the content of every real row, merges
	 * getUsedVariables(), removes duplicates through the set and sorts the result. Example: rows
	 * using "x.y" and "x" plus used ["b"] give ["b", "x"].
	 */
	void rebuildUsedVariables() { // this updates list from items
		this.usedVariables2.clear();
		final HashSet<String> varSet = new HashSet<String>();
		final int count = this.adapter.getCount();
		for (int p = 0; p < count; ++p) {
			SwitchItemView.SwitchItem item = this.adapter.getItem(p);
			if (item == null || item == this.addItem) continue;
			Instruction content0 = item.getContentValue();
			if (content0!=null) {
				// The destination is always passed with type 4, so it counts whenever it is
				// non-empty and does not start with "@".
				collectVariable(varSet, content0.dst, 4);
				collectVariable(varSet, content0.ref, content0.refType);
				collectVariable(varSet, content0.opref, content0.opType);
			}
			Instruction content = item.getContent();
			if (content!=null) {
				collectVariable(varSet, content.dst, 4);
				collectVariable(varSet, content.ref, content.refType);
				collectVariable(varSet, content.opref, content.opType);
			}
		}
		if (this.getUsedVariables()!=null) {
			varSet.addAll(this.getUsedVariables());
		}
		this.usedVariables2.addAll(varSet);
		Collections.sort(this.usedVariables2);
	}
	
	public class SwitchAdapter extends ArrayAdapter<SwitchItemView.SwitchItem> implements View.OnClickListener {
		protected LayoutInflater inflater = null;
		/**
		 * Group number per position, 1-based, with 0 for rows without a reference; null when there
		 * is no grouping to show.
		 */
		int[] groupIds = null;
		
		public SwitchAdapter(Context context) {
			super(context, 0);

			this.inflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are positions, so a row's id changes whenever rows are reordered.
			return position;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			SwitchItemView.SwitchItem item = getItem(position);
			SwitchItemView v = null;
			// Only a recycled SwitchItemView is reused; any other view is replaced by a fresh
			// inflation.
			if (view != null && view instanceof SwitchItemView) {
				v = (SwitchItemView)view;
			}
			if (v == null) {
				v = (SwitchItemView)inflater.inflate(R.layout.varswitchview, parent, false);
			}
			if (v == null) return null;
			if (item==null) return null;
			
			v.setParentView(EditFuncUnitVSwitchView.this);
			v.setDragging(item.equals(EditFuncUnitVSwitchView.this.draggingItem));
			if (this.groupIds != null && position < this.groupIds.length) {
				v.setContentGroupId(this.groupIds[position]);
			} else v.setContentGroupId(0);
			v.setSwitchItem(item);
			
			v.setLongClickable(true);
			v.setClickable(true); 
			// Only rows that report isEmptyItem() get this adapter's click handler, which inserts
			// a new row; others clear a listener a recycled view may still hold.
			if (v.isEmptyItem()) {
				v.setOnClickListener(this);
			} else {
				v.setOnClickListener(null);
			}
			
			return v;
		}
		
		/**
		 * Row 0 gets group 1, and each later row with a reference gets 1 + groupNo, where groupNo
		 * goes up whenever its reference differs from the previous referenced row. Example: refs
		 * a, a, b give 1, 1, 2. Since destVar starts as "", a row 0 without a content value makes
		 * the next referenced row start group 2.
		 */
		@Override
		public void notifyDataSetChanged() {
			// group neighbouring items by their referenced variable
			// only if more than one item
			final int count = getCount();
			int groupNo = 0;
			if (count > 1 && EditFuncUnitVSwitchView.this.mode == 18) {
				
				// mark items whose expression matches an earlier item
				String destVar = "";
				String exprText = "";
				boolean matchFound = false;
				
				groupIds = new int[count];
				groupIds[0] = groupNo + 1;
				
				SwitchItemView.SwitchItem item0 = getItem(0);
				if (item0 != null && item0.getContentValue() != null) {
					destVar = item0.getContentValue().ref;
					item0.setSelected(false);
				}
				
				for (int p = 1; p < count; ++p) {
					final SwitchItemView.SwitchItem item = getItem(p);
					if (item == null || item.getContentValue() == null 
							|| item.getContentValue().ref == null) {
						// These rows get group 0, and their selected state is left unchanged.
						groupIds[p] = 0;
						continue;
					}
					
					String destVar2 = item.getContentValue().ref;
					if (!destVar2.equals(destVar)) {
						destVar = destVar2;
						groupNo++;
					}
					
					exprText = item.getContentValue().toExpression();
					matchFound = false;
					// Compares only with earlier rows, so the first of two equal expressions stays
					// unselected and the later one is selected.
					for (int p2 = 0; p2 < p; ++p2) {
						SwitchItemView.SwitchItem item2 = getItem(p2);
						if (EditFuncUnitVSwitchView.matchesItemVar(item2, exprText)) {
							matchFound = true;
							break;
						}
					}
					
					item.setSelected(matchFound);
					groupIds[p] = 1 + groupNo;
				}
			}
			// Also clears groups when every row shares one reference: refs a, a give groupNo 0, so
			// no groups are shown.
			if (groupNo == 0) groupIds = null;
			
			super.notifyDataSetChanged();
		}
		
		@Override
		public void onClick(View view) {
			// The clicked row is one of the rows given this listener, and the new row goes in
			// front of it.
			if (view instanceof SwitchItemView) {
				SwitchItemView vz = (SwitchItemView)view;
				insertItem(vz.getSwitchItem());
			}
		}
		
	}
	
	/**
	 * Highlights the dragged row and moves it through the adapter as it travels; a posted task
	 * clears the highlight after 3000 ms unless a move, cancel or drop removes it first.
	 */
	class DragHandler extends SortableListView.DefaultDragListener {
		
		private final Runnable clearHighlightTask = new Runnable() {
			public void run() {
				onDragCancel();
			}
		};
		
		@Override
		public int onDragStart(int dragPosition) {
			EditFuncUnitVSwitchView.this.handler.removeCallbacks(clearHighlightTask);
			// Clamps the start position into the list range before looking up the row.
			if (dragPosition >= EditFuncUnitVSwitchView.this.adapter.getCount()) {
				dragPosition = EditFuncUnitVSwitchView.this.adapter.getCount()-1;
			}
			if (dragPosition < 0) dragPosition = 0;
			final SwitchItemView.SwitchItem item =
				EditFuncUnitVSwitchView.this.adapter.getItem(dragPosition);
			// addItem cannot be dragged; returning -1 refuses the drag.
			if (item != null && item != EditFuncUnitVSwitchView.this.addItem) {
				EditFuncUnitVSwitchView.this.draggingItem = item;
				EditFuncUnitVSwitchView.this.adapter.notifyDataSetChanged();
				EditFuncUnitVSwitchView.this.handler.postDelayed(clearHighlightTask, 3000);
				return dragPosition;
			} else return -1;
		}
		@Override
		public int onDragMove(int dragFrom, int currentPosition) {
			EditFuncUnitVSwitchView.this.handler.removeCallbacks(clearHighlightTask);
			// No new timeout is posted on a move, so after the first move the highlight stays
			// until cancel or drop.
			if (dragFrom < 0 || currentPosition < 0 || dragFrom == currentPosition) return dragFrom;
			// Refuses the last position, which keeps addItem at the end of the list.
			if (currentPosition >= EditFuncUnitVSwitchView.this.adapter.getCount() - 1) return dragFrom;
			
			SwitchItemView.SwitchItem item1 = EditFuncUnitVSwitchView.this.adapter.getItem(dragFrom);
			if (item1 != null && currentPosition < EditFuncUnitVSwitchView.this.adapter.getCount()) {
				if (EditFuncUnitVSwitchView.this.adapter.getItem(currentPosition) != null) {
					// Moves the row by removing it and inserting it again at the hovered position.
					EditFuncUnitVSwitchView.this.adapter.remove(item1);
					EditFuncUnitVSwitchView.this.adapter.insert(item1, currentPosition);
				}

				EditFuncUnitVSwitchView.this.draggingItem = item1;
			}

			EditFuncUnitVSwitchView.this.adapter.notifyDataSetChanged();
			return currentPosition;
		}
		@Override
		public boolean onDragCancel() {
			EditFuncUnitVSwitchView.this.handler.removeCallbacks(clearHighlightTask);
			EditFuncUnitVSwitchView.this.draggingItem = null;
			EditFuncUnitVSwitchView.this.adapter.notifyDataSetChanged();
			return super.onDragCancel();
		}
		/**
		 * Clears the highlight and leaves the decision to the default listener.
		 */
		@Override
		public boolean canDrop(int dragFrom, int position) {
			EditFuncUnitVSwitchView.this.handler.removeCallbacks(clearHighlightTask);
			EditFuncUnitVSwitchView.this.draggingItem = null;
			EditFuncUnitVSwitchView.this.adapter.notifyDataSetChanged();
			return super.canDrop(dragFrom, position);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		// Builds the adapter and wires the sortable list, drag handler and key handling; the
		// layout must contain a SortableListView with id list.
		super.onFinishInflate();
		
		this.adapter = new SwitchAdapter(getContext());
		
		this.listView = (SortableListView)findViewById(R.id.list);
		this.listView.setDragListener(new DragHandler());
		this.listView.setSortable(true);
		this.listView.setAdapter(this.adapter);
		
		this.listView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				
				View selectedView = EditFuncUnitVSwitchView.this.listView.getSelectedView();
				SwitchItemView itemView = (selectedView instanceof SwitchItemView) ? (SwitchItemView)selectedView : null;
				SwitchItemView.SwitchItem item = (itemView!=null) ?itemView.getSwitchItem() : null;
				
				// A or plus inserts before the selected real row; Space or Enter edits the row, or
				// inserts when addItem is selected; minus and delete remove it. These keys are
				// consumed even when no row is selected.
				switch (keyCode) {
				case KeyEvent.KEYCODE_A:
				case KeyEvent.KEYCODE_PLUS:
					if (item != null && item != EditFuncUnitVSwitchView.this.addItem) {
						EditFuncUnitVSwitchView.this.insertItem(item);
					}
					return true;
					
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_ENTER:
					if (item != null) {
						if (item == EditFuncUnitVSwitchView.this.addItem) {
							EditFuncUnitVSwitchView.this.insertItem(item);
						} else {
							EditFuncUnitVSwitchView.this.editItemContent(item);
 						}
					}
					return true;
					
				case KeyEvent.KEYCODE_MINUS:
				case KeyEvent.KEYCODE_FORWARD_DEL:
				case KeyEvent.KEYCODE_DEL:
					if (item != null && item != EditFuncUnitVSwitchView.this.addItem) {
						EditFuncUnitVSwitchView.this.removeItem(item);
					}
					return true;
					
				default:
					return false;
				}
			}
		});
		
		this.usedVariables2 = new ArrayList<String>();
		// addItem is created here, so it exists before refresh() appends it.
		this.addItem = new SwitchItemView.SwitchItem(true);
	}
	
	/**
	 * The activity is handed to the editor in showVarEditDialog(), and stays null until this is
	 * called.
	 */
	public void setParentActivity(BaseEditActivity activity) {
		this.parentActivity = activity;
	}
}
