/*
 * Stores image records in one SQLite table, each row holding a type, flag bits, a hash, a
 * rectangle, a semicolon-separated meta string and a blob. Entry is the in-memory form of a row:
 * readFrom and tryReadFrom fill it from a cursor whose column positions come from bindColumns, and
 * encodeMeta and parseMeta move its file name, base reference, rotation, downscale factor and
 * extra text to and from the s_name column. When saving, the store decides per buffer whether the
 * bytes go straight into the blob, into a downscaled PNG made by Scaler, or into a frep<id>.png
 * file next to the database; a file needs the row inserted first so its id can name the file. load
 * reverses this by trying the file first and then the blob. columnIndexes must be bound through
 * initColumns or bindColumns before entries are read; findId and loadById bind it on demand.
 */
package com.x0.strai.frep;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Owns the table name and the bound column positions. Every query and write here builds its SQL
 * from tableName and the static columnNames table.
 */
public class ImageStore
{
	/**
	 * One table row in memory. The public geometry and type fields map directly to columns, while
	 * name, base reference, rotation, scale and extra are packed into the s_name column by
	 * encodeMeta and unpacked by parseMeta.
	 */
	public static class Entry
	{
		public long id = -1;

		// lowest 2 bits hold the object mode
		public int type = 0;
		public int flags = 0;
		public int hash = 0;

		public int left;
		public int top;
		public int width;
		public int height;

		// image data
		byte[] buf;
		/**
		 * Downscale factor of the stored image. clearBuffers sets it to 1, compressTo multiplies
		 * it, and encodeMeta writes it as bscale: only when it is above 1.
		 */
		private int scale;
		// true when only the metadata has been loaded
		private boolean dirty;

		//***** meta parsed from s_name column *****
		// external image file name
		private String name;
		// base image file name
		private String baseFile;
		/**
		 * Row id of a base image. It is only meaningful when above 0, and setBaseId and
		 * setBaseFile each clear the other reference so that at most one of the two is set.
		 */
		private long baseId;
		/**
		 * Rotation applied to the base image. encodeMeta writes it whenever it is 0 or more, so
		 * after reset it is written as baserot:0.
		 */
		private int baseRot;

		/**
		 * Holds the single meta part that parseMeta did not recognise as a name or a keyed item.
		 * When there are several such parts, the last one wins.
		 */
		private String extra;
		/**
		 * Downscaled PNG produced by compressTo. It is kept separate from buf, so the full-size
		 * data stays available for writing to a file.
		 */
		private byte[] scaledBuf;

		public Entry()
		{
			reset();
		}

		/**
		 * Builds a new unsaved entry (id -1) the same way ImageStore.insert fills one. Because
		 * setBaseFile runs after setBaseId and clears it, passing both a positive baseId and a
		 * non-empty baseFileName keeps only the file name.
		 */
		public Entry(	int type, int flags,
		                int hash, 
		                int left,int top,
		                int width,int height,
		                String metaDataString,
		                byte[] buf,
		                long baseId,
		                String baseFileName,
		                int baseRot,
		                int scale)
		{
			reset();
			this.type = type;
			this.flags = flags;
			this.hash = hash;
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
			setExtra(metaDataString);
			if (baseId>0)
				setBaseId(baseId);
			if (baseFileName!=null && baseFileName.length()>0)
				setBaseFile(baseFileName);
			// The rotation is kept only when a base reference exists. Otherwise it stays at the 0
			// set by reset.
			if (baseRot>=0 && hasBase())
				setBaseRot(baseRot);
			setBuffer(buf, scale);
		}

		// if keepData == false, then only 
		// metadata will be copied from the other object
		public Entry(Entry other, boolean keepData)
		{
			// The metadata is copied field by field. Buffers are copied with Arrays.copyOf only
			// when keepData is true and other.buf is not null, and only then is dirty cleared, so
			// a metadata-only copy reports isDirty() true.
			reset();
			id = other.id;
			type = other.type;
			flags = other.flags;
			hash = other.hash;
			left = other.left;
			top = other.top;
			width = other.width;
			height = other.height;
			name = other.name;
			baseFile = other.baseFile;
			baseId = other.baseId;
			baseRot = other.baseRot;
			extra = other.extra;
			dirty = true;
			if (keepData && other.buf!=null)
			{
				buf = Arrays.copyOf(other.buf, other.buf.length);
				if (other.scaledBuf!=null)
					scaledBuf = Arrays.copyOf(other.scaledBuf, other.scaledBuf.length);
				scale = other.scale;
				dirty = false;
			}
		}

		/**
		 * Rebuilds the meta fields from an s_name value by first clearing them and then
		 * classifying each ';'-separated part by prefix. scale is only overwritten when a bscale:
		 * part parses, so its previous value is kept otherwise. A number that fails to parse
		 * leaves that field at its cleared default.
		 */
		private void parseMeta(String metaStr)
		{
			extra = null;
			baseFile = null;
			name = null;
			baseRot = 0;
			baseId = -1;
			if (metaStr==null || metaStr.length()<=0)
				return;
			// String.split drops trailing empty strings, so the trailing ';' that encodeMeta
			// always leaves does not produce an extra part. Example: "frep12.png;baserot:0;"
			// splits into "frep12.png" and "baserot:0".
			String[] parts = metaStr.split(ITEMS_DELIMITER);
			if (parts==null)
				return;
			for (String part : parts)
			{
				if (part==null || part.length()<=0)
					continue;
				// A part counts as the external file name when it starts with "frep" and contains
				// ".png", which matches what fileNameFor produces. Such a part is therefore never
				// taken as extra text.
				if (part.startsWith("frep") && part.contains(".png"))
				{
					name = part.trim();
					continue;
				}
				else if (part.startsWith(BASE_FILE))
				{
					baseFile = part.substring(BASE_FILE.length()).trim();
					continue;
				}
				else if (part.startsWith(BASE_ID))
				{
					try
					{
						baseId = Long.valueOf(part.substring(BASE_ID.length()).trim());
					}
					catch (NumberFormatException e)
					{
					}
					continue;
				}
				else if (part.startsWith(BASE_ROT))
				{
					try
					{
						baseRot = Integer.valueOf(part.substring(BASE_ROT.length()).trim());
					}
					catch (NumberFormatException e)
					{
					}
					continue;
				}
				else if (part.startsWith(IMG_COMPRESSION))
				{
					try
					{
						scale = Integer.valueOf(part.substring(IMG_COMPRESSION.length()).trim());
					}
					catch (NumberFormatException e)
					{
					}
					continue;
				}
				// Any part that matched no rule becomes extra. Extra text that itself contains ';'
				// therefore comes back split, and only its last piece is kept.
				extra = part.trim();
			}
		}

		/**
		 * Returns the name as is when it already contains a path separator, or places it in the
		 * database's directory otherwise. The result is null when no name is set.
		 */
		public String getFilePath(SQLiteDatabase db)
		{
			return resolvePath(db, name);
		}

