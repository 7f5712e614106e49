/*
 * Base for recent-history records, where each subclass declares how many int, double and string
 * slots it needs. The constructor's reset() allocates arrays of those sizes. compareTo orders
 * entries by timestamp, and hashCode covers the label, owner, type and all arrays. sameContent
 * compares the label key, the owner and the array contents, and ignores timestamps, status, index
 * and type.
 */
package com.x0.strai.frep;

public abstract class RecentEntry implements Comparable {
	public int[] intValues;
	public double[] doubleValues;
	public String[] stringValues;
	public String label;
	public String owner;
	public long timestamp, auxTimestamp;
	int status=0;
	int index;
	int type;
	
	public RecentEntry() {
		super();
		// reset() calls the abstract count methods from here, before subclass field initializers
		// run, so the overrides must not depend on subclass fields.
		reset();
	}
	public abstract int intCount();

	/**
	 * Two entries match when their labels share a key, their owners are equal or both null, and
	 * each pair of arrays is either both null or equal element by element.
	 */
	protected boolean sameContent(RecentEntry ent_now) {
		if (ent_now == null) { return false; }
		if (!ent_now.getKey().equals(getKey())) {return false;}
		
		if (ent_now.getOwner() == null) {
			if (getOwner() != null) { return false; }
		}
		else {
			if (!ent_now.getOwner().equals(getOwner())) {return false;}
		}
		
		// A null array on one side and an allocated one on the other counts as a difference.
		if ((intValues != null)&&(ent_now.intValues != null)) {
			int len_now = intValues.length;
			if (len_now != ent_now.intValues.length) {
				return false;
			}
			for (int n=0;n<len_now;++n) {
				if (intValues[n] != ent_now.intValues[n]) {
					return false;
				}
			}
		}
		else if ((intValues != null)||(ent_now.intValues != null)){
			return false;
		}
		
		if ((doubleValues != null)&&(ent_now.doubleValues != null)) {
			int len_now = doubleValues.length;
			if (len_now != ent_now.doubleValues.length) {
				return false;
			}
			for (int n=0;n<len_now;++n) {
				if (doubleValues[n] != ent_now.doubleValues[n]) {
					return false;
				}
			}
		}
		else if ((doubleValues != null)||(ent_now.doubleValues != null)){
			return false;
		}
		
		if ((stringValues != null)&&(ent_now.stringValues != null)) {
			int len_now = stringValues.length;
			if (len_now != ent_now.stringValues.length) {
				return false;
			}
			for (int n=0;n<len_now;++n) {
				if (stringValues[n] == null) {
					if (ent_now.stringValues[n] != null) { return false; }
				}
				else  {
					if (ent_now.stringValues[n] == null) { return false; }
					if (!stringValues[n].equals(ent_now.stringValues[n])) {
						return false;
					}
				}
			}
		}
		else if ((stringValues != null)||(ent_now.stringValues != null)){
			return false;
		}
		
		return true;
	}
	
	public abstract int doubleCount();
	public int compareByTime(RecentEntry ent) {
		// A null argument compares as equal rather than throwing.
		if (ent==null) {return 0;}
		if (this.timestamp > ent.timestamp) {return 1;}
		else if (this.timestamp < ent.timestamp) {return -1;}
		else {return 0;}
	}
	public abstract int stringCount();
	public int compareTo(Object ent) {
		return compareByTime((RecentEntry)ent);
	}
	@Override
	public int hashCode() {
		return new HashBuilder().appendObject(label)
									 .appendObject(owner)
									 .appendInt(type)
									 .appendIntArray(intValues)
									 .appendDoubleArray(doubleValues)
									 .appendObjectArray(stringValues)
									 .getHash();
	}
	public long getTimestamp() {
		return timestamp;
	}
	public String getOwner() {
		return owner;
	}
	
	public String getLabel() {
		return label;
	}
	
	// key is the label up to its first space
	public String getKey() {
		// For example, "open maps" gives the key "open", and a label with no space is its own key.
		int n_end = label.indexOf(" ");
		if (n_end < 0) {return label;}
		else {return label.substring(0,n_end);}
	}

	// value arrays are sized by the subclass counts
	protected void reset() {
		
		status=0;timestamp=-1;auxTimestamp=-1;type=0;index=0;label="";owner="";
		// A count of zero leaves that array unassigned, so an IntentEntry keeps doubleValues null.
		if (intCount()>0)
			intValues = new int[intCount()];
		if (doubleCount()>0)
			doubleValues = new double[doubleCount()];
		if (stringCount()>0)
			stringValues = new String[stringCount()];
	}
	
	public String toString() {
		return getLabel() + " by " + getOwner() + " time:" + getTimestamp();
	}
}
