/*
 * Persists records in an SQLite table named control and models each row as a Control object.
 * ControlDb's constructor fills the static column-name array that the index cache, the queries and
 * the write methods read, so an instance must exist before any of them run. The query methods
 * return cursors already moved to the first row. cacheColumnIndexes records each column's position
 * from a cursor, either lazily in loadControl and findOrInsert or eagerly in probeTable, and
 * Control.readFrom uses those positions to fill a Control. Control also keeps a newline-separated
 * key:value parameter string and maps its numeric type and flag bits to labels, icons, matching
 * rules and comparisons.
 */
package com.x0.strai.frep;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class ControlDb {
    /**
     * Filled by the constructor and shared by every instance; entry k names column k of createSql
     * and is also slot k of columnIndexes and of readFrom's reads.
     */
    private static String[] columnNames = new String[15];
    /**
     * The column order here, in columnNames and in buildSelectSql must agree, because every other
     * method addresses columns by the same positional index.
     */
    private static String createSql = "create table control (_id integer primary key autoincrement, i_type integer not null, l_imgid integer not null, l_memid integer not null, i_drive integer not null, i_flag integer not null, i_timeout integer not null, i_from integer not null, i_to integer not null, i_reserved integer not null, str_label text not null, str_pkg text not null, str_cls text not null, str_content text not null, str_reserved text not null);";
    /**
     * Holds no WHERE or LIMIT, so callers append their own clauses after it.
     */
    public static final String selectSql = buildSelectSql();
    /**
     * Per-instance cursor positions, null until cacheColumnIndexes runs; readFrom indexes it by
     * the columnNames slots.
     */
    public int[] columnIndexes;

    /**
     * In-memory copy of one control row; an id of -1 means not yet stored, and saveControl inserts
     * whenever id is zero or less.
     */
    public static class Control {
        public long id;
        public long imgId;
        public long memId;
        public int drive;
        /**
         * Used as a bitfield: bit 0 switches matches to package-only, the low three bits hold an
         * orientation code and the low two bits pick compareValue's test.
         */
        public int flag;
        public int timeout;
        public int from;
        public int to;
        public int reserved;
        public String label;
        public String pkg;
        public String cls;
        public String content;
        // holds "key:value" lines separated by '\n'
        public String strReserved;
        /**
         * Records that setParam changed the parameter string.
         */
        private boolean dirty;
        public int type;

        /**
         * Gives a control with ids of -1 and empty strings, ready for saveControl to insert.
         */
        public Control() {
            this.dirty = false;
            reset();
        }

        /**
         * Starts from Java defaults rather than reset(), so a string field stays null when rhs
         * holds null there, since copyFrom skips null strings.
         */
        public Control(Control rhs) {
            this.dirty = false;
            copyFrom(rhs);
        }

        /**
         * Copies every field of rhs and then overrides only type, e.g. copying a type-8 control
         * with newType 17 keeps everything else.
         */
        public Control(Control rhs, int newType) {
            this.dirty = false;
            copyFrom(rhs);
            this.type = newType;
        }

        /**
         * Used before readFrom fills a row so that no value from an earlier row survives.
         */
        public void reset() {
            this.memId = -1;
            this.imgId = -1;
            this.id = -1;
            this.reserved = 0;
            this.to = 0;
            this.from = 0;
            this.timeout = 0;
            this.flag = 0;
            this.type = 0;
            this.drive = 0;
            this.strReserved = "";
            this.content = "";
            this.cls = "";
            this.pkg = "";
            this.label = "";
        }

        /**
         * Copies id too, so saving the copy updates the same row; each non-null string is
         * duplicated with new String.
         */
        private void copyFrom(Control rhs) {
            this.id = rhs.id;
            this.type = rhs.type;
            this.imgId = rhs.imgId;
            this.memId = rhs.memId;
            this.drive = rhs.drive;
            this.flag = rhs.flag;
            this.timeout = rhs.timeout;
            this.from = rhs.from;
            this.to = rhs.to;
            this.reserved = rhs.reserved;
            if (rhs.label != null) {
                this.label = new String(rhs.label);
            }
            if (rhs.pkg != null) {
                this.pkg = new String(rhs.pkg);
            }
            if (rhs.cls != null) {
                this.cls = new String(rhs.cls);
            }
            if (rhs.content != null) {
                this.content = new String(rhs.content);
            }
            if (rhs.strReserved != null) {
                this.strReserved = new String(rhs.strReserved);
            }
        }

        /**
         * Maps a type code to a string resource id; 8 and 17 share the procedure label, and any
         * code without a case, including 4, yields -1, so callers must check before using the
         * result as a resource id.
         */
        public static int typeLabelRes(int type) {
            switch (type) {
                case 0:
                    return R.string.s_ctrl_time;
                case 1:
                    return R.string.s_ctrl_image;
                case 2:
                    return R.string.s_ctrl_app;
                case 3:
                    return R.string.s_ctrl_ori;
                case 5:
                    return R.string.s_ctrl_launchapp;
                case 6:
                    return R.string.s_ctrl_inputtext;
                case 7:
                    return R.string.s_ctrl_inputkey;
                case 8:
                case 17:
                    return R.string.s_ctrl_procedure;
                case 9:
                    return R.string.s_ctrl_screenshot;
                case 10:
                    return R.string.s_ctrl_vibrate;
                case 11:
                    return R.string.s_ctrl_clipboard;
                case 12:
                    return R.string.s_ctrl_inputtouch;
                case 13:
                    return R.string.s_ctrl_finishapp;
                case 14:
                    return R.string.s_ctrl_variable;
                case 15:
                    return R.string.s_ctrl_variablefn;
                case 16:
                    return R.string.s_ctrl_variableif;
                case 18:
                    return R.string.s_ctrl_variableswitch;
                default:
                    return -1;
            }
        }

        /**
         * Same case layout as typeLabelRes but for description strings, with -1 for unmapped
         * codes.
         */
        public static int typeDescRes(int type) {
            switch (type) {
                case 0:
                    return R.string.s_wait_desc;
                case 1:
                    return R.string.s_waitimage_desc;
                case 2:
                    return R.string.s_waitapp_desc;
                case 3:
                    return R.string.s_waitorientation_desc;
                case 5:
                    return R.string.s_launchapp_desc;
                case 6:
                    return R.string.s_inputtext_desc;
                case 7:
                    return R.string.s_inputkey_desc;
                case 8:
                case 17:
                    return R.string.s_procedure_desc;
                case 9:
                    return R.string.s_screenshot_desc;
                case 10:
                    return R.string.s_vibrate_desc;
                case 11:
                    return R.string.s_clipboard_desc;
                case 12:
                    return R.string.s_inputtouch_desc;
                case 13:
                    return R.string.s_finishapp_desc;
                case 14:
                    return R.string.s_variable_desc;
                case 15:
                    return R.string.s_variablefn_desc;
                case 16:
                    return R.string.s_variableif_desc;
                case 18:
                    return R.string.s_variableswitch_desc;
                default:
                    return -1;
            }
        }

        /**
         * Returns a drawable id for types with a fixed edit icon, -3 for type 1 and -2 for types
         * 2, 5, 8, 13 and 17, so callers can tell these groups apart from a real resource id;
         * unknown types give -1.
         */
        public static int typeEditIcon(int type) {
            switch (type) {
                case 0:
                    return R.drawable.ic_edit_wait;
                case 1:
                    return -3;
                case 2:
                case 5:
                case 8:
                case 13:
                case 17:
                    return -2;
                case 3:
                    return R.drawable.ic_edit_orientation;
                case 6:
                    return R.drawable.ic_edit_textinput;
                case 7:
                    return R.drawable.ic_edit_keyinput;
                case 9:
                    return R.drawable.ic_edit_screenshot;
                case 10:
                    return R.drawable.ic_edit_vibrate;
                case 11:
                    return R.drawable.ic_edit_clipboard;
                case 12:
                    return R.drawable.ic_edit_touchinput;
                case 14:
                    return R.drawable.ic_edit_varset;
                case 15:
                    return R.drawable.ic_edit_varfn;
                case 16:
                    return R.drawable.ic_edit_varif;
                case 18:
                    return R.drawable.ic_edit_varswitch;
                default:
                    return -1;
            }
        }

        /**
         * Returns 0 for the listed types and for unknown ones; only type 3 reads orientation,
         * using its low three bits, so a value such as 12 (binary 1100) is read as 4 and gives the
         * 0/180 icon.
         */
        public static int typeIcon(int type, int orientation) {
            switch (type) {
                case 0:
                case 1:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 14:
                case 15:
                case 16:
                case 18:
                    return 0;
                case 2:
                    return R.drawable.ic_edit_wait;
                case 3:
                    // Codes 6 and 7 fall through to the play icon.
                    switch (orientation & 7) {
                        case 0:
                            return R.drawable.ori_0;
                        case 1:
                            return R.drawable.ori_90;
                        case 2:
                            return R.drawable.ori_180;
                        case 3:
                            return R.drawable.ori_270;
                        case 4:
                            return R.drawable.ori_0_180;
                        case 5:
                            return R.drawable.ori_90_270;
                        default:
                            return R.drawable.ic_play;
                    }
                case 5:
                    return R.drawable.app_open;
                case 8:
                case 17:
                    return R.drawable.ic_play;
                case 13:
                    return R.drawable.app_close;
                default:
                    return 0;
            }
        }

        /**
         * Selects by the low three bits, where 4 and 5 stand for the pairs 0/180 and 90/270; for
         * example 9 & 7 = 1 gives "90" plus the degree text, while 6 or 7 give an empty string.
         */
        public static String orientationText(int orientation, Resources res) {
            switch (orientation & 7) {
                case 0:
                    return "0" + res.getText(R.string.s_degree);
                case 1:
                    return "90" + res.getText(R.string.s_degree);
                case 2:
                    return "180" + res.getText(R.string.s_degree);
                case 3:
                    return "270" + res.getText(R.string.s_degree);
                case 4:
                    return "0,180" + res.getText(R.string.s_degree);
                case 5:
                    return "90,270" + res.getText(R.string.s_degree);
                default:
                    return "";
            }
        }

        /**
         * Passes flag, since the orientation code lives in flag's low bits.
         */
        public String orientationLabel(Resources res) {
            return orientationText(this.flag, res);
        }

        /**
         * Compares a caller's package and class with this control's, treating a null package
         * argument as the empty string.
         */
        public boolean matches(String cls, String pkg) {
            boolean matched = false;
            // Bit 0 set means package-only matching: cls is ignored, so with pkg "a" and this.pkg
            // "a" the result is true whatever class is given.
            if ((this.flag & 1) != 0) {
                if ((this.flag & 1) == 1 && (pkg == null ? "" : pkg).equals(this.pkg)) {
                    matched = true;
                }
                return matched;
            } else if (cls == null || cls.length() <= 0) {
                if ((pkg == null ? "" : pkg).equals(this.pkg)) {
                    matched = true;
                }
                return matched;
            } else if (cls.equals(this.cls) && (pkg == null ? "" : pkg).equals(this.pkg)) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Accepts ori equal to flag & 7; the pair codes also accept their members, so with flag 4
         * both ori 0 and ori 2 match and with flag 5 both 1 and 3, while any other mismatch is
         * false.
         */
        public boolean matchesOrientation(int ori) {
            int c = this.flag & 7;
            if (ori == c) {
                return true;
            }
            if (c == 4) {
                if (ori == 0 || ori == 2) {
                    return true;
                }
                return false;
            } else if (c != 5) {
                return false;
            } else {
                if (ori == 1 || ori == 3) {
                    return true;
                }
                return false;
            }
        }

        /**
         * Reads the cursor's current row by the positions in columnIndexes, which must come from
         * cacheColumnIndexes; it does not move the cursor, so callers position it first. A null or
         * empty cursor leaves this control untouched and returns false; otherwise reset() runs
         * before every field is overwritten.
         */
        public boolean readFrom(Cursor c, int[] columnIndexes) {
            boolean found = false;
            if (c != null && c.getCount() > 0) {
                reset();
                this.id = c.getLong(columnIndexes[0]);
                found = true;
                this.type = c.getInt(columnIndexes[1]);
                this.imgId = c.getInt(columnIndexes[2]);
                this.memId = c.getInt(columnIndexes[3]);
                this.drive = c.getInt(columnIndexes[4]);
                this.flag = c.getInt(columnIndexes[5]);
                this.timeout = c.getInt(columnIndexes[6]);
                this.from = c.getInt(columnIndexes[7]);
                this.to = c.getInt(columnIndexes[8]);
                this.reserved = c.getInt(columnIndexes[9]);
                this.label = c.getString(columnIndexes[10]);
                this.pkg = c.getString(columnIndexes[11]);
                this.cls = c.getString(columnIndexes[12]);
                this.content = c.getString(columnIndexes[13]);
                this.strReserved = c.getString(columnIndexes[14]);
            }
            return found;
        }

        /**
         * The low two bits of flag choose the test of value against reserved: 0 equal, 1 less, 2
         * greater, 3 not equal. For example flag 6 gives 6 & 3 = 2, so value 5 with reserved 3
         * returns true.
         */
        public boolean compareValue(int value) {
            switch (this.flag & 3) {
                case 1:
                    return value < this.reserved;
                case 2:
                    return value > this.reserved;
                case 3:
                    return value != this.reserved;
                default:
                    return value == this.reserved;
            }
        }

        /**
         * With a non-null parameter string a null region removes the imagerect: entry; otherwise
         * the region replaces it.
         */
        public void setImageRect(String region) {
            setParam("imagerect:", region == null ? null : region);
        }

        /**
         * Same as setImageRect but under the offsetrect: key.
         */
        public void setOffsetRect(String region) {
            setParam("offsetrect:", region == null ? null : region);
        }

        /**
         * Replaces the line that starts with key in strReserved and moves it to the end; the key
         * is matched literally at a line start, so keys carry their own separator, as in
         * imagerect:. A null or empty key does nothing.
         */
        public void setParam(String key, String value) {
            if (key != null && key.length() > 0) {
                if (this.strReserved != null) {
                    int startIndex = -1;
                    int index = 0;
                    int nextindex;
                    // Scans newline-terminated lines, with index at the start of the current line
                    // and nextindex at its newline; the loop stops at the key's line or when no
                    // newline remains, leaving index at the start of any unterminated tail.
                    while (true) {
                        nextindex = this.strReserved.indexOf(10, index);
                        if (nextindex < 0) {
                            break;
                        }
                        if (!this.strReserved.startsWith(key, index)) {
                            index = nextindex + 1;
                            continue;
                        }
                        // unchanged value: nothing to do
                        if (this.strReserved.substring(key.length() + index, nextindex).equals(value)) {
                            return;
                        }
                        startIndex = index;
                        break;
                    }
                    // Re-checks at index so that an unterminated last line starting with key is
                    // also removed; in that case nextindex is -1 and nothing after it is kept.
                    if (this.strReserved.startsWith(key, index)) {
                        startIndex = index;
                    }
                    // Cuts out the matched line with its newline: for "a:1\nb:2\n", key "a:" and
                    // value "3", prevstr is empty and nextstr is "b:2\n", and the append below
                    // yields "b:2\na:3\n".
                    if (startIndex >= 0) {
                        String nextstr = "";
                        String prevstr = startIndex > 0 ? this.strReserved.substring(0, startIndex) : "";
                        if (nextindex > 0) {
                            nextindex++;
                            if (nextindex < this.strReserved.length()) {
                                nextstr = this.strReserved.substring(nextindex);
                            }
                        }
                        this.strReserved = prevstr + nextstr;
                    }
                    // A null value only deletes; a non-null value is appended as a new terminated
                    // line at the end.
                    if (value != null) {
                        this.strReserved = new StringBuilder().append(this.strReserved).append(key).append(value).append("\n").toString();
                    }
                } else {
                    // With no parameter string yet, the new line becomes the whole string.
                    this.strReserved = new StringBuilder().append(key).append(value).append("\n").toString();
                }
                // Reached on every path except the unchanged-value return, so even removing an
                // absent key marks the control dirty.
                markDirty();
            }
        }

        /**
         * Returns the text after key on the first line starting with key, without its newline; for
         * "imagerect:0,0,10,10\n" and key "imagerect:" that is "0,0,10,10". A last line without a
         * newline is also checked, and null means absent or bad input.
         */
        public String getParam(String key) {
            if (this.strReserved == null || key == null || key.length() <= 0) {
                return null;
            }
            int index = 0;
            while (true) {
                int nextindex = this.strReserved.indexOf(10, index);
                if (nextindex < 0) {
                    break;
                } else if (this.strReserved.startsWith(key, index)) {
                    return this.strReserved.substring(key.length() + index, nextindex);
                } else {
                    index = nextindex + 1;
                }
            }
            if (this.strReserved.startsWith(key, index)) {
                return this.strReserved.substring(key.length() + index);
            }
            return null;
        }

        /**
         * Builds a key only for controls with a positive imgId, adding content after "-" and the
         * imagerect parameter after "--", then turning each whitespace character into an
         * underscore; imgId 7, content "a b" and no rect give "imgctl7-a_b".
         */
        public String controlKey() {
            if (this.imgId <= 0) {
                return null;
            }
            String key = "imgctl" + String.valueOf(this.imgId);
            if (this.content != null && this.content.length() > 0) {
                key = key + "-" + this.content;
            }
            String imagerect = getParam("imagerect:");
            if (imagerect != null) {
                key = key + "--" + imagerect;
            }
            return key.replaceAll("\\s", "_");
        }

        public String getImageRect() {
            return getParam("imagerect:");
        }

        public String getOffsetRect() {
            return getParam("offsetrect:");
        }

        /**
         * True only when every bit of mask is set in flag, so hasFlag(3) is true with flag 7 and
         * false with flag 5; a mask of 0 always returns true.
         */
        public boolean hasFlag(int mask) {
            return mask == (this.flag & mask);
        }

        @Override
        public String toString() {
            return "Control type:" + this.type + " flag:" + this.flag + " timeout:" + this.timeout + " label:" + this.label + " cls:" + this.cls + " pkg:" + this.pkg;
        }

        /**
         * Set only through markDirty, which setParam calls; nothing here clears it, and new or
         * copied controls start clean.
         */
        public boolean isDirty() {
            return this.dirty;
        }

        public void markDirty() {
            this.dirty = true;
        }
    }

    /**
     * Fills the static names shared by every instance; this instance's columnIndexes stays null
     * until a cursor is cached.
     */
    public ControlDb() {
        this.columnIndexes = null;
        columnNames[0] = "_id";
        columnNames[1] = "i_type";
        columnNames[2] = "l_imgid";
        columnNames[3] = "l_memid";
        columnNames[4] = "i_drive";
        columnNames[5] = "i_flag";
        columnNames[6] = "i_timeout";
        columnNames[7] = "i_from";
        columnNames[8] = "i_to";
        columnNames[9] = "i_reserved";
        columnNames[10] = "str_label";
        columnNames[11] = "str_pkg";
        columnNames[12] = "str_cls";
        columnNames[13] = "str_content";
        columnNames[14] = "str_reserved";
    }

    /**
     * Creates the table from createSql; SQLite throws if the table already exists, since the
     * statement has no IF NOT EXISTS.
     */
    protected void createTable(SQLiteDatabase db) {
        db.execSQL(createSql);
    }

    /**
     * Ends without a trailing space, so any appended clause must begin with one.
     */
    public static final String buildSelectSql() {
        return "SELECT " + "_id, i_type, l_imgid, l_memid, i_drive"
                + ", i_flag, i_timeout, i_from, i_to"
                + ", i_reserved, str_label, str_pkg, str_cls"
                + ", str_content, str_reserved"
                + " FROM control";
    }

    /**
     * Looks up each name in columnNames on the cursor and stores its position at the same index;
     * getColumnIndex gives -1 for a missing column. Requires the constructor to have filled
     * columnNames first.
     */
    public void cacheColumnIndexes(Cursor oCursor) {
        this.columnIndexes = new int[columnNames.length];
        this.columnIndexes[0] = oCursor.getColumnIndex(columnNames[0]);
        this.columnIndexes[1] = oCursor.getColumnIndex(columnNames[1]);
        this.columnIndexes[2] = oCursor.getColumnIndex(columnNames[2]);
        this.columnIndexes[3] = oCursor.getColumnIndex(columnNames[3]);
        this.columnIndexes[4] = oCursor.getColumnIndex(columnNames[4]);
        this.columnIndexes[5] = oCursor.getColumnIndex(columnNames[5]);
        this.columnIndexes[6] = oCursor.getColumnIndex(columnNames[6]);
        this.columnIndexes[7] = oCursor.getColumnIndex(columnNames[7]);
        this.columnIndexes[8] = oCursor.getColumnIndex(columnNames[8]);
        this.columnIndexes[9] = oCursor.getColumnIndex(columnNames[9]);
        this.columnIndexes[10] = oCursor.getColumnIndex(columnNames[10]);
        this.columnIndexes[11] = oCursor.getColumnIndex(columnNames[11]);
        this.columnIndexes[12] = oCursor.getColumnIndex(columnNames[12]);
        this.columnIndexes[13] = oCursor.getColumnIndex(columnNames[13]);
        this.columnIndexes[14] = oCursor.getColumnIndex(columnNames[14]);
    }

    /**
     * Appends suffix verbatim to selectSql, so it needs its own leading space, as in " LIMIT 1";
     * the cursor comes back on its first row, if any.
     */
    public Cursor queryWithSuffix(SQLiteDatabase db, String suffix) {
        Cursor c = db.rawQuery(selectSql + suffix, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * A null or empty where falls back to queryWithSuffix; otherwise the raw where text follows
     * WHERE and the suffix follows a space, so both must already be valid SQL.
     */
    public Cursor queryWhere(SQLiteDatabase db, String where, String suffix) {
        if (where == null || where.length() == 0) {
            return queryWithSuffix(db, suffix);
        }
        Cursor c = db.rawQuery(selectSql + " WHERE " + where + " " + suffix, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * True when at least one row was removed, false when the id matched nothing.
     */
    public boolean deleteById(SQLiteDatabase db, long _id) {
        return db.delete("control", new StringBuilder().append("_id=").append(_id).toString(), null) > 0;
    }

    /**
     * Writes every column but _id to the row whose _id equals oControl.id; returns that id, or -1
     * when the control is null or no row matched, and never inserts.
     */
    public long updateControl(SQLiteDatabase db, Control oControl) {
        if (oControl == null) {
            return -1;
        }
        ContentValues cv = new ContentValues();
        cv.put(columnNames[1], Integer.valueOf(oControl.type));
        cv.put(columnNames[2], Long.valueOf(oControl.imgId));
        cv.put(columnNames[3], Long.valueOf(oControl.memId));
        cv.put(columnNames[4], Integer.valueOf(oControl.drive));
        cv.put(columnNames[5], Integer.valueOf(oControl.flag));
        cv.put(columnNames[6], Integer.valueOf(oControl.timeout));
        cv.put(columnNames[7], Integer.valueOf(oControl.from));
        cv.put(columnNames[8], Integer.valueOf(oControl.to));
        cv.put(columnNames[9], Integer.valueOf(oControl.reserved));
        cv.put(columnNames[10], oControl.label);
        cv.put(columnNames[11], oControl.pkg);
        cv.put(columnNames[12], oControl.cls);
        cv.put(columnNames[13], oControl.content);
        cv.put(columnNames[14], oControl.strReserved);
        if (db.update("control", cv, new StringBuilder().append(columnNames[0]).append("=").append(oControl.id).toString(), null) <= 0) {
            return -1;
        }
        return oControl.id;
    }

    /**
     * Inserts a row from the given values, leaving _id for SQLite to assign; SQLiteDatabase.insert
     * returns the new row id or -1 on failure.
     */
    public long insertControl(SQLiteDatabase db, int i_type, long l_imgid, long l_memid, int i_drive, int i_flag, int i_timeout, int i_from, int i_to, int i_reserved, String str_label, String str_pkg, String str_cls, String str_content, String str_reserved) {
        ContentValues cv = new ContentValues();
        cv.put(columnNames[1], Integer.valueOf(i_type));
        cv.put(columnNames[2], Long.valueOf(l_imgid));
        cv.put(columnNames[3], Long.valueOf(l_memid));
        cv.put(columnNames[4], Integer.valueOf(i_drive));
        cv.put(columnNames[5], Integer.valueOf(i_flag));
        cv.put(columnNames[6], Integer.valueOf(i_timeout));
        cv.put(columnNames[7], Integer.valueOf(i_from));
        cv.put(columnNames[8], Integer.valueOf(i_to));
        cv.put(columnNames[9], Integer.valueOf(i_reserved));
        cv.put(columnNames[10], str_label);
        cv.put(columnNames[11], str_pkg);
        cv.put(columnNames[12], str_cls);
        cv.put(columnNames[13], str_content);
        cv.put(columnNames[14], str_reserved);
        return db.insert("control", null, cv);
    }

    /**
     * Returns the _id of a row whose fourteen non-id columns all equal the arguments, inserting
     * one when none exists; strings go through DatabaseUtils.sqlEscapeString so quotes in them
     * stay inside the SQL literal.
     */
    public long findOrInsert(SQLiteDatabase db, int i_type, long l_imgid, long l_memid, int i_drive, int i_flag, int i_timeout, int i_from, int i_to, int i_reserved, String str_label, String str_pkg, String str_cls, String str_content, String str_reserved) {
        String sqlwhere = new StringBuilder().append(columnNames[1]).append("=").append(i_type).append(" AND ").append(columnNames[2]).append("=").append(l_imgid).append(" AND ").append(columnNames[3]).append("=").append(l_memid).append(" AND ").append(columnNames[4]).append("=").append(i_drive).append(" AND ").append(columnNames[5]).append("=").append(i_flag).append(" AND ").append(columnNames[6]).append("=").append(i_timeout).append(" AND ").append(columnNames[7]).append("=").append(i_from).append(" AND ").append(columnNames[8]).append("=").append(i_to).append(" AND ").append(columnNames[9]).append("=").append(i_reserved).append(" AND ").append(columnNames[10]).append("=").append(DatabaseUtils.sqlEscapeString(str_label)).append(" AND ").append(columnNames[11]).append("=").append(DatabaseUtils.sqlEscapeString(str_pkg)).append(" AND ").append(columnNames[12]).append("=").append(DatabaseUtils.sqlEscapeString(str_cls)).append(" AND ").append(columnNames[13]).append("=").append(DatabaseUtils.sqlEscapeString(str_content)).append(" AND ").append(columnNames[14]).append("=").append(DatabaseUtils.sqlEscapeString(str_reserved)).toString();
        Cursor c = queryWhere(db, sqlwhere, " LIMIT 1");
        // A failed query gives -1 without attempting an insert.
        if (c == null) {
            return -1;
        }
        long id;
        if (c.getCount() > 0) {
            c.moveToFirst();
            // Caches column positions from this cursor if no earlier cursor did, since _id is read
            // through columnIndexes.
            if (this.columnIndexes == null) {
                cacheColumnIndexes(c);
            }
            id = c.getLong(this.columnIndexes[0]);
            c.close();
        } else {
            // The cursor is closed before the insert, as it is on the found branch.
            c.close();
            id = insertControl(db, i_type, l_imgid, l_memid, i_drive, i_flag, i_timeout, i_from, i_to, i_reserved, str_label, str_pkg, str_cls, str_content, str_reserved);
        }
        return id;
    }

    /**
     * Counts matching rows by fetching only _id; an empty string is turned into null, which makes
     * the query count every row.
     */
    public int countRows(SQLiteDatabase db, String sqlwhere) {
        if (sqlwhere != null && sqlwhere.length() == 0) {
            sqlwhere = null;
        }
        Cursor c = db.query("control", new String[]{columnNames[0]}, sqlwhere, null, null, null, null);
        if (c == null) {
            return 0;
        }
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Fills oControl from the cursor's current row, caching column positions from the first
     * non-empty cursor this instance sees; a null or empty cursor gives false.
     */
    public boolean loadControl(Control oControl, Cursor oCursor) {
        if (oCursor == null || oCursor.getCount() <= 0) {
            return false;
        }
        if (this.columnIndexes == null) {
            cacheColumnIndexes(oCursor);
        }
        return oControl.readFrom(oCursor, this.columnIndexes);
    }

    /**
     * Checks that the table can be queried: an SQLiteException, such as for a missing table, gives
     * false, while success refreshes columnIndexes from the result before closing it.
     */
    public boolean probeTable(SQLiteDatabase db) {
        Cursor c;
        try { c = queryWithSuffix(db, " LIMIT 1"); } catch (android.database.sqlite.SQLiteException e) { return false; }
        if (c == null) {
            return false;
        }
        cacheColumnIndexes(c);
        c.close();
        return true;
    }

    /**
     * Returns a cursor on the row with the given _id, moved to its first row; an unknown id gives
     * an empty cursor.
     */
    public Cursor queryById(SQLiteDatabase db, long _id) {
        Cursor c = db.rawQuery(selectSql + " WHERE " + columnNames[0] + "=" + _id + " LIMIT 1", null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Writes the control and returns its id, inserting when id is zero or less and updating
     * otherwise.
     */
    public long saveControl(SQLiteDatabase db, Control oControl) {
        if (oControl == null) {
            return -1;
        }
        ContentValues cv = new ContentValues();
        cv.put(columnNames[1], Integer.valueOf(oControl.type));
        cv.put(columnNames[2], Long.valueOf(oControl.imgId));
        cv.put(columnNames[3], Long.valueOf(oControl.memId));
        cv.put(columnNames[4], Integer.valueOf(oControl.drive));
        cv.put(columnNames[5], Integer.valueOf(oControl.flag));
        cv.put(columnNames[6], Integer.valueOf(oControl.timeout));
        cv.put(columnNames[7], Integer.valueOf(oControl.from));
        cv.put(columnNames[8], Integer.valueOf(oControl.to));
        cv.put(columnNames[9], Integer.valueOf(oControl.reserved));
        cv.put(columnNames[10], oControl.label);
        cv.put(columnNames[11], oControl.pkg);
        cv.put(columnNames[12], oControl.cls);
        cv.put(columnNames[13], oControl.content);
        cv.put(columnNames[14], oControl.strReserved);
        boolean doinsert;
        if (oControl.id <= 0) {
            doinsert = true;
        } else {
            doinsert = false;
        }
        // When an update touches no row, for example id 42 after that row was deleted, the control
        // is inserted instead and gets a new id from SQLite.
        if (!(doinsert || db.update("control", cv, new StringBuilder().append(columnNames[0]).append("=").append(oControl.id).toString(), null) > 0)) {
            doinsert = true;
        }
        if (doinsert) {
            // The new row id, or -1 if the insert fails, replaces oControl.id, so saving the same
            // object again becomes an update.
            oControl.id = db.insert("control", null, cv);
        }
        return oControl.id;
    }
}
