package com.x0.strai.frep;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/** Table of shortcut items: create, query, insert, update and delete */
public class ShortcutTable {
  /**
   * Shared across instances and rewritten by each constructor. Positions 1 to 7 map to the
   * Route fields in updateItem and insertItem, and to columnIndexes.
   */
  static private String[] columnNames = new String[8];
  public static final String selectSql( String tableName )
  {
    // Column order matches columnNames, so cursor positions line up with the array indexes.
    String sql = "SELECT "
      + "_id, i_index, i_type, i_flag"
      + ", i_icon, str_label, str_desc, i_hash"
      + " FROM " + tableName + " ";
    return sql;
  }
  
  // indexes of columns of interest - loaded when table is opened / queried
  String tableName = null;
  public int[] columnIndexes = null;
  
  public ShortcutTable(String tablename )
  {
    tableName = tablename; // we don't know the database here though
    columnNames[0] = "_id";
    columnNames[1] = "i_index";
    columnNames[2] = "i_type";
    columnNames[3] = "i_flag";
    columnNames[4] = "i_icon";
    columnNames[5] = "str_label";
    columnNames[6] = "str_desc";
    columnNames[7] = "i_hash";
  }
  
  /** Define the columns */
  protected static String createTableSql( final String tableName )
  {
    String sql = "create table " + tableName + " (" +
      "_id integer primary key autoincrement, " +
      "i_index" + " integer not null" + ", " +
      "i_type" + " integer not null" + ", " +
      "i_flag" + " integer not null" + ", " +
      "i_icon" + " integer not null" + ", " +
      "str_label" + " text not null" + ", " +
      "str_desc" + " text not null" + ", " +
      "i_hash" + " integer not null" + ");"
      ;
    return sql;
  }
  