		/**
		 * Besides dropping both buffers, this clears COMPRESSED_BIT and resets scale to 1, so
		 * needsScaling() returns false afterwards.
		 */
		void clearBuffers()
		{
			buf = null;
			scaledBuf = null;
			scale = 1;
			flags&=~(ImageStore.Flags.COMPRESSED_BIT);
		}

		/**
		 * Picks the numeric base reference and clears baseFile, so hasBase() then depends only on
		 * id being above 0.
		 */
		public void setBaseId(long id)
		{
			baseId = id;
			baseFile = null;
		}

		public void setName(String fileName)
		{
			this.name = fileName;
		}

		/**
		 * Sets COMPRESSED_BIT when scale is above 1 but never clears it. A bit already set stays
		 * set even when the scale passed in is 1.
		 */
		void setBuffer(byte[] b, int scale)
		{
			this.scale = scale;
			buf = b;
			if (scale>1)
				flags|=ImageStore.Flags.COMPRESSED_BIT;
		}

		/**
		 * Fills scaledBuf and multiplies scale when Scaler can bring buf under sizeLimit, leaving
		 * buf itself untouched. It returns false for a null buf, for a buf already smaller than
		 * the limit, or when the decode or every scale step fails. Callers set COMPRESSED_BIT
		 * themselves.
		 */
		boolean compressTo(int sizeLimit)
		{
			if (buf==null || buf.length<sizeLimit)
				return false;
			Scaler scaler = new Scaler(buf, scale, false);
			if (!scaler.downscaleTo(sizeLimit, null))
				return false;
			scaledBuf = scaler.data;
			scale = scaler.scale;
			return true;
		}

		/**
		 * Reads a full row, blob included, from the cursor's current position. The cursor must
		 * come from a query that selects b_buf (queryRow or queryWithSuffix); the position must
		 * already be set, which the query helpers do with moveToFirst. reset runs first, so any
		 * meta item missing from the row falls back to its default.
		 */
		public boolean readFrom(Cursor cursor, int[] columnIndexes)
		{
			if (cursor==null || cursor.getCount()<=0)
				return false;

			reset();

			id = cursor.getLong(columnIndexes[ImageStore.col.ID]);

			type = cursor.getInt(columnIndexes[ImageStore.col.TYPE]);
			flags = cursor.getInt(columnIndexes[ImageStore.col.FLAGS]);
			hash = cursor.getInt(columnIndexes[ImageStore.col.HASH]);

			left = cursor.getInt(columnIndexes[ImageStore.col.LEFT]);
			top = cursor.getInt(columnIndexes[ImageStore.col.TOP]);
			width = cursor.getInt(columnIndexes[ImageStore.col.WIDTH]);
			height = cursor.getInt(columnIndexes[ImageStore.col.HEIGHT]);

			// parseMeta runs before the blob is read, and a bscale: item in the meta restores the
			// stored downscale factor.
			parseMeta(cursor.getString(columnIndexes[ImageStore.col.STR]));

			buf = cursor.getBlob(columnIndexes[ImageStore.col.BLOB]);

			dirty = false;

			return true;
		}

		public String getBaseFilePath(SQLiteDatabase db)
		{
			return resolvePath(db, baseFile);
		}

		public void setBaseRot(int rotDeg)
		{
			baseRot = rotDeg;
		}

		public void setBaseFile(String fileName)
		{
			baseFile = fileName;
			baseId = -1;
		}

		/**
		 * Compares the first four bytes of buf with PNG_SIGNATURE. It returns false when buf is
		 * null or shorter than the signature, as with the meta-string bytes stored for file-backed
		 * rows.
		 */
		boolean hasPngSignature()
		{
			if (buf!=null && (buf.length>=PNG_SIGNATURE.length)
			    &&
			  buf[0] == PNG_SIGNATURE[0]
			  &&
			  buf[1] == PNG_SIGNATURE[1]
			  &&
			  buf[2] == PNG_SIGNATURE[2]
			  &&
			  buf[3] == PNG_SIGNATURE[3])
				return true;
			return false;
		}

		/**
		 * Same as readFrom but without touching the blob column, so it works with the buffer-less
		 * cursors from getRow and queryWhere. It marks the entry dirty because no image data was
		 * loaded.
		 */
		public boolean tryReadFrom(Cursor cursor, int[] columnIndexes)
		{
			if (cursor==null || cursor.getCount()<=0)
				return false;

			reset();

			id = cursor.getLong(columnIndexes[ImageStore.col.ID]);

			type = cursor.getInt(columnIndexes[ImageStore.col.TYPE]);
			flags = cursor.getInt(columnIndexes[ImageStore.col.FLAGS]);
			hash = cursor.getInt(columnIndexes[ImageStore.col.HASH]);

			left = cursor.getInt(columnIndexes[ImageStore.col.LEFT]);
			top = cursor.getInt(columnIndexes[ImageStore.col.TOP]);
			width = cursor.getInt(columnIndexes[ImageStore.col.WIDTH]);
			height = cursor.getInt(columnIndexes[ImageStore.col.HEIGHT]);

			parseMeta(cursor.getString(columnIndexes[ImageStore.col.STR]));

			dirty = true;

			return true;
		}

		/**
		 * Returns the entry to the unsaved state: id -1, an empty rectangle, no meta and no
		 * buffers. Both read methods and both constructors call it first so that no values from an
		 * earlier row survive.
		 */
		public void reset()
		{
			id = -1;
			height = 0;
			width = 0;
			left = top = 0;
			hash = 0;
			flags = 0;
			type = 0;
			dirty = false;
			extra = null;
			baseFile = null;
			name = null;
			baseId = -1;
			baseRot = 0;
			clearBuffers();
		}

		public void setExtra(String str)
		{
			extra = str;
		}

		/**
		 * The mode lives in the two lowest bits of type, giving values 0 to 3. For example, type 6
		 * (binary 110) yields mode 2.
		 */
		public int getMode()
		{
			return type & 3;
		}

		public boolean isFlagSet()
		{
			return (flags & ImageStore.Flags.USER_BIT)!=0;
		}

		/**
		 * True only when the entry both carries COMPRESSED_BIT and has a factor above 1. save uses
		 * this to store such entries as they are, without deciding again on file or downscale.
		 */
		boolean needsScaling()
		{
			if ((flags & ImageStore.Flags.COMPRESSED_BIT)!=0 && scale>1)
				return true;
			return false;
		}

