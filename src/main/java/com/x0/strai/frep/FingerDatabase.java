/*
 * Wraps one SQLite database file of recorded sequences and their supporting rows, routing most
 * reads and writes through eight table objects and keeping two size-bounded LRU caches, one for
 * decoded bitmaps and one for binary record rows. A boolean busy flag acts as a cooperative claim:
 * openWritable waits for it to clear and sets it, clearBusy releases it and isOpen reports it,
 * while isDatabaseOpen only says whether a SQLiteDatabase handle is held. Saving a sequence first
 * stores its node payloads (record, control and image rows) so each node gets a link id, then
 * inserts the sequence rows; loading reverses that. Import merges fingers from a decrypted copy
 * with id remapping, export copies the file, prunes unselected fingers from the copy and encrypts
 * it, and deletion removes a finger's rows and then sweeps rows nothing references. Bulk work runs
 * in phases, each inside its own beginWrite, commitWrite and endWrite transaction.
 */
package com.x0.strai.frep;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Instances are either the shared one from getInstance, keyed by a directory prefix, or
 * independent ones from openAt for a full file path, such as the decrypted import copy or the
 * export copy.
 */
public class FingerDatabase {

	/**
	 * Created lazily by openWritable and dropped by closeDatabase and moveDatabase, so a null
	 * helper means the file has to be reopened before use.
	 */
	private DatabaseHelper dbHelper = null;
	/**
	 * Non-null while a handle is held; isDatabaseOpen and isWritable test this field, not busy.
	 */
	private SQLiteDatabase database;
	/**
	 * A relative name for getInstance instances (prefix plus "frep.db") or a full path for openAt
	 * instances; getInstance compares it to decide whether the shared instance can be reused.
	 */
	private String dbName = "frep.db";
	/**
	 * Set by openWritable and cleared by clearBusy; a caller that claims must pair it with
	 * clearBusy, or later openWritable calls wait out their timeout and fail.
	 */
	private boolean busy = false;
	/**
	 * Decoded bitmaps keyed by the strings from the make*Key helpers, weighed in bytes by the
	 * sizeOf given in initCacheSizes.
	 */
	private BitmapLruCache<String, ScaledBitmap> bitmapCache = null;
	/**
	 * Record rows keyed by row id, filled by loadBinRow and emptied whenever a record row is
	 * deleted or the database closes.
	 */
	private BitmapLruCache<Long, RecordTable.Record> blobCache = null;
	/**
	 * These four limits are static and re-clamped against the heap in every constructor, so all
	 * instances share the latest values.
	 */
	private static int bitmapTrimSize = 1048576;
	private static int dataTrimSize = 524288;
	private static int dataCacheSize = 6291456;
	private static int bitmapCacheSize = 8388608;
	/**
	 * Shared instance handed out by getInstance; openAt instances never replace it.
	 */
	private static FingerDatabase instance;
	private final Context appContext;
	/**
	 * Table objects are created in the constructor before any open, because the helper's onCreate
	 * and onUpgrade call into them.
	 */
	RecordTable binTable;
	ImageStore imageTable;
	SeqCountTable seqTable;
	FingerDb fingerTable;
	ControlDb controlTable;
	ShortcutTable functionTable;
	SeqStepTable editTable;
	SeqCountTable funcSeqTable;
	
	/**
	 * The helper reads dbName when it is constructed, so a rename in switchDatabase only takes
	 * effect once closeDatabase has dropped the old helper and openWritable builds a new one.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context context){
			super(context,FingerDatabase.this.dbName, null, 6);
		}
		@Override
		public void onCreate(SQLiteDatabase db){
			binTable.createTable(db);
			imageTable.createTable(db);
			seqTable.createTable(db);
			fingerTable.createTable(db);
			controlTable.createTable(db);
			functionTable.createTable(db);
			editTable.createTable(db);
			funcSeqTable.createTable(db);
			return;
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer){
			// Only a file at version 1 gets this step; the later steps test with <= so they also
			// run for files older than their own starting version.
			if(oldVer == 1 && newVer > 1){
				binTable.insertPaddingBytes(sqLiteDatabase, 1, 4);
			}
			// Adds the control table, then rebuilds memimg and memseq by copying each into a
			// backup table, dropping it, recreating it in the current layout and copying the rows
			// back; the suffixes ",0,0,0,0" and ",'',1,0,0,0" accompany only the copy back.
			if(oldVer <= 2 && newVer > 2){
				controlTable.createTable(sqLiteDatabase);
				// SQLiteOpenHelper normally calls onUpgrade inside its own transaction; this flag
				// records that, so the step can end that transaction itself and open a fresh one
				// afterwards for the helper to end.
				boolean metInTransaction = sqLiteDatabase.inTransaction();
				if(!metInTransaction) sqLiteDatabase.beginTransaction();
				// These statements run before the try block, inside whatever transaction is
				// current, so they are committed or rolled back together with the memseq rebuild
				// by the endTransaction below.
				sqLiteDatabase.execSQL(ImageStore.createTempTableSql("memimg_bkup"));
				sqLiteDatabase.execSQL("INSERT INTO memimg_bkup " + ImageStore.buildSelectSql(
						"memimg", ""));
				sqLiteDatabase.execSQL("DROP TABLE memimg");
				imageTable.createTable(sqLiteDatabase);
				sqLiteDatabase.execSQL("INSERT INTO memimg " + ImageStore.buildSelectSql(
						"memimg_bkup", ",0,0,0,0"));
				sqLiteDatabase.execSQL("DROP TABLE memimg_bkup");
				// Any SQLException here skips setTransactionSuccessful, so endTransaction rolls
				// the step back, and the exception is thrown again once the enclosing transaction
				// is reopened, so the upgrade fails.
				SQLException seqFailure = null;
				try{
					sqLiteDatabase.execSQL(SeqCountTable.createTempTableSql("memseq_bkup"));
					sqLiteDatabase.execSQL("INSERT INTO memseq_bkup " + SeqCountTable.selectSql
							("memseq", ""));
					sqLiteDatabase.execSQL("DROP TABLE memseq");
					seqTable.createTable(sqLiteDatabase);
					sqLiteDatabase.execSQL("INSERT INTO memseq " + SeqCountTable.selectSql(
							"memseq_bkup", ",'',1,0,0,0"));
					sqLiteDatabase.execSQL("DROP TABLE memseq_bkup");
					// Marks the transaction in force when the step began as successful, which also
					// covers any earlier upgrade work done inside it.
					sqLiteDatabase.setTransactionSuccessful();
				}catch(SQLException sqle){
					seqFailure = sqle;
				}finally{
					sqLiteDatabase.endTransaction();
				}
				// Reopens a transaction so the helper's own endTransaction after onUpgrade still
				// has one to close.
				if(metInTransaction) sqLiteDatabase.beginTransaction();
				if(seqFailure != null) throw seqFailure;
			}
			// Recreates control empty and adds the function, memedit and funcseq tables; rows of
			// the old control table are not carried over.
			if(oldVer <= 3 && newVer > 3){
				boolean metInTransaction = sqLiteDatabase.inTransaction();
				if(!metInTransaction) sqLiteDatabase.beginTransaction();
				SQLException stepFailure = null;
				try{
					sqLiteDatabase.execSQL("DROP TABLE control");
					controlTable.createTable(sqLiteDatabase);
					functionTable.createTable(sqLiteDatabase);
					editTable.createTable(sqLiteDatabase);
					funcSeqTable.createTable(sqLiteDatabase);
					sqLiteDatabase.setTransactionSuccessful();
				}catch(SQLException sqle){
					stepFailure = sqle;
				}finally{
					sqLiteDatabase.endTransaction();
				}
				if(metInTransaction) sqLiteDatabase.beginTransaction();
				if(stepFailure != null) throw stepFailure;
			}
			// Rebuilds memedit through a memedit_bkup copy, with ",0,0" accompanying the copy
			// back, using the same end-and-reopen transaction handling as the step above.
			if(oldVer <= 4 && newVer > 4){
				boolean metInTransaction = sqLiteDatabase.inTransaction();
				if(!metInTransaction) sqLiteDatabase.beginTransaction();
				SQLException stepFailure = null;
				try{
					sqLiteDatabase.execSQL(SeqStepTable.createTableSql("memedit_bkup"));
					sqLiteDatabase.execSQL("INSERT INTO memedit_bkup " + SeqStepTable.selectSql(
							"memedit", ""));
					sqLiteDatabase.execSQL("DROP TABLE memedit");
					editTable.createTable(sqLiteDatabase);
					sqLiteDatabase.execSQL("INSERT INTO memedit " + SeqStepTable.selectSql(
							"memedit_bkup", ",0,0"));

					sqLiteDatabase.execSQL("DROP TABLE memedit_bkup");
					sqLiteDatabase.setTransactionSuccessful();
				}catch(SQLException sqle){
					stepFailure = sqle;
				}finally{
					sqLiteDatabase.endTransaction();
				}
				if(metInTransaction) sqLiteDatabase.beginTransaction();
				if(stepFailure != null) throw stepFailure;
			}
			// Runs last, after control and memimg have reached their current layouts, and fills
			// image bounds into existing type-1 control rows.
			if(oldVer <= 5 && newVer > 5){
				migrateLegacyRecords(sqLiteDatabase);
			}
			return;
		}
	}
	
	/**
	 * Builds the table objects, clamps cache sizes, resolves dbName, then opens once so each table
	 * object can inspect the file, and releases the claim, leaving the handle open but unclaimed.
	 * If that open fails the instance is still constructed, without a handle.
	 */
	private FingerDatabase(Context context, String name, boolean sysSet){
		appContext = context.getApplicationContext();
		binTable = new RecordTable("membin");
		imageTable = new ImageStore("memimg");
		seqTable = new SeqCountTable("memseq");
		fingerTable = new FingerDb();
		controlTable = new ControlDb();
		functionTable = new ShortcutTable("function");
		editTable = new SeqStepTable("memedit");
		funcSeqTable = new SeqCountTable("funcseq");
		initCacheSizes();
		if(name != null){
			// sysSet means name is a complete path; otherwise it is a directory prefix, so "/x/"
			// gives "/x/frep.db".
			if(sysSet) this.dbName = name;
			else this.dbName = name + this.dbName;
		}
		if(this.openDefault()){
			binTable.probeTable(this.database);
			imageTable.initColumns(this.database);
			seqTable.probeTable(this.database);
			fingerTable.prepareColumns(this.database);
			controlTable.probeTable(this.database);
			functionTable.probeTable(this.database);
			editTable.probeTable(this.database);
			funcSeqTable.probeTable(this.database);
			this.clearBusy();
		} 
	}

	/**
	 * Reuses the shared instance only while its dbName matches the prefix; a different parentDir
	 * builds and stores a new instance. A null parentDir gives the bare name "frep.db".
	 */
	public synchronized static FingerDatabase getInstance(Context context, String parentDir){
		String prefix = "";
		if(parentDir != null) prefix = parentDir;
		if(instance == null || !instance.dbName.equals(prefix + "frep.db")){
			instance = new FingerDatabase(context.getApplicationContext(), prefix, false);
		}
		return instance;
	}

	/**
	 * Returns a new instance on every call, never cached; a null path gives null.
	 */
	public static FingerDatabase openAt(Context context, String path){
		if(path == null) return null;
		return new FingerDatabase(context.getApplicationContext(), path, true);
	}

	/**
	 * Clamps current into the range whole/highRatio to whole/lowRatio. With a 64 MiB heap
	 * (67108864), the data cache 6291456 with ratios 6 and 8 rises to 67108864/8 = 8388608, while
	 * the bitmap cache 8388608 with ratios 4 and 8 stays, since it lies between 8388608 and
	 * 16777216.
	 */
	private static int fitSampleSize(long whole, int current, long lowRatio, long highRatio){
		if(whole/lowRatio < current) return (int) (whole/lowRatio);
		if(whole/highRatio > current) return (int) (whole/highRatio);
		return current;
	}

