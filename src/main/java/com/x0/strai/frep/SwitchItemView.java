/*
 * A list row that shows one SwitchItem as a summary text, an add/edit button, a delete button and
 * an optional success line with icon and text. onFinishInflate looks up the child views, registers
 * this object as their click and long-click listener, and calls refresh; setSwitchItem stores an
 * item and refreshes again. refresh picks the background from the dragging flag and the content
 * group, then shows either a "tap to add" prompt or the item's summary and parent-supplied
 * description. Clicks are dropped if they come within 500 ms of the last accepted one, and the
 * rest go to the parent EditFuncUnitVSwitchView's insertItem, removeItem or editItemContent.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * View element for Switch contents.
 */
public class SwitchItemView extends RelativeLayout implements View.OnClickListener,
											  View.OnLongClickListener {
	/**
	 * Clicking this button always calls the parent's insertItem with the current item, whether or
	 * not the row is empty.
	 */
	private ImageButton addEditButton;
	private ImageButton deleteButton;
	/**
	 * Optional in the layout, so every use checks for null; when present, clicking it asks the
	 * parent for this row's popup menu.
	 */
	private LinearLayout successLayout = null;
	private TextView summaryText;
	private ImageView successIcon = null;
	private TextView successText = null;

	private EditFuncUnitVSwitchView parentView = null;
	/**
	 * Stored by setDragging and read only in updateBackground, so a change appears at the next
	 * refresh.
	 */
	private boolean dragging = false;
	/**
	 * Time in milliseconds of the last accepted click; rejected clicks do not move it.
	 */
	private long lastClickTime = 0;

	private SwitchItem switchItem = null;
	/**
	 * Zero means no group; positive ids choose one of three tint colors.
	 */
	private int contentGroupId = 0;

	/**
	 * The dragging look wins over any group color, and group 0 keeps the default selector. Other
	 * ids cycle through three colors at alpha 128, for example id 4 gives (4-1)%3 = 0 and the
	 * first color. A negative id gives a negative remainder in Java, hits default and leaves the
	 * background unchanged.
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
	 * Holds a row's type, label, content and the selected and blocking flags. The base setContent
	 * stores nothing and getContentValue returns null; BoundSwitchItem overrides both.
	 */
	public static class SwitchItem
	{
		int	type;
		CharSequence label;
		Instruction content;
		private boolean selected;
		private boolean blocking;

		SwitchItem() {
			resetFields();
		}
		/**
		 * blocking is assigned after resetFields because resetFields sets it back to false.
		 */
		SwitchItem(boolean blocking) {
			resetFields();
			this.blocking = blocking;
		}
		private void resetFields() {
			this.type = 0;
			this.label = "";
			this.content = null;
			this.blocking = false;
			this.selected = false;
		}
		Instruction getContent() {return content;}
		void setContent(Instruction item) {}
		void setSelected(boolean s) {selected = s;}
		boolean isSelected() {return selected;}
		Instruction getContentValue() {return null;}
		boolean isBlocking() {return blocking;}
	}
	/**
	 * Item that keeps a second Instruction, set through setContent and shown as the row's summary
	 * expression.
	 */
	public static class BoundSwitchItem extends SwitchItem
	{
		Instruction content2 = null;
		BoundSwitchItem() {
			super();
		}
		@Override
		void setContent(Instruction item) {
			content2 = item;
		}
		@Override
		Instruction getContentValue() {
			return content2;
		}
	}


	/**
	 * A row counts as empty when it has no item or its item is blocking; refresh and a click on
	 * the summary both use this to choose the add path.
	 */
	boolean isEmptyItem() {
		if (switchItem == null)
			return true;
		return switchItem.isBlocking();
	}

	/**
	 * Does nothing until onFinishInflate has found summaryText, so calling setSwitchItem before
	 * inflation only stores the item.
	 */
	public void refresh() {
		// set summary text if there is contents, or set "tap to add" text
		if (summaryText == null)
			return;

		updateBackground();

		// An empty row hides the success line and delete button, shows the add prompt and clears
		// any selection frame.
		if (this.isEmptyItem()) {
			if (successLayout != null)
				successLayout.setVisibility(View.GONE);
			deleteButton.setVisibility(View.INVISIBLE);
			deleteButton.setEnabled(false);

			summaryText.setText(R.string.s_edit_taptoadditem);
			summaryText.setBackgroundResource(0);
		} else {
			// Only a bound item whose content2 has a non-null code rewrites the summary.
			// Otherwise the summary keeps whatever text it last had.
			if (switchItem != null && switchItem instanceof BoundSwitchItem) {
				BoundSwitchItem boundItem = (BoundSwitchItem) switchItem;
					if (boundItem.content2 != null && boundItem.content2.code != null) {
					summaryText.setText(boundItem.content2.toExpression());
					// A selected item gets a red frame around its summary; resource 0 removes the
					// background.
					summaryText.setBackgroundResource(	(switchItem.isSelected() ? R.drawable.sd_red_frame : 0));
				}
			}
			// The parent turns the item's type, label and content into the success text, and its
			// type into an icon resource.
			if (parentView != null) {
				successText.setText(parentView.describeItem(switchItem.type, switchItem.label, switchItem.content));
				successIcon.setImageResource(parentView.mapIndex(switchItem.type));
			}
			deleteButton.setVisibility(View.VISIBLE);
			deleteButton.setEnabled(true);
			if (successLayout != null)
				successLayout.setVisibility(View.VISIBLE);
		}
		return;
	}

	public void setParentView(EditFuncUnitVSwitchView parent) {
		this.parentView = parent;
	}

	public void setContentGroupId(int ContentGroupId) {
		this.contentGroupId = ContentGroupId;
	}

	public void setDragging(boolean dragState) {
		this.dragging = dragState;
	}

	/**
	 * Refreshes at once so the row matches the new item.
	 */
	public void setSwitchItem(SwitchItem item) {
		this.switchItem = item;
		this.refresh();
	}
	public SwitchItem getSwitchItem() {
		return switchItem;
	}

	@Override
	public void onClick(View v) {
		// Example: clicks at 1000 ms and 1300 ms keep only the first, since 300 < 500; a click at
		// 1600 ms is accepted because 600 ≥ 500.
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
				parentView.insertItem(switchItem);
				return;
			}
		}

		if (v == deleteButton) {
			if (parentView != null) {
				parentView.removeItem(switchItem);
				return;
			}
		}
		// An empty row starts an insert, and a filled row opens its content for editing.
		if (v == summaryText) {
			if (this.isEmptyItem())
				parentView.insertItem(switchItem);
			else
				// edit
				parentView.editItemContent(switchItem);
			return;
		}
	}

	public SwitchItemView(Context context) {
		this(context, null);
	}
	public SwitchItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		switchItem = null;
	}
	public SwitchItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		switchItem = null;
	}

	@Override
	protected void onFinishInflate() {
		// All listeners are set here because the child views exist only once inflation is
		// finished.
		addEditButton = (ImageButton)this.findViewById(R.id.button_addedit);
		deleteButton = (ImageButton)this.findViewById(R.id.button_delete);
		summaryText = (TextView)this.findViewById(R.id.text_summary);
		successLayout = (LinearLayout)this.findViewById(R.id.ll_success);
		successText = (TextView)this.findViewById(R.id.tv_successto);
		successIcon = (ImageView)this.findViewById(R.id.iview_successicon);

		if (successLayout != null) {
			successLayout.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if (parentView != null) {
							parentView.showPopupMenu(SwitchItemView.this);
						}
					}});
		}

		addEditButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		summaryText.setOnClickListener(this);

		addEditButton.setOnLongClickListener(this);
		deleteButton.setOnLongClickListener(this);
		summaryText.setOnLongClickListener(this);

		// Runs now that summaryText is set, since any earlier refresh returned at once.
		refresh();
		super.onFinishInflate();
	}

	/**
	 * Passes a long press on any child on to the row itself, and returning true stops the child
	 * from handling it further.
	 */
	@Override
	public boolean onLongClick(View v) {
		this.performLongClick();
		return true;
	}
}