		int getScale()
		{
			return scale;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * A base exists when either a base file name is set or the base id is positive. A baseId
		 * of 0 or -1 counts as no base.
		 */
		public boolean hasBase()
		{
			if (baseFile!=null || baseId>0)
				return true;
			return false;
		}

		public String getBaseFile()
		{
			return baseFile;
		}

		public long getBaseId()
		{
			return baseId;
		}

		public int getBaseRot()
		{
			return baseRot;
		}

		/**
		 * Concatenates the set items in a fixed order: name, basefile:, baseid:, baserot:,
		 * bscale:, then extra. Each is followed by ';', so parseMeta can read the result back.
		 * Example: name frep12.png, baseRot 0, scale 1 and no extra gives "frep12.png;baserot:0;".
		 */
		public String encodeMeta()
		{
			String meta = "";
			if (name!=null)
				meta+=name+ITEMS_DELIMITER;
			if (baseFile!=null)
				meta+=BASE_FILE+baseFile+ITEMS_DELIMITER;
			if (baseId>0)
				meta+=BASE_ID+baseId+ITEMS_DELIMITER;
			if (baseRot>=0)
				meta+=BASE_ROT+baseRot+ITEMS_DELIMITER;
			if (scale>1)
				meta+=IMG_COMPRESSION+scale+ITEMS_DELIMITER;
			if (extra!=null)
				meta+=extra+ITEMS_DELIMITER;
			// trim only strips whitespace, so the trailing ';' remains. An entry with nothing set
			// but a negative baseRot encodes to an empty string.
			return meta.trim();
		}

		public boolean isDirty()
		{
			return dirty;
		}

		/**
		 * Converts the origin-plus-size form to Rect's edges. Example: left 10, top 5, width 30,
		 * height 20 gives the Rect (10, 5, 40, 25).
		 */
		public Rect getRect()
		{
			return new Rect(left, top, left+width, top+height);
		}

		public boolean hasSize()
		{
			if (width<=0 || height<=0)
				return false;
			return true;
		}

		/**
		 * A stored hash of 0 is treated as not yet computed. The computeHash call also caches its
		 * result in hash.
		 */
		public int getHashOrCompute()
		{
			if (hash==0)
				return computeHash();
			return hash;
		}

		/**
		 * Entries with an external file name hash their encoded meta string, because their pixels
		 * live in the file; other entries hash buf. When both name and buf are null, the current
		 * hash is returned unchanged.
		 */
		public int computeHash()
		{
			HashBuilder h;
			if (getName()!=null)
			{
				h = new HashBuilder().appendObject(encodeMeta());
				hash = h.getHash();
			}
			else if (buf!=null)
			{
				h = new HashBuilder().appendByteArray(buf);
				hash = h.getHash();
			}
			return hash;
		}

		/**
		 * Same as computeHash, except that unnamed entries hash scaledBuf, the bytes save writes
		 * to the blob when downscaling. The else branch is entered on buf being non-null, not
		 * scaledBuf.
		 */
		int computeScaledHash()
		{
			HashBuilder h;
			if (getName()!=null)
			{
				h = new HashBuilder().appendObject(encodeMeta());
				hash = h.getHash();
			}
			else if (buf!=null)
			{
				h = new HashBuilder().appendByteArray(scaledBuf);
				hash = h.getHash();
			}
			return hash;
		}
		
		private static final byte[] PNG_SIGNATURE = { (byte)'\211', 'P', 'N', 'G' };

		/**
		 * Separator and key prefixes of the s_name meta format. parseMeta matches on these exact
		 * prefixes, so changing one makes rows already stored unreadable for that item.
		 */
		private static final String ITEMS_DELIMITER = ";";
		private static final String BASE_FILE = "basefile:";
		private static final String BASE_ID = "baseid:";
		private static final String BASE_ROT = "baserot:";
		private static final String IMG_COMPRESSION = "bscale:";
	}

	/**
	 * Bit values for the i_flag column. Bit 0 is cleared by replaceImage, and decodeRotation reads
	 * the low two bits of a flags value.
	 */
	public final static class Flags
	{
		/**
		 * bit checked by Entry.isFlagSet()
		 */
		public static final int USER_BIT = 0x02;

		/**
		 * set when the buffer is stored downscaled
		 */
		public static final int COMPRESSED_BIT = 0x04;
	}

	/**
	 * Set once by the constructor and concatenated unquoted into every SQL statement. It must
	 * therefore be a plain table name.
	 */
	String tableName = null;
	/**
	 * Cursor positions for each col index, filled by bindColumns. It stays null until initColumns
	 * or bindColumns runs, and readEntry uses it without checking.
	 */
	public int[] columnIndexes = null;
	
	/**
	 * Creates the store table in the target database.
	 */
	protected void createTable(SQLiteDatabase target)
	{
		target.execSQL(createTableSql(tableName));
	}

	/**
	 * Every column is not null, including b_buf, which is why the file-backed save paths put the
	 * meta string's bytes into the blob instead of leaving it empty.
	 */
	private static String createTableSql(String tableName)
	{
		return "create table "+tableName
				+ " (_id integer primary key autoincrement"
				+ ", i_type integer not null"
				+ ", i_flag integer not null"
				+ ", i_hash integer not null"
				+ ", i_xleft integer not null"
				+ ", i_ytop integer not null"
				+ ", i_width integer not null"
				+ ", i_height integer not null"
				+ ", s_name text not null"
				+ ", b_buf blob not null);";
	}

	/**
	 * Describes a temporary table with only id, type, size, name and blob columns. The queries
	 * from selectAllSql and selectSqlNoBuf name columns that this table does not have.
	 */
	protected static String createTempTableSql(String tableName)
	{
		return "create temporary table "+tableName
				+ " (_id integer primary key autoincrement"
				+ ", i_type integer not null"
				+ ", i_width integer not null"
				+ ", i_height integer not null"
				+ ", s_name text not null"
				+ ", b_buf blob not null);";
	}

	/**
	 * Maps each col index to its SQL column name. The array length of 10 matches col.COL_COUNT.
	 */
	private static String[] columnNames = new String[10];
	
	static
	{
		columnNames[col.ID] = "_id";
		columnNames[col.TYPE] = "i_type";
		columnNames[col.FLAGS] = "i_flag";
		columnNames[col.HASH] = "i_hash";
		columnNames[col.LEFT] = "i_xleft";
		columnNames[col.TOP] = "i_ytop";
		columnNames[col.WIDTH] = "i_width";
		columnNames[col.HEIGHT] = "i_height";
		columnNames[col.STR] = "s_name";
		columnNames[col.BLOB] = "b_buf";
	}
	
	/**
	 * Lists the same columns in the same order as selectAllSql, minus the trailing blob. Positions
	 * bound from a full query therefore stay valid for ID through STR on cursors built from this
	 * one.
	 */
	public static final String selectSqlNoBuf(String tableName)
	{
		String sqlStr = "SELECT "
			+ columnNames[col.ID]
			+ ", " + columnNames[col.TYPE]
			+ ", " + columnNames[col.FLAGS]
			+ ", " + columnNames[col.HASH]
			+ ", " + columnNames[col.LEFT]
			+ ", " + columnNames[col.TOP]
			+ ", " + columnNames[col.WIDTH]
			+ ", " + columnNames[col.HEIGHT]
			+ ", " + columnNames[col.STR];
		sqlStr += " FROM " + tableName + " ";
		return sqlStr;
	}
	
