/*
 * Describes one function entry that load fills from a database row, that passes between components
 * as a Parcelable, and that sorts through compareTo. Bits of flags drive the filters: matchesFlags
 * compares three single-bit tests with the required booleans, and matchesType reads a two-bit type
 * at bits 13–14. The low two bits of flags or options choose how class and package names are
 * compared. extraFlags is never read from the cursor, so it is zero after load and survives only
 * through the copy constructor and the parcel.
 */
package com.x0.strai.frep;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class FunctionInfo implements Parcelable, Comparable {

	public static final Parcelable.Creator<FunctionInfo> CREATOR = new Parcelable.Creator<FunctionInfo>() {
		public FunctionInfo createFromParcel(Parcel in) {
			return new FunctionInfo(in);
		}

		public FunctionInfo[] newArray(int size) {
			return new FunctionInfo[size];
		}
	};

	public long id;
	public String name;
	public String className;
	public String packageName;
	public String description;
	public int order; // custom sort order
	public int flags;
	public int level;
	public int category;
	public int options;
	public long modified;
	public int priority;
	public int extra;
	private int extraFlags;

	public FunctionInfo() {
		reset();
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every later value.
	 */
	public FunctionInfo(Parcel in) {
		id = in.readLong();
		modified = in.readLong();
		name = in.readString();
		className = in.readString();
		packageName = in.readString();
		description = in.readString();
		order = in.readInt();
		flags = in.readInt();
		level = in.readInt();
		category = in.readInt();
		options = in.readInt();
		priority = in.readInt();
		extra = in.readInt();
		extraFlags = in.readInt();
	}
	
	public FunctionInfo(FunctionInfo other) {
		id = other.id;
		modified = other.modified;
		name = new String(other.name);
		className = new String(other.className);
		packageName = new String(other.packageName);
		description = new String(other.description);
		order = other.order;
		flags = other.flags;
		level = other.level;
		category = other.category;
		options = other.options;
		priority = other.priority;
		extra = other.extra;
		extraFlags = other.extraFlags;
	}

	/**
	 * Sorts by descending order, then by ascending id. For example, order 5 against order 3 gives
	 * 3 - 5 = -2, so the order-5 entry comes first. A null argument counts as equal.
	 */
	public int compareByOrder(FunctionInfo another) {
		if (another == null)
			return 0;
		if (another.order == order) {
			if (id == another.id)
				return 0;
			if (id < another.id) 
				return -1;
			return 1;
		}
		return another.order - order;
	}

	public void reset() {
		modified = -1;
		id = -1;
		flags = -1;
		options = 0;
		category = 0;
		level = 0;
		order = 0;
		description = "";
		packageName = "";
		className = "";
		name = "";
		extra = 0;
		priority = 0;
		extraFlags = 0;
	}

	public boolean matchesType(int typeValue) {
		// When bit 0x1000 is clear the entry matches every type. Otherwise the type is bits 13–14,
		// so flags 0x5000 gives 0x4000 >>> 13 = 2.
		if ( 0 == (flags & 0x1000))
			return true;
		if (typeValue == (flags & 0x6000) >>> 13)
			return true;
		return false;
	}

	/**
	 * ci must hold at least 13 column indexes in the order read here, and the cursor must sit on
	 * the wanted row. reset runs first so that fields not read here keep their defaults.
	 */
	public boolean load(Cursor c, int[] ci) {
		if (c == null || c.getCount() <= 0)
			return false;
		reset();
		id = c.getLong(ci[0]);
		order = c.getInt(ci[1]);
		flags = c.getInt(ci[2]);
		level = c.getInt(ci[3]);
		category = c.getInt(ci[4]);
		options = c.getInt(ci[5]);
		name = c.getString(ci[6]);
		className = c.getString(ci[7]);
		packageName = c.getString(ci[8]);
		description = c.getString(ci[9]);
		modified = c.getLong(ci[10]);
		priority = c.getInt(ci[11]);
		extra = c.getInt(ci[12]);
		return true;
	}
	public boolean matches(String className, String packageName, int option) {
		// Nonzero low two bits of options override the caller's option. Value 2 needs equal class
		// and package names, 1 accepts everything, and any other value compares only the package.
		if ((options & 3) != 0)
			option = (options & 3);

		switch (option) {
		case 2:
			if (className.equals(this.className)
					&& packageName.equals(this.packageName))
				return true;
			return false;
		case 1:
			return true;
		default:
			if (packageName.equals(this.packageName))
				return true;
			return false;
		}
	}
	public boolean matchesFilter(String className, String packageName,
			boolean allowBack, int typeValue, boolean allowSub, boolean allowProcedure) {

		if (!matchesFlags(allowBack, allowSub, allowProcedure))
			return false;
		if (typeValue < 0 || matchesType(typeValue)) {
			// Mode 1 accepts, mode 3 compares the package and mode 0 rejects. Mode 2 checks class
			// and package when className is non-empty, then falls through to the same package
			// check. A typeValue below zero skips the type test.
			switch (flags & 3) {
			case 1:
				return true;
			case 2:
				if (className != null && className.length() > 0)
					if (!className.equals(this.className) || !packageName.equals(this.packageName))
						return false;
				// falls through to the package check
			case 3:
				if (packageName.equals(this.packageName))
					return true;
			default:
				break;
			}
		}
		return false;
	}
	public boolean matchesBackItem(boolean value) {
		return value == (0x100 == (flags & 0x100));
	}

	public boolean matchesFlags(boolean allowBack, boolean allowSub,
			boolean allowProcedure) {
		if (allowBack != isBackItem())
			return false;
		if (allowSub != isSubItem())
			return false;
		if (allowProcedure != isProcedure())
			return false;
			return true;
	}
	public boolean isBackItem() {
		return 0x100 == (flags & 0x100);
	}
	public boolean hasExtra(int flag) {
		return (extraFlags & flag) == flag;
	}
	public void addExtra(int flag) {
		extraFlags = extraFlags | flag;
	}
	public boolean isSubItem() {
		return 0x200000 == (flags & 0x200000);
	}
	@Override
	public int compareTo(Object o) {
		return compareByOrder( (FunctionInfo) o);
	}
	public int getType() {
		return (flags & 0x6000) >>> 13;
	}
	public void removeExtra(int flag) {
		extraFlags = extraFlags & (~flag);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public boolean hasFlag800() {
		return (flags & 0x800) == 0x800;
	}
	public boolean hasFlag100000() {
		return (flags & 0x100000) == 0x100000;
	}
	public boolean isProcedure(){
		return (flags & 0x400000) == 0x400000;
	}
	public boolean hasFlag80000(){
		return (flags & 0x80000) == 0x80000;
	}

	@Override
	public String toString() {
		return "fid:"+id+" cls:"+className+ " pkg:"+packageName + " (" + super.toString() + ")";
	}
	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeLong(id);
		out.writeLong(modified);
		out.writeString(name);
		out.writeString(className);
		out.writeString(packageName);
		out.writeString(description);
		out.writeInt(order);
		out.writeInt(flags);
		out.writeInt(level);
		out.writeInt(category);
		out.writeInt(options);
		out.writeInt(priority);
		out.writeInt(extra);
		out.writeInt(extraFlags);
	}
}
