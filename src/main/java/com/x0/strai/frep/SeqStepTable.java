package com.x0.strai.frep;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Table of the steps of sequences */
public class SeqStepTable {
  /**
   * Shared by every instance, and each constructor call rewrites the same eight names.
   * insertSteps, the sort clauses and cacheColumns all index into it, so its order must match
   * selectFullSql.
   */
  static private String[] columnNames = new String[8];
  /** Select the basic columns; <pre>where</pre> is inserted before FROM */
  public static final String selectSql( String tableName, String where )
  {
    // Only the six basic columns. The caller's where text lands between i_num and FROM, so any
    // extra select terms must start with a comma.
    String sql = "SELECT "
      + "_id, seqid, id_mem" + ", i_type, i_flag, i_num"
      + where
      + " FROM " + tableName + " ";
    return sql;
  }
  
  // indexes of columns of interest - loaded when table is opened / queried
  String tableName = null;
  public int[] columnIndexes = null;
  
  public SeqStepTable( final String tablename )
  {
    tableName = tablename; // we don't know the database here though
    columnNames[0] = "_id";
    columnNames[1] = "seqid";
    columnNames[2] = "id_mem";
    columnNames[3] = "i_type";
    columnNames[4] = "i_flag";
    columnNames[5] = "i_num";
    columnNames[6] = "i_success";
    columnNames[7] = "i_fail";
  }
  
  /** Define the columns */
  protected static String createTableSql( final String tableName )
  {
    // Six-column layout without i_success and i_fail; createTable uses createFullTableSql instead.
    String sql = "create table " + tableName + " (" +
      "_id integer primary key autoincrement, " +
      "seqid" + " integer not null" + ", " +
      "id_mem" + " integer not null" + ", " +
      "i_type" + " integer not null" + ", " +
      "i_flag" + " integer not null" + ", " +
      "i_num" + " integer not null" + ");"
      ;
    return sql;
  }
  
  /** Define the columns, including the success and fail counts */  
  protected static String createFullTableSql( final String tableName )
  {
    String sql = "create table " + tableName + " (" +
      "_id integer primary key autoincrement, " +
      "seqid" + " integer not null" + ", " +
      "id_mem" + " integer not null" + ", " +
      "i_type" + " integer not null" + ", " +
      "i_flag" + " integer not null" + ", " +
      "i_num" + " integer not null" + ", " +
      "i_success" + " integer not null" + ", " +
      "i_fail" + " integer not null" + ");"
      ;
    return sql;
  }
  
  /** Convenience for selecting all columns */
  public static final String selectFullSql( String tableName )
  {
    // Same column order as columnNames, so cursor column positions line up with the array indexes.
    String sql = "SELECT "
      + "_id, seqid, id_mem" + ", i_type, i_flag, i_num"
      + ", i_success, i_fail"
      + " FROM " + tableName + " ";
    return sql;
  }
  
  /** A request to store all the elements from <pre>data</pre> 
   * @return the number of elements successfully stored, or -1 if there are none */
  public int insertSteps( final SQLiteDatabase db, ItemList data )
  {
    // Null or empty input returns -1, which callers can tell apart from 0, when every insert
    // failed or every step was skipped.
    if( null==data || data.size()<1 ){ return -1; }
    int nsuccess = 0;
    // One ContentValues is reused for all rows. seqid is set once, and the other keys are
    // overwritten on each pass.
    ContentValues cv = new ContentValues();
    cv.put( columnNames[1], data.listId );
    int si = 0;
    for( si=0; si<data.size(); ++si )
    {
      final Route step = data.get(si);
      // Steps reporting complete are not stored and don't count toward the result.
      if( step.isComplete() ){ continue; }
      cv.put( columnNames[2], step.routeKey );
      cv.put( columnNames[3], step.pendingIndex );
      cv.put( columnNames[4], step.state );
      cv.put( columnNames[5], step.index );
      cv.put( columnNames[6], step.startCode );
      cv.put( columnNames[7], step.endCode );
      long result = insertRow( db, cv );
      // db.insert yields -1 on failure, so only positive row IDs count as stored.
      if( result > 0 ){ ++nsuccess; }
    } // end for( all steps )
    return nsuccess;
  }
  
