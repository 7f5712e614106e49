/*
 * Defines the SQL schema and select statements for a device table, plus MemoryDevice, an in-memory
 * record of one input device. A MemoryDevice is filled either from a binary ByteBuffer record
 * through readFrom, or from a fixed-width text form through parsePacked, which reads back what
 * toPackedString writes. describeFlags turns the class bits into readable words for toString and
 * the logs.
 */
package com.x0.strai.frep;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.ByteBuffer;

public class TableDevice {
	static private String CREATE_SQL = 
			new String(
					"create table device ("
					+"_id integer primary key autoincrement, "
					+"i_class integer not null, "
					+"i_type integer not null, "
					+"i_bus integer not null, "
					+"i_vendor integer not null, "
					+"i_product integer not null, "
					+"i_version integer not null, "
					+"i_xlen integer not null, "
					+"i_ylen integer not null, "
					+"i_value integer not null, "
					+"str_path text not null, "
					+"str_name text not null, "
					+"str_location text not null, "
					+"str_uniqid text not null, "
					+"str_reserved text not null);");
	
	private static String[] cache = new String[15];
	
	/**
	 * Built once during class initialization, which also logs the statement; the 15 columns follow
	 * the order of the create statement.
	 */
	public static final String SELECT_DEVICES = buildSelect();
	
	
	// Lists the device class bits set in type
	public static String describeFlags(int type) {
		// Each set bit adds a word led by a space, so 0x14 gives " TOUCH MULTITOUCH" and 0 gives
		// an empty string.
		String ret = "";
		if ((type&0x80000000) == Integer.MIN_VALUE)
			ret += " [EXTERNAL]";
		if ((type&0x01) == 0x01)
			ret += " KEYBOARD";
		if ((type&0x02) == 0x02)
			ret += " ALPHAKEY";
		
		if ((type&0x04) == 0x04)
			ret += " TOUCH";
		if ((type&0x08) == 0x08)
			ret += " CURSOR";
		if ((type&0x10) == 0x10)
			ret += " MULTITOUCH";
		
		if ((type&0x20) == 0x20)
			ret += " DPAD";
		if ((type&0x40) == 0x40)
			ret += " GAMEPAD";
		if ((type&0x80) == 0x80)
			ret += " SWITCH";
		if ((type&0x100) == 0x100)
			ret += " JOYSTICK";
		return ret;
	}
	
	public static final String buildSelect() {
		String select = new String("SELECT ");
		
		select += "_id, i_class, i_type, i_bus, i_vendor, i_product";
		select += ", i_version, i_xlen, i_ylen, i_value";
		select += ", str_path, str_name, str_location";
		select += ", str_uniqid, str_reserved FROM device";
		DebugLog.log("TableDevice", select);
		return select;
	}
	public static final String SELECT_DISTINCT_DEVICES = 
			buildSelectDistinct();
	
	public static final String buildSelectDistinct() {
		String select = new String("SELECT DISTINCT ");
		
		select += "_id, i_class, i_type, i_bus, i_vendor, i_product";
		select += ", i_version, i_xlen, i_ylen, i_value";
		select += ", str_path, str_name, str_location";
		select += ", str_uniqid, str_reserved FROM device";
		DebugLog.log("TableDevice", select);
		return select;
	}
	
	public static class MemoryDevice implements Parcelable {
		public int slot;
		public String location;
		public String name;
		public String description;
		public String uniqId;
		public String reserved;
		public long id;
		
		public int bus;
		public int vendor;
		public int product;
		public int version;
		public int flags;
		public int xLen;
		public int yLen;
		public int value;
		byte[] extra;
		
		public MemoryDevice() {
			reset();
		}
		
		/**
		 * Returns a at exactly length characters, padded with spaces or cut. A null value or a
		 * non-positive length gives an empty string. This fixed width is what lets parsePacked
		 * find the fields by position.
		 */
		private static String padOrTrim(String a, int length) {
			String ret = "";
			if (length > 0 && a != null) {
				int strLen = a.length();
				if (strLen <= length) {
					StringBuffer sb = new StringBuffer(a);
					for (int i=0; i<length - strLen; i++)
						sb.append(" ");
					ret = sb.toString();
				} else {
					ret = a.substring(0, length);
				}
			}
			
			return ret;
		}
		
		/**
		 * Keeps the bytes before the first NUL, or all of them if there is none, and decodes them
		 * with the platform default charset.
		 */
		private String decodeName(byte[] raw) {
			// extract null terminated char
			if (raw == null || raw.length == 0) {
				return "";
			}
			int size = raw.length;
			int strLen = 0;
			for (int i=0; i<size; i++) {
				if (raw[i] == '\0')
					break;
				else
					strLen++;
			}
			if (strLen == 0)
				return "";
			
			return new String(raw, 0, strLen);
		}
		
		public void reset() {
			extra = null;
			
			flags = 0;
			id = -1;
			slot = -1;
			value = 0;
			yLen = 0;
			xLen = 0;
			version = 0;
			product = 0;
			vendor = 0;
			bus = 0;
			reserved = "";
			uniqId = "";
			location = "";
			name = "";
			description = "";
		}
		
