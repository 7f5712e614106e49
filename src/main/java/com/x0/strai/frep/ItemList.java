package com.x0.strai.frep;

import android.content.res.Resources;
import android.database.Cursor;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list of routes in item order. Items refer to each other through startCode and endCode as item
 * index + 1; zero and negative codes pass through flattenInto as markers.
 */
public class ItemList extends ArrayList<Route>
{
	public long	listId;		// the ID of this list

	/**
	 * Reads the integer before the first '.', so "12. Title" gives 12. Returns defaultValue for
	 * null, empty, no dot, a leading dot or a non-numeric header; spaces around the number are
	 * trimmed.
	 */
	static int parseLeadingInt(String str, int defaultValue)
	{
		if (str == null || str.isEmpty())
			return defaultValue;

		int dot = str.indexOf('.');

		if (dot <= 0)
			return defaultValue;

		String header = str.substring(0, dot).trim();

		if (header == null || header.isEmpty())
			return defaultValue;

		int value = defaultValue;

		try
		{
			value = Integer.parseInt(header);
		}
		catch (NumberFormatException nfe)
		{
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Counts the items that are neither null nor complete; a null or empty list gives 0.
	 */
	public static int countVisible(ArrayList<Route> items)
	{
		int count = 0;

		if (items == null || items.size() <= 0)
			return 0;

		for (int i = 0, size = items.size(); i < size; i++)
		{
			Route item = items.get(i);

			if (item == null || item.isComplete())
				continue;

			count++;
		}	// foreach item

		return count;
	}

	/**
	 * Copies the non-null, incomplete items. Returns null for a null list, and an empty list when
	 * nothing qualifies. With asChildren, pinned items are replaced by a new flagged route instead
	 * of a copy.
	 */
	public static ArrayList<Route> copyVisible(ArrayList<Route> items,
		boolean asChildren)
	{
		if (items == null)
			return null;

		ArrayList<Route> copyList = new ArrayList<Route>();

		for (int i = 0, size = items.size(); i < size; i++)
		{
			Route item = items.get(i);

			if (item == null || item.isComplete())
				continue;

			Route itemCopy = null;

			if (asChildren && item.isPinned())
			{
				ControlDb.Control pinControl = item.getPrimaryAction();

				if (pinControl != null)
					itemCopy = Route.createFlaggedRoute(
						item.routeKey, 5000,
						pinControl.drive, item.title, false);
				else
					itemCopy = Route.createFlaggedRoute(
						item.routeKey, 5000,
						1, item.title, false);

				// The replacement keeps the item's index and end target, but its start target is
				// reset to 0.
				itemCopy.index = item.index;
				itemCopy.startCode = 0;
				itemCopy.endCode = item.endCode;

				SequenceEvent segment = itemCopy.getFirstSegment();

				// The first segment mirrors the new codes: offset 0, and state set to the end
				// code.
				if (segment != null)
				{
					segment.offset = itemCopy.startCode;
					segment.state = itemCopy.endCode;
				}
			}
			else
				itemCopy = new Route(item);

			copyList.add(itemCopy);
		}	// foreach item

		return copyList;
	}

	/**
	 * Sums play lengths, each weighted by how many times its enclosing loops repeat.
	 */
	public static int totalLength(ArrayList<Route> items)
	{
		int total = 0;

		if (items == null || items.size() <= 0)
			return 0;

		// iterCount is the product of the variants of the open loop starts. Starts with variants 3
		// and 2 give 6, and an end with variant 2 brings it back to 3.
		for (int i = 0, size = items.size(), iterCount = 1;
			i < size; i++)
		{
			Route item = items.get(i);

			// Highlighted items are skipped before their first segment is read, so their loop
			// starts and ends leave iterCount unchanged.
			if (item == null || item.isComplete() || item.isHighlighted())
				continue;

			SequenceEvent segment = item.getFirstSegment();

			// a loop start multiplies the repeat count, a loop end divides it
			if (segment != null)
			{
				if (segment.type == 512)
				{
					iterCount *= segment.variant;
				}
				else if (segment.type == 1024)
				{
					// Integer division truncates, and a zero or negative result is clamped to 1,
					// so later items always count at least once.
					if (segment.variant == 0)
						iterCount = 1;
					else
						iterCount /= segment.variant;

					if (iterCount <= 0)
						iterCount = 1;
				}
			}	// get first segment

			ControlDb.Control control = item.getPrimaryAction();

			if (control == null)
				continue;

			// Types 0, 8 and 17 count both lengths, types 7 and 12 count only totalLength, and any
			// other type adds nothing.
			switch (control.type)
			{
			case 0:		// fall through
			case 8:		// fall through
			case 17:
				total += iterCount * (item.firstLength + item.totalLength);
				break;

			case 7:		// fall through
			case 12:
				total += iterCount * item.totalLength;
				break;
			}	// switch item type
		}	// foreach item

		return total;
	}

	public int getTotalLength()
	{
		return totalLength(this);
	}

	/**
	 * Inserts copies of the visible items, so the index rewriting in insertItems leaves the source
	 * list untouched.
	 */
	public int insertList(int offset, ItemList items)
	{
		if (items == null || items.size() <= 0)
			return 0;

		ArrayList<Route> insertItems = copyVisible(items, false);
		return insertItems(offset, insertItems);
	}

	/**
	 * Gives the passed items consecutive indexes starting at offset, changing them in place, and
	 * appends them to the end of this list. Returns the count added.
	 */
	public int insertItems(int offset, ArrayList<Route> items)
	{
		if (items == null || items.size() <= 0)
			return 0;

		int numInserted = 0;	// returns the number inserted

		// reindex items and remap their references
		int numItems = items.size();
		// Maps old index to new index; a duplicate old index keeps the last mapping.
		SparseIntArray itemIndices = new SparseIntArray();

		for (int i = 0; i < numItems; i++)
		{
			Route item = items.get(i);
			int newIndex = offset + i;

			itemIndices.put(item.index, newIndex);
			item.index = newIndex;
		}	// foreach item

		// Remapping needs a second pass because a reference may point to a later item, whose new
		// index is only known once the first pass is done.
		for (int i = 0; i < numItems; i++)
		{
			Route item = items.get(i);
			Route.remapIndexes(item, itemIndices);
		}	// foreach item

		// append the items to this list
		for (int i = 0; i < numItems; i++)
		{
			add(items.get(i));
			numInserted++;
		}	// foreach item

		return numInserted;
	}	// insertItems

	/**
	 * Wraps the loop segments into one closed macro route and inserts it at offset. When
	 * func.category is above 1, start and end title routes frame it. Returns the number inserted,
	 * or 0 when an argument is null or the loop set has no segments.
	 */
	public int buildLoop(PlaybackList loopSet, FunctionInfo func, int offset,
		Resources res)
	{
		if (func == null || loopSet == null ||
			loopSet.size() <= 0 || res == null)
			return 0;

		ItemList loopItems = new ItemList();
		loopItems.listId = loopSet.listId;
		int nextIndex = 0;	// index of the next item added
		Route loopMark = null;

		if (func.category > 1)
		{
			loopMark = Route.createTitleRoute(
				0, func.id, func.category,
				res.getString(R.string.s_format_start,
				res.getText(R.string.s_edit_loop).toString()));
			loopMark.index = 0;
			loopItems.add(loopMark);

			nextIndex = 1;
		}	// if the loop start mark is needed

		Route macro = new Route();	// a list of commands in the loop
		SequenceEvent segment = null;
		int numMacroSegs = loopSet.size(), numSegsExpanded = 0;
		boolean isFirstSegment = true;

		for (int i = 0; i < numMacroSegs; i++)
		{
			segment = loopSet.elementAt(i);

			if (segment == null)
				continue;

			if (isFirstSegment && segment.isRecord())
			{
				// the first recorded segment is preceded by a section
				// segment that carries the function
				ControlDb.Control macroFuncCtl = new ControlDb.Control();

				macroFuncCtl.id = 0L;
				macroFuncCtl.type = 0;
				macroFuncCtl.drive = func.options;
				macroFuncCtl.timeout = 0;
				macroFuncCtl.imgId = func.modified;
				macroFuncCtl.cls = func.className;
				macroFuncCtl.pkg = func.packageName;
				macroFuncCtl.label = func.name;

				// The timeout carries the record's start delay only for a basic first segment at
				// level 1, whose flag below makes it skip that delay; otherwise it stays 0.
				if (segment.isBasic() && func.level == 1 &&
					segment.outline != null)
					macroFuncCtl.timeout = segment.outline.startTime;

				SequenceEvent sectionSegment = new SequenceEvent();

				sectionSegment.id = 0L;
				sectionSegment.sourceId = loopSet.listId;
				sectionSegment.linkId = 0L;
				sectionSegment.type = 8;
				sectionSegment.flags = 0;
				// The section segment takes the next number ahead of the recorded segment, so
				// every later segment number moves up by one.
				sectionSegment.number = numSegsExpanded++;
				sectionSegment.offset = 0;
				sectionSegment.state = 0;
				sectionSegment.variant = 1;
				sectionSegment.text = func.name;
				sectionSegment.outline = null;
				sectionSegment.tag = null;
				sectionSegment.section = macroFuncCtl;

				macro.addElement(sectionSegment);
				macro.firstLength = macroFuncCtl.timeout;
				macro.endCode = 0;
				isFirstSegment = false;
			}	// if first segment is a recorded one

			// Basic segments have their flags replaced with 0x1000000, not combined with it.
			if (segment.isBasic())
				segment.flags = 0x1000000;

			segment.number = numSegsExpanded++;
			macro.addElement(segment);
			macro.totalLength += (int) TouchReplayRenderer.strokeDuration(segment);
		}	// foreach loop segment

		if (macro.size() > 0)
		{
			macro.setClosed(true);
			macro.title = func.name;
			macro.name = func.className;
			macro.description = func.packageName;
			macro.text = "";
			macro.index = nextIndex;
			macro.mode = -1;

			// a leading section event sets the low flag bits
			if (macro.elementAt(0).isSectionType())
			{
				macro.flags |= 3;
			}

			loopItems.add(macro);
			nextIndex++;
		}	// if macro list is not empty

		if (func.category > 1)
		{
			// loopMark is not null here because the same category test created it above.
			Route loopEndMark = Route.createSpacerRoute(
				loopMark.index, func.id, func.category,
				res.getString(R.string.s_format_end,
				res.getText(R.string.s_edit_loop).toString()));
			loopEndMark.index = nextIndex;
			// endCode is one-based. With the start at 0, the macro at 1 and the end mark at 2,
			// endCode becomes 3 and points at the end mark.
			loopMark.endCode = nextIndex + 1;

			loopItems.add(loopEndMark);
		}	// if the loop end mark is needed

		return insertList(offset, loopItems);
	}	// buildLoop

	/**
	 * Flattens the visible items into selection, turning item references into segment positions,
	 * then appends any referenced step sets. Returns the position of toQuery's first event, or -1
	 * when toQuery is absent, selection is null or the list is empty. Selection must start empty,
	 * because appended step sets look up segments by using their number as a position.
	 */
	public int flattenInto(PlaybackList selection, Route toQuery,
		HashMap<Long, PlaybackList> addressableStepSets,
		boolean renumberSections)
	{
		if (selection == null || size() == 0)
			return -1;

		selection.listId = listId;

		// keep the items that are not complete and have an index
		ArrayList<Route> items = new ArrayList<Route>();
		int offset = 0, queryIndex = -1;
		// Maps an item index to the position of the item's first event. Items with 2, 3 and 1
		// events get 0, 2 and 5.
		SparseIntArray routeIndices = new SparseIntArray();	// old -> new
		ArrayList<Long> refStepSets = new ArrayList<Long>();

		for (int i = 0, size = size(); i < size; i++)
		{
			Route item = get(i);

			if (item == null || item.isComplete() || item.index < 0)
				continue;

			items.add(get(i));
			routeIndices.put(item.index, offset);
			if (item == toQuery)
				queryIndex = offset;
			offset += item.size();
		}	// foreach item

		int numItems = items.size(), numEvents = 0, segOffset = 0;

		for (int itemIdx = 0; itemIdx < numItems; itemIdx++)
		{
			Route item = (Route)items.get(itemIdx);
			SequenceEvent sectionSegment = item.getFirstSegment();
			boolean isGroup = item.isPinned();
			numEvents = item.size();
			int groupOffset = -1;

			if (isGroup)
			{
				// groupOffset is the one-based position of the next item's first event, or 0 when
				// this item is last.
				if (itemIdx < numItems - 1)
				{
					Route nextItem = items.get(itemIdx + 1);

					groupOffset = routeIndices.get(nextItem.index);
					groupOffset++;	// one beyond the next item's start
				}
				else // if last item
					groupOffset = 0;

				int itemOffset = routeIndices.get(item.index);
				// Relative references inside the item are shifted by the item start plus one, so
				// offset 2 in an item starting at 5 becomes 8.
				itemOffset++;	// first event's index is one beyond

				boolean isItemHighlighted = item.isHighlighted();

				// count the events up to the last allowed one
				int numSegs = 0;

				// numSegs ends one past the last allowed event, so numSegs - 1 marks that event;
				// it stays 0 when no event is allowed.
				for (int i = 0; i < numEvents; i++)
				{
					SequenceEvent event = (SequenceEvent)item.elements.get(i);

					if (event == null || (!event.isAllowed()))
						continue;

					numSegs = i + 1;
				}

				// create the new pinned sequence
				for (int i = 0; i < numEvents; i++)
				{
					SequenceEvent event = new SequenceEvent(
						(SequenceEvent)item.elements.get(i));

					if (isItemHighlighted)
						event.setAllowed(false);

					// renumber the section event segments
					if (renumberSections)
					{
						// put item index in segment text
						event.text = (item.index + 1) + ". " + item.title;
					}	// if should put item index in segment text
					else if (event.isSectionType() && event.section != null)
					{
						event.text = (item.index + 1) + ". " + item.title;
						event.flags |= 2;
					}	// else if need to renumber this section

					// retarget the segments in this event
					event.sourceId = listId;
					event.number = segOffset++;
					if (sectionSegment == item.elements.get(i))
						event.setMarked(item.isAnchored());

					if (event.isSectionType() && event.section != null &&
						event.section.type == 8)
					{
						event.offset = 0;
						event.state = 0;
					}	// if the segment is a section start
					else if (event.isSectionType() && event.section != null &&
						event.section.type == 17)
					{
						// add it to the list of step set reference IDs
						if (!refStepSets.contains(event.section.memId))
							refStepSets.add(event.section.memId);

						// One-based item codes become one-based segment positions. A start that
						// names a dropped item becomes 0 and an end becomes -1; zero and negative
						// codes pass through.
						event.offset = (item.startCode > 0 ?
							(routeIndices.get(
							item.startCode - 1, -1) >= 0 ?
							routeIndices.get(
							item.startCode - 1) + 1 : 0) : item.startCode);
						event.state = (item.endCode <= 0 ?
							item.endCode :
							(routeIndices.get(
							item.endCode - 1, -1) < 0 ? -1 :
							routeIndices.get(item.endCode - 1) + 1));
					}
					else
					{
						// -1 follows the item's end target. -3, or a zero on the last allowed
						// event, follows its start target. An item code of 0 means the following
						// item.
						if (event.offset > 0)
							event.offset += itemOffset;
						else if (event.offset == -1)
						{
							if (item.endCode == 0)
								event.offset = groupOffset;
							else if (item.endCode > 0)
							{
								event.offset = (routeIndices.get(
									item.endCode - 1, -1) < 0 ? -1 :
									routeIndices.get(item.endCode - 1) + 1);
							}	// else if end code points to another item
							else	// endCode < 0
								event.offset = item.endCode;
						}
						else if (event.offset == -3 ||
							(event.offset == 0 && i == numSegs - 1))
						{
							if (item.startCode == 0)
								event.offset = groupOffset;
							else
							{
								event.offset = (item.startCode > 0 ?
									(routeIndices.get(
									item.startCode - 1, -1) >= 0 ?
									routeIndices.get(
									item.startCode - 1) + 1 : 0) :
									item.startCode);
							}
						}

						if (event.state > 0)
							event.state += itemOffset;
						else if (event.state == -1)
						{
							if (item.endCode == 0)
								event.state = groupOffset;
							else if (item.endCode > 0)
							{
								event.state = (routeIndices.get(
									item.endCode - 1, -1) < 0 ? -1 :
									routeIndices.get(item.endCode - 1) + 1);
							}	// else if end code points to another item
							else	// endCode < 0
								event.state = item.endCode;
						}
						else if (event.state == -3 ||
							(event.state == 0 && i == numSegs - 1))
						{
							if (item.startCode == 0)
								event.state = groupOffset;
							else
							{
								event.state = (item.startCode > 0 ?
									(routeIndices.get(
									item.startCode - 1, -1) >= 0 ?
									routeIndices.get(
									item.startCode - 1) + 1 : 0) :
									item.startCode);
							}	// else if start code points to another item
						}
					}	// else if not a step set reference event

					selection.addElement(event);
				}	// foreach event in this item
			}	// if this item is pinned to next sequence
			else if (item.getPrimaryAction() != null &&
				item.getPrimaryAction().type == 18)
			{
				ArrayList<Integer> subrouteList =
					Route.parseSwitchList(item);

				// create the new subrouted sequence
				for (int i = 0; i < numEvents; i++)
				{
					SequenceEvent event = new SequenceEvent(
						(SequenceEvent)item.elements.get(i));
					event.setAllowed(!item.isHighlighted());

					// renumber the section event segments
					if (renumberSections)
					{
						// put item index in segment text
						event.text = (item.index + 1) + ". " + item.title;
					}	// if should put item index in segment text
					else if (event.isSectionType() && event.section != null)
					{
						event.text = (item.index + 1) + ". " + item.title;
						event.flags |= 2;
					}	// else if need to renumber this section

					// retarget the segments in this event
					event.sourceId = listId;
					event.number = segOffset++;
					if (sectionSegment == item.elements.get(i))
						event.setMarked(item.isAnchored());

					boolean isFirstSegment = (sectionSegment ==
						item.elements.get(i)) ? true : false;
					boolean isLastSegment =
						(i == numEvents - 1) ? true : false;

					if (event.isSectionType() && event.section != null)
					{
						// Bit 0x100 marks the item's first segment and bit 0x200 its last; both
						// bits are cleared on other segments.
						event.section.flag = (isFirstSegment ?
							(event.section.flag | 0x100) :
							(event.section.flag & (~0x100)));
						event.section.flag = (isLastSegment ?
							(event.section.flag | 0x200) :
							(event.section.flag & (~0x200)));
					}

					// Events beyond the end of the switch list keep offset 0.
					int subrouteToIndex = 0;

					if (subrouteList != null && i < subrouteList.size())
					{
						int targetIndex = subrouteList.get(i).intValue();

						// A target naming this item's own position is treated as 0, the following
						// item, which on the last item becomes -3.
						if (targetIndex - 1 == item.index)
							targetIndex = 0;	// a target of this item itself goes to the next item

						if (targetIndex > 0)
						{
							subrouteToIndex = routeIndices.get(
								targetIndex - 1, -1);

							// A target that names a dropped item resolves to -1.
							if (subrouteToIndex >= 0)
								subrouteToIndex++;
							else
								subrouteToIndex = -1;
						}
						else
							subrouteToIndex = (targetIndex == 0 ?
								(itemIdx < numItems - 1 ?
								(routeIndices.get(items.get(itemIdx + 1).index)
								+ 1) : -3) :
								targetIndex);
					}

					event.offset = subrouteToIndex;

					// Only the last event carries the item's end target; the others get state 0.
					event.state = (isLastSegment ?
						(item.endCode > 0 ?
						(routeIndices.get(
						item.endCode - 1, -1) < 0 ? -1 :
						routeIndices.get(item.endCode - 1) + 1) :
						item.endCode) : 0);

					selection.addElement(event);
				}	// foreach event in this item
			}	// if this item is a switch field
			else
			{
				// Compression applies only to items whose primary action has type 0.
				boolean haveCompressed = (item.getPrimaryAction() != null &&
					item.getPrimaryAction().type == 0) ?
					item.hasSpecialSegment() : false;

				for (int i = 0; i < numEvents; i++)
				{
					SequenceEvent event = new SequenceEvent(
						(SequenceEvent)item.elements.get(i));
					event.setAllowed(!item.isHighlighted());

					// renumber the section event segments
					if (renumberSections)
					{
						// put item index in segment text
						event.text = (item.index + 1) + ". " + item.title;
					}	// if should put item index in segment text
					else if (event.isSectionType() && event.section != null)
					{
						event.text = (item.index + 1) + ". " + item.title;
						event.flags |= 2;
					}	// else if need to renumber this section

					// retarget the segments in this event
					event.sourceId = listId;
					event.number = segOffset++;
					if (sectionSegment == item.elements.get(i))
						event.setMarked(item.isAnchored());

					// Only the first segment, and for a compressed item also the last, has its
					// targets rewritten; other events keep their copied offset and state.
					if ((sectionSegment == item.elements.get(i)) ||
						(haveCompressed && i == numEvents - 1))
					{
						// fix start and end ("first" and "last") indices
						if (event.isSectionType() &&
							event.section != null &&
							event.section.type == 0)
						{
							event.offset = (haveCompressed ? 0 :
								(item.startCode > 0 ?
								(routeIndices.get(
								item.startCode - 1, -1) >= 0 ?
								routeIndices.get(
								item.startCode - 1) + 1 : 0) :
								item.startCode));
							event.state = (haveCompressed ? 0 : event.offset);
						}
						else if (!event.isSectionType() ||
							event.section == null ||
							event.section.type != 8)
						{
							// When the first segment has type 1024, the start target moves one
							// position further.
							event.offset = (item.startCode > 0 ?
								(routeIndices.get(
									item.startCode - 1, -1) >= 0 ?
									routeIndices.get(
									item.startCode - 1) + 1 +
									((sectionSegment.type == 1024) ? 1 : 0) :
									0) : item.startCode);
							event.state = (item.endCode > 0 ?
								(routeIndices.get(
									item.endCode - 1, -1) < 0 ? -1 :
									routeIndices.get(item.endCode - 1) + 1) :
									item.endCode);
						}
						else
						{
							event.offset = 0;
							event.state = 0;
						}	// if the segment is a section start
					}	// if first or special segment of a route

					selection.addElement(event);
				}	// foreach event in this item
			}	// if this item is not pinned
		}	// foreach list item

		// append the segments of all referenced step sets
		int numRefStepSets = refStepSets.size();

		// Step sets are collected only from pinned-item events whose section type is 17. Each
		// distinct memId appears once, in first-seen order.
		if (numRefStepSets > 0 && addressableStepSets != null)
		{
			// mark the last allowed segment of the selection
			int lastSegIdx = selection.size() - 1;

			while (lastSegIdx >= 0)
			{
				SequenceEvent lastSeg =
					selection.elementAt(lastSegIdx);
				if (lastSeg == null || !lastSeg.isAllowed())
				{
					lastSegIdx--;
					continue;
				}

				// The last allowed segment of the main sequence gets -3 in place of a zero offset
				// or state before the step sets follow it.
				if (lastSeg.offset == 0)
					lastSeg.offset = -3;
				if (lastSeg.state == 0)
					lastSeg.state = -3;

				break;
			}	// while finding last enabled segment

			// append the steps of the step set references
			// to the end of the selection
			HashMap<Long, Integer> addressedStepSets =
				new HashMap<Long, Integer>();	// step set ID -> section seg number

			for (int i = 0; i < numRefStepSets; i++)
			{
				long stepSetMemId = refStepSets.get(i).longValue();
				PlaybackList refSteps = addressableStepSets.get(stepSetMemId);

				// Ids of 0 or below, and sets that are missing or empty, are skipped, so
				// references to them end with variant -1.
				if (stepSetMemId <= 0L ||
					refSteps == null || refSteps.size() <= 0)
					continue;

				// create a section event for this step set
				SequenceEvent sectionSegment = new SequenceEvent(9, null);
				// Each appended set is headed by a type 9 section event, whose number is recorded
				// for the references.
				sectionSegment.text = "HUB" + stepSetMemId;
				sectionSegment.sourceId = listId;
				sectionSegment.number = segOffset;
				selection.addElement(sectionSegment);
				// add the step set ID to addressed step sets
				addressedStepSets.put(stepSetMemId,
					Integer.valueOf(segOffset));
				segOffset++;

				// transfer all segments from the step set reference
				int prevSegOffset = segOffset, lastEnabledSegIdx = -1;
				for (int segIdx = 0;
					segIdx < refSteps.size(); segIdx++)
				{
					SequenceEvent stepSegment =
						new SequenceEvent(refSteps.elementAt(segIdx));
					stepSegment.sourceId = listId;
					stepSegment.number = segOffset;
					if (stepSegment.isAllowed())
						lastEnabledSegIdx = segOffset;
					// Inside the set, positive targets are shifted by the position after the
					// heading event, -1 becomes -2 and other values are kept. Offset 4 with the
					// heading at 10 becomes 15.
					if (stepSegment.isSectionType() &&
						stepSegment.section != null &&
						stepSegment.section.type == 8)
					{
						stepSegment.offset = 0;
						stepSegment.state = 0;
					}	// if the segment is a section start
					else
					{
						// adjust section indices by adding segment offset
						stepSegment.offset = (stepSegment.offset > 0 ?
							stepSegment.offset + prevSegOffset :
							(stepSegment.offset == -1 ?
							-2 :
							stepSegment.offset));
						stepSegment.state = (stepSegment.state > 0 ?
							stepSegment.state + prevSegOffset :
							(stepSegment.state == -1 ?
							-2 :
							stepSegment.state));
					}
					selection.addElement(stepSegment);
					segOffset++;
				}	// foreach segment in the step set reference

				// mark the last enabled segment of the appended steps
				if (lastEnabledSegIdx >= 0 &&
					lastEnabledSegIdx < selection.size())
				{
					SequenceEvent lastEnabledSeg =
						selection.elementAt(lastEnabledSegIdx);

					if (lastEnabledSeg.offset == 0)
						lastEnabledSeg.offset = -3;
					if (lastEnabledSeg.state == 0)
						lastEnabledSeg.state = -3;
				}	// if found the last enabled segment
			}	// foreach appended step set reference

			// store the section position of each addressed step set
			// in the variant of the segments that reference it
			for (int segIdx = 0, remainingSegs =
				selection.size(); segIdx < remainingSegs; segIdx++)
			{
				SequenceEvent stepSegment =
					selection.elementAt(segIdx);

				if (stepSegment != null && stepSegment.section != null &&
					stepSegment.section.type == 17)
				{
					Integer sectionPos =
						addressedStepSets.get(stepSegment.section.memId);

					// Every type 17 reference, appended ones included, gets the number of its
					// set's heading event, or -1 when that set was not appended.
					stepSegment.variant = (sectionPos != null ?
						sectionPos.intValue() : -1);
				}	// if this segment references a step set
			}	// foreach segment in selection
		}	// if there're step sets to append

		return queryIndex;
	}

	/**
	 * Flattens into a new step set. Returns null for an empty list or when flattening yields no
	 * segments.
	 */
	public PlaybackList toStepSet(
		HashMap<Long, PlaybackList> addressableStepSets)
	{
		if (size() == 0)
			return null;

		PlaybackList selection = new PlaybackList();

		flattenInto(selection, null, addressableStepSets, false);

		if (selection.size() == 0)
			return null;

		return selection;
	}

	/**
	 * Reads one item per row from the cursor's current position, so the cursor must already be on
	 * the first row; listId comes from that row. Column slots 1 to 7 are used. The list is cleared
	 * first, so a false return leaves it empty.
	 */
	public boolean loadFromCursor(Cursor itemCur, int[] itemColumns)
	{
		clear();

		if (itemCur == null)
			return false;

		int numItems = itemCur.getCount();

		if (numItems <= 0)
			return false;

		listId = itemCur.getLong(itemColumns[1]);

		for (int i = 0; i < numItems; i++)
		{
			Route item = new Route();

			item.routeKey = itemCur.getLong(itemColumns[2]);
			item.pendingIndex = itemCur.getInt(itemColumns[3]);
			item.state = itemCur.getInt(itemColumns[4]);
			item.index = itemCur.getInt(itemColumns[5]);
			item.startCode = itemCur.getInt(itemColumns[6]);
			item.endCode = itemCur.getInt(itemColumns[7]);

			add(item);
			itemCur.moveToNext();
		}	// foreach item in item list

		return true;
	}
}