  /** Insert the supplied row 
   * @return the inserted row ID, or -1 if unsuccessful */
  public long insertRow( final SQLiteDatabase db, final ContentValues cv )
  {
    return db.insert( tableName, null, cv );
  }
  /** A general-purpose query, with optional Sorting etc 
   * @param db the database 
   * @param where any additional sql for the query (optional)
   * @param suffix sort etc (optional)
   * @return a Cursor on the results or null if there's an error */
  public Cursor queryWhere( final SQLiteDatabase db, final String where,
      final String suffix )
  {
    // A null or empty where falls back to queryAll rather than emitting an empty WHERE.
    if( null==where || where.length()==0 )
    {
      return queryAll( db, suffix );
    }
    String stmt = selectSql( tableName );
    // No ordering is added here. Any ORDER BY or LIMIT must come in suffix with its own leading
    // space, e.g. " LIMIT 1".
    stmt += " WHERE " + where + " " + suffix;
    final Cursor result = db.rawQuery( stmt, null );
    // The returned cursor is already on its first row.
    if( null!=result ){ result.moveToFirst(); }
    return result;
  }
  /** Obtain all entries */
  public Cursor queryAll( SQLiteDatabase db, String suffix )
  {
    String stmt = selectSql( tableName );
    stmt += " " + suffix;
    final Cursor result = db.rawQuery( stmt, null );
    if( null!=result ){ result.moveToFirst(); }
    return result;
  }
  /** Pre-fetch column indexes (highly recommended) */
  public void cacheColumns( Cursor cursor )
  {
    columnIndexes = new int[8];
    columnIndexes[0] = cursor.getColumnIndex( columnNames[0]/*ID*/ );
    columnIndexes[1] = cursor.getColumnIndex( columnNames[1] );
    columnIndexes[2] = cursor.getColumnIndex( columnNames[2] );
    columnIndexes[3] = cursor.getColumnIndex( columnNames[3] );
    columnIndexes[4] = cursor.getColumnIndex( columnNames[4] );
    columnIndexes[5] = cursor.getColumnIndex( columnNames[5] );
    columnIndexes[6] = cursor.getColumnIndex( columnNames[6] );
    columnIndexes[7] = cursor.getColumnIndex( columnNames[7] );
  }
  /** Create the table in the database */
  protected void createTable( final SQLiteDatabase db )
  {
    db.execSQL( createTableSql(tableName) );
  }
  /** Request to delete the item by ID 
   * @return true on success */
  public boolean deleteById( final SQLiteDatabase db, final long memberId )
  {
    // _id is the primary key, so at most one row is removed; returns false when no row has that
    // ID.
    String where = "_id=" + memberId;
    return db.delete( tableName, where, null /*whereArgs*/ ) > 0;
  }
  /** Request to update the record corresponding to the <pre>edit</pre> instance
   * @param db the database
   * @param edit the update, with the row ID of the entry to be updated
   * @return true on success */
  public boolean updateItem( final SQLiteDatabase db, final Route edit )
  {
    if( null==edit ){ return false; }
    final ContentValues cv = new ContentValues();
    // put everything in ContentValues
    edit.computeId();
    cv.put( columnNames[1], edit.firstLength );
    cv.put( columnNames[2], edit.totalLength );
    cv.put( columnNames[3], edit.flags );
    cv.put( columnNames[4], edit.mode );
    cv.put( columnNames[5], edit.title );
    cv.put( columnNames[6], edit.text );
    cv.put( columnNames[7], edit.id ); // the hashcode
    // The ID criterion
    final String where = "_id=" + edit.routeKey;
    return db.update( tableName, cv, where, null ) > 0;
  }
  /** Read item from its cursor index.
   * @return true on success */
  public boolean readInto( Route dstInst, Cursor cursor )
  {
    if( null==cursor || cursor.getCount() <= 0 ){ return false; }
    // Indexes cached from the first cursor are reused, so later cursors must share its column
    // layout.
    if( null==columnIndexes ){ cacheColumns(cursor); }
    dstInst.readFromCursor( cursor, columnIndexes );
    return true;
  }
  /** Insert the supplied item
   * @param item the item
   * @return the inserted row ID, or -1 if unsuccessful */
  public long insertItem( final SQLiteDatabase db, Route item )
  {
    if( null==item ){ return -1; }
    final ContentValues cv = new ContentValues();
    // Same field-to-column mapping as updateItem; _id is left out so SQLite assigns it.
    item.computeId();
    cv.put( columnNames[1], item.firstLength );
    cv.put( columnNames[2], item.totalLength );
    cv.put( columnNames[3], item.flags );
    cv.put( columnNames[4], item.mode );
    cv.put( columnNames[5], item.title );
    cv.put( columnNames[6], item.text );
    cv.put( columnNames[7], item.id ); // hashcode
    return insertRow( db, cv );
  }
  /** Retrieve the "ID" value if it's already inserted, else -1 */
  public long findId( final SQLiteDatabase db, final Route item )
  {
    long result = -1;
    if( null==item ){ return result; }
    
    item.computeId();
    // Matches every stored column except _id and i_index. Numbers are concatenated directly. The
    // two strings go through sqlEscapeString, which quotes them and doubles inner single quotes,
    // so it's becomes 'it''s'.
    final Cursor cursor = queryWhere( db,
        columnNames[2]/*i_type*/ + "=" + item.totalLength
        + " AND " + columnNames[3]/*i_flag*/ + "=" + item.flags
        + " AND " + columnNames[4]/*i_icon*/ + "=" + item.mode
        + " AND " + columnNames[7]/*i_hash*/ + "=" + item.id
        + " AND " + columnNames[5]/*str_label*/ + "="
            + DatabaseUtils.sqlEscapeString( item.title )
        + " AND " + columnNames[6]/*str_desc*/ + "="
            + DatabaseUtils.sqlEscapeString( item.text )
        , " LIMIT 1"/*suffix*/
        );
    if( null==cursor ){ return result; }
    // No match leaves result at -1. With LIMIT 1 only the first matching row's _id is returned.
    if( cursor.getCount() > 0 )
    {
      cursor.moveToFirst();
      if( null==columnIndexes ){ cacheColumns(cursor); }
      result = cursor.getLong( columnIndexes[0] );
    }
    cursor.close();
    return result;
  } // end findId()
  
  /** Return true if a connection to this table may be established */
  public boolean probeTable( final SQLiteDatabase db )
  {
    // One-row probe that also refreshes columnIndexes.
    Cursor cursor = null;
    try { cursor = queryAll( db, " LIMIT 1" ); }
    catch( android.database.sqlite.SQLiteException e ){ return false; }
    if( null==cursor ){ return false; }
    else
    {
      cacheColumns( cursor );
      cursor.close();
      return true;
    }
  }
} // end class ShortcutTable
