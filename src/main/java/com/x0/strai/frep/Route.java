package com.x0.strai.frep;

import android.content.res.Resources;
import android.database.Cursor;
import android.util.SparseIntArray;

import java.util.ArrayList;

/**
 * One item of an ItemList: a titled run of events. startCode and endCode name the success and
 * fail targets as item index + 1; 0 is the next item and negative codes are markers (-1 end,
 * -3 return). The event offsets of a switch item (action type 18) hold its case targets the same
 * way. state keeps the item marks stored with the list.
 */
public class Route extends ElementList {
	static final int STATE_ANCHORED = 1;
	static final int STATE_HIGHLIGHTED = 2;
	static final int STATE_COMPLETE = 4;

	public int index = -1;	// position in the list, -1 when not placed
	public int startCode, endCode;
	public long routeKey;	// row id of the stored function
	public int pendingIndex, state;
	public String title = "", name = "", description = "", text = "";
	public int mode, flags;	// flags 3: a block built with a leading section (buildLoop)
	public int firstLength, totalLength;	// wait and play time in ms
	public int id;	// content hash stored with the function row (computeId)
	private boolean closed;	// stored as a new row, never matched to an existing one
	private boolean paused;	// a folded section mark, whose items the editor hides

	public Route() {
		super();
	}

	/**
	 * Copies the fields and copies of the events, so remapping the copy leaves the source as it is.
	 */
	public Route(Route other) {
		super();
		listId = other.listId;
		for (int i = 0; i < other.size(); i++)
			addElement(new SequenceEvent(other.elementAt(i)));
		index = other.index;
		startCode = other.startCode;
		endCode = other.endCode;
		routeKey = other.routeKey;
		pendingIndex = other.pendingIndex;
		state = other.state;
		title = other.title;
		name = other.name;
		description = other.description;
		text = other.text;
		mode = other.mode;
		flags = other.flags;
		firstLength = other.firstLength;
		totalLength = other.totalLength;
		id = other.id;
		closed = other.closed;
	}

	/** Hashes the events, with the row ids they point at, so a row is reused only for the same content. */
	public int computeId() {
		HashBuilder h = new HashBuilder();
		for (int i = 0; i < size(); i++) {
			SequenceEvent e = elementAt(i);
			h.appendInt(e.type).appendLong(e.linkId).appendInt(e.number).appendObject(e.text)
				.appendInt(e.variant).appendInt(e.offset).appendInt(e.state).appendInt(e.flags);
		}
		id = h.getHash();
		return id;
	}

	/** Reads a function row in the column order of ShortcutTable. */
	public void readFromCursor(Cursor cursor, int[] columns) {
		routeKey = cursor.getLong(columns[0]);
		firstLength = cursor.getInt(columns[1]);
		totalLength = cursor.getInt(columns[2]);
		flags = cursor.getInt(columns[3]);
		mode = cursor.getInt(columns[4]);
		title = cursor.getString(columns[5]);
		text = cursor.getString(columns[6]);
		id = cursor.getInt(columns[7]);
	}

	public boolean isComplete() {
		return (state & STATE_COMPLETE) != 0;
	}

	public boolean isAnchored() {
		return (state & STATE_ANCHORED) != 0;
	}

	public void setAnchored(boolean anchored) {
		state = anchored ? (state | STATE_ANCHORED) : (state & ~STATE_ANCHORED);
	}

	public boolean isHighlighted() {
		return (state & STATE_HIGHLIGHTED) != 0;
	}

	public void setHighlighted(boolean highlighted) {
		state = highlighted ? (state | STATE_HIGHLIGHTED) : (state & ~STATE_HIGHLIGHTED);
	}

