/*
 * Wraps a SQLite table whose rows are read into and written from FunctionInfo objects. Rows are
 * inserted from separate values or updated from a FunctionInfo, while reads use raw SELECT queries
 * that list all thirteen columns in table order. Column positions are looked up once per instance,
 * by prepareColumns or on the first readRecord, and cached in columnIndexes, so each later
 * readRecord passes the same index array to FunctionInfo.load. Cursors returned by the query
 * methods are moved to their first row and left open for the caller.
 */
package com.x0.strai.frep;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Its only instance state is the cached column positions; the SQL text is static.
 */
public class FingerDb {
    private static String createTableSql = "create table finger (_id integer primary key autoincrement, i_index integer not null, i_type integer not null, i_skip integer not null, i_repeat integer not null, i_drive integer not null, str_label text not null, str_cls text not null, str_pkg text not null, str_intent text not null, id_img integer not null, i_count integer not null, i_totaltime integer not null);";
    /**
     * Shared by every instance; each constructor call rewrites the same thirteen names in column
     * order.
     */
    private static String[] columnNames = new String[13];
    public static final String selectQuery = buildSelectQuery();
    public static final String selectDistinctQuery = buildSelectDistinctQuery();
    /**
     * Positions of the thirteen columns in a cursor, in createTableSql order; null until
     * bindColumns runs.
     */
    public int[] columnIndexes = null;

    public FingerDb() {
        columnNames[0] = "_id";
        columnNames[1] = "i_index";
        columnNames[2] = "i_type";
        columnNames[3] = "i_skip";
        columnNames[4] = "i_repeat";
        columnNames[5] = "i_drive";
        columnNames[6] = "str_label";
        columnNames[7] = "str_cls";
        columnNames[8] = "str_pkg";
        columnNames[9] = "str_intent";
        columnNames[10] = "id_img";
        columnNames[11] = "i_count";
        columnNames[12] = "i_totaltime";
    }

    /**
     * Column order matches createTableSql, the same order that columnNames and bindColumns use.
     */
    public static final String buildSelectQuery() {
        String str = "SELECT " + "_id, i_index, i_type, i_skip, i_repeat, i_drive" + ", str_label, str_cls, str_pkg, str_intent";
        return str + ", id_img, i_count, i_totaltime FROM finger";
    }

    public static final String buildSelectDistinctQuery() {
        String str = "SELECT DISTINCT " + "_id, i_index, i_type, i_skip, i_repeat, i_drive" + ", str_label, str_cls, str_pkg, str_intent";
        return str + ", id_img, i_count, i_totaltime FROM finger";
    }

    /**
     * Executes the CREATE statement for the finger table; it fails if the table already exists,
     * since the SQL has no IF NOT EXISTS.
     */
    protected void createTable(SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }

    /**
     * str is a WHERE clause without the keyword. An empty string becomes null so every row is
     * counted, and a null cursor counts as 0.
     */
    public int countRows(SQLiteDatabase database, String str) {
        String str2 = (str == null || str.length() != 0) ? str : null;
        String[] columns = {"_id"};
        Cursor cursor = database.query("finger", columns, str2, null, null, null, null);
        if (cursor == null) {
            return 0;
        }
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails; _id is left to
     * autoincrement.
     */
    public long insertRecord(SQLiteDatabase database, int index, int type, int skip, int repeat, int drive, String label, String cls, String pkg, String intent, long imageId, int count, int totalTime) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("i_index", Integer.valueOf(index));
        contentValues.put("i_type", Integer.valueOf(type));
        contentValues.put("i_skip", Integer.valueOf(skip));
        contentValues.put("i_repeat", Integer.valueOf(repeat));
        contentValues.put("i_drive", Integer.valueOf(drive));
        contentValues.put("str_label", label);
        contentValues.put("str_cls", cls);
        contentValues.put("str_pkg", pkg);
        contentValues.put("str_intent", intent);
        contentValues.put("id_img", Long.valueOf(imageId));
        contentValues.put("i_count", Integer.valueOf(count));
        contentValues.put("i_totaltime", Integer.valueOf(totalTime));
        return database.insert("finger", null, contentValues);
    }

