package com.x0.strai.frep;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/** Table of sequence items with their counters */
public class SeqCountTable {
  /**
   * Ten names shared by all instances and rewritten by each constructor. Indexes 1 to 9 must stay
   * in step with insertAll, the sort clauses and cacheColumns.
   */
  static private String[] columnNames = new String[10];
  /** Select the basic columns; <pre>where</pre> is inserted before FROM */
  public static final String selectSql( String tableName, String where )
  {
    // Lists only the five columns the temporary table has. where is spliced in before FROM, so
    // extra select terms need a leading comma.
    String sql = "SELECT "
      + "_id, seqid, i_type, i_num" + ", id_mem"
      + where
      + " FROM " + tableName + " ";
    return sql;
  }
  
  // indexes of columns of interest - loaded when table is opened / queried
  String tableName = null;
  public int[] columnIndexes = null;
  
  /** Constructor pre-configures table info */
  public SeqCountTable( final String tablename )
  {
    tableName = tablename; // we don't know the database here though
    columnNames[0] = "_id";
    columnNames[1] = "seqid";
    columnNames[2] = "i_type";
    columnNames[3] = "i_num";
    columnNames[4] = "id_mem";
    columnNames[5] = "str_label";
    columnNames[6] = "i_count";
    columnNames[7] = "i_success";
    columnNames[8] = "i_fail";
    columnNames[9] = "i_flag";
  }
  
  /** A temporary table: the term "create" is changed to "create temporary" */
  protected static String createTempTableSql( final String tableName )
  {
    // Holds only the five basic columns. SQLite drops a temporary table when the connection that
    // created it closes.
    String sql = "create temporary table " + tableName + " ("
      + "_id integer primary key autoincrement, " +
      "seqid" + " integer not null" + ", " +
      "i_type" + " integer not null" + ", " +
      "i_num" + " integer not null" + ", " +
      "id_mem" + " integer not null" +
      ");"/*stmt*/ ;
    return sql;
  }
  
  /** Define the columns */
  protected static String createFullTableSql( final String tableName )
  {
    // Column order here, in selectFullSql and in columnNames agrees, so columnIndexes[i] refers to
    // columnNames[i].
    String sql = "create table " + tableName + " ("
      + "_id integer primary key autoincrement, " +
      "seqid" + " integer not null" + ", " +
      "i_type" + " integer not null" + ", " +
      "i_num" + " integer not null" + ", " +
      "id_mem" + " integer not null" + ", " +
      "str_label" + " text not null" + ", " +
      "i_count" + " integer not null" + ", " +
      "i_success" + " integer not null" + ", " +
      "i_fail" + " integer not null" + ", " +
      "i_flag" + " integer not null" +
      ");"/*stmt*/ ;
    return sql;
  }
  
  /** Convenience for selecting all columns such as for repopulating elements */
  public static final String selectFullSql( String tableName )
  {
    String sql = "SELECT "
      + "_id, seqid, i_type, i_num" + ", id_mem, str_label, i_count"
      + ", i_success, i_fail, i_flag"
      + " FROM " + tableName + " ";
    return sql;
  }
  
