/*
 * Maps the rows of one SQLite table, named at construction, to Record objects that hold an id,
 * three integer fields, a hash and a byte buffer. Every query builds the same SELECT of the six
 * columns, appends caller text and returns a cursor already moved to its first row. Cursors from
 * queryWithSuffix, queryWhere and queryById are left open for the caller, while methods that read
 * the cursor themselves close it. Column positions are looked up once from a cursor and cached in
 * columnIndexes, which later reads reuse. Inserts, updates and deletes go through ContentValues
 * and the _id row key.
 */
package com.x0.strai.frep;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

/**
 * Wrapper class of a table in the DB.
 * The columns of the table are as follows.
 * - (long)_id
 * - (int)i_type
 * - (int)i_starttime
 * - (int)i_rectime
 * - (int)i_hash
 * - (byte[])b_buf
 */
public class RecordTable
{
	/**
	 * In-memory copy of one row; reset sets id to -1, which marks a record not yet read from or
	 * stored in the table.
	 */
	public static class Record
	{
		public long id;
		int type;
		int startTime;
		int recTime;
		/**
		 * Zero means not yet computed, so getHash computes the hash again on every call when the
		 * computed value itself is 0.
		 */
		int hash;

		public byte[] buf;

		public Record() { reset(); }

		/**
		 * Copies every field and gives the copy its own buf array, so changing one record's bytes
		 * does not touch the other; a null buf stays null.
		 */
		public Record(Record org) {
			reset();
			id = org.id;
			type = org.type;
			startTime = org.startTime;
			recTime = org.recTime;
			hash = org.hash;
			if (org.buf != null) buf = Arrays.copyOf(org.buf, org.buf.length);
		}

		public void reset() { id = -1; type = 0; startTime = 0; recTime = 0; hash = 0; buf = null; }

		/**
		 * Reads the cursor's current row, so the cursor must already sit on a row; columnIndexes
		 * must give positions in the order _id, i_type, i_starttime, i_rectime, i_hash, b_buf, as
		 * cacheColumnIndexes fills them. A null or empty cursor returns false and leaves the
		 * record unchanged.
		 */
		public boolean readFromCursor(final Cursor cursor, final int[] columnIndexes) {
			if (cursor == null || cursor.getCount() <= 0) return false;

			reset();

			id = cursor.getLong(columnIndexes[0]);
			type = cursor.getInt(columnIndexes[1]);
			startTime = cursor.getInt(columnIndexes[2]);
			recTime = cursor.getInt(columnIndexes[3]);
			hash = cursor.getInt(columnIndexes[4]);
			buf = cursor.getBlob(columnIndexes[5]);

			return true;
		}

		public int computeHash() {
			// Hashes type, startTime, recTime and buf in that order and overwrites hash, including
			// any value read from the table; id takes no part, so two rows with equal contents get
			// equal hashes.
			hash = new HashBuilder().appendInt(type).appendInt(startTime).appendInt(recTime).appendByteArray(buf).getHash();
			return hash;
		}

		public int getHash() {
			return (hash != 0 ? hash : computeHash());
		}
	}

