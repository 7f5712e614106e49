/*
 * Edits a list of variable statements held in control.content. refresh parses the text into
 * Instruction items and shows them through VariableAdapter, with a fixed placeholder row always
 * kept last. save writes each non-placeholder item back as one source line and recomputes the low
 * three flag bits. Items are added through the placeholder, keys or row clicks, edited in a
 * dialog, removed by key, and reordered by dragging, which swaps and then renumbers priorities.
 * onFinishInflate must run before any other method, since it creates the adapter, the used-name
 * list and the placeholder.
 */
package com.x0.strai.frep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * variable definition view
 *当按下保存按钮时变量列表才被真正保存
 */
public class EditFuncUnitVariableView extends FunctionUnitView {
	private ArrayList<String> usedVariables3 = null; // 所有已用到的变量名

	/**
	 * Selects the dialog layout (14 uses editvarcontent, any other value uses editvarcontentif),
	 * and a value of 16 turns on row grouping in VariableAdapter.notifyDataSetChanged.
	 */
	private int mode = 14;
	Instruction draggedItem = null;	// 正在被拖放的项
	/* 该项总是出现在列表中 */
	Instruction placeholderItem = null;

	private SortableListView listView = null;
	private VariableAdapter adapter = null;
	private BaseEditActivity parentFuncUnit = null;
	private final Handler handler = new Handler();
	EditVarContentView varContentView = null;

	public EditFuncUnitVariableView(Context context) {
		this(context, null);
	}
	public EditFuncUnitVariableView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Writes each item's list index into its priority, skipping the placeholder so it keeps 9999,
	 * then sorts the given list by Instruction's own ordering; callers pass the copy from
	 * getItems, so adapter rows don't move here, only their priority values are brought in line
	 * with the shown order.
	 */
	private void renumberAndSort(ArrayList<Instruction> items) {
		int cnt = items.size();
		Instruction ins = null;
		for (int i=0; i<cnt; i++) {
			ins = items.get(i);
			if (ins != null && ins != placeholderItem) {
				ins.priority = i;
			}
		}

		if (items.size() > 0) {
			Collections.sort(items);
		}
	}

	/* 收集被使用的变量 */
	private static void collectVariableNames(final HashSet<String> variables, final String content, final int type) {
		// Only type 4 content counts; text starting with "@" is skipped, and a dotted name keeps
		// the part before the first dot, so "pos.x" adds "pos", ".x" adds nothing and "count" is
		// added whole.
		if (variables == null || content == null) {
			return;
		}

		// 只处理类型为4的内容
		if (type != 4) {
			return;
		}

		// 内置变量不用被处理
		if (content.length() <= 0 || content.startsWith("@")) {
			return;
		}

		int index = content.indexOf('.');
		if (index >= 0) {
			if (index <= 0) {
				return;
			}
			variables.add(content.substring(0, index));
		} else {
			variables.add(content);
		}
	}

	/* 刷新列表和使用到的变量 */
	@Override
	public void refresh() {
		if (functionUnit != null) {
			// The adapter is rebuilt from the stored text every time, so unsaved list changes are
			// dropped by a refresh; the placeholder is appended after the parsed items so it stays
			// the last row.
			ArrayList<Instruction> items = new ArrayList<Instruction>();
			RuleEngine.parseLines(items, control.content);
			adapter.clear();
			adapter.addItems(items);
			adapter.add(placeholderItem);	// always add the placeholder
		}

		refreshUsedVariables();

		super.refresh();
	}

	public void removeItem(Instruction v) {
		adapter.remove(v);
		adapter.notifyDataSetChanged();
	}