	/**
	 * The full column list that bindColumns usually binds against, through initColumns. Callers
	 * append their own WHERE or LIMIT clause after the trailing space.
	 */
	public static final String selectAllSql(String tableName)
	{
		String sqlStr = "SELECT "
			+ columnNames[col.ID]
			+ ", " + columnNames[col.TYPE]
			+ ", " + columnNames[col.FLAGS]
			+ ", " + columnNames[col.HASH]
			+ ", " + columnNames[col.LEFT]
			+ ", " + columnNames[col.TOP]
			+ ", " + columnNames[col.WIDTH]
			+ ", " + columnNames[col.HEIGHT]
			+ ", " + columnNames[col.STR]
			+ ", " + columnNames[col.BLOB];
		sqlStr += " FROM " + tableName + " ";
		return sqlStr;
	}
	
	// extraColumns is appended right after the type column and brings its own separator
	public static final String buildSelectSql(String tableName, String extraColumns)
	{
		// The result has a different column order from selectAllSql, so columnIndexes bound from
		// the full query do not match cursors built from this string.
		String sqlStr = "SELECT "
			+ columnNames[col.ID]
			+ ", " + columnNames[col.TYPE]
			+ extraColumns
			+ ", " + columnNames[col.WIDTH]
			+ ", " + columnNames[col.HEIGHT]
			+ ", " + columnNames[col.STR]
			+ ", " + columnNames[col.BLOB];
		sqlStr += " FROM " + tableName + " ";
		return sqlStr;
	}

	/**
	 * Only records the table name. Column positions are bound later through initColumns, which
	 * needs an open database.
	 */
	public ImageStore(String tableName)
	{
		this.tableName = tableName;
	}
	
	/**
	 * Binds columnIndexes from a one-row full query. A SQLiteException, for example from a table
	 * that does not exist yet, yields false and leaves columnIndexes unchanged. An empty table
	 * still returns a cursor with column names, so binding works on it.
	 */
	public boolean initColumns(SQLiteDatabase db)
	{
		Cursor cursor;
		try { cursor = queryWithSuffix(db, SQL_LIMIT_ONE); } catch (android.database.sqlite.SQLiteException e) { return false; }
		if (cursor!=null)
		{
			bindColumns(cursor);
			cursor.close();
			return true;
		}
		return false;
	}

	/**
	 * Counts matching rows by fetching only the id column. A null or empty whereCond counts the
	 * whole table.
	 */
	public int count(SQLiteDatabase db, String whereCond)
	{
		Cursor cursor = db.query(
			tableName,
			new String[] { columnNames[col.ID] }, 
			whereCond, 
			null, 
			null, 
			null, 
			null);
		if (cursor==null)
			return 0;
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Runs the full select with sqlSuffix appended verbatim. The cursor is already moved to its
	 * first row, which may not exist when nothing matched.
	 */
	public Cursor queryWithSuffix(SQLiteDatabase db, String sqlSuffix)
	{
		String sql = selectAllSql(tableName) + sqlSuffix;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor!=null)
			cursor.moveToFirst();
		return cursor;
	}

	/**
	 * With a condition it uses the buffer-less select, but with no condition it falls back to
	 * queryWithSuffix, whose cursor includes the blob. Either way the cursor starts at its first
	 * row.
	 */
	public Cursor queryWhere(SQLiteDatabase db, String whereCond, String sqlSuffix)
	{
		if (whereCond==null || whereCond.length()==0)
			return queryWithSuffix(db, sqlSuffix);

		String sql = selectSqlNoBuf(tableName) + " WHERE " + whereCond + " "
		             + sqlSuffix;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor!=null)
			cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Looks up each column by name, so a column missing from the cursor gets -1 at its index. A
	 * buffer-less cursor therefore stores -1 for BLOB.
	 */
	public void bindColumns(Cursor cursor)
	{
		columnIndexes = new int[col.COL_COUNT];
		columnIndexes[col.ID] = cursor.getColumnIndex(columnNames[col.ID]);
		columnIndexes[col.TYPE] = cursor.getColumnIndex(columnNames[col.TYPE]);
		columnIndexes[col.FLAGS] = cursor.getColumnIndex(columnNames[col.FLAGS]);
		columnIndexes[col.HASH] = cursor.getColumnIndex(columnNames[col.HASH]);
		columnIndexes[col.LEFT] = cursor.getColumnIndex(columnNames[col.LEFT]);
		columnIndexes[col.TOP] = cursor.getColumnIndex(columnNames[col.TOP]);
		columnIndexes[col.WIDTH] = cursor.getColumnIndex(columnNames[col.WIDTH]);
		columnIndexes[col.HEIGHT] = cursor.getColumnIndex(columnNames[col.HEIGHT]);
		columnIndexes[col.STR] = cursor.getColumnIndex(columnNames[col.STR]);
		columnIndexes[col.BLOB] = cursor.getColumnIndex(columnNames[col.BLOB]);
	}

	/**
	 * Finds an existing row whose type, flags, hash and full rectangle all match exactly,
	 * returning its id or -1. save uses it to avoid inserting duplicates.
	 */
	public long findId(SQLiteDatabase db, 
	                   int type,
	                   int flags,
	                   int hash, 
	                   int left,int top,
	                   int width,int height)
	{
		if (columnIndexes==null)
			initColumns(db);

        // Every value is an int written into the SQL as a number, so no quoting is involved.
        String args = columnNames[col.TYPE]+"="+type + " AND " + columnNames[col.FLAGS]+"="+flags + " AND " + columnNames[col.HASH]+"="+hash + " AND "
						+ columnNames[col.LEFT]+"="+left + " AND " + columnNames[col.TOP]+"="+top + " AND "
						+ columnNames[col.WIDTH]+"="+width + " AND " + columnNames[col.HEIGHT]+"="+height;

		Cursor cursor = queryWhere(db, args, SQL_LIMIT_ONE);
		if (cursor==null)
			return -1;
		long id = -1;
		if (cursor.getCount()>0)
		{
			// queryWhere has already positioned the cursor, so this second move to the first row
			// changes nothing.
			cursor.moveToFirst();
			id = cursor.getLong(columnIndexes[col.ID]);
		}
		cursor.close();
		return id;
	}