	/**
	 * columnNames is static, so each instance writes the same six names into one shared array.
	 */
	public RecordTable(String name)
	{
		tableName = name;

		columnNames[0] = "_id";
		columnNames[1] = "i_type";
		columnNames[2] = "i_starttime";
		columnNames[3] = "i_rectime";
		columnNames[4] = "i_hash";
		columnNames[5] = "b_buf";
	}
	String tableName = null;
	/**
	 * Creates the table.
	 */
	protected void createTable(final SQLiteDatabase db)
	{
		// The statement has no IF NOT EXISTS, so running it on a database that already has this
		// table fails.
		db.execSQL(buildCreateTableSql(tableName));
	}
	/**
	 * The column list follows the order of columnNames and ends with a space, so a WHERE or LIMIT
	 * suffix can follow directly.
	 */
	public static final String buildSelectSql(final String tableName)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append("_id, i_type, i_starttime, i_rectime, i_hash, b_buf");
		sb.append(" FROM " + tableName + " ");
		return sb.toString();
	}
	private static String buildCreateTableSql(final String tableName)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("create table ");
		sb.append(tableName);
		sb.append(" (");
		// Every column except _id is not null, so inserting a record whose buf is null makes
		// db.insert fail and return -1.
		sb.append("_id integer primary key autoincrement, ");
		sb.append("i_type integer not null, ");
		sb.append("i_starttime integer not null, ");
		sb.append("i_rectime integer not null, ");
		sb.append("i_hash integer not null, ");
		sb.append("b_buf blob not null");
		sb.append(");");
		return sb.toString();
	}

	public Cursor queryWithSuffix(final SQLiteDatabase db, final String suffix){
		// The suffix is appended verbatim, for example " LIMIT 1 OFFSET 3"; the returned cursor is
		// already on its first row and the caller must close it.
		Cursor cursor = db.rawQuery(buildSelectSql(tableName) + suffix, null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	public Cursor queryWhere(final SQLiteDatabase db, final String where, final String suffix) {
		// A null or empty condition drops the WHERE clause so that the SQL stays valid.
		if (where == null || where.length() == 0) return queryWithSuffix(db, suffix);
		Cursor cursor = db.rawQuery(buildSelectSql(tableName) + " WHERE " + where + " " + suffix, null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	public Cursor queryById(final SQLiteDatabase db, final long id)
	{
		Cursor cursor = db.rawQuery(buildSelectSql(tableName) + " WHERE _id=" + id + " LIMIT 1", null);
		if (cursor != null)
			cursor.moveToFirst();
		return cursor;
	}

	private static String[] columnNames = new String[6];
	/**
	 * Filled from the first cursor this instance reads, and reused for every later read.
	 */
	public int[] columnIndexes = null;
	public void cacheColumnIndexes(final Cursor cursor)
	{
		columnIndexes = new int[6];
		columnIndexes[0] = cursor.getColumnIndex(columnNames[0]);
		columnIndexes[1] = cursor.getColumnIndex(columnNames[1]);
		columnIndexes[2] = cursor.getColumnIndex(columnNames[2]);
		columnIndexes[3] = cursor.getColumnIndex(columnNames[3]);
		columnIndexes[4] = cursor.getColumnIndex(columnNames[4]);
		columnIndexes[5] = cursor.getColumnIndex(columnNames[5]);
	}
	/**
	 * Returns true whenever the cursor has rows, and reads whichever row the cursor currently sits
	 * on.
	 */
	public boolean loadRecord(final Record record, final Cursor cursor){
		if (cursor != null && cursor.getCount() > 0) {
			if (columnIndexes == null) cacheColumnIndexes(cursor);
			record.readFromCursor(cursor, columnIndexes);
			return true;
		}
		return false;
	}

	/**
	 * Matches on type, both times and hash only; buf is not compared. Returns the existing id, the
	 * new id from insertRecord (which is -1 if the insert fails), or -1 when the query gives no
	 * cursor.
	 */
	public long findOrInsertRecord(final SQLiteDatabase db, final int type, final int stime, final int rtime, final int hash, final byte[] buf){
		final String where = "i_type=" + type + " AND i_starttime=" + stime + " AND i_rectime=" + rtime + " AND i_hash=" + hash;
		Cursor cursor = queryWhere(db, where, " LIMIT 1");
		if (cursor == null) return -1;
		long id;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (columnIndexes == null) cacheColumnIndexes(cursor);
			id = cursor.getLong(columnIndexes[0]);
			cursor.close();
		} else {
			// record table does not contain it yet
			cursor.close();
			id = insertRecord(db, type, stime, rtime, buf);
		}
		return id;
	}

	/**
	 * Builds a Record so that the stored hash comes from Record.computeHash; returns the new row
	 * id, or -1 if the insert fails.
	 */
	public long insertRecord(final SQLiteDatabase db, final int type, final int stime, final int rtime, final byte[] buf)
	{
		Record record = new Record();
		record.type = type;
		record.startTime = stime;
		record.recTime = rtime;
		record.buf = buf;
		record.computeHash();

		ContentValues filedValues = new ContentValues();
		filedValues.put("i_type", record.type);
		filedValues.put("i_starttime", record.startTime);
		filedValues.put("i_rectime", record.recTime);
		filedValues.put("i_hash", record.hash);
		filedValues.put("b_buf", record.buf);

		return insertValues(db, filedValues);
	}
	public long insertValues(final SQLiteDatabase db, final ContentValues filedValues)
	{
		return db.insert(tableName, null, filedValues);
	}
	/**
	 * Writes every column of the row whose _id is record.id and stores record.hash as held,
	 * without recomputing it. It returns record.id unless update reports a negative count, so an
	 * id that matches no row still returns that id.
	 */
	public long updateRecord(final SQLiteDatabase db, final Record record)
	{
		if (null == record) return -1;
		ContentValues value = new ContentValues();
		value.put("i_type", record.type);
		value.put("i_starttime", record.startTime);
		value.put("i_rectime", record.recTime);
		value.put("i_hash", record.hash);
		value.put("b_buf", record.buf);
		int affected = db.update(tableName, value, "_id=" + record.id, null);
		if (affected < 0) return -1;
		return record.id;
	}

	public boolean deleteRecord(final SQLiteDatabase db, final long id)
	{
		// Returns true only when at least one row with that id was removed.
		int affected = db.delete(tableName, "_id=" + id, null);
		return affected > 0;
	}

	public int countRows(final SQLiteDatabase db, final String where) {
		// A null where counts every row; only _id is selected because only the row count is used.
		Cursor cursor = db.query(tableName, new String[] { "_id" }, where, null, null, null, null);
		if (cursor == null)
			return 0;
		int numrecords = cursor.getCount();
		cursor.close();
		return numrecords;
	}
	public int countAll(final SQLiteDatabase db){
		return countRows(db, null);
	}
	public boolean probeTable(final SQLiteDatabase db){
		Cursor cursor;
		// A missing table makes rawQuery throw SQLiteException, which is reported as false; on
		// success the column positions are cached for later reads.
		try { cursor = queryWithSuffix(db, " LIMIT 1"); } catch (android.database.sqlite.SQLiteException e) { return false; }
		if (cursor == null) return false;
		cacheColumnIndexes(cursor);
		cursor.close();
		return true;
	}

	/**
	 * Widens the buf of each row by length zero bytes starting at offset. For example, buf {1,2,3}
	 * with offset 1 and length 2 becomes {1,0,0,2,3}. Returns the number of rows written back, or
	 * -1 when length is not positive.
	 */
	public int insertPaddingBytes(final SQLiteDatabase db, final int offset, final int length) {
		if (length <= 0) return -1;
		int numrecords = countAll(db);

		int affected = 0;
		Record rec = new Record();
		for (int i = 0; i < numrecords; ++i) {
			// Fetches one row per step: i of 0 gives " LIMIT 1 ", and i of 2 gives " LIMIT 1
			// OFFSET 2".
			final String suffix = " LIMIT 1 " + ((i == 0) ? "" : "OFFSET " + i);
			Cursor cursor = queryWithSuffix(db, suffix);
			if (cursor == null || cursor.getCount() != 1) continue;

			loadRecord(rec, cursor);
			cursor.close();

			// Rows with a null or empty buf skip the copy, but they are still written back and
			// counted.
			if (rec.buf != null && rec.buf.length > 0) {
				byte[] xbuf = new byte[rec.buf.length + length];
				// copy former
				System.arraycopy(rec.buf, 0, xbuf, 0, offset);
				// zero-fill the inserted range
				for (int j = 0; j < length; ++j) xbuf[offset + j] = 0;
				// copy latter
				System.arraycopy(rec.buf, offset, xbuf, offset + length, rec.buf.length - offset);
				rec.buf = xbuf;
			}

			long stat = updateRecord(db, rec);
			if (stat >= 0) affected += 1;
		}
		return affected;
	}

}