  /** Delete the rows matching <pre>where</pre>
   * @return the number of rows affected */
  public int deleteWhere( final SQLiteDatabase db, final String where )
  {
    return db.delete( tableName, where, null /*whereArgs*/ );
  }
  /** Insert the supplied row 
   * @return the inserted row ID, or -1 if unsuccessful */
  public long insertRow( final SQLiteDatabase db, final ContentValues cv )
  {
    return db.insert( tableName, null, cv );
  }
  /** A general-purpose query, with std suffix options
   * @param db the database 
   * @param where any additional sql for the query (optional)
   * @param suffix sql appended to the query
   * @param sort whether to order by sequence and step number
   * @return a Cursor on the results or null if there's an error */
  public Cursor queryWhere( final SQLiteDatabase db, final String where,
      final String suffix, final boolean sort )
  {
    // A null or empty where falls back to queryAll, avoiding a bare WHERE with no condition.
    if( null==where || where.length()==0 )
    {
      return queryAll( db, suffix, sort );
    }
    String stmt = selectFullSql( tableName );
    // When sorted, rows come ordered by seqid, then i_num within each sequence. suffix is appended
    // verbatim after this, e.g. " LIMIT 1".
    stmt += " WHERE " + where + " " + (sort?
        ("ORDER BY "+columnNames[1]+" ASC, "+columnNames[5]+" ASC ")
        : "") + suffix;
    final Cursor result = db.rawQuery( stmt, null );
    // The cursor is returned already positioned on its first row.
    if( null!=result ){ result.moveToFirst(); }
    return result;
  }
  /** Obtain all entries */
  public Cursor queryAll( SQLiteDatabase db, String suffix, boolean sortOrdByTime )
  {
    String stmt = selectFullSql( tableName );
    stmt += " " + (sortOrdByTime?
        ("ORDER BY "+columnNames[1]+" ASC, "+columnNames[5]+" ASC ")
        : "") + suffix;
    final Cursor result = db.rawQuery( stmt, null );
    if( null!=result ){ result.moveToFirst(); }
    return result;
  }
  /** Pre-fetch column indexes (highly recommended) */
  public void cacheColumns( Cursor cursor )
  {
    // getColumnIndex gives -1 for a column absent from the cursor, e.g. i_success when the query
    // used selectSql.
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
    db.execSQL( createFullTableSql(tableName) );
  }
  /** Read the cursor into <pre>dstInst</pre>.
   * @return true on success */
  public boolean readInto( ItemList dstInst, Cursor cursor )
  {
    if( null==cursor || cursor.getCount() <= 0 ){ return false; }
    // Indexes cached once are reused for every later cursor, so all cursors passed here must share
    // the first one's column layout.
    if( null==columnIndexes ){ cacheColumns(cursor); }
    dstInst.loadFromCursor(cursor,columnIndexes);
    return true;
  }
  /** Obtain the number of rows matching <pre>where</pre> */
  public int countWhere( final SQLiteDatabase db, String where )
  {
    String[] columns = { "_id" };
    String orderBy = null; // we don't need to sort
    String[] args = null;
    // Only _id is fetched since just the row count is needed; a null where counts every row. The
    // cursor is closed before returning.
    final Cursor cursor = db.query( tableName, columns, where, args, null, null, orderBy );
    if( null==cursor ){ return 0; }
    int result = cursor.getCount();
    cursor.close();
    return result;
  }
  /** Return true if a connection to this table may be established */
  public boolean probeTable( final SQLiteDatabase db )
  {
    // LIMIT 1 keeps the probe to a single row; as a side effect it refreshes columnIndexes from
    // the full column set.
    Cursor cursor = null;
    try { cursor = queryAll( db, " LIMIT 1", false ); }
    catch( android.database.sqlite.SQLiteException e ){ return false; }
    if( null==cursor ){ return false; }
    else
    {
      cacheColumns( cursor );
      cursor.close();
      return true;
    }
  }
} // end class SeqStepTable
