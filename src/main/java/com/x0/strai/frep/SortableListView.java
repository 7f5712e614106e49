/*
 * Extends ListView with a long-press drag gesture used to reorder items, driven by a pluggable
 * DragListener. A long click starts a drag at that row, touch moves report new positions and
 * auto-scroll near the edges, and lifting or cancelling ends the drag. All of this applies only
 * while setSortable(true) is set; otherwise touches go to the ListView unchanged.
 */
package com.x0.strai.frep;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * SortableListView is a ListView with drag and drop capable item sorting.
 */
public class SortableListView
	extends ListView
	implements AdapterView.OnItemLongClickListener
{

	public SortableListView(Context context)
	{
		super(context);
		init();
	}

	public SortableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public SortableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private int positionAt(MotionEvent event)
	{
		return pointToPosition((int)event.getX(), (int)event.getY());
	}

	private void init()
	{
		this.setOnItemLongClickListener(this);
	}

	/**
	 * Callback contract for a drag; each returned position becomes the new dragPosition, and a
	 * negative start position refuses the drag.
	 */
	public interface DragListener
	{
		/**
		 * Called when you start to drag an item.
		 * @param position the position of the item you start to drag.
		 * @return position of the dragged item, or -1 if you don't do the drag-and-drop.
		 */
		public int onDragStart(int position);


		public int onDragMove(int from, int to);


		public boolean onDragCancel();


		public boolean canDrop(int from, int to);
	}


	public static class DefaultDragListener
		implements DragListener
	{

		@Override
		public int onDragStart(int position) { return position; }


		/**
		 * Keeps the dragged position unchanged, so the default listener never moves an item.
		 */
		@Override
		public int onDragMove(int from, int to) { return from; }


		@Override
		public boolean onDragCancel() { return true; }


		@Override
		public boolean canDrop(int from, int to) { return from != to && from >= 0 || to >= 0; }
	}

	private boolean sortable = false;
	private boolean dragging = false;
	/**
	 * Never null by default; a caller may replace it with null, which the drag code checks for.
	 */
	private DragListener dragListener = new DefaultDragListener();
	/**
	 * Adapter position of the item being dragged, or -1 when no drag is active.
	 */
	private int dragPosition = -1;

	public boolean getSortable() { return sortable; }

	protected WindowManager getWindowManager()
	{
		return (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	}


	public void setSortable(boolean sortable) {	this.sortable = sortable; }


	public void setDragListener(DragListener dragListener)
	{
		this.dragListener = dragListener;
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		return startDrag(position);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!sortable) {
			return super.onTouchEvent(event);
		}
		// Only while dragging are UP, MOVE and CANCEL consumed here; DOWN always reaches the
		// ListView so it can still detect the long press that starts a drag.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: break;
		case MotionEvent.ACTION_UP: {
			if (endDrag(event, true)) return true;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			if (handleDragMove(event)) return true;
			break;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE: {
			if (endDrag(event, false)) return true;
			break;
		}}

		return super.onTouchEvent(event);
	}

	/**
	 * Starts a drag unless the long-pressed position is invalid or the listener's onDragStart
	 * returns a negative position.
	 */
	private boolean startDrag(int position)
	{
		dragPosition = position;
		if (dragPosition < 0) {
			return false;
		}

		dragging = true;

		if (dragListener != null) {
			dragPosition = dragListener.onDragStart(dragPosition);
		}

		if (dragPosition < 0) {
			dragging = false;
			return false;
		}

		return true;
	}

	/**
	 * Lifting commits through canDrop with the row under the finger; cancel or outside calls
	 * onDragCancel. Returns false when no drag is active.
	 */
	private boolean endDrag(MotionEvent event, boolean commit)
	{
		if (!dragging) {
			return false;
		}

		if (dragListener != null) {
			if (commit) {
				dragListener.canDrop(dragPosition, positionAt(event));
			} else {
				dragListener.onDragCancel();
			}
		}
		dragging = false;
		return true;
	}

	private View getChildAtPosition(int position)
	{
		// Converts an adapter position into an index among the visible child views.
		return getChildAt(position - getFirstVisiblePosition());
	}

	/**
	 * For example, with a view height of 900, after the press has lasted 500 ms a finger above y
	 * 100 scrolls by 25 and one between 100 and 225 by 8; the same steps apply near the bottom
	 * edge beyond 675 and 800.
	 */
	private boolean handleDragMove(MotionEvent event)
	{
		if (!dragging) {
			return false;
		}

		int x = (int)event.getX();
		int y = (int)event.getY();

		int scroll = 0;
		int totalHeight = getHeight();
		int halfHeight = totalHeight / 2;
		int qHeight = totalHeight / 4;
		int threshold = totalHeight / 9;

		// auto-scroll near the top or bottom edge once the press has been held for 500 ms
		if (event.getEventTime() - event.getDownTime() >= 500L) {
			if (y < qHeight) {
				scroll = (y < threshold)? -25 : -8;
			} else if (y > totalHeight - qHeight) {
				scroll = (y > totalHeight - threshold)? 25 : 8;
			}
		}

		if (scroll != 0) {
			// Scrolls by moving the row at the vertical middle, probing a little lower if the
			// middle falls on a gap between rows.
			int visIndex = pointToPosition(0, halfHeight);
			if (visIndex == AdapterView.INVALID_POSITION) {
				visIndex = pointToPosition(0, halfHeight + getDividerHeight() + 64);
			}
			View visView = getChildAtPosition(visIndex);
			if (visView != null) {
				setSelectionFromTop(visIndex, visView.getTop() - scroll);
			}
		}

		if (dragListener != null) {
			dragPosition = dragListener.onDragMove(dragPosition, pointToPosition(x, y));
		}

		return true;
	}
}