    /**
     * Writes every column except _id from the FunctionInfo into the row whose _id equals its id,
     * and returns that id. Returns -1 only for a null argument or a negative update result, so an
     * update that matches no row still returns the id.
     */
    public long updateRecord(SQLiteDatabase database, FunctionInfo functionInfo) {
        if (functionInfo == null) {
            return -1L;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("i_index", Integer.valueOf(functionInfo.order));
        contentValues.put("i_type", Integer.valueOf(functionInfo.flags));
        contentValues.put("i_skip", Integer.valueOf(functionInfo.level));
        contentValues.put("i_repeat", Integer.valueOf(functionInfo.category));
        contentValues.put("i_drive", Integer.valueOf(functionInfo.options));
        contentValues.put("str_label", functionInfo.name);
        contentValues.put("str_cls", functionInfo.className);
        contentValues.put("str_pkg", functionInfo.packageName);
        contentValues.put("str_intent", functionInfo.description);
        contentValues.put("id_img", Long.valueOf(functionInfo.modified));
        contentValues.put("i_count", Integer.valueOf(functionInfo.priority));
        contentValues.put("i_totaltime", Integer.valueOf(functionInfo.extra));
        if (database.update("finger", contentValues, "_id=" + functionInfo.id, null) < 0) {
            return -1L;
        }
        return functionInfo.id;
    }

    /**
     * True only when at least one row was deleted.
     */
    public boolean deleteById(SQLiteDatabase database, long id) {
        return database.delete("finger", "_id=" + id, null) > 0;
    }

    /**
     * The cursor is on the single matching row, or holds no row when nothing matched; the caller
     * closes it.
     */
    public Cursor queryById(SQLiteDatabase database, long id) {
        Cursor cursor = database.rawQuery((selectQuery + " WHERE _id=" + id) + " LIMIT 1", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * str is appended after the table name, so it must contain clauses that can follow FROM
     * finger. With the flag set they must also be able to follow ORDER BY, as with " LIMIT 1",
     * which gives ORDER BY i_index DESC   LIMIT 1.
     */
    public Cursor queryOrdered(SQLiteDatabase database, String str, boolean orderByIndexDesc) {
        if (orderByIndexDesc) {
            str = "ORDER BY i_index DESC  " + str;
        }
        Cursor cursor = database.rawQuery(selectQuery + " " + str, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Fills columnIndexes from this cursor's column names in columnNames order; a column the
     * cursor lacks yields -1 at its position.
     */
    public void bindColumns(Cursor cursor) {
        this.columnIndexes = new int[13];
        this.columnIndexes[0] = cursor.getColumnIndex("_id");
        this.columnIndexes[1] = cursor.getColumnIndex("i_index");
        this.columnIndexes[2] = cursor.getColumnIndex("i_type");
        this.columnIndexes[3] = cursor.getColumnIndex("i_skip");
        this.columnIndexes[4] = cursor.getColumnIndex("i_repeat");
        this.columnIndexes[5] = cursor.getColumnIndex("i_drive");
        this.columnIndexes[6] = cursor.getColumnIndex("str_label");
        this.columnIndexes[7] = cursor.getColumnIndex("str_cls");
        this.columnIndexes[8] = cursor.getColumnIndex("str_pkg");
        this.columnIndexes[9] = cursor.getColumnIndex("str_intent");
        this.columnIndexes[10] = cursor.getColumnIndex("id_img");
        this.columnIndexes[11] = cursor.getColumnIndex("i_count");
        this.columnIndexes[12] = cursor.getColumnIndex("i_totaltime");
    }

    /**
     * Runs a one-row ordered query only to learn column positions, then closes it. This also works
     * on an empty table, because the cursor still carries column names. A SQLiteException from the
     * query gives false.
     */
    public boolean prepareColumns(SQLiteDatabase database) {
        Cursor cursor;
        try { cursor = queryOrdered(database, " LIMIT 1", true); } catch (android.database.sqlite.SQLiteException e) { return false; }
        if (cursor != null) {
            bindColumns(cursor);
            cursor.close();
            return true;
        }
        return false;
    }

    /**
     * Returns false for a null or empty cursor. Indexes are bound from the first cursor seen and
     * reused afterwards, so every cursor passed in must have the columns in the same positions.
     * Otherwise the result is whatever FunctionInfo.load returns.
     */
    public boolean readRecord(FunctionInfo functionInfo, Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            if (this.columnIndexes == null) {
                bindColumns(cursor);
            }
            return functionInfo.load(cursor, this.columnIndexes);
        }
        return false;
    }
}