		/**
		 * Expects, in the buffer's byte order, an int of flags, four NUL-padded 80-byte strings,
		 * four shorts and two ints (340 bytes), then optionally 76 extension bytes. A null buffer
		 * leaves the fields unchanged; a buffer that is too short makes ByteBuffer throw.
		 */
		public void readFrom(ByteBuffer buff) {
			if (buff == null) {
				return;
			}
			
			reset();
			
			byte[] buffField = new byte[80];
			flags = buff.getInt();
			
			buff.get(buffField, 0, 80);
			description = decodeName(buffField);
			buff.get(buffField, 0, 80);
			name = decodeName(buffField);
			buff.get(buffField, 0, 80);
			location = decodeName(buffField);
			buff.get(buffField, 0, 80);
			uniqId = decodeName(buffField);
			// getShort sign-extends, so a stored 0x8000 becomes -32768 rather than 32768.
			bus = (int)buff.getShort();
			vendor = (int)buff.getShort();
			product = (int)buff.getShort();
			version = (int)buff.getShort();
			xLen = buff.getInt();
			yLen = buff.getInt();
			
			//
			// Use the remaining space for upper extension
			// 
			if (buff.remaining() >= 76) {
				extra = new byte[76];
				buff.get(extra, 0, extra.length);
				DebugLog.info(toString());
			}
		}
		
		public boolean sameDevice(MemoryDevice another) {
			if (another == null)
				return false;
			
			if (this.flags != another.flags)
				return false;
			
			// touch (0x04) or multitouch (0x10): sizes must be close
			if (hasFlags(4) || hasFlags(16)) {
				// Example: xLen 1080 against 1093 differs by 13 and still matches, while 1094 does
				// not. Names, vendor and the other ids are never compared.
				if (Math.abs(this.xLen - another.xLen) > 13 ||
						Math.abs(this.yLen - another.yLen) > 13)
					return false;
			}
			return true;
		}
		
		/**
		 * True only if every bit in the mask is set, so a mask of 0 is always true; isExternal
		 * uses this to test bit 31.
		 */
		public boolean hasFlags(int flags) {
			return (flags == (this.flags&flags));
		}
		/**
		 * Needs at least 330 characters: four 80-character fields and a numeric tail. The fields
		 * are trimmed, so padding and any spaces at the ends of the values are lost, and tail
		 * numbers that are missing keep their current values. A non-numeric tail number returns
		 * false, with the earlier fields already overwritten.
		 */
		public boolean parsePacked(String packed) {
			boolean ret = false;
			if (packed != null && packed.length() >= (80*4+10)) {
				final String head = packed.substring(0, 80*4);
				description = head.substring(0, 80).trim();
				name = head.substring(80, 80*2).trim();
				location = head.substring(80*2, 80*3).trim();
				uniqId = head.substring(80*3, 80*4).trim();
				
				String[] tail = packed.substring(80*4).split("_");
				try {
					if (tail != null) {
						if (tail.length > 0)
							flags = Integer.valueOf(tail[0]);
						if (tail.length > 1)
							bus = Integer.valueOf(tail[1]);
						if (tail.length > 2)
							vendor = Integer.valueOf(tail[2]);
						if (tail.length > 3)
							product = Integer.valueOf(tail[3]);
						if (tail.length > 4)
							version = Integer.valueOf(tail[4]);
						if (tail.length > 5)
							xLen = Integer.valueOf(tail[5]);
						if (tail.length > 6)
							yLen = Integer.valueOf(tail[6]);
					}
					ret = true;
				} catch (NumberFormatException e) {
					DebugLog.error("wrapPackedString: invalid Pack String.");
				}
				
				
			}
			return ret;
		}
		
		// Four space-padded 80-char fields followed by the numbers joined with '_'
		public String toPackedString() {
			return new StringBuffer().
					append(padOrTrim(description, 80)).
					append(padOrTrim(name, 80)).
					append(padOrTrim(location, 80)).
					append(padOrTrim(uniqId, 80)).
					append(flags).append("_").
					append(bus).append("_").
					append(vendor).append("_").
					append(product).append("_").
					append(version).append("_").
					append(xLen).append("_").
					append(yLen).toString();
		}
		
		public boolean isExternal() {
			return this.hasFlags(Integer.MIN_VALUE);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			
		}
		
		@Override
		public String toString() {
			String ret =
				description + " " +
				TableDevice.describeFlags(flags) +
				" name:" + name +
				" loc:" + location +
				" uniqid:" + uniqId +
				" bus:" + bus +
				" vendor:" + vendor +
				" product:" + product +
				" version:" + version + 
				" len[" + this.xLen + 
				"," + this.yLen + "]";
			// extension bytes: 64 key, 8 abs, 2 rel, 2 sw
			if (extra != null) {
				// Each group prints only when extra has enough bytes for it; the 76 bytes that
				// readFrom stores cover all four groups.
				if (extra.length >= 64) {
					ret += " key:" + extra[0];
					for (int i=1; i<64; i++)
						ret += "," + extra[i];
				}
				if (extra.length - 64 >= 8) {
					ret += " abs:" + extra[64];
					for (int i=1; i<8; i++)
						ret += "," + extra[64 + i];
				}
				if (extra.length - 72 >= 2) {
					ret += " rel:" + extra[72];
					for (int i=1; i<2; i++)
						ret += "," + extra[72 + i];
				}
				if (extra.length - 74 >= 2) {
					ret += " sw:" + extra[74];
					for (int i=1; i<2; i++)
						ret += "," + extra[74 + i];
				}
			}
			return ret;
		}
	}
}