	/**
	 * Builds an entry from loose values, following the same base-reference rules as the Entry
	 * constructor, and saves it through saveScaled. This path has no duplicate check.
	 */
	public long insert(SQLiteDatabase db, 
	                   int type,
	                   int flags,
	                   int hash, 
	                   int left,int top,
	                   int width,int height,
	                   String metaDataString,
	                   byte[] content,
	                   long baseId,
	                   String baseFile,
	                   int baseRot,
	                   int scaleCompress)
	{
		ImageStore.Entry imageEntry = new ImageStore.Entry();

		imageEntry.type = type;
		imageEntry.flags = flags;
		imageEntry.hash = hash;

		imageEntry.left = left;
		imageEntry.top = top;
		imageEntry.width = width;
		imageEntry.height = height;

		imageEntry.setExtra(metaDataString);

		if (baseId>0)
			imageEntry.setBaseId(baseId);
		if (baseFile!=null && baseFile.length()>0)
			imageEntry.setBaseFile(baseFile);
		if (baseRot>=0 && imageEntry.hasBase())
			imageEntry.setBaseRot(baseRot);

		imageEntry.buf = content;

		return saveScaled(db, imageEntry, scaleCompress);
	}

	// scaleCompress: 0 always writes an external file; for large buffers
	// 1 and 3 write an external file, 2 and 3 store a downscaled copy in the db
	public long save(SQLiteDatabase db, ImageStore.Entry imageEntry, int scaleCompress)
	{
		// Returns the id of an identical existing row instead of inserting again. The match
		// includes the hash, so it depends on the caller having set hash before saving.
		long idExisting = findId(
							 db,
			                 imageEntry.type,
			                 imageEntry.flags,
			                 imageEntry.hash, 
			                 imageEntry.left,imageEntry.top,
			                 imageEntry.width,imageEntry.height);

		if (idExisting>0)
			return idExisting;

		boolean writeToFile = false;
		boolean usingScaled = false;
		// An entry already marked downscaled is stored as it is, with its buf in the blob. Only
		// other entries go through the file and downscale choice.
		if (!imageEntry.needsScaling())
		{
			writeToFile = (scaleCompress==0);

			if (imageEntry.buf!=null && imageEntry.buf.length>=sImageSizeLimit)
			{
				// large buffer goes to an external file
				if (writeToFile || scaleCompress==1 || scaleCompress==3)
					writeToFile = true;
				else
					writeToFile = false;
				// large buffer is stored downscaled in the db
				if (scaleCompress==2 || scaleCompress==3)
					usingScaled = true;
				// BMP data is not downscaled
				if (usingScaled && imageEntry.buf[0]=='B' && imageEntry.buf[1]=='M')
					usingScaled = false;
			}
		}

		// When downscaling fails, the data falls back to an external file instead of being stored
		// full-size in the blob. The same happens for mode 2, which would otherwise keep
		// everything in the db.
		if (usingScaled)
		{
			if (imageEntry.compressTo(sImageSizeLimit))
				imageEntry.flags|=Flags.COMPRESSED_BIT;
			else
			{
				usingScaled = false;
				writeToFile = true;
			}
		}

		// File-backed rows start with hash 0; writeFile later calls update, which rehashes them
		// from the meta string once the name is set. Mode 3 with a large buffer takes this branch
		// even though it also stores the scaled blob.
		if (writeToFile)
			imageEntry.hash = 0;
		else if (usingScaled)
			imageEntry.hash = imageEntry.computeScaledHash();
		else
			imageEntry.computeHash();

		long id = -1;

		ContentValues values = new ContentValues();
		values.put(columnNames[col.TYPE], imageEntry.type);
		values.put(columnNames[col.FLAGS], imageEntry.flags);
		values.put(columnNames[col.HASH], imageEntry.hash);
		values.put(columnNames[col.LEFT], imageEntry.left);
		values.put(columnNames[col.TOP], imageEntry.top);
		values.put(columnNames[col.WIDTH], imageEntry.width);
		values.put(columnNames[col.HEIGHT], imageEntry.height);
		values.put(columnNames[col.STR], imageEntry.encodeMeta());
		// Blob choice, worked through: a 2,000,000-byte PNG with scaleCompress 2 stores scaledBuf;
		// the same buffer with scaleCompress 1 stores the meta bytes and writes the pixels to a
		// file; a 100,000-byte buffer with scaleCompress 2 stores buf unchanged.
		if (usingScaled)
			values.put(columnNames[col.BLOB], imageEntry.scaledBuf);
		else if (writeToFile)
			values.put(columnNames[col.BLOB], imageEntry.encodeMeta().getBytes());
		else
			values.put(columnNames[col.BLOB], imageEntry.buf);

		// The insert has to come before the file is written, because the file name is derived from
		// the new row id. When writing the file fails, the row and any partial file are removed
		// and -1 is returned.
		id = insertValues(db, values);
		if (writeToFile && id>0)
		{
			imageEntry.id = id;
			if (!writeFile(db, imageEntry))
			{
				delete(db, id, false);
				imageEntry.id = -1;
				id = -1;
			}
		}

		return id;
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insertValues(SQLiteDatabase db, ContentValues values)
	{
		return db.insert(tableName, null, values);
	}

	/**
	 * Rewrites all metadata columns of an existing row but leaves b_buf as it is. Named entries
	 * are rehashed first, so the stored hash follows their current meta string. Entries without a
	 * positive id are rejected with -1.
	 */
	public long update(SQLiteDatabase db, ImageStore.Entry imageEntry)
	{
		if (imageEntry==null) return -1;
		if (imageEntry.id<=0) return -1;

		if (imageEntry.getName()!=null)
			imageEntry.computeHash();

		ContentValues values = new ContentValues();
		values.put(columnNames[col.TYPE], imageEntry.type);
		values.put(columnNames[col.FLAGS], imageEntry.flags);
		values.put(columnNames[col.HASH], imageEntry.hash);
		values.put(columnNames[col.LEFT], imageEntry.left);
		values.put(columnNames[col.TOP], imageEntry.top);
		values.put(columnNames[col.WIDTH], imageEntry.width);
		values.put(columnNames[col.HEIGHT], imageEntry.height);
		values.put(columnNames[col.STR], imageEntry.encodeMeta());

		// A row count of 0, meaning no row with that id, still falls through and returns the
		// entry's id. Only a negative count gives -1.
		long affected = db.update(tableName, values, columnNames[col.ID]+"="+imageEntry.id, null);
		if (affected<0)
			return -1;
		return imageEntry.id;
	}

	/**
	 * Fetches one row without the blob, ready for tryReadFrom. The cursor is positioned on that
	 * row, or is empty when the id does not exist.
	 */
	public Cursor getRow(SQLiteDatabase db, long id)
	{
		String sql = selectSqlNoBuf(tableName)
		             + " WHERE " + columnNames[col.ID] + "=" + id + SQL_LIMIT_ONE;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor!=null)
			cursor.moveToFirst();
		return cursor;
	}

	/**
	 * With keepFile false, any frep<id>.png file is removed before the row. The result reflects
	 * only whether a row was deleted, not whether a file was removed.
	 */
	public boolean delete(SQLiteDatabase db, long id, boolean keepFile)
	{
		if (!keepFile)
			deleteFile(db, id);
		long affected = db.delete(tableName, columnNames[col.ID]+"="+id, null);
		return (affected>0);
	}

