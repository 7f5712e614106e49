/*
 * A list row that shows one variable Instruction with an add/edit button, a delete button and a
 * summary text. onFinishInflate finds the children, registers this object as their click and
 * long-click listener, and refreshes; setVarContent stores an Instruction and refreshes again.
 * refresh sets the background from the dragging flag and content group, then shows either the add
 * prompt or the Instruction's source text. Clicks within 500 ms of the last accepted click are
 * dropped, and the rest go to the parent EditFuncUnitVariableView's addNewVariable, removeItem or
 * showEditDialog. Long presses on children are passed on to the row.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VarContentItemView extends RelativeLayout implements View.OnClickListener,
																View.OnLongClickListener {
	private ImageButton addEditButton;
	private ImageButton deleteButton;
	private TextView summaryText;

	/**
	 * Receives every click action; without it the button clicks do nothing.
	 */
	private EditFuncUnitVariableView parentView = null;
	private boolean dragging = false;
	/**
	 * Time in milliseconds of the last accepted click; rejected clicks do not move it.
	 */
	private long lastClickTime = 0;

	// Variable contents
	private Instruction varContent = null;
	/**
	 * Zero means no group; positive ids select one of three tint colors in updateBackground.
	 */
	private int contentGroupId = 0;

	/**
	 * Dragging wins over any group color, and group 0 keeps the default selector. Other ids cycle
	 * through three colors at alpha 128, for example id 5 gives (5-1)%3 = 1 and the second color.
	 * A negative id falls to default and leaves the background unchanged.
	 */
	private void updateBackground() {
		if (dragging) {
			setBackgroundResource(R.drawable.sel_flatblack_listitem);
		}
		else if (contentGroupId == 0) {
			setBackgroundResource(R.drawable.list_selector_background);
		}
		else {
			int backColor1 = 0;
			int backColor2 = 0;
			int backColor3 = 0;
			switch ((contentGroupId - 1) % 3) {
			case 0:
				backColor1 = 26;
				backColor2 = 35;
				backColor3 = 126;
				break;
			case 1:
				backColor1 = 0;
				backColor2 = 77;
				backColor3 = 64;
				break;
			case 2:
				backColor1 = 136;
				backColor2 = 14;
				backColor3 = 79;
				break;
			default:
				return;
			}

			this.setBackgroundColor(Color.argb(64 * 2, backColor1, backColor2, backColor3));
		}
	}

	/**
	 * Does nothing until onFinishInflate has found summaryText.
	 */
	public void refresh() {
		// set summary text if there is contents, or set "tap to add" text
		if (summaryText == null)
			return;

		updateBackground();

		// With no Instruction set, the texts and delete button keep their previous state. Only the
		// background is updated.
		if (varContent != null) {
			// A null code marks an empty slot. It shows the "tap to add" prompt and has nothing
			// to delete.
			if (varContent.code == null) {
				deleteButton.setVisibility(View.INVISIBLE);
				deleteButton.setEnabled(false);

				summaryText.setText(R.string.s_edit_taptoadditem);
			} else {
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setEnabled(true);

				// Shows the Instruction's source form as the summary.
				summaryText.setText(varContent.toSource());
			}
		}
	}

	public void setParentView(EditFuncUnitVariableView parent) {
		this.parentView = parent;
	}

	public void setContentGroupId(int ContentGroupId) {
		this.contentGroupId = ContentGroupId;
	}

	public void setDragging(boolean dragState) {
		this.dragging = dragState;
	}

	/**
	 * Refreshes at once so the row matches the new Instruction.
	 */
	public void setVarContent(Instruction contents) {
		this.varContent = contents;
		this.refresh();
	}
	public Instruction getVarContent() {
		return varContent;
	}

	@Override
	public void onClick(View v) {
		// Example: clicks at 2000 ms and 2400 ms keep only the first, since 400 < 500; a click at
		// 2600 ms is accepted.
		long currentTime = System.currentTimeMillis();
		long minInterval = 500;
		if (currentTime - lastClickTime < minInterval) {
			return;
		}
		this.lastClickTime = currentTime;

		// With no parent the click falls through, and neither of the later checks matches this
		// button, so nothing happens.
		if (v == addEditButton) {
			// add a new item or edit existing
			if (parentView != null) {
				parentView.addNewVariable(varContent);
				return;
			}
		}

		if (v == deleteButton) {
			if (parentView != null) {
				parentView.removeItem(varContent);
				return;
			}
		}
		// A null code marks an empty slot, so this starts an add; otherwise it opens the edit
		// dialog for the Instruction.
		if (v == summaryText) {
			if (varContent.code == null)
				parentView.addNewVariable(varContent);
			else
				parentView.showEditDialog(varContent);
			return;
		}
	}

	public VarContentItemView(Context context) {
		this(context, null);
	}
	public VarContentItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		varContent = null;
	}
	public VarContentItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		varContent = null;
	}

	@Override
	protected void onFinishInflate() {
		// The children exist only once inflation is finished, so they are looked up and wired
		// here.
		addEditButton = (ImageButton)this.findViewById(R.id.button_addedit);
		deleteButton = (ImageButton)this.findViewById(R.id.button_delete);
		summaryText = (TextView)this.findViewById(R.id.text_summary);

		addEditButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		summaryText.setOnClickListener(this);

		addEditButton.setOnLongClickListener(this);
		deleteButton.setOnLongClickListener(this);
		summaryText.setOnLongClickListener(this);

		// Runs now that summaryText is set, since any earlier refresh returned at once.
		this.refresh();
		super.onFinishInflate();
	}

	/**
	 * Passes a long press on any child on to the row, and returning true stops the child from
	 * handling it further.
	 */
	@Override
	public boolean onLongClick(View v) {
		this.performLongClick();
		return true;
	}
}
