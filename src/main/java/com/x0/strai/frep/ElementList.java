/*
 * Holds an ordered list of SequenceEvent rows under one list id. loadFrom fills it from a database
 * cursor, rebuild orders it, and the other methods read or edit it by index. reset swaps in a new
 * backing list rather than clearing the old one, so a list taken earlier from getElements no
 * longer tracks this object.
 */
package com.x0.strai.frep;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

public class ElementList {
	public long listId;
	
	ArrayList<SequenceEvent>elements = new ArrayList<SequenceEvent>();
	
	public ElementList() {
		reset();
	}
	/**
	 * Shares the other list's SequenceEvent objects rather than duplicating them, so an edit to an
	 * element shows in both lists.
	 */
	public ElementList(ElementList other) {
		reset();
		listId = other.listId;
		int n = other.elements.size();
		for (int i = 0; i< n;i++)
			elements.add(other.elements.get(i));
	}
	
	public SequenceEvent removeAt(int index) {
		return elements.remove(index);
	}
	
	public void reset() {
		listId = -1;
		elements = new ArrayList<SequenceEvent>();
	}
	public boolean loadFrom(Cursor cursor, int[] colIndexes) {
		elements.clear();
		if (cursor == null)
			return false;
		
		int num=cursor.getCount();
		if (num <= 0)
			return false;
		
		// The list id comes from the cursor's current row before the loop, so the cursor must
		// already sit on the first row; each pass then moves it one row forward.
		listId = cursor.getLong(colIndexes[1]);

		for (int i=0;i<num;i++) {
			SequenceEvent sequenceEvent = new SequenceEvent(); 
			sequenceEvent.loadFromCursor(cursor, colIndexes);
			elements.add(sequenceEvent);
			cursor.moveToNext();
		}
		return true;
	}
	public boolean addElement(SequenceEvent element) {
		return elements.add(element);
	}
	public boolean collectIds(ArrayList<Long> storage) {
		if (storage == null)
			return false;
		if (this.getElements() == null)
			return false;
		// The caller's list is cleared first, and null elements are skipped, so storage can end up
		// shorter than size().
		storage.clear();
		int sz = this.size();
		for (int i = 0; i < sz; i++) {
			SequenceEvent element= this.elementAt(i);
			if (element == null)
				continue;
			storage.add(element.linkId);
		}
		return true;
	}
	/**
	 * Puts the elements back in number order once they have been filled from their rows.
	 */
	public void rebuild() {
		Collections.sort(elements);
	}
	public void release() {
	}
	
	public int size() {
		return elements.size();
	}
	public SequenceEvent elementAt(int index) {
		if (index < 0 || elements.size() <= index)
			return null;
		return elements.get(index);
	}
	public boolean removeElement(SequenceEvent e) {
		return elements.remove(e);
	}
	public ArrayList<SequenceEvent> getElements() {
		return elements;
	}
}