	/**
	 * Same storage decision and insert as save, but without the findId duplicate check and without
	 * the needsScaling shortcut. Already-downscaled entries are therefore judged only by their
	 * buffer size.
	 */
	public long saveScaled(SQLiteDatabase db, ImageStore.Entry imageEntry, int scaleCompress)
	{
		if (imageEntry==null) return -1;

		boolean writeToFile = (scaleCompress==0);
		boolean usingScaled = false;
		if (imageEntry.buf!=null && imageEntry.buf.length>=sImageSizeLimit)
		{
			// large buffer goes to an external file
			if (writeToFile || scaleCompress==1 || scaleCompress==3)
				writeToFile = true;
			else
				writeToFile = false;
			// large buffer is stored downscaled in the db
			if (scaleCompress==2 || scaleCompress==3)
				usingScaled = true;
			// BMP data is not downscaled
			if (usingScaled && imageEntry.buf[0]=='B' && imageEntry.buf[1]=='M')
				usingScaled = false;
		}

		if (usingScaled)
		{
			if (imageEntry.compressTo(sImageSizeLimit))
				imageEntry.flags|=Flags.COMPRESSED_BIT;
			else
			{
				usingScaled = false;
				writeToFile = true;
			}
		}

		if (writeToFile)
			imageEntry.hash = 0;
		else if (usingScaled)
			imageEntry.hash = imageEntry.computeScaledHash();
		else
			imageEntry.computeHash();

		long id = -1;

		ContentValues values = new ContentValues();
		values.put(columnNames[col.TYPE], imageEntry.type);
		values.put(columnNames[col.FLAGS], imageEntry.flags);
		values.put(columnNames[col.HASH], imageEntry.hash);
		values.put(columnNames[col.LEFT], imageEntry.left);
		values.put(columnNames[col.TOP], imageEntry.top);
		values.put(columnNames[col.WIDTH], imageEntry.width);
		values.put(columnNames[col.HEIGHT], imageEntry.height);
		values.put(columnNames[col.STR], imageEntry.encodeMeta());
		if (usingScaled)
			values.put(columnNames[col.BLOB], imageEntry.scaledBuf);
		else if (writeToFile)
			values.put(columnNames[col.BLOB], imageEntry.encodeMeta().getBytes());
		else
			values.put(columnNames[col.BLOB], imageEntry.buf);

		id = insertValues(db, values);
		if (writeToFile && id>0)
		{
			imageEntry.id = id;
			if (!writeFile(db, imageEntry))
			{
				delete(db, id, false);
				imageEntry.id = -1;
				id = -1;
			}
		}

		return id;
	}

	/**
	 * Fills entry from a cursor the caller has already positioned, using metadata only. The cursor
	 * stays open, and the result is true for any non-empty cursor.
	 */
	public boolean readEntry(Entry entry, Cursor cursor)
	{
		if (cursor!=null && cursor.getCount()>0)
		{
			entry.tryReadFrom(cursor, columnIndexes);
			return true;
		}
		return false;
	}

	/**
	 * Loads only the metadata, leaving the entry dirty with no buffer. A missing row yields false,
	 * because tryReadFrom rejects an empty cursor.
	 */
	public boolean loadById(SQLiteDatabase db, Entry entry, long id)
	{
		if (columnIndexes==null)
			initColumns(db);

		boolean res = false;
		Cursor cursor = getRow(db, id);
		if (cursor!=null)
		{
			res = entry.tryReadFrom(cursor, columnIndexes);
			cursor.close();
		}

		return res;
	}