	@Override public void save() {
		super.save();

		if (control != null) {
			// Placeholder and null rows are skipped and every item ends with a newline, so items a
			// and b give "a\nb\n"; an empty list stores "".
			StringBuilder buf = new StringBuilder();
			int cnt = adapter.getCount();
			Instruction v = null;
			for (int i=0; i<cnt; i++) {
				v = adapter.getItem(i);
				if (v != null && v != placeholderItem) {
					buf.append(v.toSource());
					buf.append("\n");
				}
			}
			if (buf.length() > 0) {
				control.content = buf.toString();
			} else {
				control.content = "";
			}

			// build the variable type flag
			HashSet<String> varSet = new HashSet<String>();
			// The low three bits of control.flag are cleared first so bits from an earlier save
			// don't linger, then only bits 1, 2 and 4 of the collected flags are copied; e.g.
			// flags 5 leaves bits 1 and 4 set and bit 2 clear.
			int flags = RuleEngine.collectVarNames(varSet, control.content);
			control.flag &= ~7;
			if ((flags & 1) != 0) {
				control.flag |= 1;
			}
			if ((flags & 2) != 0) {
				control.flag |= 2;
			}
			if ((flags & 4) != 0) {
				control.flag |= 4;
			}

			control.markDirty();
		}
		functionUnit.notifyEdited();
	}

	/* 在插入点位置添加一个新变量 */
	public void addNewVariable(Instruction insertAfter) {
		// The new item goes in at the index of insertAfter, pushing insertAfter and all later rows
		// down one; when insertAfter isn't in the list, it lands just before the placeholder,
		// after the last real item. The edit dialog then opens on it at once.
		Instruction v = RuleEngine.defaultStatement(mode);
		if (adapter.getPosition(insertAfter) < 0) {
			// not in the list: insert before the placeholderItem.
			adapter.insert(v, adapter.getPosition(placeholderItem));
		} else {
			adapter.insert(v, adapter.getPosition(insertAfter));
		}
		adapter.notifyDataSetChanged();
		showEditDialog(v);
	}