	/**
	 * Has to run before any cache use, because both caches are created here with the clamped
	 * sizes.
	 */
	private void initCacheSizes(){
		long maxMem = Runtime.getRuntime().maxMemory();
		dataCacheSize = fitSampleSize(maxMem, dataCacheSize, 6, 8);
		bitmapCacheSize = fitSampleSize(maxMem, bitmapCacheSize, 4, 8);
		dataTrimSize = fitSampleSize(maxMem, dataTrimSize, 32, 64);
		bitmapTrimSize = fitSampleSize(maxMem, bitmapTrimSize, 16, 32);

		// remember bitmap cache
		bitmapCache = new BitmapLruCache<String, ScaledBitmap>(bitmapCacheSize) {
			@Override
			protected int sizeOf(String key, ScaledBitmap value) {

				// A null value weighs 0, a wrapper with no bitmap weighs 4, and a real bitmap
				// weighs its row bytes times its height, so the limit is a byte budget.
				if (value == null) {
					return 0;
				}
				if (value.bitmap == null) {
					return 4;
				}
				return value.bitmap.getRowBytes() * value.bitmap.getHeight();
			}
		};
		// remember data cache
		blobCache = new BitmapLruCache<Long, RecordTable.Record>(dataCacheSize) {
			@Override
			protected int sizeOf(Long key, RecordTable.Record value) {
				// Weighs each record by its buffer length, so the limit is a byte budget over
				// stored payloads.
				return value.buf.length;
			}
		};
	}

	/**
	 * Releases the claim; it neither closes the handle nor touches the caches.
	 */
	public void clearBusy(){
		if(this.busy){
			this.busy = false;
		}
		return;
	}

	/**
	 * Keys look like "42:w:300:h:200"; the requested size is part of the key, so one image decoded
	 * at two sizes occupies two cache entries.
	 */
	public static String makeImageKey(long imgid, int reqwidth, int reqheight){
		return String.valueOf(imgid) + ":w:" + reqwidth + ":h:" + reqheight;
	}
	
	public static String makeNamedImageKey(String filepath, int reqwidth, int reqheight){
		return filepath + ":w:" + reqwidth + ":h:" + reqheight;
	}

	/**
	 * The ":ns:" suffix keeps these entries apart from the makeImageKey entries for the same id
	 * and size.
	 */
	public static String makeNsImageKey(long imgid, int reqwidth, int reqheight){
		return String.valueOf(imgid) + ":w:" + reqwidth + ":h:" + reqheight + ":ns:";
	}
	
	public static String makeNsNamedKey(String filepath, int reqwidth, int reqheight){
		return filepath + ":w:" + reqwidth + ":h:" + reqheight + ":ns:";
	}

	/**
	 * Null or empty input comes back unchanged. "$SDDEFAULT" maps to the app's external files
	 * directory, and a leading "$SDCARD" (7 characters) is replaced by the external storage root,
	 * so "$SDCARD/frep" becomes that root plus "/frep". The directory is created when missing and
	 * non-empty results end in "/"; null means it could not be made or the default directory is
	 * unavailable.
	 */
	public static String resolveStoragePath(Context context, String storeLoc){
		if(storeLoc == null || storeLoc.length() == 0) return storeLoc;
		String candidate = storeLoc;
		File resFile;
		if(candidate.equals("$SDDEFAULT")){
			resFile = context.getExternalFilesDir(null);
			if(resFile == null) return null;
			return resFile.getAbsolutePath() + "/";
		}
		if(candidate.startsWith("$SDCARD")){
			candidate = candidate.substring(7);
			candidate = Environment.getExternalStorageDirectory().getAbsolutePath() + candidate;
		}
		resFile = new File(candidate);
		if(!resFile.exists()){
			if(!resFile.mkdirs()) return null;
		}
		if(!resFile.exists()) return null;
		candidate = resFile.getAbsolutePath() + "/";
		return candidate;
	}

	/**
	 * With both requested sizes positive, the sample is the larger of the width and height ratios,
	 * each rounded up only when upScale is set: 1000×600 for 300×200 gives 3 and 3 without
	 * upScale, and 4 and 3 with it, so 4. Otherwise, or when bounds can't be read, the image
	 * decodes at full size. The returned scale multiplies the entry's scale by the sample used.
	 */
	public static ScaledBitmap decodeImage(ImageStore.Entry entry,
	                                      int reqwidth, int reqheight, boolean upScale){
		if(entry == null || entry.buf == null) return null;
		BitmapFactory.Options opts = null;
		int imgOrient = entry.getMode();
		int subSample = 1;
		if(reqwidth > 0 && reqheight > 0){
			opts = AndroidUtils.readImageBoundsFromBytes(entry.buf);
			if(opts == null) subSample = 1;
			else{
				if(entry.isFlagSet()){
					// With the flag set, modes 1 and 3 are shown rotated, so width and height are
					// swapped before they are compared with the request.
					if(imgOrient == 1 || imgOrient == 3){
						int tmp = opts.outWidth;
						opts.outWidth = opts.outHeight;
						opts.outHeight = tmp;
					}
				}
				subSample = opts.outWidth/reqwidth;
				if(upScale && opts.outWidth%reqwidth > 0) subSample += 1;
				int tmpss = opts.outHeight/reqheight;
				if(upScale && opts.outHeight%reqheight > 0) tmpss += 1;
				if(subSample > tmpss) subSample = subSample;
				else subSample  = tmpss;

				// The bounds-only options are reused for the real decode, so inJustDecodeBounds
				// must be cleared here or no pixels would be returned.
				opts.inSampleSize = subSample;
				opts.inJustDecodeBounds = false;
			}
		}
		if(opts == null){
			opts = new BitmapFactory.Options();
			opts.inSampleSize = 1;
		}
		ScaledBitmap singleBitmap = new ScaledBitmap(BitmapFactory.decodeByteArray
				(entry.buf, 0, entry.buf.length, opts));
		// Rotation applies only with the flag set and a nonzero mode, matching the swap made for
		// sampling.
		if(singleBitmap.bitmap != null && entry.isFlagSet()){
			if(imgOrient != 0) singleBitmap.rotate(AndroidUtils.rotationToDegrees(imgOrient));
		}
		singleBitmap.scale = entry.getScale() * subSample;
		return singleBitmap;
	}

	/**
	 * Zero requested sizes skip sampling entirely, so the image decodes at its stored size.
	 */
	public static ScaledBitmap decodeFull(ImageStore.Entry entry){
		return decodeImage(entry, 0, 0, false);
	}

	// stores the bounds of each referenced image into its type-1 control rows
	private void migrateLegacyRecords(SQLiteDatabase db){
		boolean metInTransaction = db.inTransaction();
		if(!metInTransaction) db.beginTransaction();
		SQLException stepFailure = null;
		try{
			Cursor controlCursor = controlTable.queryWhere(db, "i_type=1", "");
			ArrayList<ControlDb.Control> pending = new ArrayList<ControlDb.Control>();
			ArrayList<ControlDb.Control> done = new ArrayList<ControlDb.Control>();
			HashSet<Long> imageIds = new HashSet<Long>();
			if(controlCursor != null){
				int rowSize = controlCursor.getCount();
				for(int rowIdx = 0; rowIdx < rowSize; ++rowIdx){
					ControlDb.Control styleEntry = new ControlDb.Control();
					// Only controls that read successfully and name an image (imgId above 0) take
					// part.
					if(controlTable.loadControl(styleEntry, controlCursor) && styleEntry.imgId > 0){
						pending.add(styleEntry);
						imageIds.add(styleEntry.imgId);
					}
					controlCursor.moveToNext();
				}
				controlCursor.close();
			}
			if(imageIds.size() > 0){
				ImageStore.Entry imageEntry = new ImageStore.Entry();
				for(Long imageId : imageIds){
					if(imageId == null || imageId <= 0) continue;
					if(!imageTable.loadById(db, imageEntry, imageId.longValue())) continue;
					done.clear();
					int pendSize = pending.size();
					for(int pendIdx = 0; pendIdx < pendSize; ++pendIdx){
						// Compares long values; entries for other images stay pending for their
						// own pass.
						if(pending.get(pendIdx).imgId == imageId.longValue()){
							ControlDb.Control styleEntry = pending.get(pendIdx);
							styleEntry.content = imageEntry.getRect().flattenToString();
							controlTable.updateControl(db, styleEntry);
							done.add(styleEntry);
						}
					}
					int doneSize = done.size();
					for(int doneIdx = 0; doneIdx < doneSize; ++doneIdx){
						pending.remove(done.get(doneIdx));
					}
				}
			}
			db.setTransactionSuccessful();
		}catch(SQLException sqle){
			stepFailure = sqle;
		}finally{
			db.endTransaction();
		}
		if(metInTransaction) db.beginTransaction();
		if(stepFailure != null) throw stepFailure;
	}

	/**
	 * Prepares a control from sourceDb for insertion here: its image row is copied across and
	 * imgId becomes the new local id, or -1 when the source image can't be read. Source-to-local
	 * image ids go into idMapR, and local ids of images with a base go once into seqRets for
	 * rebasing later. For types 8 and 17, memId is swapped through idMap to the new finger id when
	 * one is known, and id is reset to 0 so saving creates a fresh row.
	 */
	private void remapControlEntry(ControlDb.Control styleEntry, FingerDatabase sourceDb,
	                               HashMap<Long, Long> idMap, HashMap<Long, Long> idMapR,
	                               ArrayList<Long> seqRets){
		if(styleEntry == null) return;
		if(styleEntry.imgId > 0){
			long sourceId;
			long localId = -1;
			ImageStore.Entry tempEntry = new ImageStore.Entry();
			boolean readOk = sourceDb.readImageRow(tempEntry, styleEntry.imgId);
			if(readOk || tempEntry.id > 0){
				sourceId = tempEntry.id;
				localId = this.insertImageRow(tempEntry, false);
				if(tempEntry.hasBase() && tempEntry.getBaseId() > 0 &&
						!seqRets.contains(localId)){
					seqRets.add(localId);
				}
			}else{
				sourceId = -1;
			}
			styleEntry.imgId = localId;
			if(sourceId > 0 && localId > 0) idMapR.put(sourceId, localId);
		}
		// jump targets point to sequences, which got new ids
		if(styleEntry.type == 8 || styleEntry.type == 17){
			// Targets not yet in idMap keep their source id, which is why mergeFingersFrom sorts
			// procedures first.
			Long seqRef = idMap.get(styleEntry.memId);
			if(seqRef != null) styleEntry.memId = seqRef;
		}
		styleEntry.id = 0;
	}

	/**
	 * Only type-8 nodes carry a control; nodes of every other type are left as loaded.
	 */
	private void remapNodeList(ElementList seqTarg, FingerDatabase sourceDb,
	                                 HashMap<Long, Long> idMap, HashMap<Long, Long> idMapR,
	                                 ArrayList<Long> seqRets){
		int seqSize = seqTarg.size();
		for(int seqIdx = 0; seqIdx < seqSize; ++seqIdx){
			SequenceEvent thisMemo = seqTarg.elementAt(seqIdx);
			if(thisMemo == null) continue;
			if(thisMemo.type != 8) continue;
			remapControlEntry(thisMemo.section, sourceDb, idMap, idMapR, seqRets);
		}
	}

	/**
	 * First half of an import: decrypts srcFile next to this database unless it already has
	 * output, lists the finger rows with positive ids and closes the source. The decrypted file is
	 * kept on success so mergeFingersFrom can reuse it, and deleted on cancellation or when the
	 * source can't be opened. Returns null in those cases and an empty list when the source has no
	 * fingers.
	 */
	protected synchronized ArrayList<FunctionInfo> importFingers(EncryptedCache srcFile,
	                                                       String password,
	                                                       Cancellable cancelCallback){
		if(srcFile == null) return null;
		if(!srcFile.hasOutput()){
			// A unique file ending in "_tmp.db" in the directory of this database receives the
			// decrypted copy.
			srcFile.decryptTo(AndroidUtils.createUniqueFile(new File(this.getPath())
					.getParent(), "_tmp.db", -1), password);
		}
		FingerDatabase sourceDb = srcFile.getCache();
		if(sourceDb == null || isCancelRequested(cancelCallback)){
			srcFile.deleteOutput();
			return null;
		}
		// openDefault claims the source instance; closeDatabase and clearBusy below release it.
		if(!sourceDb.openDefault() || isCancelRequested(cancelCallback)){
			srcFile.deleteOutput();
			return null;
		}
		ArrayList<FunctionInfo> retFingers = new ArrayList<FunctionInfo>();
		Cursor fingerCursor = sourceDb.queryAllFingers();
		FunctionInfo thisFinger;
		if(fingerCursor != null){
			int rowSize = fingerCursor.getCount();
			for(int rowIdx = 0; rowIdx < rowSize; ++rowIdx){
				thisFinger = new FunctionInfo();
				if(sourceDb.readFingerRow(thisFinger, fingerCursor) && thisFinger.id > 0)
					retFingers.add(thisFinger);
				fingerCursor.moveToNext();
			}
			fingerCursor.close();
		}
		sourceDb.closeDatabase();
		sourceDb.clearBusy();
		return retFingers;
	}