	/**
	 * Loads metadata first, then the pixels, trying the external file for named entries and
	 * otherwise the blob. For file-backed rows the blob holds only meta bytes, so when their file
	 * cannot be read, the fallback fails the PNG check and returns false.
	 */
	public boolean load(SQLiteDatabase db, Entry entry, long id)
	{
		if (!loadById(db, entry, id))
			return false;
		boolean res = false;
		if (entry.getName()!=null)
		{
			// The file read uses fileNameFor(entry.id), not the stored name, so the file has to
			// follow the frep<id>.png pattern.
			if ((res = readFile(db, entry.id, entry)))
			{
				entry.dirty = false;
				entry.scale = 1;
			}
		}
		try
		{
			// readFrom resets the entry and re-reads every column, blob included. Success then
			// also depends on the blob starting with the PNG signature.
			if (res==false) // fall back to the blob stored in the db
			{
				Cursor cursor = queryRow(db, id);
				if (cursor!=null)
				{
					res = entry.readFrom(cursor, columnIndexes);
					cursor.close();
				}
				if (res)
					return entry.hasPngSignature();
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return res;
	}

	/** update buffer and scale if used */
	public boolean updateBlob(SQLiteDatabase db, ImageStore.Entry imageEntry)
	{
		// Applies only when the buffer is at or above the size limit and can be downscaled.
		// Smaller buffers return false and leave the row unchanged. On success the scaled PNG
		// replaces the blob and COMPRESSED_BIT is stored in the flags.
		if (imageEntry==null) return false;
		if (imageEntry.id<=0) return false;

		if (!imageEntry.compressTo(sImageSizeLimit))
			return false;
		imageEntry.flags|=Flags.COMPRESSED_BIT;

		if (imageEntry.getName()!=null)
			imageEntry.computeHash();

		ContentValues values = new ContentValues();
		values.put(columnNames[col.TYPE], imageEntry.type);
		values.put(columnNames[col.FLAGS], imageEntry.flags);
		values.put(columnNames[col.HASH], imageEntry.hash);
		values.put(columnNames[col.LEFT], imageEntry.left);
		values.put(columnNames[col.TOP], imageEntry.top);
		values.put(columnNames[col.WIDTH], imageEntry.width);
		values.put(columnNames[col.HEIGHT], imageEntry.height);
		values.put(columnNames[col.STR], imageEntry.encodeMeta());
		values.put(columnNames[col.BLOB], imageEntry.scaledBuf);

		long affected = db.update(tableName, values, columnNames[col.ID]+"="+imageEntry.id, null);
		if (affected<0)
			return false;
		return true;
	}

	/**
	 * Re-encodes the image file of an existing row as PNG and stores it again under the chosen
	 * scaleCompress. Before any write, the old file is moved to a backup, which is deleted on
	 * success and renamed back on failure.
	 */
	boolean replaceImage(SQLiteDatabase db, Entry entry, int scaleCompress)
	{
		if (db==null || entry==null) return false;
		
		String originalImageFile = fileNameFor(entry.id);

		File fileOriginal = new File(resolvePath(db, originalImageFile));
		File fileOriginalPath = fileOriginal.getAbsoluteFile();
		// The backup path is the original path with "_" appended. An older backup found there has
		// to be deletable, otherwise the method stops before touching anything.
		File fileOld = new File(fileOriginal.getAbsolutePath()+"_");
		boolean res = false;

		if (!fileOriginal.exists() || !fileOriginal.canRead()) return false;
		if (fileOld.exists())
		{
			if (!fileOld.delete())
				return false;
		}

		BitmapFactory.Options bmOpts = new BitmapFactory.Options();
		bmOpts.inSampleSize = 1;
		Bitmap bitmap = BitmapFactory.decodeFile(fileOriginal.getAbsolutePath(), bmOpts);
		if (bitmap==null)
			return false;

		// The file is decoded before it is renamed, so an unreadable image leaves the original in
		// place. The rename frees the original path for writeFile.
		if (!fileOriginal.renameTo(fileOld))
		{
			bitmap.recycle();
			return false;
		}

		// Runs once, so the break can skip straight to the shared restore-or-delete step below.
		do // main code block
		{
			entry.buf = AndroidUtils.bitmapToPngBytes(bitmap);

			boolean writeToFile = (scaleCompress==0);
			boolean usingScaled = false;
			// Same choice as saveScaled, minus the check for BMP data, since the bytes here always
			// come from bitmapToPngBytes.
			if (entry.buf!=null && entry.buf.length>=sImageSizeLimit)
			{
				// large buffer goes to an external file
				if (writeToFile || scaleCompress==1 || scaleCompress==3)
					writeToFile = true;
				else
					writeToFile = false;
				// large buffer is stored downscaled in the db
				if (scaleCompress==2 || scaleCompress==3)
					usingScaled = true;
			}

			if (usingScaled)
			{
				if (entry.compressTo(sImageSizeLimit))
					entry.flags|=Flags.COMPRESSED_BIT;
				else
				{
					usingScaled = false;
					writeToFile = true;
				}
			}

			// Clears bit 0 of flags before the row is written.
			entry.flags &= ~1;

			// In db mode the name is cleared, so encodeMeta drops it and load reads the blob. In
			// file mode the name is set again by writeFile.
			if (writeToFile)
				entry.hash = 0;
			else
			{
				// the image data is kept in the db, no external file
				entry.setName(null);
				if (usingScaled)
					entry.hash = entry.computeScaledHash();
				else
					entry.computeHash();
			}

			ContentValues values = new ContentValues();
			values.put(columnNames[col.TYPE], entry.type);
			values.put(columnNames[col.FLAGS], entry.flags);
			values.put(columnNames[col.HASH], entry.hash);
			values.put(columnNames[col.LEFT], entry.left);
			values.put(columnNames[col.TOP], entry.top);
			values.put(columnNames[col.WIDTH], entry.width);
			values.put(columnNames[col.HEIGHT], entry.height);
			values.put(columnNames[col.STR], entry.encodeMeta());
			if (usingScaled)
				values.put(columnNames[col.BLOB], entry.scaledBuf);
			else if (writeToFile)
				values.put(columnNames[col.BLOB], entry.encodeMeta().getBytes());
			else
				values.put(columnNames[col.BLOB], entry.buf);

			long affected = db.update(tableName, values, columnNames[col.ID]+"="+entry.id, null);
			if (affected>=0)
				res = true;
			// A failed file write turns res false, so the backup is renamed back over the original
			// path.
			if (res && writeToFile)
				res = writeFile(db, entry);
			break;
		} while (false);

		if (res)
			fileOld.delete();
		else
			fileOld.renameTo(fileOriginalPath);
		bitmap.recycle();

		return res;
	}

	/**
	 * Fetches one full row including the blob, for the fallback in load. The cursor is positioned
	 * on that row.
	 */
	private Cursor queryRow(SQLiteDatabase db, long id)
	{
		String sql = selectAllSql(tableName)
		             + " WHERE " + columnNames[col.ID] + "=" + id + SQL_LIMIT_ONE;

		Cursor cursor = db.rawQuery(sql, null);
		if (cursor!=null)
			cursor.moveToFirst();
		return cursor;
	}

	private static final int ROT_MASK = 3;

	/**
	 * Passes the low two bits of flags, values 0 to 3, to AndroidUtils.rotationToDegrees.
	 */
	public static float decodeRotation(long flags)
	{
		int rotBits = (int)(flags & ROT_MASK);
		return AndroidUtils.rotationToDegrees(rotBits);
	}

	private static final String SQL_LIMIT_ONE = " LIMIT 1";

	/**
	 * Indexes shared by columnNames, columnIndexes and the select builders. COL_COUNT must equal
	 * the number of indexes, because bindColumns sizes columnIndexes from it.
	 */
	public static final class col
	{
		public static final int ID = 0;
		public static final int TYPE = 1;
		public static final int FLAGS = 2;
		public static final int HASH = 3;
		public static final int LEFT = 4;
		public static final int TOP = 5;
		public static final int WIDTH = 6;
		public static final int HEIGHT = 7;
		public static final int STR = 8;
		public static final int BLOB = 9;
		public static final int COL_COUNT = 10;
	}

	/**
	 * Buffers of this size or larger, 1,572,864 bytes, are candidates for file storage or
	 * downscaling. Scaler also compares its results against this constant.
	 */
	private static final int sImageSizeLimit = 1024*1536; // 1.5 MiB

	/**
	 * Builds the external file name from a row id, for example id 12 gives "frep12.png". parseMeta
	 * recognises names of this form.
	 */
	static String fileNameFor(long imageId)
	{
		return "frep"+imageId+".png";
	}

	/**
	 * Paths that contain a separator are used unchanged, while bare names are placed in the
	 * directory holding the database file. Example: a db at dir/a.db and the name frep7.png give
	 * dir/frep7.png. A null db leaves the bare name.
	 */
	private static String resolvePath(SQLiteDatabase db, String shortOrSystemPath)
	{
		if (shortOrSystemPath==null)
			return null;
		if (shortOrSystemPath.contains(File.separator))
			return shortOrSystemPath;
		if (db==null)
			return shortOrSystemPath;
		return new File(db.getPath()).getParent()+File.separator+shortOrSystemPath;
	}

	/**
	 * Needs a saved entry with an id above 0 and a non-null buf. It names the entry after its id,
	 * writes buf to that path, then drops buf and calls update so the row's meta string and hash
	 * include the new name.
	 */
	private boolean writeFile(SQLiteDatabase db, Entry entry)
	{
		if (db==null || entry==null)
			return false;
		if (entry.id<=0)
			return false;
		// the file is named after the entry id, like frep12345.png
		entry.setName(fileNameFor(entry.id));
		String fullPath = entry.getFilePath(db);
		try
		{
			FileOutputStream outStream = new FileOutputStream(fullPath);
			outStream.write(entry.buf, 0, entry.buf.length);
			outStream.flush();
			outStream.close();
			entry.buf = null;
			// update rehashes the entry from its meta string, replacing the hash of 0 that the
			// save paths set for file-backed rows.
			update(db, entry);
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Reads the whole frep<id>.png file into entry.buf, sized from the file length. A missing or
	 * unreadable file returns false without changing the buffer.
	 */
	private boolean readFile(SQLiteDatabase db, long id, Entry entry)
	{
		if (db==null || id<=0 || entry==null)
			return false;
		String fileName = fileNameFor(id);
		File file = new File(resolvePath(db, fileName));
		if (!file.exists() || !file.canRead())
			return false;
		int length = (int)file.length();
		entry.buf = new byte[length];
		try
		{
			FileInputStream inStream = new FileInputStream(file);
			int bytesReadTotal = 0;
			int bytesRead = 0;
			// A single read may return fewer bytes than asked for, so the loop repeats until the
			// buffer is full or the stream ends. An early end leaves the rest of buf zero-filled
			// but still returns true.
			do
			{
				bytesRead = inStream.read(entry.buf, bytesReadTotal, length-bytesReadTotal);
				if (bytesRead == -1)
					break;
				bytesReadTotal+=bytesRead;
			}
			while (bytesReadTotal<length);
			inStream.close();
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * A file that does not exist counts as deleted and returns true. A file that cannot be written
	 * to returns false without an attempt to delete it.
	 */
	private boolean deleteFile(SQLiteDatabase db, long id)
	{
		if (db==null || id<=0)
			return false;
		String fileName = fileNameFor(id);
		File file = new File(resolvePath(db, fileName));
		if (!file.exists())
			return true;
		if (!file.canWrite())
			return false;
		return file.delete();
	}

	/**
	 * Reduces an encoded image until its PNG form is under the size limit, trying the integer
	 * factors in SCALES in increasing order. data and scale are replaced only on success.
	 */
	static class Scaler
	{
		private static final int[] SCALES = new int[] { 2, 4, 5, 8, 10, 12, 16, 20, 24, 32, 40, 64, 80, 100, 128 };
		byte[] data;
		int scale;
		boolean hasAlpha;

		Scaler(byte[] buf, int curScale, boolean alpha)
		{
			data=buf;
			scale=curScale;
			hasAlpha=alpha;
		}

		boolean renderScaled(int sizeLimit, ScaledBitmap backLayer, Bitmap frontLayer, Rect r, Paint bgPaint, Paint fgPaint)
		{
			if (data==null || data.length<sizeLimit || backLayer==null || backLayer.bitmap==null)
				return false;

			final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inScaled = false;
			bmOptions.inSampleSize = 1;

			// first scale whose estimated size drops below the limit
			int scaleId = 0;
			int s = sImageSizeLimit;

			// The starting factor comes from assuming that bytes shrink with the square of the
			// factor. Example: 40,000,000 bytes gives 10,000,000 at factor 2, 2,500,000 at 4,
			// 1,600,000 at 5 and 625,000 at 8, so the search stops at factor 8.
			for (; scaleId<SCALES.length; ++scaleId)
			{
				s = data.length/(SCALES[scaleId]*SCALES[scaleId]);
				if (s < sImageSizeLimit)
					break;
			}
			// If the estimate at the chosen factor is at most half the limit, the search starts
			// one factor lower instead. In the example above, 2×625,000 is at most 1,572,864, so
			// it starts at 5. If the actual PNG is still too large, the loop moves on to larger
			// factors.
			if (scaleId>1 && sImageSizeLimit>=2*s)
				--scaleId;

			final Rect rScaled = new Rect();
			final Rect outDstRect = new Rect();

			// outDstRect is r shrunk by the back layer's own factor and is used as the front
			// layer's source region.
			ScaledBitmap.shrinkRectBy(backLayer.scale, outDstRect, r);

			// Each attempt shrinks the whole back bitmap by the candidate factor, then crops the
			// part of r, scaled by the combined factor, into a new ARGB bitmap placed at the
			// origin. The front layer is drawn over it, the result is encoded, and the first
			// result under the limit is accepted.
			for (int iScale=scaleId; iScale<SCALES.length; ++iScale)
			{
				Bitmap srcBack = Bitmap.createScaledBitmap(
				                   backLayer.bitmap,
				                   backLayer.getWidth()/SCALES[iScale],
				                   backLayer.getHeight()/SCALES[iScale],
				                   true);

				ScaledBitmap.shrinkRectBy(backLayer.scale*SCALES[iScale], rScaled, r);
				Bitmap dst = Bitmap.createBitmap(rScaled.width(), rScaled.height(), Bitmap.Config.ARGB_8888);
				Canvas dstCv = new Canvas(dst);

				Rect outSrcRect = new Rect(rScaled);
				outSrcRect.offsetTo(0, 0);

				dstCv.drawBitmap(srcBack, rScaled, outSrcRect, bgPaint);
				if (frontLayer!=null)
					dstCv.drawBitmap(frontLayer, outDstRect, outSrcRect, fgPaint);

				byte[] bytesScaled = AndroidUtils.bitmapToPngBytes(dst);

				if (bytesScaled==null)
					return false;
				else if (bytesScaled.length < sImageSizeLimit)
				{
					data = bytesScaled;
					// The resulting factor is relative to the unscaled source, combining the back
					// layer's existing factor with the factor that was just applied.
					scale = backLayer.scale*SCALES[iScale];
					hasAlpha = dst.hasAlpha();
					return true;
				}
			}
			return false;
		}

		/**
		 * Decodes data, unless a bitmap is passed in, and re-encodes successively smaller copies
		 * until one is under the limit. Data that is already smaller than sizeLimit, or that
		 * cannot be decoded, returns false.
		 */
		boolean downscaleTo(int sizeLimit, Bitmap bitmap)
		{
			if (data==null || data.length<sizeLimit)
				return false;

			final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			bmOptions.inScaled = false;
			bmOptions.inSampleSize = 1;

			if (bitmap==null)
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bmOptions);
			if (bitmap==null)
				return false;

			// first scale whose estimated size drops below the limit
			int scaleId = 0;
			int s = sImageSizeLimit;

			for (; scaleId<SCALES.length; ++scaleId)
			{
				s = data.length/(SCALES[scaleId]*SCALES[scaleId]);
				if (s < sImageSizeLimit)
					break;
			}
			if (scaleId>1 && sImageSizeLimit>=2*s)
				--scaleId;

			for (int i=scaleId; i<SCALES.length; ++i)
			{
				// Width and height use integer division, so for example a 1000×750 bitmap at
				// factor 8 becomes 125×93.
				Bitmap dst = Bitmap.createScaledBitmap(
				               bitmap,
				               bitmap.getWidth()/SCALES[i],
				               bitmap.getHeight()/SCALES[i],
				               true);
				byte[] bytesScaled = AndroidUtils.bitmapToPngBytes(dst);
				if (bytesScaled==null)
					return false;
				else if (bytesScaled.length < sImageSizeLimit)
				{
					data = bytesScaled;
					// Multiplying keeps scale relative to the full-size image. Example: an entry
					// already at factor 2 that is reduced by 4 ends up at 8.
					scale *= SCALES[i];
					hasAlpha = dst.hasAlpha();
					return true;
				}
			}
			return false;
		}
	}
}
