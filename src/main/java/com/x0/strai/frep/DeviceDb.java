/*
 * Describes input devices as DeviceEntry records and moves them between three forms: a fixed
 * binary layout read from and written to byte buffers, a text record stored in SharedPreferences,
 * and a printable summary. Capability checks test bits of an optional 76-byte bitmap. deviceClass
 * holds flag bits that describeFlags names and that matchScore and sameSlot use to decide whether
 * two entries describe the same device. saveDevices wipes the preferences and writes one text
 * record per entry under a numeric key. loadDevices reads those keys back from "1" upward and
 * assigns slot and order from the key number.
 */
package com.x0.strai.frep;

import android.content.SharedPreferences;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Static helpers only; the class itself holds no instance state.
 */
public class DeviceDb {
    private static String createTableSql = "create table device (_id integer primary key autoincrement, i_class integer not null, i_type integer not null, i_bus integer not null, i_vendor integer not null, i_product integer not null, i_version integer not null, i_xlen integer not null, i_ylen integer not null, i_value integer not null, str_path text not null, str_name text not null, str_location text not null, str_uniqid text not null, str_reserved text not null);";
    private static String[] columnNames = new String[15];
    /**
     * Built once when the class loads; the column list follows createTableSql in order.
     */
    public static final String selectQuery = buildSelectQuery();
    public static final String selectDistinctQuery = buildSelectDistinctQuery();

    /**
     * Plain mutable holder for one device. Comparable is used raw, so compareTo casts its argument
     * and throws ClassCastException for anything that is not a DeviceEntry.
     */
    public static class DeviceEntry implements Comparable {
        public int deviceClass;
        public int deviceType;
        public String extraText;
        public int xLength;
        public int yLength;
        /**
         * order and slot are not part of the binary or text record. loadDevices sets both to the
         * key number, and saveDevices can use order as the key.
         */
        public int order;
        public int slot;
        public String path;
        public String name;
        public String location;
        public String uniqueId;
        public int bus;
        public int vendor;
        public int product;
        public int version;
        public int value;
        /**
         * Optional capability bitmap, 76 bytes when filled by readFrom. When it is null no
         * capability bits are known, and every bit test returns false.
         */
        byte[] bitmap;
        public long rowId;

        public DeviceEntry() {
            reset();
        }

        /**
         * Restores the state of a fresh entry: rowId and deviceType -1, other numbers 0, strings
         * empty rather than null, bitmap null. readFrom calls this first, so no field survives
         * from an earlier read.
         */
        public void reset() {
            this.rowId = -1L;
            this.deviceClass = 0;
            this.deviceType = -1;
            this.value = 0;
            this.yLength = 0;
            this.xLength = 0;
            this.product = 0;
            this.version = 0;
            this.vendor = 0;
            this.bus = 0;
            this.extraText = "";
            this.uniqueId = "";
            this.location = "";
            this.name = "";
            this.path = "";
            this.bitmap = null;
            this.order = 0;
            this.slot = 0;
        }

        /**
         * Tests bit i of the bitmap; the named checks below do the same with fixed bit numbers.
         */
        boolean hasFlag(int i) {
            byte[] bits = this.bitmap;
            if (bits == null || bits.length <= 0) {
                return false;
            }
            return testBit(bits, i);
        }

        /**
         * The external marker is the sign bit of deviceClass, so any negative class counts as
         * external.
         */
        public boolean isExternal() {
            return (this.deviceClass & Integer.MIN_VALUE) == Integer.MIN_VALUE;
        }

        /**
         * True only when every bit of the mask is set; hasFlags(20) needs both 4 and 16, and
         * hasFlags(0) is always true.
         */
        public boolean hasFlags(int i) {
            return i == (i & this.deviceClass);
        }