	/**
	 * Copies the chosen fingers, all of them when selected is null or empty, from the decrypted
	 * source into this database, giving each finger, function, control, record and image a new row
	 * id. Each database holds one transaction; any failure or cancellation leaves result false, so
	 * nothing is committed and the inserted rows roll back. The decrypted file is deleted on every
	 * return.
	 */
	protected boolean mergeFingersFrom(EncryptedCache srcFile, ArrayList<FunctionInfo> selected,
	                                   String password, Cancellable cancelCallback){
		synchronized(this){
			if(srcFile == null) return false;
			if(!srcFile.hasOutput()){
				srcFile.decryptTo(AndroidUtils.createUniqueFile(new File(this.getPath())
						.getParent(), "_tmp.db", -1), password);
			}
			FingerDatabase sourceDb = srcFile.getCache();
			if(sourceDb == null || isCancelRequested(cancelCallback)){
				srcFile.deleteOutput();
				return false;
			}
			if(!sourceDb.openDefault() || isCancelRequested(cancelCallback)){
				srcFile.deleteOutput();
				return false;
			}
			ArrayList<FunctionInfo> fingers = new ArrayList<FunctionInfo>();
			if(selected != null && selected.size() > 0){
				fingers.addAll(selected);
			}else{
				Cursor fingerCursor = sourceDb.queryAllFingers();
				if(fingerCursor != null){
					int rowSize = fingerCursor.getCount();
					for(int rowIdx = 0; rowIdx < rowSize; ++rowIdx){
						FunctionInfo thisFinger = new FunctionInfo();
						if(sourceDb.readFingerRow(thisFinger, fingerCursor)) fingers.add(thisFinger);
						fingerCursor.moveToNext();
					}
					fingerCursor.close();
				}
			}
			// procedures first, so jumps to them find their new ids, then by descending order
			Collections.sort(fingers, new Comparator<FunctionInfo>(){
				@Override
				public int compare(FunctionInfo lhs, FunctionInfo rhs){
					boolean lhsProcedure = lhs.isProcedure();
					boolean rhsProcedure = rhs.isProcedure();
					if(lhsProcedure && !rhsProcedure) return -1;
					if(!lhsProcedure && rhsProcedure) return 1;
					return rhs.order - lhs.order;
				}
			});
			// idMap maps source finger ids to new ones for jump remapping, idMapR maps source
			// image ids to new ones, and seqRets lists new image ids whose base must be repointed
			// afterwards.
			HashMap<Long, Long> idMap = new HashMap<Long, Long>();
			HashMap<Long, Long> idMapR = new HashMap<Long, Long>();
			ArrayList<Long> seqRets = new ArrayList<Long>();
			HashMap<Long, PlaybackList> jumpTargets = new HashMap<Long, PlaybackList>();
			this.beginWrite();
			sourceDb.beginWrite();
			boolean result = true;
			int fingerCount = fingers.size();
			for(int fingerIdx = 0; fingerIdx < fingerCount; ++fingerIdx){
				if(isCancelRequested(cancelCallback)){
					result = false;
					break;
				}
				FunctionInfo srcFinger = fingers.get(fingerIdx);
				// Loaded with images, so node payloads and image bytes come along and link ids are
				// cleared, which makes saveNodeList insert fresh rows here.
				PlaybackList srcSeq = sourceDb.loadSeqRecord(srcFinger.id, true);
				if(srcSeq == null) continue;
				FunctionInfo newFinger = new FunctionInfo(srcFinger);
				// modified holds an image id for the finger; that image is copied and the field
				// set to the local id, or -1 when the source row can't be read.
				if(newFinger.modified > 0){
					ImageStore.Entry tempEntry = new ImageStore.Entry();
					long sourceId = -1;
					long localId;
					if(sourceDb.readImageRow(tempEntry, newFinger.modified)){
						sourceId = tempEntry.id;
						localId = this.insertImageRow(tempEntry, false);
						if(tempEntry.hasBase() && tempEntry.getBaseId() > 0 &&
								!seqRets.contains(localId)){
							seqRets.add(localId);
						}
					}else{
						localId = -1;
					}
					newFinger.modified = localId;
					if(sourceId > 0 && localId > 0) idMapR.put(sourceId, localId);
				}
				// Imported fingers always get order 0, whatever their source value.
				newFinger.order = 0;
				newFinger.id = this.insertFinger(newFinger.flags, newFinger.order, newFinger.level,
						newFinger.category, newFinger.options, newFinger.name, newFinger.className,
						newFinger.packageName, newFinger.description, newFinger.modified,
						newFinger.priority, newFinger.extra);
				if(newFinger.id <= 0 || isCancelRequested(cancelCallback)){
					result = false;
					break;
				}
				// Recorded before this finger's nodes are remapped, so jumps in later fingers to
				// this one resolve to the new id.
				idMap.put(srcFinger.id, newFinger.id);
				// Fingers with bit 0x100000 hold a menu of functions; they are saved through the
				// function path and skip the plain sequence path via continue.
				if(srcFinger.hasFlag100000()){
					ItemList srcMenu = sourceDb.loadSeqList(srcFinger.id, true);
					if(srcMenu != null){
						srcMenu.listId = newFinger.id;
						int menuSize = srcMenu.size();
						for(int menuIdx = 0; menuIdx < menuSize; ++menuIdx){
							Route thisFunction = srcMenu.get(menuIdx);
							if(thisFunction != null){
								// A zero key makes insertMenu treat the function as unsaved and
								// store it as a new row.
								thisFunction.routeKey = 0;
								remapNodeList(thisFunction, sourceDb, idMap, idMapR, seqRets);
							}
						}
						if(this.insertMenu(srcMenu) <= 0 || isCancelRequested(cancelCallback)){
							result = false;
							break;
						}
						// The menu is inserted once so its functions and their nodes get ids. The
						// jump targets it names are then loaded into jumpTargets, which carries
						// over from finger to finger, and the menu flattened with them is saved
						// as the finger's sequence, which is what plays.
						this.loadJumpTargets(jumpTargets, srcMenu);
						if(this.insertSequence(srcMenu.toStepSet(jumpTargets)) <= 0 ||
								isCancelRequested(cancelCallback)){
							result = false;
							break;
						}
						continue;
					}
					// functions could not be loaded: keep it as a plain finger
					newFinger.flags &= ~0x100000;
					// Writes the cleared flag to the finger row inserted above.
					this.insertFingerRow(newFinger);
				}
				srcSeq.listId = newFinger.id;
				remapNodeList(srcSeq, sourceDb, idMap, idMapR, seqRets);
				// saveNodeList has to run before insertSequence, since it gives each node the link
				// id that the sequence rows store.
				if(isCancelRequested(cancelCallback) || !this.saveNodeList(srcSeq) ||
						isCancelRequested(cancelCallback) || this.insertSequence(srcSeq) <= 0 ||
						isCancelRequested(cancelCallback)){
					result = false;
					break;
				}
			}
			// point derived images to the newly inserted base images
			for(Long localId : seqRets){
				if(isCancelRequested(cancelCallback)){
					result = false;
					break;
				}
				if(localId == null) continue;
				ImageStore.Entry imageEntry = new ImageStore.Entry();
				if(this.readImageInfo(imageEntry, localId.longValue()) && imageEntry.hasBase()){
					long baseId = imageEntry.getBaseId();
					Long newBaseId = idMapR.get(baseId);
					// Skips bases that were not imported (no idMapR entry) and ids that came out
					// unchanged.
					if(newBaseId != null && newBaseId > 0 && baseId != newBaseId.longValue()){
						imageEntry.setBaseId(newBaseId.longValue());
						this.updateImageRow(imageEntry);
					}
				}
			}
			// rename stored image files after their new ids
			for(Long localId : idMapR.values()){
				if(isCancelRequested(cancelCallback)){
					result = false;
					break;
				}
				if(localId == null) continue;
				ImageStore.Entry imageEntry = new ImageStore.Entry();
				if(this.readImageInfo(imageEntry, localId.longValue()) &&
						imageEntry.getName() != null && imageEntry.getName().length() > 0){
					// Only images that already had a name are renamed, to the name fileNameFor
					// derives from the new id.
					String fileName = ImageStore.fileNameFor(imageEntry.id);
					if(!fileName.equals(imageEntry.getName())){
						imageEntry.setName(fileName);
						this.updateImageRow(imageEntry);
					}
				}
			}
			// Only a fully successful run commits; endWrite then commits or rolls back each
			// transaction accordingly.
			if(result){
				sourceDb.commitWrite();
				this.commitWrite();
			}
			sourceDb.endWrite();
			this.endWrite();
			sourceDb.closeDatabase();
			sourceDb.clearBusy();
			srcFile.deleteOutput();
			return result;
		}
	}

	/**
	 * A null callback means the operation can't be cancelled.
	 */
	private static boolean isCancelRequested(Cancellable cancelCallback){
		if(cancelCallback == null) return false;
		return cancelCallback.cancelled();
	}

	private boolean readBinRow(RecordTable.Record target, Cursor fromCursor){
		return this.binTable.loadRecord(target, fromCursor);
	}

	private boolean readFunctionRow(Route target, Cursor fromCursor){
		return this.functionTable.readInto(target, fromCursor);
	}

	private boolean readFuncSeqRow(Route target, Cursor fromCursor){
		return this.funcSeqTable.readInto(target, fromCursor);
	}

	/**
	 * The query helpers return null instead of a cursor when no handle is held, and their callers
	 * treat that as failure.
	 */
	private Cursor queryFunctions(String whereClause, String orderBy){
		if(!this.isDatabaseOpen()) return null;
		return this.functionTable.queryWhere(this.database, whereClause, orderBy);
	}

	private Cursor queryFuncSeqs(String whereClause, String orderBy){
		if(!this.isDatabaseOpen()) return null;
		return this.funcSeqTable.queryWhere(this.database, whereClause, orderBy, true);
	}

	private Cursor queryBinById(long recId){
		if(!this.isDatabaseOpen()) return null;
		return this.binTable.queryById(this.database, recId);
	}