	/** A block whose events keep their own relative targets when flattened. */
	public boolean isPinned() {
		return (flags & 3) == 3;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/** A loop mark whose other mark stands on the wrong side of it, or is missing. */
	public boolean isReversed() {
		SequenceEvent first = getFirstSegment();
		if (first == null)
			return false;
		if (first.type == 512)
			return endCode <= index + 1;
		if (first.type == 1024)
			return startCode <= 0 || startCode > index + 1;
		return false;
	}

	/** Places the item in a list: it takes the list's id (-1 with none, as a chooser's candidate). */
	public void attachSequence(ItemList list) {
		listId = (list != null) ? list.listId : -1;
	}

	/** After an edit: the wait shown for the item follows its control's timeout. */
	public void notifyEdited() {
		ControlDb.Control action = getPrimaryAction();
		if (action != null)
			firstLength = action.timeout;
	}

	/** The success mark: a drawable id, as SequenceEvent.getOkIcon gives for startCode. */
	public int getStartCode() {
		return SequenceEvent.getOkIcon(startCode);
	}

	/** The fail mark: a drawable id, as SequenceEvent.getNgIcon gives for endCode. */
	public int getEndCode() {
		return SequenceEvent.getNgIcon(endCode);
	}

	/** The number of events in the item. */
	public int getRepeatCount() {
		return size();
	}

	/** The control of the last event's section, or null. */
	public ControlDb.Control getLastAction() {
		SequenceEvent last = elementAt(size() - 1);
		return (last != null) ? last.section : null;
	}

	public SequenceEvent getFirstSegment() {
		return elementAt(0);
	}

	/** The control of the leading section event, or null. */
	public ControlDb.Control getPrimaryAction() {
		SequenceEvent first = getFirstSegment();
		return (first != null && first.isSectionType()) ? first.section : null;
	}

	/** True when the item holds a recorded trace. */
	public boolean hasSpecialSegment() {
		for (int i = 0; i < size(); i++)
			if (elementAt(i).isRecord())
				return true;
		return false;
	}

	/**
	 * A wait item: one section event whose control (type 0) waits waitMs.
	 */
	public static Route createFlaggedRoute(long key, int waitMs, int drive, String title, boolean closed) {
		ControlDb.Control control = new ControlDb.Control();
		control.type = 0;
		control.timeout = waitMs;
		control.drive = drive;
		control.label = title;
		SequenceEvent section = new SequenceEvent(8, control);
		section.text = title;

		Route route = new Route();
		route.routeKey = key;
		route.title = title;
		route.firstLength = waitMs;
		route.setClosed(closed);
		route.addElement(section);
		return route;
	}

	/** Loop start mark; its endCode is set to the end mark by the caller. */
	public static Route createTitleRoute(int idx, long funcId, int repeat, String title) {
		Route route = createMarkRoute(512, funcId, repeat, title);
		route.index = idx;
		return route;
	}

	/** Loop end mark: its start target is the loop start mark at startIdx. */
	public static Route createSpacerRoute(int startIdx, long funcId, int repeat, String title) {
		Route route = createMarkRoute(1024, funcId, repeat, title);
		route.startCode = startIdx + 1;
		return route;
	}

	private static Route createMarkRoute(int type, long funcId, int repeat, String title) {
		SequenceEvent mark = new SequenceEvent();
		mark.type = type;
		mark.sourceId = funcId;
		mark.variant = repeat;
		mark.text = title;

		Route route = new Route();
		route.title = title;
		route.addElement(mark);
		return route;
	}

	/** Rewrites the item references (start, end and switch targets) by old index -> new index. */
	public static void remapIndexes(Route route, SparseIntArray oldToNew) {
		route.startCode = remapCode(route.startCode, oldToNew);
		route.endCode = remapCode(route.endCode, oldToNew);
		ArrayList<Integer> targets = parseSwitchList(route);
		if (targets == null)
			return;
		for (int i = 0; i < targets.size(); i++)
			route.elementAt(i).offset = remapCode(targets.get(i), oldToNew);
	}

	/** Unmapped indexes and markers are kept. */
	private static int remapCode(int code, SparseIntArray oldToNew) {
		return code > 0 ? oldToNew.get(code - 1, code - 1) + 1 : code;
	}

	/** The case targets of a switch item, one per event; null for other items. */
	public static ArrayList<Integer> parseSwitchList(Route route) {
		ControlDb.Control action = route.getPrimaryAction();
		if (action == null || action.type != 18)
			return null;
		ArrayList<Integer> targets = new ArrayList<Integer>();
		for (int i = 0; i < route.size(); i++)
			targets.add(Integer.valueOf(route.elementAt(i).offset));
		return targets;
	}

	/** Stores the case targets of a switch item in its events' offsets, the inverse of parseSwitchList. */
	public static void writeSwitchList(Route route, ArrayList<Integer> targets) {
		if (targets == null)
			return;
		for (int i = 0; i < route.size() && i < targets.size(); i++)
			route.elementAt(i).offset = targets.get(i).intValue();
	}

	/** The case targets of a switch item as text, such as "2, next, 5"; "" for other items. */
	public static String describeSwitches(Route route, Resources res) {
		ArrayList<Integer> targets = parseSwitchList(route);
		if (targets == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < targets.size(); i++) {
			int code = targets.get(i).intValue();
			if (i > 0)
				sb.append(", ");
			if (code == 0)
				sb.append(res.getText(R.string.s_tonextitem));
			else if (code == -1)
				sb.append(res.getText(R.string.s_toabort));
			else if (code == -3)
				sb.append(res.getText(R.string.s_toreturn));
			else
				sb.append(code);
		}
		return sb.toString();
	}
}