        /**
         * Bit i lives in byte i/8 at position i%8, low bit first, so bit 330 is byte 41 with mask
         * 1<<2. An index past the array end reads as unset instead of throwing.
         */
        private boolean testBit(byte[] bits, int i) {
            if (bits != null) {
                int length = bits.length;
                int i2 = i / 8;
                if (length > i2 && (bits[i2] & (1 << (i % 8))) != 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Reads the layout that writeTo produces: a 4-byte class, four 80-byte text fields, four
         * 2-byte numbers, three 4-byte numbers, then a 76-byte bitmap, 420 bytes in all. Byte
         * order is whatever the caller set on the buffer, and fewer than the 344 fixed bytes cause
         * BufferUnderflowException.
         */
        public void readFrom(ByteBuffer byteBuffer) {
            if (byteBuffer == null) {
                return;
            }
            reset();
            // One scratch array serves all four text fields; bytesToString builds a new String
            // from it before the next get overwrites it.
            byte[] field = new byte[80];
            this.deviceClass = byteBuffer.getInt();
            byteBuffer.get(field, 0, 80);
            this.path = bytesToString(field);
            byteBuffer.get(field, 0, 80);
            this.name = bytesToString(field);
            byteBuffer.get(field, 0, 80);
            this.location = bytesToString(field);
            byteBuffer.get(field, 0, 80);
            this.uniqueId = bytesToString(field);
            // getShort sign-extends, so a stored value of 0x8000 or above arrives as a negative
            // int.
            this.bus = byteBuffer.getShort();
            this.vendor = byteBuffer.getShort();
            this.product = byteBuffer.getShort();
            this.version = byteBuffer.getShort();
            this.xLength = byteBuffer.getInt();
            this.yLength = byteBuffer.getInt();
            this.value = byteBuffer.getInt();
            // The bitmap is optional: with fewer than 76 bytes left it stays null and those bytes
            // remain unread in the buffer.
            if (byteBuffer.remaining() < 76) {
                return;
            }
            this.bitmap = new byte[76];
            byteBuffer.get(this.bitmap, 0, 76);
        }

        /**
         * Each of these named checks tests one fixed bit number and returns false when no bitmap
         * is present.
         */
        boolean hasBtnTouch() {
            byte[] bits = this.bitmap;
            if (bits == null || bits.length <= 0) {
                return false;
            }
            return testBit(bits, 330);
        }

        boolean hasBtnToolFinger() {
            byte[] bits = this.bitmap;
            if (bits == null || bits.length <= 0) {
                return false;
            }
            return testBit(bits, 325);
        }

        boolean hasMtSlot() {
            byte[] bits = this.bitmap;
            if (bits == null || bits.length <= 0) {
                return false;
            }
            return testBit(bits, 559);
        }

        boolean hasMtTrackingId() {
            byte[] bits = this.bitmap;
            if (bits == null || bits.length <= 0) {
                return false;
            }
            return testBit(bits, 569);
        }

        /**
         * Axis bits start at bit 512, which is byte 64, the block toString labels abs; axis 3
         * tests bit 515.
         */
        boolean hasAbsAxis(int i) {
            byte[] bits = this.bitmap;
            if (bits == null || bits.length <= 0) {
                return false;
            }
            return testBit(bits, i + 512);
        }

        /**
         * Returns 4 only when a bitmap exists, bit 559 is clear and bit 569 is set; every other
         * combination, including no bitmap, yields 0.
         */
        public int sourceKind() {
            if (this.bitmap != null && this.bitmap.length > 0 && !hasMtSlot() && hasMtTrackingId()) {
                return 4;
            }
            return 0;
        }

        /**
         * Entries with a positive order sort ascending by it, and an entry whose order is zero or
         * negative sorts after a positive one. Orders 2 and 5 give -3, while orders 0 and 3 give
         * 1. A null argument compares as equal.
         */
        public int compareOrder(DeviceEntry deviceEntry) {
            if (deviceEntry == null) {
                return 0;
            }
            int i = this.order;
            int i2 = deviceEntry.order;
            if (i == i2) {
                return 0;
            }
            if (i <= 0) {
                return 1;
            }
            if (i2 <= 0) {
                return -1;
            }
            return i - i2;
        }

        // Four space-padded 80-character text fields followed by underscore-separated numbers.
        public String toRecordString() {
            // Example: class 20, bus 3, vendor 1, product 2, version 4, lengths 100 and 200, value
            // 10 and bitmap {1,-2} give 320 text characters followed by
            // 20_3_1_2_4_100_200_10_1,-2. Text longer than 80 characters is cut, and a null bitmap
            // leaves the record ending in an underscore.
            return new StringBuffer().append(padRight(this.path, 80)).append(padRight(this.name, 80)).append(padRight(this.location, 80)).append(padRight(this.uniqueId, 80)).append(this.deviceClass).append("_").append(this.bus).append("_").append(this.vendor).append("_").append(this.product).append("_").append(this.version).append("_").append(this.xLength).append("_").append(this.yLength).append("_").append(this.value).append("_").append(bytesToCsv(this.bitmap)).toString();
        }

        /**
         * Inverse of toRecordString. The first 320 characters are cut into four 80-character
         * fields and trimmed. The rest is split on underscores, and each number present is
         * assigned in order. The entry is not reset first, so missing trailing parts leave those
         * fields untouched. Returns false for null, for fewer than 330 characters, or for a part
         * that is not an integer; fields assigned before the bad part keep their new values.
         */
        public boolean parseRecord(String str) {
            if (str == null || str.length() < 330) {
                return false;
            }
            String fixedPart = str.substring(0, 320);
            this.path = fixedPart.substring(0, 80).trim();
            this.name = fixedPart.substring(80, 160).trim();
            this.location = fixedPart.substring(160, 240).trim();
            this.uniqueId = fixedPart.substring(240, 320).trim();
            // split drops trailing empty strings, so a record written with a null bitmap yields
            // eight parts and bitmap keeps its prior value.
            String[] parts = str.substring(320).split("_");
            if (parts != null) {
                try {
                    if (parts.length > 0) {
                        this.deviceClass = Integer.valueOf(parts[0]).intValue();
                    }
                    if (parts.length > 1) {
                        this.bus = Integer.valueOf(parts[1]).intValue();
                    }
                    if (parts.length > 2) {
                        this.vendor = Integer.valueOf(parts[2]).intValue();
                    }
                    if (parts.length > 3) {
                        this.product = Integer.valueOf(parts[3]).intValue();
                    }
                    if (parts.length > 4) {
                        this.version = Integer.valueOf(parts[4]).intValue();
                    }
                    if (parts.length > 5) {
                        this.xLength = Integer.valueOf(parts[5]).intValue();
                    }
                    if (parts.length > 6) {
                        this.yLength = Integer.valueOf(parts[6]).intValue();
                    }
                    if (parts.length > 7) {
                        this.value = Integer.valueOf(parts[7]).intValue();
                    }
                    if (parts.length > 8) {
                        // A bitmap part with a non-numeric element becomes null here without
                        // failing the parse.
                        this.bitmap = csvToBytes(parts[8]);
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return true;
        }

        boolean matchesDevice(DeviceEntry deviceEntry) {
            return DeviceDb.sameDevice(this, deviceEntry);
        }

        int matchScore(DeviceEntry deviceEntry) {
            return DeviceDb.matchScore(this, deviceEntry);
        }

        /**
         * Two entries share a slot when their classes are equal. If the class has flag 4 or 16,
         * their lengths must also differ by at most 13 on each axis: 100 and 113 pass, 100 and 114
         * do not. Without either flag, equal classes are enough.
         */
        public boolean sameSlot(DeviceEntry deviceEntry) {
            if (deviceEntry == null || this.deviceClass != deviceEntry.deviceClass) {
                return false;
            }
            return (!hasFlags(4) && !hasFlags(16)) || (Math.abs(this.xLength - deviceEntry.xLength) <= 13 && Math.abs(this.yLength - deviceEntry.yLength) <= 13);
        }

        @Override // java.lang.Comparable
        public int compareTo(Object obj) {
            return compareOrder((DeviceEntry) obj);
        }

        /**
         * Returns exactly i characters: longer strings are cut and shorter ones are padded with
         * spaces. A null string or non-positive width gives an empty string, which would shift
         * every later field in a record.
         */
        private static String padRight(String str, int i) {
            if (i <= 0 || str == null) {
                return "";
            }
            int length = str.length();
            if (length > i) {
                return str.substring(0, i);
            }
            StringBuffer stringBuffer = new StringBuffer(str);
            for (int i2 = 0; i2 < i - length; i2++) {
                stringBuffer.append(" ");
            }
            return stringBuffer.toString();
        }

        /**
         * Decodes up to the first zero byte with the platform default charset; a zero in the first
         * byte gives an empty string.
         */
        private String bytesToString(byte[] data) {
            if (data == null || data.length == 0) {
                return "";
            }
            int length = data.length;
            int i = 0;
            while (i < length && data[i] != 0) {
                i++;
            }
            if (i == 0) {
                return "";
            }
            if (i == length) {
                data[length - 1] = 0;
            }
            return new String(data, 0, i);
        }

        /**
         * Zero-fills dest, then copies at most dest.length bytes of the default-charset encoding,
         * stopping after a zero byte. Text longer than the field is cut with no terminating zero,
         * and bytesToString then reads the whole field. Returns false only for a null or empty
         * dest; null or empty text leaves an all-zero field.
         */
        private boolean copyToBytes(String str, byte[] dest) {
            if (dest == null || dest.length == 0) {
                return false;
            }
            Arrays.fill(dest, (byte) 0);
            if (str != null && str.length() > 0) {
                byte[] bytes = str.getBytes();
                if (bytes != null && bytes.length > 0) {
                    int length = dest.length;
                    if (length > bytes.length) {
                        length = bytes.length;
                    }
                    int i = 0;
                    while (true) {
                        if (i < length) {
                            dest[i] = bytes[i];
                            if (bytes[i] == 0) {
                                break;
                            }
                            i++;
                        } else {
                            break;
                        }
                    }
                    if (i == dest.length - 1) {
                        dest[dest.length - 1] = 0;
                    }
                }
            }
            return true;
        }

        /**
         * Writes the same 420-byte layout that readFrom reads, little-endian, starting at offset
         * i. dest needs 420 bytes from there or a BufferOverflowException is thrown. Returns false
         * only when dest is null, since every copy into the 80-byte scratch field succeeds.
         */
        public boolean writeTo(byte[] dest, int i) {
            if (dest == null) {
                return false;
            }
            ByteBuffer buffer = ByteBuffer.wrap(dest).order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer).position(i);
            byte[] field = new byte[80];
            buffer.putInt(this.deviceClass);
            if (!copyToBytes(this.path, field)) {
                return false;
            }
            buffer.put(field, 0, 80);
            // path is replaced with the text decoded back from its field, so after writing it
            // holds at most what fits in 80 bytes; the other strings stay unchanged.
            this.path = bytesToString(field);
            if (!copyToBytes(this.name, field)) {
                return false;
            }
            buffer.put(field, 0, 80);
            if (!copyToBytes(this.location, field)) {
                return false;
            }
            buffer.put(field, 0, 80);
            if (!copyToBytes(this.uniqueId, field)) {
                return false;
            }
            buffer.put(field, 0, 80);
            buffer.putShort((short) this.bus);
            buffer.putShort((short) this.vendor);
            buffer.putShort((short) this.product);
            buffer.putShort((short) this.version);
            buffer.putInt(this.xLength);
            buffer.putInt(this.yLength);
            buffer.putInt(this.value);
            // The bitmap is always written as 76 bytes: a shorter one is zero-padded, a longer one
            // is cut, and a null one gives all zeros.
            int i2 = 76;
            byte[] bitmapBytes = new byte[76];
            Arrays.fill(bitmapBytes, (byte) 0);
            if (this.bitmap != null) {
                if (76 > this.bitmap.length) {
                    i2 = this.bitmap.length;
                }
                for (int i3 = 0; i3 < i2; i3++) {
                    bitmapBytes[i3] = this.bitmap[i3];
                }
            }
            buffer.put(bitmapBytes);
            return true;
        }

        /**
         * Writes signed byte values, so 0xFE appears as -2; csvToBytes casts them back to the same
         * bytes.
         */
        private static String bytesToCsv(byte[] data) {
            if (data == null || data.length <= 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(data[0]);
            int length = data.length;
            for (int i = 1; i < length; i++) {
                sb.append(",");
                sb.append(data[i]);
            }
            return sb.toString();
        }

        /**
         * Any element that is not an integer makes the whole result null. Values outside the byte
         * range wrap, so 300 becomes 44.
         */
        private static byte[] csvToBytes(String str) {
            if (str == null || str.length() <= 0) {
                return null;
            }
            String[] parts = str.split(",");
            if (parts == null) {
                return null;
            }
            int length = parts.length;
            byte[] result = new byte[length];
            for (int i = 0; i < length; i++) {
                try {
                    result[i] = (byte) Integer.valueOf(parts[i]).intValue();
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            String str = (this.path + " " + DeviceDb.describeFlags(this.deviceClass) + " name:" + this.name) + " loc:" + this.location + " uniqid:" + this.uniqueId + " bus:" + this.bus + " vendor:" + this.vendor + " product:" + this.product + " version:" + this.version + " len[" + this.xLength + "," + this.yLength + "] slots:" + this.value;
            // The bitmap is shown in four groups whose offsets match the 76-byte layout: bytes 0
            // to 63 as key, 64 to 71 as abs, 72 and 73 as rel, 74 and 75 as sw. A group is printed
            // only when the bitmap reaches its end.
            if (this.bitmap != null) {
                int length = this.bitmap.length;
                if (length >= 64) {
                    str = ((str + " key:" + ((int) this.bitmap[0])) + "," + ((int) this.bitmap[0 + 1])) + "," + ((int) this.bitmap[0 + 2]);
                    for (int i2 = 3; i2 < 64; i2++) {
                        str = str + "," + ((int) this.bitmap[0 + i2]);
                    }
                }
                if (this.bitmap.length - 64 >= 8) {
                    str = (str + " abs:" + ((int) this.bitmap[64])) + "," + ((int) this.bitmap[64 + 1]);
                    for (int i3 = 2; i3 < 8; i3++) {
                        str = str + "," + ((int) this.bitmap[64 + i3]);
                    }
                }
                if (this.bitmap.length - 72 >= 2) {
                    str = (str + " rel:" + ((int) this.bitmap[72])) + "," + ((int) this.bitmap[72 + 1]);
                }
                if (this.bitmap.length - 74 >= 2) {
                    str = (str + " sw:" + ((int) this.bitmap[74])) + "," + ((int) this.bitmap[74 + 1]);
                }
            }
            return str;
        }

        /**
         * Builds an identity string from vendor and product in four-digit hex, then uniqueId when
         * set. name is added only when vendor and product are both zero, and location only when
         * name is empty as well. Vendor 1 and product 255 with no uniqueId give :0001:00ff:.
         */
        String uniqueKey() {
            String str = String.format(":%04x:%04x:", Integer.valueOf(this.vendor), Integer.valueOf(this.product));
            if (this.uniqueId != null && !this.uniqueId.isEmpty()) {
                str = str + "uniqueId:" + this.uniqueId;
            }
            if (this.vendor != 0 || this.product != 0) {
                return str;
            }
            if (this.name != null && !this.name.isEmpty()) {
                return str + "name:" + this.name;
            }
            if (this.location == null || this.location.isEmpty()) {
                return str;
            }
            return str + "location:" + this.location;
        }
    }

    /**
     * Lists the device columns in createTableSql order, so result columns come back in that order.
     */
    public static final String buildSelectQuery() {
        String str = "SELECT " + "_id, i_class, i_type, i_bus, i_vendor, i_product" + ", i_version, i_xlen, i_ylen, i_value, str_path, str_name, str_location";
        return str + ", str_uniqid, str_reserved FROM device";
    }

    /**
     * Identical to selectQuery apart from DISTINCT; because the primary key _id is selected, every
     * row is already distinct.
     */
    public static final String buildSelectDistinctQuery() {
        String str = "SELECT DISTINCT " + "_id, i_class, i_type, i_bus, i_vendor, i_product" + ", i_version, i_xlen, i_ylen, i_value, str_path, str_name, str_location";
        return str + ", str_uniqid, str_reserved FROM device";
    }

    /**
     * Saves every non-null entry, external ones included, keyed by its order.
     */
    public static int saveDevices(SharedPreferences sharedPreferences, ArrayList<DeviceEntry> arrayList) {
        return saveDevices(sharedPreferences, arrayList, true, true);
    }

    /**
     * Returns the number of records written, or -1 when either argument is null. With
     * useOrderAsKey each entry is stored under its order, and entries whose order is zero or
     * negative are skipped; otherwise the key is its list position plus one. Two entries with the
     * same order share a key, so the later record replaces the earlier one, though both are
     * counted.
     */
    public static int saveDevices(SharedPreferences sharedPreferences, ArrayList<DeviceEntry> arrayList, boolean includeExternal, boolean useOrderAsKey) {
        if (sharedPreferences == null) {
            return -1;
        }
        if (arrayList == null) {
            return -1;
        }
        int i;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // All existing keys are removed and committed before any record is written, so keys left
        // over from a longer earlier list cannot be read back.
        editor.clear().commit();
        int size = arrayList.size();
        int i2 = 0;
        for (int i3 = 0; i3 < size; i3++) {
            DeviceEntry deviceEntry = arrayList.get(i3);
            if (deviceEntry != null && (includeExternal || !deviceEntry.isExternal())) {
                if (useOrderAsKey) {
                    i = deviceEntry.order;
                    if (i <= 0) {
                        continue;
                    }
                } else {
                    i = i3 + 1;
                }
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append(i);
                editor.putString(sb.toString(), deviceEntry.toRecordString());
                i2++;
            }
        }
        // commit writes synchronously before the count is returned.
        editor.commit();
        return i2;
    }

    /**
     * Replaces the list contents with records read from keys "1" upward and returns the new list
     * size. Returns 0 when the store is empty. Returns -1 when the list is null, or when the store
     * is null, in which case the list has already been cleared.
     */
    public static int loadDevices(SharedPreferences sharedPreferences, ArrayList<DeviceEntry> arrayList) {
        if (arrayList == null) {
            return -1;
        }
        arrayList.clear();
        if (sharedPreferences != null) {
            Set<String> keys = sharedPreferences.getAll().keySet();
            if (keys != null && keys.size() != 0) {
                int size = keys.size();
                int i = 0;
                // Entries are stored under consecutive keys "1", "2", ...
                while (i < size) {
                    i++;
                    String string = sharedPreferences.getString(String.valueOf(i), "");
                    DeviceEntry deviceEntry = new DeviceEntry();
                    if (!deviceEntry.parseRecord(string)) {
                        break;
                    }
                    // slot and order both take the key number, so a reloaded list sorts in stored
                    // order.
                    deviceEntry.slot = i;
                    deviceEntry.order = i;
                    arrayList.add(deviceEntry);
                }
                return arrayList.size();
            }
            return 0;
        }
        return -1;
    }

    static boolean sameDevice(DeviceEntry deviceEntry, DeviceEntry deviceEntry2) {
        return matchScore(deviceEntry, deviceEntry2) > 0;
    }

    /**
     * Returns 0 unless both entries are non-null, share deviceClass and have equal non-null names.
     * Otherwise the score starts at 1, or at 5 when the first entry has flag 16 and both values
     * match. With flags 4 and 16 both set, each matching length adds 2, and bus, vendor, product
     * and version add 1 each. Class 20 with everything equal scores 5+4+4 = 13.
     */
    static int matchScore(DeviceEntry deviceEntry, DeviceEntry deviceEntry2) {
        if (deviceEntry != null && deviceEntry2 != null) {
            if (deviceEntry.deviceClass != deviceEntry2.deviceClass) {
                return 0;
            }
            if (deviceEntry.name != null && deviceEntry2.name != null) {
                if (deviceEntry.name.length() != deviceEntry2.name.length()) {
                    return 0;
                }
                if (!deviceEntry.name.equals(deviceEntry2.name)) {
                    return 0;
                }
                // Only the first entry's flags are read, which is enough because the classes were
                // already found equal.
                int i2 = !deviceEntry.hasFlags(16) ? 1 : deviceEntry.value == deviceEntry2.value ? 5 : 1;
                if (deviceEntry.hasFlags(20)) {
                    if (deviceEntry.xLength == deviceEntry2.xLength) {
                        i2 += 2;
                    }
                    if (deviceEntry.yLength == deviceEntry2.yLength) {
                        i2 += 2;
                    }
                }
                if (deviceEntry.bus == deviceEntry2.bus) {
                    i2++;
                }
                if (deviceEntry.vendor == deviceEntry2.vendor) {
                    i2++;
                }
                if (deviceEntry.product == deviceEntry2.product) {
                    i2++;
                }
                return deviceEntry.version == deviceEntry2.version ? i2 + 1 : i2;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Builds a space-led list of flag names. Flag 16 suppresses TOUCH even when 4 is set, so class
     * 20 gives " MULTITOUCH" and 0x80000001 gives " [EXTERNAL] KEYBOARD". Unknown bits are
     * ignored, and 0 gives an empty string.
     */
    public static String describeFlags(int i) {
        String str = "";
        if ((Integer.MIN_VALUE & i) == Integer.MIN_VALUE) {
            str = "" + " [EXTERNAL]";
        }
        if ((i & 1) == 1) {
            str = str + " KEYBOARD";
        }
        if ((i & 2) == 2) {
            str = str + " ALPHAKEY";
        }
        if ((i & 8) == 8) {
            str = str + " CURSOR";
        }
        boolean isTouch = (i & 4) == 4;
        boolean isMultiTouch = (i & 16) == 16;
        if (isMultiTouch) {
            str = str + " MULTITOUCH";
        } else if (isTouch) {
            str = str + " TOUCH";
        }
        if ((i & 32) == 32) {
            str = str + " DPAD";
        }
        if ((i & 64) == 64) {
            str = str + " GAMEPAD";
        }
        if ((i & 128) == 128) {
            str = str + " SWITCH";
        }
        return (i & 256) == 256 ? str + " JOYSTICK" : str;
    }
}