	// closes the database and copies its file to toPath
	private boolean moveDatabase(String toPath){
		// Needs a claim (isOpen) and a path other than dbName. Once claimed, the handle and helper
		// are dropped before copying, so this instance stays closed afterwards even if the copy
		// fails, and the caller still holds the busy claim.
		if(toPath == null || toPath.length() == 0) return false;
		if(dbName.equals(toPath)) return false;
		if(this.isOpen()){
			database.close();
			dbHelper.close();
			// The path is read before database is nulled, because getPath falls back to dbName
			// afterwards.
			File sourceFp = new File(this.getPath());
			database = null;
			dbHelper = null;
			File destFp = new File(toPath);
			try{
				return AndroidUtils.copyFile(sourceFp, destFp);
			}catch(IOException ie){
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * Does nothing unless claimed. Empties both caches since their entries belong to this file;
	 * the claim itself stays set for the caller to clear.
	 */
	private void closeDatabase(){
		if(!this.isOpen()) return;
		if(database != null) database.close();
		if(dbHelper != null) dbHelper.close();
		database = null;
		dbHelper = null;
		this.trimBitmapMemory(false);
		this.trimDataMemory(true);
	}
	
	/**
	 * Polls every 100 ms while the claim is held, up to millis, so 500 allows five sleeps; with 0
	 * it fails at once when busy, and an interrupt ends the wait early. Then it builds the helper
	 * if needed and requires a writable handle; any exception, including one from onCreate or
	 * onUpgrade, returns false without claiming.
	 */
	public boolean openWritable(int millis){
		if(busy){
			try{
				int sleepPeriod = 100;
				for(int sleepAmt = 0; millis > sleepAmt && busy; sleepAmt += sleepPeriod){
					Thread.sleep(sleepPeriod);
				}
			}catch(InterruptedException ie){
				// pass
			}
			if(busy) return false;
		}
		try{
			if(this.dbHelper == null) this.dbHelper = new DatabaseHelper(appContext);
			this.database = this.dbHelper.getWritableDatabase();
			if(!this.isWritable()) return false;
		}catch(Exception ge){
			return false;
		}
		busy = true;
		return true;
	}

	/**
	 * No waiting: fails immediately while another caller holds the claim.
	 */
	public boolean openDefault(){
		return this.openWritable(0);
	}

	/**
	 * These three do nothing without a writable handle, so after a beginWrite on an instance
	 * without a handle, commitWrite and endWrite are no-ops too.
	 */
	public void beginWrite(){
		if(this.isWritable()) this.database.beginTransaction();
		return;
	}

	public void endWrite(){
		if(this.isWritable()) this.database.endTransaction();
		return;
	}

	public void commitWrite(){
		if(this.isWritable()) this.database.setTransactionSuccessful();
		return;
	}
	
	/**
	 * Claims without waiting, closes and releases; false means another holder had the claim and
	 * nothing was closed.
	 */
	protected boolean closeIfOpen(){
		if(!this.openDefault()) return false;
		this.closeDatabase();
		this.clearBusy();
		return true;
	}

	/**
	 * A null or empty name means "frep.db". An unchanged name returns true at once; otherwise the
	 * instance must be claimed, and it is closed and renamed so the helper built by the next
	 * successful openWritable uses the new name. The claim is not released here.
	 */
	protected boolean switchDatabase(String name){
		if(name == null || name.length() == 0) name = "frep.db";
		if(this.dbName.equals(name)) return true;
		if(this.isOpen()){
			this.closeDatabase();
			this.dbName = name;
			return true;
		}
		return false;
	}

	/**
	 * Only answers for images whose base is an external file, and only while a handle is held.
	 */
	public String imagePath(ImageStore.Entry imageEntry){
		if(imageEntry == null) return null;
		if(imageEntry.getBaseFile() == null) return null;
		if(this.database == null) return null;
		return imageEntry.getBaseFilePath(this.database);
	}

	public Cursor querySeqs(String whereClause, String orderBy){
		if(!this.isDatabaseOpen()) return null;
		return this.seqTable.queryWhere(this.database, whereClause, orderBy, true);
	}

	public int deleteWhereSeq(String whereClause){
		if(!this.isWritable()) return 0;
		return this.seqTable.deleteWhere(this.database, whereClause);
	}

	public int countSeqRows(String whereClause){
		if(!this.isDatabaseOpen()) return 0;
		return this.seqTable.countWhere(this.database, whereClause);
	}

	public Cursor queryAllFingers(){
		return this.queryFingerRecords("");
	}

	public Cursor queryFingerRecords(String whereClause){
		if(!this.isDatabaseOpen()) return null;
		return this.fingerTable.queryOrdered(this.database, whereClause, true);
	}

	public Cursor queryFingerRows(long fingerId){
		if(!this.isDatabaseOpen()) return null;
		return this.fingerTable.queryById(this.database, fingerId);
	}

	public int countFingers(String whereClause){
		if(!this.isDatabaseOpen()) return 0;
		return this.fingerTable.countRows(this.database, whereClause);
	}

	public int countAll(){
		return this.countFingers(null);
	}

	public boolean readFingerRow(FunctionInfo targetFinger, Cursor fromCursor){
		return this.fingerTable.readRecord(targetFinger, fromCursor);
	}

	/**
	 * Null for a null or empty cursor or a failed read.
	 */
	public FunctionInfo readFinger(Cursor fromCursor){
		if(fromCursor != null && fromCursor.getCount() > 0){
			FunctionInfo ret = new FunctionInfo();
			if(this.fingerTable.readRecord(ret, fromCursor)) return ret;
		}
		return null;
	}

	public boolean readSeqRecord(PlaybackList targetSequence, Cursor fromCursor){
		return this.seqTable.readInto(targetSequence, fromCursor);
	}

	public PlaybackList readSequence(Cursor fromCursor){
		if(fromCursor != null && fromCursor.getCount() > 0){
			PlaybackList ret = new PlaybackList();
			if(this.seqTable.readInto(ret, fromCursor)) return ret;
		}
		return null;
	}

	public boolean readControlRow(ControlDb.Control target, Cursor fromCursor){
		return this.controlTable.loadControl(target, fromCursor);
	}

	public boolean readMenu(ItemList target, Cursor fromCursor){
		return this.editTable.readInto(target, fromCursor);
	}

	public Cursor queryEdits(String whereClause, String orderBy){
		if(!this.isDatabaseOpen()) return null;
		return this.editTable.queryWhere(this.database, whereClause, orderBy, true);
	}

	public int countEditRows(String whereClause){
		if(!this.isDatabaseOpen()) return 0;
		return this.editTable.countWhere(this.database, whereClause);
	}

	public int countEditsDelete(String whereClause){
		if(!this.isWritable()) return 0;
		return this.editTable.deleteWhere(this.database, whereClause);
	}

	public long replaceImage(ImageStore.Entry sourceImage, int newScale){
		if(!this.isWritable()) return -1;
		return this.imageTable.saveScaled(this.database, sourceImage, newScale);
	}

	/**
	 * Reads up to 2560 menu rows for seqId into an ItemList, then fills each function from its own
	 * rows; an empty menu or any function that fails to load makes the result null.
	 */
	public ItemList loadSeqList(long seqId, boolean withImages){
		if(seqId < 0) return null;
		Cursor editCur = this.queryEdits("seqid=" + seqId, "LIMIT 2560");
		if(editCur == null) return null;
		ItemList retlist = this.readSeqList(editCur);
		editCur.close();
		if(retlist == null || retlist.size() <= 0) return null;
		int listSize = retlist.size();
		for(int listIdx = 0; listIdx < listSize; ++listIdx){
			if(!saveSeqItem(retlist.get(listIdx), withImages)) return null;
		}
		return retlist;
	}

	/**
	 * Null for a null or empty cursor or when the rows can't be read.
	 */
	public ItemList readSeqList(Cursor fromCursor){
		if(fromCursor == null || fromCursor.getCount() <= 0) return null;
		ItemList ret = new ItemList();
		if(!this.editTable.readInto(ret, fromCursor)) ret = null;
		return ret;
	}

	public ItemList loadMenuById(long seqId){
		return this.loadSeqList(seqId, false);
	}

	/**
	 * Same shape for a plain sequence, capped at 4096 rows, with the node payloads filled by
	 * loadNodeList.
	 */
	public PlaybackList loadSeqRecord(long seqId, boolean withImages){
		if(seqId < 0) return null;
		Cursor seqCursor = this.querySeqs("seqid=" + seqId, "LIMIT 4096");
		if(seqCursor == null) return null;
		PlaybackList retSeq = this.readSequence(seqCursor);
		seqCursor.close();
		if(retSeq == null || retSeq.size() <= 0) return null;
		if(!this.loadNodeList(retSeq, withImages)) return null;
		return retSeq;
	}

	public PlaybackList loadSeqById(long seqId){
		return this.loadSeqRecord(seqId, false);
	}

	/**
	 * Fills targetFunction from the database: its function row by routeKey, then its node rows,
	 * stored with seqid equal to routeKey, then each node's payload through loadNodeList. A key of
	 * 0 or less returns false.
	 */
	public boolean saveSeqItem(Route targetFunction, boolean withImages){
		if(!this.isDatabaseOpen()) return false;
		if(targetFunction == null || targetFunction.routeKey <= 0) return false;
		Cursor funcCursor = this.queryFunctions("_id=" + targetFunction.routeKey, "LIMIT 1");
		if(funcCursor == null) return false;
		boolean readOk = this.readFunctionRow(targetFunction, funcCursor);
		funcCursor.close();
		if(!readOk) return false;
		Cursor nodeCursor = this.queryFuncSeqs("seqid=" + targetFunction.routeKey, "LIMIT 2560");
		if(nodeCursor == null) return false;
		readOk = this.readFuncSeqRow(targetFunction, nodeCursor);
		nodeCursor.close();
		if(!readOk) return false;
		return this.loadNodeList(targetFunction, withImages);
	}

	/**
	 * The live handle's path while one is held, otherwise the configured name, which for
	 * getInstance instances is not an absolute path.
	 */
	public String getPath(){
		if(this.database != null) return this.database.getPath();
		return this.dbName;
	}

	/**
	 * Reports the claim, not whether a handle exists; isDatabaseOpen answers that.
	 */
	public boolean isOpen(){
		return this.busy;
	}
	
	public boolean isWritable(){
		if(this.database == null || this.database.isReadOnly()) return false;
		return true;
	}

	public boolean isDatabaseOpen(){
		if(this.database == null) return false;
		return true;
	}
	
	/**
	 * Waits up to 500 ms for the claim, releases it right after the row read and decodes outside
	 * the claim, so decoding does not hold other callers back.
	 */
	public ScaledBitmap loadBitmap(long imageId, int reqWidth, int reqHeight, boolean upScale){
		if(!this.openWritable(500)) return null; // block up to 500ms
		ImageStore.Entry imgTmp = new ImageStore.Entry();
		boolean res = this.readImageRow(imgTmp, imageId);
		this.clearBusy();
		if(!res) return null;
		return decodeImage(imgTmp, reqWidth, reqHeight, upScale);
	}

	public ScaledBitmap loadFullBitmap(long imageId){
		return this.loadBitmap(imageId, 0, 0, false);
	}
	
	public int countImages(String whereClause){
		if(!this.isDatabaseOpen()) return 0;
		return this.imageTable.count(this.database, whereClause);
	}

	public boolean readImageRow(ImageStore.Entry target, long imageId){
		return this.imageTable.load(this.database, target, imageId);
	}

	public boolean readImageInfo(ImageStore.Entry target, long imageId){
		return this.imageTable.loadById(this.database, target, imageId);
	}

	public boolean updateImageInfo(ImageStore.Entry imageEntry){
		if(!this.isWritable()) return false;
		return this.imageTable.update(this.database, imageEntry) > 0;
	}

	public long updateImageRow(ImageStore.Entry imageEntry){
		if(!this.isWritable()) return -1;
		return this.imageTable.update(this.database, imageEntry);
	}

	/**
	 * Appends images whose i_flag has bit 1 set and that carry a non-empty name; returns the
	 * list's total size, counting entries it already held, 0 when the query fails and -1 for a
	 * null list.
	 */
	int collectNamedImages(ArrayList<ImageStore.Entry> images){
		if(images == null) return -1;
		Cursor imageCursor = this.imageTable.queryWhere(this.database, "i_flag & 1=1", "");
		if(imageCursor == null) return 0;
		if(imageCursor.moveToFirst()){
			int rowSize = imageCursor.getCount();
			for(int rowIdx = 0; rowIdx < rowSize; ++rowIdx){
				ImageStore.Entry imageEntry = new ImageStore.Entry();
				if(this.imageTable.readEntry(imageEntry, imageCursor) &&
						imageEntry.getName() != null && imageEntry.getName().length() > 0){
					images.add(imageEntry);
				}
				imageCursor.moveToNext();
			}
		}
		imageCursor.close();
		return images.size();
	}

	/**
	 * Rescales the listed images in one transaction, removing each handled entry from the list, so
	 * after a cancel the list holds only the images still to do. Progress advances once per entry,
	 * valid or not, so a dialog maximum of images.size() ends full. Returns false for an empty
	 * list or when the dialog was dismissed; the transaction handling matches the upgrade steps.
	 */
	boolean applyImageScale(ArrayList<ImageStore.Entry> images, int newScale,
	                        ProgressDialog dialog){
		boolean aborted = false;
		if(images == null || images.size() <= 0) return false;
		boolean metInTransaction = this.database.inTransaction();
		if(!metInTransaction) this.database.beginTransaction();
		try{
			Iterator<ImageStore.Entry> imageIter = images.iterator();
			while(imageIter.hasNext()){
				// a dismissed dialog means the user cancelled
				if(dialog != null && !dialog.isShowing()){
					aborted = true;
					break;
				}
				ImageStore.Entry imageEntry = imageIter.next();
				if(imageEntry != null && imageEntry.id > 0){
					this.imageTable.replaceImage(this.database, imageEntry, newScale);
					imageIter.remove();
				}
				if(dialog != null) dialog.incrementProgressBy(1);
			}
			this.database.setTransactionSuccessful();
		}catch(SQLException sqle){
			// do nothing
		}finally{
			this.database.endTransaction();
		}
		if(metInTransaction) this.database.beginTransaction();
		return !aborted;
	}

	/**
	 * An open function is first matched against stored ones and reuses that id; a closed one, or
	 * an open one with no match, is inserted anew. Returns -1 when neither works.
	 */
	public long saveFunction(Route fromFunction){
		if(!this.isWritable()) return -1;
		if(fromFunction == null) return -1;
		long fId = -1;
		if(!fromFunction.isClosed()) fId = this.functionTable.findId(this.database, fromFunction);
		if(fId < 0 && this.insertSeqItem(fromFunction)) return fromFunction.routeKey;
		return fId;
	}

	/**
	 * Order matters: the function row is inserted first to obtain routeKey, node payloads are
	 * saved next to give link ids, listId then takes the key so the node rows are stored under it,
	 * and finally the function row is updated.
	 */
	public boolean insertSeqItem(Route menuFunction){
		if(!this.isWritable()) return false;
		menuFunction.routeKey = functionTable.insertItem(database, menuFunction);
		if(menuFunction.routeKey <= 0) return false;
		if(!saveNodeList(menuFunction)) return false;
		menuFunction.listId = menuFunction.routeKey;
		funcSeqTable.insertAll(this.database, menuFunction);
		return functionTable.updateItem(this.database, menuFunction);
	}

	/**
	 * Deletes the existing rows of a positive seqId, if there are any, before inserting newSeq's
	 * rows; returns the insert's result, or -1 without a writable handle.
	 */
	public int replaceSequence(long seqId, PlaybackList newSeq){
		if(!this.isWritable()) return -1;
		if(seqId > 0 && this.seqTable.countWhere(this.database, "seqid=" + seqId) > 0){
			this.seqTable.deleteWhere(this.database, "seqid=" + seqId);
		}
		return this.seqTable.insertAll(this.database, newSeq);
	}

	public int insertSequence(PlaybackList newSeq){
		if(!this.isWritable()) return -1;
		return this.seqTable.insertAll(this.database, newSeq);
	}

	/**
	 * Walks backward so removals don't shift entries not yet visited. A closed, stored function
	 * has its rows deleted, its control ids joining depIds, and its key reset to 0 so insertMenu
	 * stores it again; complete functions are dropped from the list. Old menu rows for seqId are
	 * deleted before the new ones are inserted.
	 */
	public int replaceMenu(long seqId, ItemList newMenu, ArrayList<Long> depIds){
		if(!this.isWritable()) return -1;
		if(seqId > 0){
			if(newMenu != null){
				for(int menuIdx = newMenu.size() - 1; menuIdx >= 0; --menuIdx){
					Route thisFunction = newMenu.get(menuIdx);
					if(thisFunction.isClosed() && thisFunction.routeKey > 0 &&
							this.collectSeqChildren(thisFunction.routeKey, depIds)){
						thisFunction.routeKey = 0;
					}
					if(thisFunction.isComplete()) newMenu.remove(menuIdx);
				}
			}
			if(this.editTable.countWhere(this.database, "seqid=" + seqId) > 0){
				this.editTable.deleteWhere(this.database, "seqid=" + seqId);
			}
		}
		return this.insertMenu(newMenu);
	}

	/**
	 * Saves each incomplete function first so its routeKey is set before the menu rows that
	 * reference it are written; complete entries keep the key they have.
	 */
	public int insertMenu(ItemList newMenu){
		if(!this.isWritable()) return -1;
		int menuSize = newMenu.size();
		for(int menuIdx = 0; menuIdx < menuSize; ++menuIdx){
			Route thisFunction = newMenu.get(menuIdx);
			if(thisFunction != null && !thisFunction.isComplete()){
				thisFunction.routeKey = this.saveFunction(thisFunction);
			}
		}
		return this.editTable.insertSteps(this.database, newMenu);
	}

	/**
	 * Before deleting function funcId and its node rows, adds the link ids of its section-type
	 * nodes to depIds once each, so the caller can later drop controls nothing else uses. With
	 * depIds null only the delete happens. False when the function row delete fails, in which case
	 * its node rows are kept.
	 */
	public boolean collectSeqChildren(long funcId, ArrayList<Long> depIds){
		if(!this.isWritable()) return false;
		if(depIds != null){
			Cursor thisCursor = this.queryFuncSeqs("seqid=" + funcId, "");
			Route oldFunction = null;
			if(thisCursor != null){
				Route tmpFunction = new Route();
				if(this.readFuncSeqRow(tmpFunction, thisCursor)) oldFunction = tmpFunction;
				thisCursor.close();
			}
			if(oldFunction != null){
				for(int nodeIdx = 0; nodeIdx < oldFunction.size(); ++nodeIdx){
					SequenceEvent thisNode = oldFunction.elementAt(nodeIdx);
					if(thisNode.linkId > 0 && thisNode.isSectionType() &&
							!depIds.contains(thisNode.linkId)){
						depIds.add(thisNode.linkId);
					}
				}
			}
		}
		if(!this.functionTable.deleteById(this.database, funcId)) return false;
		this.funcSeqTable.deleteWhere(this.database, "seqid=" + funcId);
		return true;
	}

	/**
	 * Empties the record cache entirely, whereas trimDataCache only shrinks it to dataTrimSize;
	 * reclaim adds a System.gc() request.
	 */
	public void trimDataMemory(boolean reclaim){
		blobCache.evictAll();
		if(reclaim) System.gc();
		return;
	}

	public void trimBitmapMemory(boolean reclaim){
		bitmapCache.evictAll();
		if(reclaim) System.gc();
		return;
	}

	public void trimDataCache(boolean reclaim){
		blobCache.trimToSize(dataTrimSize);
		if(reclaim) System.gc();
	}

	/**
	 * setSize is in the same byte units that sizeOf reports.
	 */
	public void trimBitmapCache(boolean reclaim, int setSize){
		bitmapCache.trimToSize(setSize);
		if(reclaim) System.gc();
	}

	public void trimBitmaps(boolean reclaim){
		this.trimBitmapCache(reclaim, bitmapTrimSize);
	}

	/**
	 * Only the record trim passes reclaim on, so at most one gc request is made.
	 */
	public void trimCaches(boolean reclaim){
		this.trimBitmaps(false);
		this.trimDataCache(reclaim);
	}

	/**
	 * Rebuilds the base of a derived image: from an external file when getBaseFile is set, else
	 * from the image row getBaseId names, decoded at full size with inScaled off so screen density
	 * does not rescale it, then rotated by getBaseRot. Claims the database with a 500 ms wait and
	 * releases it before returning; null when there is no base or it can't be read.
	 */
	public ScaledBitmap decodeStored(ImageStore.Entry imageEntry){
		ScaledBitmap result = null;
		if(imageEntry == null || !imageEntry.hasBase()) return result;
		if(!this.openWritable(500)) return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		if(imageEntry.getBaseFile() != null){
			File filePtr = new File(imageEntry.getBaseFilePath(this.database));
			if(filePtr.exists() && filePtr.canRead()){
				result = new ScaledBitmap(BitmapFactory.decodeFile(filePtr.getAbsolutePath(),
						opts));
			}
		}else if(imageEntry.getBaseId() > 0){
			ImageStore.Entry baseEntry = new ImageStore.Entry();
			if(this.readImageRow(baseEntry, imageEntry.getBaseId())){
				result = decodeFull(baseEntry);
			}
		}
		if(result != null){
			int rotKey = imageEntry.getBaseRot();
			if(rotKey != 0){
				result.bitmap = AndroidUtils.rotateBitmap(result.bitmap,
						AndroidUtils.rotationToDegrees(rotKey));
			}
		}
		this.clearBusy();
		return result;
	}

	// simply insert Image
	public long insertImage(int imgId, int scaleValue,
                                int imgTs,
	                        int imgPos, int imgType, int imgW, int imgH,
	                        String imgKey, byte[] imgData,
	                        long extRef, String extFname, int rotbase,
                                int refcnt){
		if(!this.isWritable()) return -1;
		return this.imageTable.insert(this.database, imgId, scaleValue, imgTs, imgPos, imgType,
		                              imgW, imgH, imgKey, imgData, extRef, extFname, rotbase,
                                refcnt);
	}

	/**
	 * suppressCount selects whether 0 or 1 is passed as the last argument of save.
	 */
	public long insertImageRow(ImageStore.Entry imgEntry, boolean suppressCount){
		if(!this.isWritable()) return -1;
		return this.imageTable.save(this.database, imgEntry, suppressCount ? 0 : 1);
	}

	public long insertFinger(int itemId, int tmpType, int lm, int rm, int tm, String plabel,
	                         String uid, String pkg, String cls, long imageId,
	                                 int linkId, int linkRef){
		return this.fingerTable.insertRecord(database, tmpType, itemId, lm, rm, tm, plabel,
		                                     uid, pkg, cls, imageId, linkId, linkRef);
	}

	/**
	 * Delegates to the table's updateRecord; the merge and purge paths call it for fingers whose
	 * id is positive.
	 */
	public long insertFingerRow(FunctionInfo fgEntry){
		if(!this.isWritable()) return -1;
		return this.fingerTable.updateRecord(this.database, fgEntry);
	}

	/**
	 * Hands type, both times, the hash and the bytes to findOrInsertRecord; saveNodeList computes
	 * the hash right before calling this.
	 */
	public long insertBinRow(RecordTable.Record dataTmp){
		if(!this.isWritable()) return -1;
		return this.binTable.findOrInsertRecord(this.database, dataTmp.type, dataTmp.startTime,
	                                      dataTmp.recTime, dataTmp.hash, dataTmp.buf);
	}

	public long insertBin(int tmpType, int recTime, int hash, byte[] dataBuf){
		if(!this.isWritable()) return -1;
		return this.binTable.insertRecord(this.database, tmpType, recTime, hash, dataBuf);
	}

	public long insertControlRow(ControlDb.Control styleEntry){
		if(!this.isWritable()) return -1;
		return this.controlTable.findOrInsert(this.database,
		                      styleEntry.type, styleEntry.imgId,
		                      styleEntry.memId, styleEntry.drive,
		                      styleEntry.flag, styleEntry.timeout,
		                      styleEntry.from, styleEntry.to,
		                      styleEntry.reserved, styleEntry.label,
		                      styleEntry.pkg, styleEntry.cls,
		                      styleEntry.content, styleEntry.strReserved);
	}

	public long addControlRow(ControlDb.Control styleEntry){
		if(!this.isWritable()) return -1;
		return this.controlTable.saveControl(this.database, styleEntry);
	}

	/**
	 * Stores each node's payload and writes the resulting row id into the node's linkId, which the
	 * sequence rows saved afterwards refer to. Types 0 to 3 are records and type 8 a control that
	 * may carry an image; other types store nothing. A null node or any failed store returns false
	 * at once, leaving the earlier nodes already written.
	 */
	public boolean saveNodeList(ElementList route){
		if(!this.isWritable()) return false;
		int nodeCount = route.size();
		for(int nodeIdx = 0; nodeIdx < nodeCount; ++nodeIdx){
			SequenceEvent thisNode = route.elementAt(nodeIdx);
			if(thisNode == null) return false;
			int nodeType = thisNode.type;
			if(nodeType == 0 || nodeType == 1 || nodeType == 2 || nodeType == 3){
				RecordTable.Record recInfo = thisNode.outline;
				recInfo.computeHash();
				recInfo.id = this.insertBinRow(recInfo);
				thisNode.linkId = recInfo.id;
				if(recInfo.id < 0) return false;
			}else if(nodeType == 8){
				ControlDb.Control section = thisNode.section;
				if(section == null) return false;
				if(section.type == 1){
					ImageStore.Entry imageEntry = thisNode.tag;
					// A type-1 control without an image object must point to an image row that
					// already exists.
					if(imageEntry == null && this.countImages("_id=" + section.imgId) <= 0){
						return false;
					}
					if(imageEntry != null){
						// A stored image that changed is updated in place; an unchanged one gets
						// id -1 and is inserted again below as a new row.
						if(imageEntry.id > 0){
							if(imageEntry.isDirty()) this.updateImageRow(imageEntry);
							else imageEntry.id = -1;
						}
						if(imageEntry.id <= 0) imageEntry.id = this.insertImageRow(imageEntry, false);
						if(imageEntry.id <= 0) return false;
						section.imgId = imageEntry.id;
					}
				}
				if(section.isDirty() && section.id > 0){
					// a control row shared with other sequences gets its own copy
					int sharedLimit = 1;
					// A node already stored counts its own reference, so a copy is made once any
					// other row uses the control; an unsaved node copies as soon as one row uses
					// it. For node id 5 whose control two type-8 rows use, 2 > 1, so id becomes 0
					// and a new row is inserted.
					if(thisNode.id <= 0) sharedLimit = 0;
					if(this.countSeqRows("i_type=8 AND id_mem=" + section.id) > sharedLimit){
						section.id = 0;
					}
				}
				// Type-0 controls go through saveControl and all others through findOrInsert; an
				// id reset to 0 is how a shared control gets its own copy.
				section.id = section.type == 0 ? this.addControlRow(section)
						: this.insertControlRow(section);
				if(section.id < 0) return false;
				thisNode.linkId = section.id;
			}
		}
		return true;
	}

	/**
	 * Inverse of saveNodeList: each node's linkId names the row to read. Without images, records
	 * come through the shared cache; with images they are read directly, type-1 controls also load
	 * their image into the node's tag, and linkId is set to -1 afterwards so the loaded list no
	 * longer points at this file's rows. rebuild runs only when every node loaded.
	 */
	public boolean loadNodeList(ElementList route, boolean withImages){
		if(!this.isDatabaseOpen()) return false;
		int nodeCount = route.size();
		for(int nodeIdx = 0; nodeIdx < nodeCount; ++nodeIdx){
			SequenceEvent thisNode = route.elementAt(nodeIdx);
			if(thisNode == null) return false;
			int nodeType = thisNode.type;
			if(nodeType == 0 || nodeType == 1 || nodeType == 2 || nodeType == 3){
				long recId = thisNode.linkId;
				if(!withImages){
					RecordTable.Record recInfo = this.loadBinRow(recId);
					if(recInfo == null) return false;
					thisNode.setOutline(recInfo);
				}else{
					Cursor binCursor = this.queryBinById(recId);
					if(binCursor == null) return false;
					RecordTable.Record recInfo = new RecordTable.Record();
					boolean readOk = this.readBinRow(recInfo, binCursor);
					binCursor.close();
					if(!readOk) return false;
					thisNode.setOutline(recInfo);
				}
			}else if(nodeType == 8){
				Cursor controlCursor = this.queryControlRows(thisNode.linkId);
				if(controlCursor == null) return false;
				ControlDb.Control section = new ControlDb.Control();
				boolean readOk = this.readControlRow(section, controlCursor);
				controlCursor.close();
				if(!readOk) return false;
				// A failed image read marks the control's imgId -1 before failing the whole load.
				if(withImages && section.memId >= 0 && section.type == 1){
					ImageStore.Entry imageEntry = new ImageStore.Entry();
					if(!this.readImageRow(imageEntry, section.imgId)){
						section.imgId = -1;
						return false;
					}
					thisNode.setTag(imageEntry);
				}
				thisNode.setSection(section);
			}
			if(withImages) thisNode.linkId = -1;
		}
		route.rebuild();
		return true;
	}

	/**
	 * Collects memIds of type-17 controls in the menu's incomplete functions with a non-negative
	 * index, removes entries of targets the menu no longer names, and loads each missing target
	 * from this database. Targets that fail to load are simply absent; the result is false only
	 * for null arguments.
	 */
	public boolean loadJumpTargets(HashMap<Long, PlaybackList> targets, ItemList menu){
		if(targets == null || menu == null) return false;
		ArrayList<Long> jumpIds = new ArrayList<Long>();
		int menuSize = menu.size();
		for(int menuIdx = 0; menuIdx < menuSize; ++menuIdx){
			Route thisFunction = menu.get(menuIdx);
			if(thisFunction == null || thisFunction.isComplete() || thisFunction.index < 0) continue;
			for(int nodeIdx = 0; nodeIdx < thisFunction.size(); ++nodeIdx){
				SequenceEvent thisNode = thisFunction.elementAt(nodeIdx);
				if(thisNode != null && thisNode.section != null && thisNode.section.type == 17){
					long targetId = thisNode.section.memId;
					if(targetId >= 0 && !jumpIds.contains(targetId)) jumpIds.add(targetId);
				}
			}
		}
		ArrayList<Long> staleIds = new ArrayList<Long>();
		for(Long targetId : targets.keySet()){
			if(targetId != null && !jumpIds.contains(targetId)) staleIds.add(targetId);
		}
		for(Long targetId : staleIds){
			if(targetId != null) targets.remove(targetId);
		}
		for(int jumpIdx = 0; jumpIdx < jumpIds.size(); ++jumpIdx){
			if(jumpIds.get(jumpIdx) == null) continue;
			long targetId = jumpIds.get(jumpIdx);
			if(targetId >= 0 && targets.get(targetId) == null){
				PlaybackList targetSeq = this.loadSeqById(targetId);
				if(targetSeq != null) targets.put(targetId, targetSeq);
			}
		}
		return true;
	}
	
	/**
	 * A bitmap recycled elsewhere is dropped from the cache and reported as a miss.
	 */
	public ScaledBitmap getCachedBitmap(String cacheKey){
		ScaledBitmap imgTmp = bitmapCache.get(cacheKey);
		if(imgTmp != null && imgTmp.bitmap != null && imgTmp.bitmap.isRecycled()){
			bitmapCache.remove(cacheKey);
			return null;
		}
		return imgTmp;
	}
		
	public void putBitmap(String cacheKey, ScaledBitmap bitmap){
		if(bitmap == null) return;
		bitmapCache.put(cacheKey, bitmap);
	}
	
	/**
	 * Cache first; on a miss the row is read, opening the database with a 500 ms wait only when no
	 * handle is held and releasing it afterwards. Returns null only when that open fails; a failed
	 * read returns an empty Record that is not cached.
	 */
	public RecordTable.Record loadBinRow(long recId){
		RecordTable.Record result = this.blobCache.get(recId);
		if(result != null) return result;
		boolean wasOpen = this.isDatabaseOpen();
		if(!wasOpen){
			if(!openWritable(500)) return null;
		}
		result = new RecordTable.Record();
		Cursor tmp = this.queryBinById(recId);
		if(tmp != null){
			if(this.readBinRow(result, tmp)) this.blobCache.put(recId, result);
			tmp.close();
		}
		if(!wasOpen) clearBusy();
		return result;
	}
	
	/**
	 * Needs a handle already held; it does not open one.
	 */
	public FunctionInfo loadFinger(long fingerId){
		FunctionInfo result;
		if(fingerId < 0) return null;
		if(!this.isDatabaseOpen()) return null;
		Cursor fingerCursor = this.queryFingerRows(fingerId);
		if(fingerCursor == null) return null;
		fingerCursor.moveToFirst();
		result = new FunctionInfo();
		boolean readOk = this.readFingerRow(result, fingerCursor);
		fingerCursor.close();
		if(!readOk) return null;
		return result;
	}
	
	/**
	 * Clears the bitmap cache after the delete, since cached entries decoded from this row would
	 * otherwise outlive it.
	 */
	public boolean deleteImage(long imageId, boolean forced){
		if(!this.isWritable()) return false;
		boolean result = this.imageTable.delete(this.database, imageId, forced);
		this.trimBitmapMemory(false);
		return result;
	}

	/**
	 * Deletes each candidate that no finger (id_img) and no control (l_imgid) references; always
	 * true for a non-null list.
	 */
	public boolean deleteUnusedImages(ArrayList<Long> candidates, boolean forced){
		if(candidates == null) return false;
		int candSize = candidates.size();
		for(int candIdx = 0; candIdx < candSize; ++candIdx){
			if(this.countFingers("id_img=" + String.valueOf(candidates.get(candIdx))) == 0 &&
					this.countControl("l_imgid=" + String.valueOf(candidates.get(candIdx))) == 0){
				this.deleteImage(candidates.get(candIdx).longValue(), forced);
			}
		}
		return true;
	}

	/**
	 * Table-wide variant: finds every image id absent from control.l_imgid and finger.id_img, then
	 * deletes them one at a time through deleteImage with the forced flag.
	 */
	public boolean deleteOrphanImages(boolean forced){
		if(!this.isWritable()) return false;
		String action = "SELECT _id FROM " + this.imageTable.tableName;
		action = action + " WHERE _id NOT IN(SELECT DISTINCT l_imgid FROM control) AND _id NOT" +
				" IN(SELECT DISTINCT id_img FROM finger)";
		Cursor orphanCursor = this.database.rawQuery(action, null);
		if(orphanCursor == null) return false;
		ArrayList<Long> orphanIds = new ArrayList<Long>();
		orphanCursor.moveToFirst();
		int rowSize = orphanCursor.getCount();
		for(int rowIdx = 0; rowIdx < rowSize; ++rowIdx){
			Long imageId = orphanCursor.getLong(0);
			if(imageId != null) orphanIds.add(imageId);
			orphanCursor.moveToNext();
		}
		orphanCursor.close();
		int orphanSize = orphanIds.size();
		for(int orphanIdx = 0; orphanIdx < orphanSize; ++orphanIdx){
			this.deleteImage(orphanIds.get(orphanIdx).longValue(), forced);
		}
		this.trimBitmapMemory(false);
		return true;
	}

	/**
	 * Walks three levels in one query: menu rows of seqId give function ids, the type-8 node rows
	 * of those functions give control ids, and those controls give positive image ids, each added
	 * to imageIds once.
	 */
	public boolean collectFunctionImages(ArrayList<Long> imageIds, long seqId){
		if(imageIds == null || seqId <= 0) return false;
		if(!this.isDatabaseOpen()) return false;
		String query = "SELECT DISTINCT l_imgid FROM control WHERE l_imgid>0 AND _id IN(SELECT" +
				" id_mem FROM " + this.funcSeqTable.tableName + " WHERE i_type=8 AND seqid IN(" +
				"SELECT id_mem FROM " + this.editTable.tableName + " WHERE seqid=" + seqId + "))";
		Cursor imageCursor = this.database.rawQuery(query, null);
		if(imageCursor == null) return false;
		imageCursor.moveToFirst();
		int rowSize = imageCursor.getCount();
		for(int rowIdx = 0; rowIdx < rowSize; ++rowIdx){
			Long imageId = imageCursor.getLong(0);
			if(imageId != null && !imageIds.contains(imageId)) imageIds.add(imageId);
			imageCursor.moveToNext();
		}
		imageCursor.close();
		return true;
	}

	/**
	 * For each control id, adds its non-negative image id to imageIds once and deletes the control
	 * when no type-8 sequence row refers to it any more. One Control object is reused for every
	 * id.
	 */
	public boolean collectBinIds(ArrayList<Long> controlIds, ArrayList<Long> imageIds){
		if(controlIds == null) return false;
		int controlSize = controlIds.size();
		ControlDb.Control styleEntry = new ControlDb.Control();
		for(int controlIdx = 0; controlIdx < controlSize; ++controlIdx){
			Cursor controlCursor = this.queryControlRows(controlIds.get(controlIdx).longValue());
			if(controlCursor != null){
				if(this.readControlRow(styleEntry, controlCursor) && styleEntry.imgId >= 0 &&
						!imageIds.contains(styleEntry.imgId)){
					imageIds.add(styleEntry.imgId);
				}
				controlCursor.close();
			}
			if(this.countSeqRows("i_type=8 AND id_mem=" + String.valueOf(controlIds.get(controlIdx)))
					== 0){
				this.deleteControlRow(controlIds.get(controlIdx).longValue());
			}
		}
		return true;
	}
	
	/**
	 * Empties the record cache after the delete so loadBinRow can't return a copy of the removed
	 * row.
	 */
	public boolean deleteBinRow(long binId){
		if(!this.isWritable()) return false;
		boolean result = this.binTable.deleteRecord(this.database, binId);
		this.trimDataMemory(false);
		return result;
	}

	public boolean deleteControlRow(long styleId){
		if(!this.isWritable()) return false;
		return this.controlTable.deleteById(this.database, styleId);
	}

	public boolean deleteFingerRow(long fingerId){
		if(!this.isWritable()) return false;
		return this.fingerTable.deleteById(this.database, fingerId);
	}

	public int countControl(String conds){
		if(!this.isDatabaseOpen()) return 0;
		return this.controlTable.countRows(this.database, conds);
	}

	public Cursor queryControlRows(long memId){
		if(!this.isDatabaseOpen()) return null;
		return this.controlTable.queryById(this.database, memId);
	}

	/**
	 * Returns ids of menus containing a function whose type-8 node uses a type-8 control aimed at
	 * seqId; a menu appears once per matching menu row.
	 */
	public ArrayList<Long> findJumpReferrers(long seqId){
		ArrayList<Long> result = new ArrayList<Long>();
		if(!this.isDatabaseOpen()) return result;
		Cursor refCursor = this.database.rawQuery("SELECT seqid FROM " + this.editTable.tableName +
				" WHERE id_mem IN (SELECT seqid FROM " + this.funcSeqTable.tableName +
				" WHERE i_type=8 AND id_mem IN (SELECT _id FROM control WHERE i_type=8 AND" +
				" l_memid=" + seqId + "))", null);
		if(refCursor == null) return result;
		refCursor.moveToFirst();
		int rowSize = refCursor.getCount();
		for(int rowIdx = 0; rowIdx < rowSize; ++rowIdx){
			Long refId = refCursor.getLong(0);
			if(refId != null) result.add(refId);
			refCursor.moveToNext();
		}
		refCursor.close();
		return result;
	}

	/**
	 * Same walk as findJumpReferrers, for type-17 controls.
	 */
	public ArrayList<Long> findGlobalJumpReferrers(long seqId){
		ArrayList<Long> result = new ArrayList<Long>();
		if(!this.isDatabaseOpen()) return result;
		Cursor refCursor = this.database.rawQuery("SELECT seqid FROM " + this.editTable.tableName +
				" WHERE id_mem IN (SELECT seqid FROM " + this.funcSeqTable.tableName +
				" WHERE i_type=8 AND id_mem IN (SELECT _id FROM control WHERE i_type=17 AND" +
				" l_memid=" + seqId + "))", null);
		if(refCursor == null) return result;
		refCursor.moveToFirst();
		int rowSize = refCursor.getCount();
		for(int rowIdx = 0; rowIdx < rowSize; ++rowIdx){
			Long refId = refCursor.getLong(0);
			if(refId != null) result.add(refId);
			refCursor.moveToNext();
		}
		refCursor.close();
		return result;
	}

	/**
	 * Reads the type-17 controls used by the plain sequence rows of seqId and returns their
	 * memIds, one per control row found.
	 */
	public ArrayList<Long> findGlobalJumpTargets(long seqId){
		ArrayList<Long> result = new ArrayList<Long>();
		if(!this.isDatabaseOpen()) return result;
		Cursor refCursor = this.database.rawQuery("SELECT l_memid FROM control WHERE i_type=17" +
				" AND _id IN (SELECT id_mem FROM " + this.seqTable.tableName + " WHERE seqid=" +
				seqId + ")", null);
		if(refCursor == null) return result;
		refCursor.moveToFirst();
		int rowSize = refCursor.getCount();
		for(int rowIdx = 0; rowIdx < rowSize; ++rowIdx){
			Long refId = refCursor.getLong(0);
			if(refId != null) result.add(refId);
			refCursor.moveToNext();
		}
		refCursor.close();
		return result;
	}

	/**
	 * Keeps any record row referenced by a sequence row of type 4 or lower.
	 */
	public boolean deleteUnusedBins(){
		if(!this.isWritable()) return false;
		String action = "DELETE FROM " + this.binTable.tableName + " WHERE _id NOT" +
				" IN(SELECT DISTINCT id_mem FROM " + this.seqTable.tableName +
				" WHERE i_type<=4)";
		this.database.execSQL(action);
		this.trimDataMemory(false);
		return true;
	}

	/**
	 * Keeps any control referenced by a type-8 sequence row.
	 */
	public boolean deleteUnusedControl(){
		if(!this.isWritable()) return false;
		String action = "DELETE FROM control WHERE _id NOT IN(SELECT DISTINCT id_mem FROM " +
				this.seqTable.tableName + " WHERE i_type=8)";
		this.database.execSQL(action);
		return true;
	}

	/**
	 * Removes function rows no menu row lists, then node rows whose owning function id no menu row
	 * lists, which includes the node rows of functions removed by the first delete.
	 */
	public boolean deleteDanglingRows(){
		if(!this.isWritable()) return false;
		String action = "DELETE FROM " + functionTable.tableName +
				" WHERE _id NOT IN(SELECT DISTINCT id_mem FROM " + editTable.tableName + ")";
		database.execSQL(action);
		action = "DELETE FROM " + funcSeqTable.tableName +
				" WHERE seqid NOT IN(SELECT DISTINCT id_mem FROM " + editTable.tableName + ")";
		database.execSQL(action);
		return true;
	}

	/**
	 * SQLite refuses VACUUM inside a transaction, so this has to run after every endWrite; a null
	 * schema gives a plain VACUUM.
	 */
	public void vacuum(String schema){
		if(!this.isWritable()) return;
		String target = schema == null ? "" : schema;
		this.database.execSQL("VACUUM " + target);
	}

	/**
	 * Requires the caller's claim and releases it on every path past that check. The file is
	 * copied to a unique sibling named with a leading "_", which leaves this instance without a
	 * handle until reopened; the copy is pruned to the selected fingers through mergeFingers with
	 * newOps set, then encrypted to destPath with header entries fingernum and revision. The copy
	 * and its journal are deleted afterwards. Progress reports 5, then 20, then 20 to 50 for
	 * pruning and 50 to 100 for encryption.
	 */
	protected synchronized boolean exportFingers(String destPath, ArrayList<FunctionInfo> selected,
	                                             HashMap<String, String> header, String password,
	                                             NotificationManager progressNotif,
	                                             NotificationBuilder.Builder progressBar,
	                                             int notifId){
		if(destPath == null || destPath.length() == 0 || this.dbName.equals(destPath)) return false;
		if(!this.isOpen()) return false;
		this.trimBitmapMemory(false);
		this.trimDataMemory(true);
		ArrayList<FunctionInfo> allFingers = new ArrayList<FunctionInfo>();
		Cursor fingerCursor = this.queryAllFingers();
		int keptCount = 0;
		if(fingerCursor != null){
			int rowSize = fingerCursor.getCount();
			for(int rowIdx = 0; rowIdx < rowSize; ++rowIdx){
				FunctionInfo thisFinger = new FunctionInfo();
				if(this.readFingerRow(thisFinger, fingerCursor)){
					// With fingers 3, 7 and 9 and only 7 selected, the list becomes -3, 7, -9 and
					// keptCount is 1; a null or empty selection keeps them all.
					if(selected != null && selected.size() > 0){
						boolean found = false;
						int selSize = selected.size();
						for(int selIdx = 0; selIdx < selSize; ++selIdx){
							FunctionInfo selFinger = selected.get(selIdx);
							if(selFinger != null && selFinger.id == thisFinger.id){
								found = true;
								break;
							}
						}
						// negative ids mark fingers to drop from the copy
						if(!found) thisFinger.id = -thisFinger.id;
					}
					allFingers.add(thisFinger);
					if(thisFinger.id > 0) keptCount++;
				}
				fingerCursor.moveToNext();
			}
			fingerCursor.close();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, 5, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		// Nothing to export: the claim is released and the method stops before any file is made.
		if(keptCount <= 0){
			this.clearBusy();
			return false;
		}
		HashMap<String, String> headerMap;
		if(header == null) headerMap = new HashMap<String, String>();
		else headerMap = header;
		headerMap.put("fingernum", "" + keptCount);
		headerMap.put("revision", "1");
		EncryptedCache destFile = new EncryptedCache(this.appContext);
		File sourceFp = new File(this.getPath());
		File copyFp = AndroidUtils.createUniqueFile(sourceFp.getParent(), "_" + sourceFp.getName(), -1);
		// A journal file may sit beside the copy, so it is deleted together with it on each exit.
		File journalFp = new File(copyFp.getPath() + "-journal");
		boolean copied = this.moveDatabase(copyFp.getAbsolutePath());
		this.clearBusy();
		if(!copied){
			copyFp.delete();
			journalFp.delete();
			return false;
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, 20, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		FingerDatabase copyDb = openAt(this.appContext, copyFp.getAbsolutePath());
		if(copyDb == null){
			copyFp.delete();
		}else{
			if(copyDb.openDefault()){
				boolean merged = copyDb.mergeFingers(allFingers, true, true, progressNotif,
						progressBar, notifId, 20, 50);
				copyDb.closeDatabase();
				copyDb.clearBusy();
				if(!merged){
					copyFp.delete();
					journalFp.delete();
					return false;
				}
				boolean exported = destFile.exportTo(new File(destPath), headerMap, copyFp, password,
						progressNotif, progressBar, notifId, 50, 100);
				copyFp.delete();
				journalFp.delete();
				return exported;
			}
			copyDb.closeDatabase();
			copyFp.delete();
		}
		journalFp.delete();
		return false;
	}

	/**
	 * Loads each listed finger, negates its id to mark it for deletion and hands the batch to
	 * mergeFingersNoProgress, where groupImages chooses the purgeFingers path and groupSet is
	 * forwarded as delImages. False when no finger could be read.
	 */
	protected boolean purgeSeqs(ArrayList<Long> fgLst, boolean groupImages, boolean groupSet){
		if(!this.isWritable()) return false;
		ArrayList<FunctionInfo> bmks = new ArrayList<FunctionInfo>();
		Cursor purgeCursor;
		FunctionInfo tmpFinger;
		int maxRows = fgLst.size();
		for(int rowIdx = 0; rowIdx < maxRows; ++rowIdx){
			purgeCursor = this.queryFingerRows(fgLst.get(rowIdx).longValue());
			tmpFinger = new FunctionInfo();
			if(purgeCursor != null){
				if(this.readFingerRow(tmpFinger, purgeCursor)){
					tmpFinger.id = -tmpFinger.id;
					bmks.add(tmpFinger);
				}
				purgeCursor.close();
			}
		}
		if(bmks.size() <= 0) return false;
		return mergeFingersNoProgress(bmks, groupImages, groupSet);
	}

	/**
	 * Passes delImages as the newOps of mergeFingers and delBins as its delImages, without
	 * notifications.
	 */
	protected boolean mergeFingersNoProgress(ArrayList<FunctionInfo> fpLst, boolean delImages, boolean
	                                         delBins){
		return this.mergeFingers(fpLst, delImages, delBins, null, null, -1,
				0, 0);
	}

	/**
	 * Applies a batch where negative ids mark fingers to delete and the rest are rewritten, then
	 * sweeps whole tables: dangling functions, unused controls, orphan images and record rows no
	 * sequence uses, then vacuums. Each phase has its own transaction, so a failure leaves earlier
	 * phases committed; from the third phase on SQLiteException is swallowed. Progress steps by
	 * sevenths: from 20 to 50 it reports 20, 24, 28, 32, 37, 41, 45 and 50.
	 */
	protected boolean purgeFingers(ArrayList<FunctionInfo> sdLst, boolean delImages,
	                               NotificationManager progressNotif,
	                               NotificationBuilder.Builder progressBar,
	                               int notifId, int progMin, int progMax){
		if(!this.isWritable()) return false;
		ArrayList<Long> fingerIds = new ArrayList<Long>();
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, progMin, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		int midx;
		this.beginWrite();
		try{
			int maxRows = sdLst.size();
			for(midx = 0; midx < maxRows; ++midx){
				FunctionInfo tmpFinger = sdLst.get(midx);
				if(tmpFinger.id < 0){ // delete if id negative
					// A finger listed twice is deleted only once.
					if(!fingerIds.contains(-tmpFinger.id)){
						fingerIds.add(-tmpFinger.id);
					}
				}else{
					this.insertFingerRow(tmpFinger);
				}
			}
			this.commitWrite();
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, (progMax-progMin)*1/7 + progMin, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.beginWrite();
		try{
			for(midx = 0; midx < fingerIds.size(); ++midx){
				this.deleteFingerRow(fingerIds.get(midx).longValue());
				this.deleteWhereSeq("seqid=" + fingerIds.get(midx));
				// Removes the finger's sequence rows and menu rows; the shared rows they pointed
				// to are left to the sweeps that follow.
				this.countEditsDelete("seqid=" + fingerIds.get(midx));
			}
			this.commitWrite();
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, (progMax-progMin)*2/7 + progMin, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.beginWrite();
		try{
			this.deleteDanglingRows();
			this.commitWrite();
		}catch(SQLiteException ge){
			// ignored
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, (progMax-progMin)*3/7 + progMin, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.beginWrite();
		try{
			this.deleteUnusedControl();
			this.commitWrite();
		}catch(SQLiteException ge){
			// ignored
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, (progMax-progMin)*4/7 + progMin, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.beginWrite();
		try{
			this.deleteOrphanImages(delImages);
			this.commitWrite();
		}catch(SQLiteException ge){
			// ignored
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, (progMax-progMin)*5/7 + progMin, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.beginWrite();
		try{
			this.deleteUnusedBins();
			this.commitWrite();
		}catch(SQLiteException ge){
			// ignored
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, progMin + (progMax-progMin)*6/7, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.vacuum(null);
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, progMax, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		return true;
	}

	/**
	 * With newOps the batch goes to purgeFingers. Otherwise deletion is targeted: for each
	 * negative id it gathers the finger's image id, the record and control ids its sequence nodes
	 * link to and the closed functions in its menu, deletes the finger's rows, then removes only
	 * those gathered rows that nothing still references. Positive ids are rewritten. Progress
	 * steps by sixths between progMin and progMax.
	 */
	protected boolean mergeFingers(ArrayList<FunctionInfo> sdLst, boolean newOps, boolean delImages,
	                               NotificationManager progressNotif,
	                               NotificationBuilder.Builder progressBar,
				       int notifId,
				       int progMin, int progMax){
		if(newOps) return purgeFingers(sdLst, delImages, progressNotif, progressBar, notifId,
				progMin, progMax);
		if(!this.isWritable()) return false;
		int maxRows = sdLst.size();
		FunctionInfo tmpFinger;
		ArrayList<Long> fingerIds = new ArrayList<Long>();
		ArrayList<Long> algaeIds = new ArrayList<Long>();
		ArrayList<Long> memIds = new ArrayList<Long>();
		ArrayList<Long> binIds = new ArrayList<Long>();
		ArrayList<Long> depIds = new ArrayList<Long>();
		Cursor seqCursor;
		Cursor algaeCursor;
		boolean readSuccess;
		PlaybackList seqTmp = new PlaybackList();
		ItemList algaeTmp = new ItemList();
		int elmtIdx, midx;
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, progMin, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.beginWrite();
		try{
			for(midx = 0; midx < maxRows; ++midx){
				tmpFinger = sdLst.get(midx);
				if(tmpFinger.id < 0){ // delete if id negative
					if(!fingerIds.contains(-tmpFinger.id)){
						fingerIds.add(-tmpFinger.id);
					}
					// modified holds the finger's image id; 0 is collected too, and only negative
					// values are skipped.
					if(tmpFinger.modified >= 0){
						if(!memIds.contains(tmpFinger.modified)){
							memIds.add(tmpFinger.modified);
						}
					}
					seqCursor = this.querySeqs("seqid=" + -tmpFinger.id, "");
					if(seqCursor != null){
						readSuccess = this.readSeqRecord(seqTmp, seqCursor);
						seqCursor.close();
						if(readSuccess){
							if(seqTmp.size() > 0){
								for(elmtIdx = 0; elmtIdx < seqTmp.size(); ++elmtIdx){
									SequenceEvent metaNode = seqTmp.elementAt(elmtIdx);
									// Only positive link ids point at rows; record nodes feed
									// binIds and section nodes (controls) feed depIds.
									if(metaNode.linkId > 0){
										if(metaNode.isRecord()){
											if(!binIds.contains(metaNode.linkId)){
												binIds.add(metaNode.linkId);
											}
										}else if(metaNode.isSectionType()){
											if(!depIds.contains(metaNode.linkId)){
												depIds.add(metaNode.linkId);
											}
										}
									}
								}
							}
						}
					}
					algaeCursor = this.queryEdits("seqid=" + -tmpFinger.id, "");
					if(algaeCursor != null){
						readSuccess = this.readMenu(algaeTmp, algaeCursor);
						algaeCursor.close();
						if(readSuccess){
							if(algaeTmp.size() > 0){
								for(elmtIdx = 0; elmtIdx < algaeTmp.size(); ++elmtIdx){
									Route metaFunction = algaeTmp.get(elmtIdx);
									// Only closed functions with a stored key are collected, and
									// they are deleted later only if no remaining menu lists them.
									if(metaFunction.routeKey > 0 && metaFunction.isClosed()){
										if(!algaeIds.contains(metaFunction.routeKey)){
											algaeIds.add(metaFunction.routeKey);
										}
									}
								}
							}
						}
					}
				}else{
					this.insertFingerRow(tmpFinger);
				}
			}
			this.commitWrite();
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, progMin + (progMax-progMin)*1/6, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.beginWrite();
		try{
			for(midx = 0; midx < fingerIds.size(); ++midx){
				this.deleteFingerRow(fingerIds.get(midx).longValue());
				this.deleteWhereSeq("seqid=" + fingerIds.get(midx));
				this.countEditsDelete("seqid=" + fingerIds.get(midx));
			}
			this.commitWrite();
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, progMin + (progMax-progMin)*2/6, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.beginWrite();
		try{
			for(midx = 0; midx < algaeIds.size(); ++midx){
				// Deletes a function only when no remaining menu row lists it, adding its controls
				// to depIds on the way.
				if(countEditRows("id_mem=" + algaeIds.get(midx)) == 0){
					this.collectSeqChildren(algaeIds.get(midx).longValue(), depIds);
				}
			}
			this.commitWrite();
		}catch(SQLiteException ge){
			// ignored
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, progMin + (progMax-progMin)*3/6, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.beginWrite();
		try{
			// Turns the collected control ids into image ids, added to memIds, and deletes
			// controls no sequence row uses.
			collectBinIds(depIds, memIds);
			this.commitWrite();
		}catch(SQLiteException ge){
			// ignored
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, progMin + (progMax-progMin)*4/6, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.beginWrite();
		try{
			// Deletes the images in memIds that no finger or control references, with delImages as
			// the forced flag.
			deleteUnusedImages(memIds, delImages);
			this.commitWrite();
		}catch(SQLiteException ge){
			// ignored
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, progMin + (progMax-progMin)*5/6, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		this.beginWrite();
		try{
			for(midx = 0; midx < binIds.size(); ++midx){
				// A record row is kept while any sequence row of type 4 or lower still links to
				// it.
				if(countSeqRows("i_type<=4 AND id_mem=" + binIds.get(midx)) == 0){
					this.deleteBinRow(binIds.get(midx).longValue());
				}
			}
			this.commitWrite();
		}catch(SQLiteException ge){
			// ignored
		}finally{
			this.endWrite();
		}
		if(progressNotif != null && progressBar != null){
			progressBar.setProgress2(100, progMax, false);
			progressNotif.notify(notifId, progressBar.build2());
		}
		return true;
	}

	/**
	 * Polled between steps by importFingers and mergeFingersFrom; returning true makes them stop
	 * and report failure.
	 */
	protected static interface Cancellable {
		boolean cancelled();
	}

	/**
	 * Loads one bitmap off the main thread, either an image row by id (mode 0) or a plain file by
	 * path (mode 1), reusing and filling the bitmap cache under cachedKey, and shows it in
	 * imageView on completion. As an inner class it uses the enclosing instance's database and
	 * caches.
	 */
	public class ImageLoadTask extends AsyncTask<String, Void, ScaledBitmap> {
		private long imageId = 0;
		private ImageView imageView = null;
		private String cachedKey = null;
		private String namedPath = null;
		private ProgressBar pbar = null;
		private int reqWidth = 0;
		private int reqHeight = 0;
		/**
		 * Stays -1 until a constructor sets it; doInBackground returns null for any mode other
		 * than 0 or 1.
		 */
		private int mode = -1;
	
		@Override
		protected ScaledBitmap doInBackground(String... params){
			if(this.mode == 0) return loadInBackground(params);
			if(this.mode == 1) return loadNamedInBackground(params);
			return null;
		}
	
		public ImageLoadTask(long itemId, ImageView view, String key,
		                     ProgressBar bar, int reqWidth, int reqHeight){
			this.imageId = itemId;
			this.imageView = view;
			this.cachedKey = key;
			this.pbar = bar;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
			this.mode = 0;
		}
	
		public ImageLoadTask(String itemId, ImageView view, String key,
		                     ProgressBar bar, int reqWidth, int reqHeight){
			this.imageView = view;
			this.namedPath = itemId;
			this.cachedKey = key;
			this.pbar = bar;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
			this.mode = 1;
		}
	
		/**
		 * Only shrinks images larger than the request. For 1000×600 at 300×200, the width gives 4
		 * (3 rounded up) and the height gives 3 (600/200), so the sample is 4.
		 */
		private void computeSampleSize(BitmapFactory.Options opts){
			if(reqWidth != 0 && reqHeight != 0 && (opts.outWidth > reqWidth || opts.outHeight >
					reqHeight)){
				int subSample = opts.outWidth/reqWidth;
				if(opts.outWidth%reqWidth > 0) subSample += 1;
				int tmpss = opts.outHeight/reqHeight;
				if(opts.outHeight%reqHeight > 0) tmpss += 1;
				if(subSample > tmpss) opts.inSampleSize = subSample;
				else opts.inSampleSize = tmpss;
			}else{ opts.inSampleSize = 1; }
			// Cleared so the following decode produces pixels rather than only bounds.
			opts.inJustDecodeBounds = false;
		}
	
		protected ScaledBitmap loadInBackground(String... params){
			// Every load locks the same application context, so tasks sharing it run one at a time
			// and a cache lookup sees bitmaps stored by earlier tasks.
			synchronized(appContext){
				ScaledBitmap imgTmp = getCachedBitmap(cachedKey);
				if(imgTmp != null) return imgTmp;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// On timeout the task yields null, and showResult then shows the failure icon.
				if(!openWritable(500)) return null; // should never block for too long
				ImageStore.Entry imgOut = new ImageStore.Entry();
				if(!isCancelled() && readImageRow(imgOut, imageId)){
					// The claim is released right after the row read, before decoding, so other
					// database users aren't held up.
					clearBusy();
					if(this.isCancelled()) return null;
					byte[] rawdata = imgOut.buf;
					if(rawdata == null) return null;
					BitmapFactory.decodeByteArray(rawdata, 0, rawdata.length, opts);
					// check bitmap orientation
					int rotKey = imgOut.getMode();
					// Modes 1 and 3 swap width and height so the sample size is computed against
					// the displayed shape.
					if(imgOut.isFlagSet() && (rotKey == 1 || rotKey == 3)){
						int swpInt = opts.outWidth;
						opts.outWidth = opts.outHeight;
						opts.outHeight = swpInt;
					}
					computeSampleSize(opts);
					imgTmp = new ScaledBitmap(BitmapFactory.decodeByteArray
							(rawdata, 0, rawdata.length, opts), imgOut.getScale());
					if(imgOut.isFlagSet() && rotKey != 0){
						if(this.isCancelled()) return null;
						imgTmp.bitmap = AndroidUtils.rotateBitmap(imgTmp.bitmap,
								AndroidUtils.rotationToDegrees(rotKey));
					}
				}else{
					clearBusy();
					return null;
				}
				// Only real bitmaps are cached, so a failed load is attempted again next time.
				if(imgTmp != null && imgTmp.bitmap != null){
					putBitmap(this.cachedKey, imgTmp);
				}
				return imgTmp;
			}
		}
	
		protected ScaledBitmap loadNamedInBackground(String... params){
			synchronized(appContext){
				ScaledBitmap imgTmp = getCachedBitmap(cachedKey);
				if(imgTmp != null) return imgTmp;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// plain file, no database access needed
				BitmapFactory.decodeFile(this.namedPath, opts);
				computeSampleSize(opts);
				imgTmp = new ScaledBitmap(BitmapFactory.decodeFile(
						this.namedPath, opts));
				if(imgTmp != null && imgTmp.bitmap != null){
					putBitmap(this.cachedKey, imgTmp);
				}
				return imgTmp;
			}
		}
	
		/**
		 * Applies the result only while imageView's tag still equals cachedKey, so a view tagged
		 * for another image during the load keeps its new content. A null result shows the system
		 * delete icon; in both cases the progress bar is hidden and the view made visible.
		 */
		protected void showResult(ScaledBitmap result){
			if(imageView == null) return;
			if(cachedKey.equals(imageView.getTag())){
				if(result != null && result.bitmap != null){
					imageView.setImageBitmap(result.bitmap);
				}else{
					imageView.setImageDrawable(appContext.getResources()
							.getDrawable(android.R.drawable.ic_delete));
				}
				if(pbar != null){
					pbar.clearAnimation();
					pbar.setVisibility(View.GONE);
				}
				imageView.setVisibility(View.VISIBLE);
			}
		}
	
		@Override
		protected void onPostExecute(ScaledBitmap result){
			this.showResult(result);
		}
	
	}
	
}
