package com.x0.strai.frep;

import java.util.ArrayList;
import java.util.LinkedList;

public class PlaybackList extends ElementList
{
	/*
	 * Current element index, -1 when there is none.
	 */
	private int index = -1;
	private boolean finished = false;
	private LinkedList<Breadcrumb> stack = null;
	private String cachedKey = null;

	private int seek(int label)
	{
/*
 * -4: clear the index
 * -3, -2: seek to the value taken from the stack
 * -1: stop
 * 0: next
 * n: element n - 1
 */
		switch (label) {
		case -4:
			index = -1;
			break;
		case -2:
			label = getTopValue();
			return seek(label);
		case -3:
			label = getTopType();
			return seek(label);
		case 0:
			if (cachedKey != null)
				cachedKey = null;
			index++;
			break;
		case -1:
			index = -1;
			finished = true;
			break;
		default:
			if (cachedKey != null)
				cachedKey = null;
			index = label - 1;
			break;
		}

/*
 * Out of range clears the index, otherwise
 * the reached element counts a pass.
 */
		if (elements.size() <= index)
				index = -1;
		else if (index >= 0)
				elements.get(index).incrementPassCount();

		return index;
	}

/*
 * Moves to the given index and pushes a return point.
 */
	public int push(int default_seek, Breadcrumb bind)
	{
		if (default_seek < 0 || bind == null)
			return -1;

		index = default_seek;
		if (elements.size() <= index)
			index = -1;
		else if (index >= 0)
			elements.get(index).incrementPassCount();

		if (stack == null)
			stack = new LinkedList<Breadcrumb>();
		stack.addLast(bind);
		return index;
	}

/*
 * Seek forward or to a label
 */
	public int navigate(int key)
	{
		if (index < 0)
			return -1;

		return seek(key == 1 ?
			current().offset : current().state);
	}

	public int selectItem(SequenceEvent item)
	{
		if (index < 0)
			return -1;

		int i;
		int mark = size();
		for (i = 0; i < mark; i++)
			if (elements.get(i) == item) {
				index = i;
				break;
			}

		if (i >= mark) {
			index = -1;
			finished = true;
		}
		else if (index >= 0)
			elements.get(index).incrementPassCount();

		return index;
	}

	public int stackDepth()
	{
		return stack == null ? 0 : stack.size();
	}

	public String getKey()
	{
		if (cachedKey != null)
			return cachedKey;

		return Breadcrumb.joinLabels(stack);
	}

	public int getTopType()
	{
		if (stackDepth() <= 0)
			return -4;

		if (cachedKey == null)
			cachedKey = Breadcrumb.joinLabels(stack);

		Breadcrumb crumb = Breadcrumb.popLast(stack);
		return crumb == null ? -4 : crumb.startOffset;
	}

	public int getTopValue()
	{
		if (stackDepth() <= 0)
			return -1;

		if (cachedKey == null)
			cachedKey = Breadcrumb.joinLabels(stack);

		Breadcrumb crumb = Breadcrumb.popLast(stack);
		return crumb == null ? -1 : crumb.endOffset;
	}

	public int restart()
	{
		resetItems();
		finished = false;
		if (stack == null)
			stack = new LinkedList<Breadcrumb>();
		stack.clear();
		if (elements.size() > 0) {
			index = 0;
			elements.get(index).incrementPassCount();
		}
		else
			index = -1;

		return index;
	}

	public int advance()
	{
		if (index < 0)
			return -1;

		index++;
		if (elements.size() <= index)
				index = -1;
		else if (index >= 0)
				elements.get(index).incrementPassCount();

		return index;
	}

	public int moveNext()
	{
		return navigate(1);
	}

	public void resetItems()
	{
		int mark = size();
		for (int i = 0; i < mark; i++)
			elements.get(i).resetPassCount();
	}

	public void reset()
	{
		index = -1;
		finished = false;
		resetItems();
	}

	public int stop()
	{
		index = -1;
		finished = true;
		return index;
	}

	public boolean isFinished()
	{
		return finished;
	}

	public SequenceEvent current()
	{
		return elementAt(index);
	}

/*
 * Returns the marked elements.
 */
	public ArrayList<SequenceEvent> getVisibleItems()
	{
		ArrayList<SequenceEvent> set = new ArrayList<SequenceEvent>();
		int mark = size();
		for (int i = 0; i < mark; i++)
			if (elements.get(i).isMarked())
				set.add(elements.get(i));

		return set;
	}

/*
 * Returns the section elements whose section type is 0.
 */
	public ArrayList<SequenceEvent> getSelectableItems()
	{
		ArrayList<SequenceEvent> set = new ArrayList<SequenceEvent>();
		int mark = size();
		for (int i = 0; i < mark; i++)
			if (elements.get(i).isSectionType() &&
				elements.get(i).section.type == 0)
				set.add(elements.get(i));

		return set;
	}
}