  /** A request to store all the elements from <pre>majorList</pre>
   * @return the number of elements successfully stored, or -1 if there are none */
  public int insertAll( final SQLiteDatabase db, ElementList majorList )
  {
    // Returns -1 for null or empty input, distinct from 0 when every insert failed.
    if( null==majorList || majorList.size()<1 ){ return -1; }
    int nsuccess = 0;
    // Reused across rows: seqid is put once, and keys 2 to 9 are overwritten for each element. If
    // any were skipped inside the loop, the previous element's value would be stored.
    ContentValues cv = new ContentValues();
    cv.put( columnNames[1], majorList.listId );
    int si = 0;
    for( si=0; si<majorList.size(); ++si )
    {
      final SequenceEvent item = majorList.elementAt(si);
      cv.put( columnNames[2], item.type );
      cv.put( columnNames[3], item.number );
      cv.put( columnNames[4], item.linkId );
      cv.put( columnNames[5], item.text );
      cv.put( columnNames[6], item.variant );
      cv.put( columnNames[7], item.offset );
      cv.put( columnNames[8], item.state );
      cv.put( columnNames[9], item.flags );
      long result = insertRow( db, cv );
      // Failed inserts return -1 and are not counted.
      if( result > 0 ){ ++nsuccess; }
    } // end for( all items )
    return nsuccess;
  }
  /** Delete the rows matching <pre>where</pre>
   * @return the number of rows affected */
  public int deleteWhere( final SQLiteDatabase db, String where )
  {
    return db.delete( tableName, where, null /*whereArgs*/ );
  }
  /** Insert the supplied row 
   * @return the inserted row ID, or -1 if unsuccessful */
  public long insertRow( final SQLiteDatabase db, ContentValues cv )
  {
    return db.insert( tableName, null, cv );
  }
  /** A general-purpose query, with optional Sorting etc
   * @param db the database 
   * @param where any additional sql for the query (optional)
   * @param suffix sql appended to the query
   * @param sort whether to order by sequence and item number
   * @return a Cursor on the results or null if there's an error */
  public Cursor queryWhere( final SQLiteDatabase db, String where,
      final String suffix, final boolean sort )
  {
    // A null or empty where falls back to queryAll.
    if( null==where || where.length()==0 )
    {
      return queryAll( db, suffix, sort );
    }
    String stmt = selectFullSql( tableName );
    // Sorting orders by seqid, then i_num; suffix follows verbatim.
    stmt += " WHERE " + where + " " + (sort?
        ("ORDER BY "+columnNames[1]+" ASC, "+columnNames[3]+" ASC ")
        :"")+ suffix;
    final Cursor result = db.rawQuery( stmt, null );
    // The cursor is left on its first row.
    if( null!=result ){ result.moveToFirst(); }
    return result;
  }
  /** Obtain all entries suffixed with <pre>suffix</pre> */
  public Cursor queryAll( SQLiteDatabase db, String suffix, boolean sortOrdByTime )
  {
    String stmt = selectFullSql( tableName );
    stmt += " " + (sortOrdByTime?
        ("ORDER BY "+columnNames[1]+" ASC, "+columnNames[3]+" ASC ")
        : "") + suffix;
    final Cursor result = db.rawQuery( stmt, null );
    if( null!=result ){ result.moveToFirst(); }
    return result;
  }
  
  /** Pre-fetch column indexes (highly recommended) */
  public void cacheColumns( Cursor cursor )
  {
    // getColumnIndex gives -1 for any column the cursor lacks, e.g. str_label on a cursor from
    // selectSql.
    columnIndexes = new int[10];
    columnIndexes[0] = cursor.getColumnIndex( columnNames[0]/*ID*/ );
    columnIndexes[1] = cursor.getColumnIndex( columnNames[1] );
    columnIndexes[2] = cursor.getColumnIndex( columnNames[2] );
    columnIndexes[3] = cursor.getColumnIndex( columnNames[3] );
    columnIndexes[4] = cursor.getColumnIndex( columnNames[4] );
    columnIndexes[5] = cursor.getColumnIndex( columnNames[5] );
    columnIndexes[6] = cursor.getColumnIndex( columnNames[6] );
    columnIndexes[7] = cursor.getColumnIndex( columnNames[7] );
    columnIndexes[8] = cursor.getColumnIndex( columnNames[8] );
    columnIndexes[9] = cursor.getColumnIndex( columnNames[9] );
  }
  /** Create the table in the database */
  protected void createTable( final SQLiteDatabase db )
  {
    db.execSQL( createFullTableSql(tableName) );
  }
  
  /** Fill the supplied elementList with items in the cursor
   * @param dstElements - the target
   * @param cursor - the source item
   * @return True on success */
  public boolean readInto( ElementList dstElements, final Cursor cursor )
  {
    if( null==cursor || cursor.getCount() <= 0 ){ return false; }
    // Indexes cached from the first cursor are reused for later ones, so their column layout must
    // match.
    if( null==columnIndexes ){ cacheColumns(cursor); }
    dstElements.loadFrom(cursor,columnIndexes);
    return true;
  }
  
  /** Obtain the number of rows matching <pre>where</pre> */
  public int countWhere( final SQLiteDatabase db, String where )
  {
    String[] columns = { "_id" };
    String orderBy = null; // we don't need to sort
    String[] args = null;
    // Fetches only _id for counting; a null where counts all rows. The cursor is closed before
    // returning.
    final Cursor cursor = db.query( tableName, columns, where, args, null, null, orderBy );
    if( null==cursor ){ return 0; }
    int result = cursor.getCount();
    cursor.close();
    return result;
  }
  
  /** Return true if a connection to this table may be established */
  public boolean probeTable( final SQLiteDatabase db )
  {
    // One-row probe that also refreshes columnIndexes.
    Cursor cursor = null;
    try { cursor = queryAll( db, " LIMIT 1", false ); }
    catch( SQLiteException e ){ return false; }
    if( null==cursor ){ return false; }
    else
    {
      cacheColumns( cursor );
      cursor.close();
      return true;
    }
  }
  
} // end class SeqCountTable