	protected void showEditDialog(final Instruction v) {
		// The dialog view is inflated anew on each call and kept in varContentView, which the
		// button listeners read; it receives the mode, the current used-name list and the parent
		// activity.
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int layoutId = mode == 14 ?
			R.layout.editvarcontent : R.layout.editvarcontentif;
		varContentView = (EditVarContentView)inflater.inflate(layoutId, null);
		varContentView.setMode(mode);
		varContentView.setUsedVariables(usedVariables3);
		varContentView.setParent(parentFuncUnit);
		varContentView.setVarContent(v);

		final AlertDialog dialog = new AlertDialog.Builder(getContext())
		.setView(varContentView)
		.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// After Apply the name list is rebuilt so names brought in by the edit appear,
				// then the list is redrawn; Cancel and back only redraw.
				varContentView.resetState();

				refreshUsedVariables();
				adapter.notifyDataSetChanged();

				FrepUtils.logInfo("editVarContentDialog: onClick cv:" + varContentView.getVarContent());
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				adapter.notifyDataSetChanged();
			}
		})
		.create();

		varContentView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				FrepUtils.logInfo("onEditorAction actionId:" + actionId + " KeyEvent:" + event);
				// Done or Go from the keyboard, or a hardware Enter or D-pad center key-down, acts
				// as tapping Apply; with a null event only the action ids can match.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_GO ||
					( event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
					( event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
					event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) )) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				adapter.notifyDataSetChanged();
			}
		});

		// Outside taps don't dismiss, so an edit ends only through Apply, Cancel or back; the
		// window is then stretched to full height with the soft keyboard hidden at first.
		dialog.setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(layoutParams);
		dialog.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.show();
	}

	/* 重新收集所有使用到的变量名列表 */
	void refreshUsedVariables() {
		// The list is cleared and refilled in place, not replaced, so holders of the same
		// reference see new names. Destination fields always count as type 4, while ref and opref
		// count only when their own type is 4; names from getUsedVariables are merged, the set
		// drops duplicates, and the result is sorted.
		usedVariables3.clear();

		HashSet<String> variables = new HashSet<String>();
		Instruction v = null;
		int cnt = adapter.getCount();
		for (int i=0; i<cnt; i++) {
			v = adapter.getItem(i);
			if (v == null || v == placeholderItem) {
				continue;
			}

			collectVariableNames(variables, v.dst, 4);
			collectVariableNames(variables, v.ref, v.refType);
			collectVariableNames(variables, v.opref, v.opType);
		}
		if (getUsedVariables() != null) {
			variables.addAll( getUsedVariables() );
		}

		usedVariables3.addAll(variables);

		Collections.sort(usedVariables3);
	}

	@Override protected void onFinishInflate() {
		super.onFinishInflate();

		adapter = new VariableAdapter(getContext());
		listView = (SortableListView)findViewById(R.id.list);
        listView.setDragListener(new VariableDragListener());
        listView.setSortable(true);

		listView.setAdapter(adapter);

		// On key-down for the selected row: Enter or Space edits an item, or adds a new one when
		// the placeholder is selected; A or Plus inserts a new item at the selected real item;
		// Delete, Forward Delete or Minus removes it. These keys are consumed even when nothing is
		// selected.
		listView.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}

				VarContentItemView itemView = null;
				Instruction itemData = null;
				View selectedView = listView.getSelectedView();
				if (selectedView instanceof VarContentItemView) {
					itemView = (VarContentItemView)selectedView;
				}
				if (itemView != null) {
					itemData = itemView.getVarContent();
				}
				switch (keyCode) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_SPACE:
				{
					if (itemData != null) {
						if (itemData == placeholderItem) {
							addNewVariable(itemData);
						} else {
							showEditDialog(itemData);
						}
					}
					return true;
				}
				case KeyEvent.KEYCODE_A:
				case KeyEvent.KEYCODE_PLUS:
				{
					if (itemData != null && itemData != placeholderItem) {
						addNewVariable(itemData);
					}
					return true;
				}
				case KeyEvent.KEYCODE_FORWARD_DEL:
				case KeyEvent.KEYCODE_DEL:
				case KeyEvent.KEYCODE_MINUS:
				{
					if (itemData != null && itemData != placeholderItem) {
						removeItem(itemData);
					}
					return true;
				}
				}
				return false;
			}
		});

		usedVariables3 = new ArrayList<String>();

		placeholderItem = new Instruction(null, null, null, null, null);
		// Priority 9999 keeps it after renumbered items, which take their list index as priority.
		placeholderItem.priority = 9999; // lowest priority
	}

	/**
	 * Supplies Instruction rows drawn as VarContentItemView; groupIds holds one group number per
	 * row when grouping applies.
	 */
	public class VariableAdapter extends ArrayAdapter<Instruction> implements View.OnClickListener {
		protected LayoutInflater inflater = null;
		int [] groupIds = null;

		public VariableAdapter(Context context) {
			super(context, 0);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/* 返回所有非空项（包括占位符项） */
		public ArrayList<Instruction> getItems() {
			// Returns a new list of the same Instruction objects, so priority changes on them
			// reach the adapter's items, while reordering the returned list doesn't.
			ArrayList<Instruction> items = new ArrayList<Instruction>();

			int cnt = getCount();
			Instruction v = null;
			for (int i=0; i<cnt; i++) {
				v = getItem(i);
				if (v != null) {
					items.add(v);
				}
			}
			return items;
		}

		/* 添加所有非空项 */
		public void addItems(ArrayList<Instruction> items) {
			if (items == null) {
				return;
			}

			int cnt = items.size();
			for (int i=0; i<cnt; i++) {
				if (items.get(i) != null) {
					add(items.get(i));
				}
			}
		}

		@Override public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override public View getView(int position, View convertView, ViewGroup parent) {
			Instruction v = getItem(position);

			// Recycled views are reused only when they are VarContentItemView, and a null item
			// yields a null view.
			VarContentItemView view = (convertView != null && convertView instanceof VarContentItemView)
				? (VarContentItemView)convertView : (VarContentItemView)inflater.inflate(R.layout.varcontentview, parent, false);

			if (view == null) {
				return null;
			}

			if (v == null) {
				return null;
			}

			view.setParentView(EditFuncUnitVariableView.this);
			view.setDragging(v.equals(draggedItem));
			// Rows past the end of groupIds, or every row when groupIds is null, get group 0.
			if (groupIds != null && position < groupIds.length) {
				view.setContentGroupId(groupIds[position]);
			} else {
				view.setContentGroupId(0);
			}
			view.setVarContent(v);
			view.setLongClickable(true);
			view.setClickable(true);
			// Rows whose code is null answer a click by inserting a new item at their position;
			// other rows get no click listener but stay long-clickable.
			if (v.code == null) {
				view.setOnClickListener(this);
			} else {
				view.setOnClickListener(null);
			}

			return view;
		}

		@Override public void notifyDataSetChanged() {
			int newIndex = 0;
			int groupId = 0;
			int cnt = 0;

			//组化if语句
			if (mode == 16 && getCount() > 1) {
				cnt = getCount();
				groupIds = new int[ cnt ];

				//第0项的组ID为1
				groupIds[newIndex] = groupId + 1;
				int i = 1;
				Instruction v = null;
				while (i < cnt) {
					v = getItem(i);
					if (v == null || v.code == null) {
						groupIds[i] = 0;
						i++;
						continue;
					}
					if (v.code.equals("or") || v.code.equals("ornot")) {
						groupId++;
					}
					groupIds[i] = groupId + 1; //组ID从1开始
					i++;
				}
			}

			if (groupId == 0) {
				groupIds = null;
			}

			super.notifyDataSetChanged();
		}

		@Override public void onClick(View v) {
			if (v instanceof VarContentItemView) {
				VarContentItemView view = (VarContentItemView)v;
				addNewVariable(view.getVarContent());
			}
		}
	}


	public void setMode(int mode) {
		this.mode = mode;
	}
	public void setParentActivity(BaseEditActivity parent) {
		parentFuncUnit = parent;
	}

	class VariableDragListener extends SortableListView.DefaultDragListener {
		/**
		 * Ends the drag as if cancelled when no further drag callback arrives within 3000 ms.
		 */
		private final Runnable clearDraggingRunnable = new Runnable() {
			@Override public void run() {
				onDragCancel();
			}
		};

		/**
		 * Clamps the position into the row range, refuses the placeholder or a null row with -1,
		 * marks the row as dragged and starts the 3000 ms timeout.
		 */
		@Override public int onDragStart(int position) {
			handler.removeCallbacks(clearDraggingRunnable);

			if (position >= adapter.getCount()) {
				position = adapter.getCount()-1;
			}
			if (position < 0) {
				position = 0;
			}
			Instruction item = adapter.getItem(position);
			if (item == null || item == placeholderItem) {
				return -1;
			}
			draggedItem = item;
			adapter.notifyDataSetChanged();
			handler.postDelayed(clearDraggingRunnable, 3000);
			return position;
		}

		@Override public int onDragMove(int fromPosition, int toPosition) {
			handler.removeCallbacks(clearDraggingRunnable);

			// A target at or past the last index is rejected, so nothing moves into the
			// placeholder's slot; with three items plus the placeholder (count 4), a move to 3
			// returns the old position unchanged.
			if (fromPosition < 0 || toPosition < 0 || fromPosition == toPosition ||
				toPosition >= adapter.getCount()-1) {
				return fromPosition;
			}
			Instruction fromItem = adapter.getItem(fromPosition);
			if (fromItem != null && toPosition < adapter.getCount()) {
				Instruction toItem = adapter.getItem(toPosition);
				if (toItem != null) {
					// swap priority value
					int priority = toItem.priority;
					toItem.priority = fromItem.priority;
					fromItem.priority = priority;

					adapter.remove(fromItem);
					adapter.insert(fromItem, toPosition);
				}
				draggedItem = fromItem;
			}
			adapter.notifyDataSetChanged();
			return toPosition;
		}

		@Override public boolean onDragCancel() {
			// Cancel and drop both clear the dragged mark, stop the timeout and renumber
			// priorities to the current row order before redrawing.
			handler.removeCallbacks(clearDraggingRunnable);
			draggedItem = null;

			renumberAndSort(adapter.getItems());
			adapter.notifyDataSetChanged();
			return super.onDragCancel();
		}

		@Override public boolean canDrop(int fromPosition, int toPosition) {
			handler.removeCallbacks(clearDraggingRunnable);
			draggedItem = null;

			renumberAndSort(adapter.getItems());
			adapter.notifyDataSetChanged();
			return super.canDrop(fromPosition, toPosition);
		}
	}
}
