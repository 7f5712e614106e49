/*
 * Holds one stored rule record (id, order, bit flags, mode, and the package and class names it
 * applies to) and moves it between a database cursor, a Parcel and copies. Sorting uses order,
 * largest first. The two matches methods decide whether a package and class fall under the rule.
 * One takes the match kind from mode or from a caller default. The other takes it from the low two
 * bits of flags, after checking three flag bits and an optional user id.
 */
package com.x0.strai.frep;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Finger implements Parcelable, Comparable {
	
	public long id;
	public int flags;
	public int kind;
	public int mode;
	public int order;
	public int state;
	public int extraA;
	public int extraB;
	public String title;
	public String className;
	public String packageName;
	public String label;
	
	public long updateTime;
	
	/**
	 * Method to compare by db order
	 * @param other
	 * Type Finger
	 * @return
	 * difference of the orders (other minus this), 0 for null
	 */
	public int compareWith(Finger other) {
		if (other != null) {
			return other.order - order;
		}
		return 0;
	}
	// Override Comparable
	@Override
	public int compareTo(Object another) {
		return this.compareWith((Finger)another);
	}
	
	
	/**
	 * Default Constructor
	 */
	public Finger() {
		reset();
	}
	/**
	 * Constructor using Parcel
	 */
	public Finger(Parcel in) {
		this.id = in.readLong();
		this.updateTime = in.readLong();
		this.title = in.readString();
		this.packageName = in.readString();
		this.className = in.readString();
		this.label = in.readString();
		this.order = in.readInt();
		this.flags = in.readInt();
		this.kind = in.readInt();
		this.state = in.readInt();
		this.mode = in.readInt();
		this.extraA = in.readInt();
		this.extraB = in.readInt();
	}
	/*
	 * Copy Constructor
	 */
	public Finger(Finger other) {
		this.id = other.id;
		this.updateTime = other.updateTime;
		this.title = new String(other.title);
		this.packageName = new String(other.packageName);
		this.className = new String(other.className);
		this.label = new String(other.label);
		this.order = other.order;
		this.flags = other.flags;
		this.kind = other.kind;
		this.state = other.state;
		this.mode = other.mode;
		this.extraA = other.extraA;
		this.extraB = other.extraB;
	}
	// Override Parcelable
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.id);
		out.writeLong(this.updateTime);
		out.writeString(this.title);
		out.writeString(this.packageName);
		out.writeString(this.className);
		out.writeString(this.label);
		out.writeInt(this.order);
		out.writeInt(this.flags);
		out.writeInt(this.kind);
		out.writeInt(this.state);
		out.writeInt(this.mode);
		out.writeInt(this.extraA);
		out.writeInt(this.extraB);
	}
	public static final Parcelable.Creator CREATOR
	= new Parcelable.Creator() {
		public Finger createFromParcel(Parcel in) {
			return new Finger(in);
		}
		public Finger[] newArray(int size) {
			return new Finger[size];
		}
	};
	
	@Override
	public String toString() {
		return packageName + "(" + super.toString() + ")";
	}
	
	/**
	 * A flags value of -1 sets every bit, so after reset each hasFlag method returns true, the
	 * user filter is on, and getUserId returns 3.
	 */
	public void reset() {
		this.id = -1;
		this.updateTime = -1;
		this.title = "";
		this.packageName = "";
		this.className = "";
		this.label = "";
		this.order = 0;
		this.flags = -1;
		this.kind = 0;
		this.state = 0;
		this.mode = 0;
		this.extraA = 0;
		this.extraB = 0;
	}
	// Bit 0x1000 enables the user filter, bits 13-14 hold the user id
	public boolean matchesUserId(int userId) {
		// Example: flags 0x3000 turns the filter on with user id 1, so only userId 1 matches;
		// without 0x1000, any userId matches.
		return (this.flags&0x1000) == 0 ||
				userId == (this.flags&0x6000)>>>13;
	}
	public int getUserId() {
		return (this.flags&0x6000)>>>13;
	}
	/**
	 * column holds the cursor indices of the 13 fields, in the order they are read below. A null
	 * or empty cursor returns false and leaves the fields untouched; otherwise the current row is
	 * read without moving the cursor.
	 */
	public boolean load(Cursor cursor, int[]column) {
		
		if (cursor != null && cursor.getCount() > 0) {
			reset();
			id = cursor.getLong(column[0]);
			order = cursor.getInt(column[1]);
			flags = cursor.getInt(column[2]);
			kind = cursor.getInt(column[3]);
			state = cursor.getInt(column[4]);
			mode = cursor.getInt(column[5]);
			title = cursor.getString(column[6]);
			packageName = cursor.getString(column[7]);
			className = cursor.getString(column[8]);
			label = cursor.getString(column[9]);
			updateTime = cursor.getLong(column[10]);
			extraA = cursor.getInt(column[11]);
			extraB = cursor.getInt(column[12]);
			return true;
		}
		return false;
	}
	public boolean matches(String appName, String clsName,
			int pkgRtti) {
		// Nonzero low two bits of mode override pkgRtti. When both give 0, or pkgRtti is outside 1
		// to 3, the default case falls into the class-name-only match.
		int md = (mode&3) != 0? (mode&3) : pkgRtti;
		switch (md) {
		default:
		case 3:	// COMP
			if (clsName.equals(className))
				return true;
			break;
		case 1:	// APPL
			return true;
		case 2: // pkg+comp
			if (appName.equals(packageName) &&
					clsName.equals(className))
				return true;
			break;
		}
		return false;
	}
	public boolean matches(String appName, String clsName,
			boolean ha, int userId, boolean hb, boolean hc) {
		// Flag bits 0x100, 0x200000 and 0x400000 must equal ha, hb and hc exactly, and a negative
		// userId skips the user check. Only then do the low two bits of flags pick the match kind,
		// and 0 never matches.
		if (this.matchesFlags(ha, hb, hc)
				&& 
			(userId < 0 || this.matchesUserId(userId))) {
			switch (this.flags&3) {
			default:
				return false;
			case 1:	// APPL
				return true;
			case 2: // pkg+comp
				if (appName.equals(this.packageName) &&
					clsName.equals(this.className))
					return true;
				break;
			case 3:	// COMP
				if (clsName.equals(this.className))
					return true;
				break;
			}
		}
		return false;
	}
	
	public boolean matchesFlagA(boolean a) {
		return (a == (0x100 == (flags&0x100)));
	}
	public boolean matchesFlags(boolean a, boolean b, boolean c) {
		return (a == hasFlagA()) &&
				(b == hasFlagB()) &&
				(c == hasFlagC());
	}
	public boolean hasFlagA() {
		return (0x100 == (flags&0x100));
	}
	public boolean hasFlagB() {
		return (0x200000 == (flags&0x200000));
	}
	public boolean hasFlagC() {
		return (0x400000 == (flags&0x400000));
	}
	public boolean hasFlagD() {
		return (0x800 == (flags&0x800));
	}
	public boolean hasFlagE() {
		return (0x100000 == (flags&0x100000));
	}
}
