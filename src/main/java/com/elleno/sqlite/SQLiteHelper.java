/*
 * Keeps one process-wide SQLite database open and offers static insert, update, merge, query and
 * delete helpers over it. Constructing a helper closes any earlier one, stores itself in a static
 * field that every static helper reads, and opens the database at once. Opening runs the schema
 * scripts found in assets, in version order, for each version after the stored one up to the
 * target, with optional event callbacks before and after. Rows move between the database and three
 * shapes: JsonModal objects keyed by column name, ContentValues, and plain objects read or filled
 * by reflection, with the table taken from a @Table annotation or a "table" key. Most write
 * helpers run in their own transaction, log failures and report them as -1, false or null instead
 * of throwing.
 */
package com.elleno.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Every static helper below reads the shared instance field, so a helper must have been
 * constructed, and not released, before any of them runs.
 */
public class SQLiteHelper extends SQLiteOpenHelper
{
	/**
	 * Key that names the target table inside a JsonModal; getTable reads it, and the keyed
	 * insert/update conversion removes it so it is never written as a column.
	 */
	public static final String KEY_TABLE		= "table";
	/**
	 * Row id column name: the JsonModal key for ids, the key a new row id is written back to, and
	 * the column in the id=? conditions built by merge and mergeStrict.
	 */
	public static final String KEY_ROW_ID		= "id";
	public static final Logger log = new Logger(SQLiteHelper.class);
	/**
	 * Current helper for the process; each constructor call replaces it and release() clears it.
	 */
	private static SQLiteHelper instance;

	/**
	 * Asset folder that getDDLs scans for versioned schema scripts.
	 */
	private static final String ASSET_DDL		= "ddl";
	private SQLiteEvent mEvent;
	private Context mContext;
	/**
	 * Target schema version from the constructor; scripts run up to and including it.
	 */
	private int mVersion;

	public SQLiteHelper(Context context, String name, int version) {
		this(context, name, version, null);
	}
	/**
	 * Registers itself as the shared instance and opens the database immediately, so creation or
	 * upgrade happens during construction rather than on the first query.
	 */
	public SQLiteHelper(Context context, String name, int version, SQLiteEvent event) {
		super(context, name, null, version);
		// Closing the previous helper first keeps at most one helper in the static field;
		// constructing one for another file switches every static helper to that database.
		release();
		instance = this;
		mContext = context;
		mVersion = version;
		mEvent   = event;
		// Must come after the fields are set: opening calls onCreate or onUpgrade synchronously,
		// and those read mVersion, mContext and mEvent; before assignment mVersion would still be
		// 0 and no scripts would run.
		getWritableDatabase();
	}

	/**
	 * Runs the statements of each script for versions after beginVersion up to mVersion, in order;
	 * returns false at the first statement that throws without running the rest, and true when all
	 * ran or there was nothing to run.
	 */
	private boolean upgradeDatabase(SQLiteDatabase db, int beginVersion) {
		final String[][] ddls = getDDLs(mContext, ASSET_DDL, beginVersion, mVersion);
		// getDDLs gives null when no script text exists in the range, and that counts as success.
		if (ddls == null || ddls.length == 0) {
			log.d("ddl is empty");
			return true;
		}
		for (String[] sqls : ddls) {
			for(String sql : sqls) {
				sql = sql.trim();
				// Splitting on ';' leaves a blank piece after the last statement and between
				// doubled semicolons; these are skipped instead of being passed to execSQL.
				if (sql.length() == 0) continue;
				log.d("exec sql: " + sql);
				try {
					db.execSQL(sql);
				} catch (Exception e) {
					log.d("exec sql error", e);
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database starts from version 0, so the scripts for versions 1 through mVersion
		// apply unless the event picks another start.
		int beginVersion=0;
		// The event may move the starting point: if it returns 2 while mVersion is 4, only the
		// scripts for versions 3 and 4 run.
		if (mEvent != null)
			beginVersion = mEvent.onUpgradeBefore(db, 0, mVersion);
		// The result goes only to onUpgradeAfter; a failed script is not rethrown.
		boolean suc = upgradeDatabase(db, beginVersion);
		if (mEvent != null) 
			mEvent.onUpgradeAfter(db, beginVersion, mVersion, suc);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log.d(String.format("database upgrade: %d - > %d", oldVersion, newVersion));
		// The event's return replaces oldVersion both for choosing scripts and in the later
		// onUpgradeAfter call, so that callback sees the adjusted value, not the one stored in the
		// file.
		if (mEvent != null)
			oldVersion = mEvent.onUpgradeBefore(db, oldVersion, newVersion);
		// The end of the range is mVersion, the version SQLiteOpenHelper also passes as
		// newVersion; a stored version 2 with mVersion 5 runs the scripts for 3, 4 and 5.
		boolean suc = upgradeDatabase(db, oldVersion);
		if (mEvent != null) 
			mEvent.onUpgradeAfter(db, oldVersion, newVersion, suc);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		log.d("database [" + db.getVersion() + "] is opened");
		super.onOpen(db);
		if (mEvent != null) 
			mEvent.onOpen(db, mVersion);
	}

	/**
	 * Overriding the default, which throws when the file's version is higher than the requested
	 * one, lets this helper open such a file with only a log entry.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log.d(String.format("database downgrade: %d - > %d", oldVersion, newVersion));
	}

	// 脚本文件名中最后一个'-'与最后一个'.'之间为版本号，按版本依次读取 (beginVersion, endVersion] 的脚本
	public static String[][] getDDLs(Context ctx, String path, int beginVersion, int endVersion) {
		// One array of statements per script file, in version order.
		ArrayList<String[]> lst = new ArrayList<String[]>();
		try {
			AssetManager am = ctx.getAssets();
			String[] msg = am.list(path);
			// Maps the version text taken from each file name to every file carrying it, so
			// several scripts can share one version.
			HashMap <String, String[]> svs = new HashMap <String, String[]>();
			for(int i = 0, len = msg.length; i < len; i++) {
				String item = msg[i];
				// Names without '-' carry no version and are ignored; for "create-tables-3.sql"
				// the version is "3", the text between the last '-' and the last '.'.
				int ix = item.lastIndexOf('-');
				if (ix == -1) continue;
				String version = item.substring(ix + 1, item.lastIndexOf('.'));
				String[] sss = svs.get(version);
				// Appends a second or later file of the same version by copying into an array one
				// longer; files of one version keep the order am.list returned.
				if (sss != null) {
					String[] temp = new String[sss.length + 1];
					System.arraycopy(sss, 0, temp, 0, sss.length);
					temp[temp.length - 1] = item;
					sss = temp;
				} else sss = new String[]{ item };
				svs.put(version, sss);
			}
			// Example: beginVersion 2 and endVersion 4 look up the keys "3" and "4". Keys are
			// compared as text, so a file named "x-03.sql" never matches version 3.
			for(int i = beginVersion + 1; i <= endVersion; i++) {
				String[] sss = svs.get(String.valueOf(i));
				if (sss == null) 
					continue;
				for(int j=0,slen=sss.length; j<slen; j++) {
					InputStream is = am.open(path + "/" + sss[j]);
					String text = DataUtil.readText(is);
					// Empty or missing text adds nothing; otherwise every ';' ends a statement.
					if (LangUtil.hasLength(text)) 
						lst.add(text.split(";"));
				}
			}
		} catch (Exception e) {
			// An exception ends the scan; scripts already read are still returned below.
			log.d("get ddl error");
		}
		// null, never an empty array, when nothing was read.
		return lst.isEmpty() ? null : lst.toArray(new String[lst.size()][]);
	}

	/**
	 * null before the first constructor call and after release().
	 */
	public static SQLiteHelper getInstance() {
		return instance;
	}
	/**
	 * Needs a live helper; with instance null the call dereferences null.
	 */
	public static SQLiteDatabase getWritable() {
		return instance.getWritableDatabase();
	}
	/**
	 * Closes the database and drops the helper; static helpers that use instance need a new helper
	 * after this.
	 */
	public static void release() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}
	/**
	 * Takes the path from the open database, closes the helper, then removes the file; returns the
	 * main file's size before removal, or 0 when no helper exists.
	 */
	public static long delete() {
		long ret = 0;
		if (instance != null) {
			SQLiteDatabase db = instance.getWritableDatabase();
			File file = new File(db.getPath());
			release();
			ret = delete(file);
		}
		return ret;
	}
	/**
	 * The size is read first because File.length() gives 0 for a missing file; the companion file
	 * at path + "-journal" is removed too, and neither delete result changes the return value.
	 */
	public static long delete(File db) {
		long len = db.length();
		db.delete();
		File journal = new File(db.getPath() + "-journal");
		journal.delete();
		return len;
	}
	/**
	 * Size of the main database file only, the journal not counted; getting the writable database
	 * here may create the file.
	 */
	public static long length() {
		long len = 0;
		if (instance != null) {
			SQLiteDatabase db = instance.getWritableDatabase();
			File file = new File(db.getPath());
			len = file.length();
		}
		return len;
	}
	/**
	 * Both this and getVersion return null or 0 when no helper exists.
	 */
	public static Context getContext() {
		if (instance != null)
			return instance.mContext;
		return null;
	}
	public static int getVersion() {
		if (instance != null)
			return instance.mVersion;
		return 0;
	}
	/**
	 * Picks the ContentValues overload matching the boxed type; anything else, such as Boolean or
	 * Short, is stored as its toString() text, and null adds no entry, so that column is left out
	 * of the insert or update.
	 */
	private static void putValue(ContentValues m, String k, Object v) {
		if(v instanceof Integer) {
			m.put(k, (int) v);
		}else
		if(v instanceof Long) {
			m.put(k, (long) v);
		}else
		if(v instanceof Float) {
			m.put(k, (float) v);
		}else
		if(v instanceof Double) {
			m.put(k, (double) v);
		}else
		if(v instanceof byte[]) {
			m.put(k, (byte[]) v);
		}else
		if(v instanceof String) {
			m.put(k, (String) v);
		}else
		if(v!=null) {
			m.put(k, v.toString());
		}
	}
	private static Object getObjValues(Object obj, ContentValues values, boolean withRowId) throws Exception {
		Object rowIdField = null;
		Class<?> cls = obj.getClass();
		// Exact class comparison, so a JsonModal subclass goes through the reflection branch
		// instead.
		if (cls == JsonModal.class) {
			JsonModal json = (JsonModal) obj;
			for (Iterator<?> it=json.keys(); it.hasNext();) {
				String key = it.next().toString();
				Object val = json.get(key);
				putValue(values, key, val);
			}
			// The table key routes the write and is not a column.
			values.remove(KEY_TABLE);
			Object id = values.get(KEY_ROW_ID);
			if (id!=null && !withRowId)
				values.remove(KEY_ROW_ID);
			rowIdField = id;
		} else {
			// Only fields declared by the class itself and carrying @Column are read; the column
			// name comes from the annotation, not from the field name.
			Field[] fs = cls.getDeclaredFields();
			for(Field fd :fs) {
				fd.setAccessible(true);
				Column info = fd.getAnnotation(Column.class);
				if(info == null)
					continue;
				boolean isRowId = info.rowId();
				if (isRowId) {
					rowIdField = fd;
					// With withRowId false the id field is remembered but not written, so an
					// update never changes the id column.
					if (!withRowId) continue;
				}
				Object v = fd.get(obj);
				// Null fields are skipped, so on update they keep their stored value and on insert
				// the column gets its default.
				if(v == null) continue;
				String name = info.value();
				putValue(values, name, v);
			}
		}
		return rowIdField;
	}
	private static ContentValues getObjValues(Object obj) {
		if (obj instanceof JsonModal) {
			ContentValues cv = new ContentValues();
			JsonModal map = (JsonModal) obj;
			for(Iterator<?> itor=map.keys() ; itor.hasNext() ;) {
				String key = itor.next().toString();
				Object val = map.get(key);
				putValue(cv, key, val);
			}
			return cv;
		}
		// The caller's ContentValues itself is returned, so changes made later, such as
		// mergeStrict's remove and put, act on the caller's instance.
		if(obj instanceof ContentValues)
			return (ContentValues)obj;
		ContentValues cv = new ContentValues();
		Class<?> cls = obj.getClass();
		Field[] fs = cls.getDeclaredFields();
		try {
			for(Field fd : fs) {
				if (Modifier.isStatic(fd.getModifiers())) continue;
				fd.setAccessible(true);
				Object v = fd.get(obj);
				if(v == null)
					continue;
				putValue(cv, fd.getName(), v);
			}
		} catch (Exception e) {
			log.d("get field error", e);
		}
		return cv;
	}
	/**
	 * Returns either one ContentValues or a ContentValues[], and save(Object, Object) and
	 * update(Object, Object, ...) branch on which comes back; a JsonModal that is not an object, a
	 * List or an object array each give one converted entry per element.
	 */
	private static Object getAllObjValues(Object obj) {
		if (obj instanceof JsonModal) {
			JsonModal json = (JsonModal) obj;
			if (json.isObject())
				return getObjValues(obj);
			int len = json.length();
			ContentValues[] items = new ContentValues[len];
			for (int i=0; i<len; i++) {
				// Each slot is converted between ofModal(i) and pop(), keeping the two calls
				// paired for every index.
				json.ofModal(i);
				items[i] = getObjValues(json);
				json.pop();
			}
			return items;
		}
		if(obj instanceof ContentValues) {
			return (ContentValues)obj;
		}
		if(obj instanceof ContentValues[]) {
			return (ContentValues[])obj;
		}
		boolean isList = obj instanceof List;
		if (isList || obj instanceof Object[]) {
			Object[] list = null;
			if (isList) {
				list = ((List)obj).toArray();
			} else {
				list = ((Object[]) obj);
			}
			ContentValues[] all = new ContentValues[list.length];
			for(int i = 0; i < list.length; i++) {
				all[i] = getObjValues(list[i]);
			}
			return all;
		}
		return getObjValues(obj);
	}
	/**
	 * Inserts one object through the keyed conversion and writes the new row id back, into the
	 * "id" key of a JsonModal or into the rowId field of an annotated object. It throws instead of
	 * returning a code so the caller's transaction is rolled back.
	 */
	private static <T> T saveObj(SQLiteDatabase db, String table, T obj) throws Exception {
		ContentValues cv = new ContentValues();
		Object rowIdField = getObjValues(obj, cv, true);
		// An object with no writable values is treated as an error instead of inserting an empty
		// row.
		if(cv.size()==0)
			throw new Exception("content not found");
		long rid = db.insert(table, null, cv);
		// SQLiteDatabase.insert reports failure as -1 rather than throwing; turning it into an
		// exception makes the caller roll back.
		if (rid == -1) {
			throw new Exception("row id is -1");
		}
		if (obj.getClass() == JsonModal.class) {
			JsonModal json = (JsonModal) obj;
			json.put(KEY_ROW_ID, rid);
		} else if (rowIdField instanceof Field) {
			Field fd = (Field) rowIdField;
			// The row id is passed boxed as a Long, so the rowId field must accept a Long value.
			fd.set(obj, rid);
		}
		return obj;
	}
	/**
	 * Updates the row the object identifies, narrowed further by the caller's optional condition.
	 */
	private static int updateObj(SQLiteDatabase db, String table, Object obj,
								 String whereClause, String[] whereArgs) throws Exception {
		ContentValues cv = new ContentValues();
		Object rowIdField = getObjValues(obj, cv, false);
		if(cv.size()==0)
			throw new Exception("content not found");
		// Without an id the caller's clause is used unchanged; when that is null too, the update
		// applies to every row of the table.
		if (rowIdField != null) {
			String name = KEY_ROW_ID;
			Object rid = rowIdField;
			if (rid instanceof Field) {
				Field field = (Field)rowIdField;
				rid = field.get(obj);
				// For annotated objects the condition uses the rowId field's own column name,
				// which need not be "id".
				name = field.getAnnotation(Column.class).value();
			}
			if (rid != null) {
				// Example: id 7, whereClause "type=?" and whereArgs {"3"} give "id=? and type=?"
				// with {"7", "3"}; the id argument goes first because its placeholder comes first.
				StringBuilder sb = new StringBuilder();
				sb.append(name);
				sb.append("=?");
				if (whereClause != null) {
					sb.append(" and ");
					sb.append(whereClause);
				}
				whereClause = sb.toString();
				if (whereArgs != null) {
					int len = whereArgs.length;
					String[] temp = new String[len + 1];
					System.arraycopy(whereArgs, 0, temp, 1, len);
					temp[0] = String.valueOf(rid);
					whereArgs = temp;
				} else {
					whereArgs = new String[1];
					whereArgs[0] = String.valueOf(rid);
				}
			}
		}
		return db.update(table, cv, whereClause, whereArgs);
	}

	public static String getMapTable(Class<?> cls) {
		Table table = cls.getAnnotation(Table.class);
		if (table != null)
			return table.value();
		return null;
	}
	/**
	 * A JsonModal carries its table name under "table"; other objects take it from their class
	 * annotation.
	 */
	private static String getTable(Object obj) {
		if (obj instanceof JsonModal)
			return ((JsonModal)obj).optString(KEY_TABLE);
		return getMapTable(obj.getClass());
	}
	/**
	 * Turns the accepted collection shapes into an array; any other object gives null, which
	 * saveAll and updateAll treat as nothing to do.
	 */
	private static Object[] getArray(Object obj) {
		if (obj instanceof List)
			return ((List)obj).toArray();
		if (obj instanceof Object[])
			return (Object[])obj;
		if (obj instanceof JsonModal)
			return (Object[]) ((JsonModal)obj).toArray(null);
		return null;
	}
	/**
	 * Returns the same object, now holding its new id, or null when the table is unknown or the
	 * insert failed, in which case the insert is rolled back.
	 */
	public static <T> T save(T obj) {
		String table = getTable(obj);
		if (table==null) return null;
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			saveObj(db, table, obj);
			db.setTransactionSuccessful();
		}catch(Exception e){
			obj = null;
			log.d("save error", e);
		}finally{
			db.endTransaction();
		}
		return obj;
	}
	/**
	 * Every element is written to the table named by the first one; one failure rolls back all
	 * inserts and returns false.
	 */
	public static boolean saveAll(Object wild) {
		Object[] ss = getArray(wild);
		// Empty input is reported as failure.
		if (ss == null || ss.length == 0) return false;
		String table = getTable(ss[0]);
		if (table==null) return false;
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			for (Object obj : ss) {
				saveObj(db, table, obj);
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("save list error", e);
			return false;
		}finally{
			db.endTransaction();
		}
		return true;
	}
	/**
	 * Returns the number of changed rows, or -1 when the table is unknown or the update threw.
	 */
	public static int update(Object obj, String whereClause, String[] whereArgs) {
		String table = getTable(obj);
		if (table==null) return -1;
		int affect = -1;
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			affect = updateObj(db, table, obj, whereClause, whereArgs);
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("update error", e);
		}finally{
			db.endTransaction();
		}
		return affect;
	}
	public static int update(Object obj) {
		return update(obj, null, null);
	}
	/**
	 * All elements share one transaction and the same extra condition, each combined with its own
	 * id; the per-element row counts are not reported.
	 */
	public static boolean updateAll(Object wild, String whereClause, String[] whereArgs) {
		Object[] ss = getArray(wild);
		if (ss == null || ss.length == 0) return false;
		String table = getTable(ss[0]);
		if (table==null) return false;
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			for (Object obj : ss) {
				updateObj(db, table, obj, whereClause, whereArgs);
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("update list error", e);
			return false;
		}finally{
			db.endTransaction();
		}
		return true;
	}
	public static boolean updateAll(Object wild) {
		return updateAll(wild, null, null);
	}
	/**
	 * Copies columns colIx through colCount - 1 of the current row into the JsonModal by column
	 * name, choosing the getter by the stored SQLite type; NULL cells match no branch, so no key
	 * is added for them.
	 */
	private static void putValue(Cursor cursor, int colIx, int colCount, JsonModal item) {
		for(; colIx < colCount; colIx++) {
			int type = cursor.getType(colIx);
			if(type == Cursor.FIELD_TYPE_INTEGER) {
				long val = cursor.getLong(colIx);
				item.put(cursor.getColumnName(colIx), val);
			}else if(type == Cursor.FIELD_TYPE_FLOAT) {
				double val = cursor.getDouble(colIx);
				item.put(cursor.getColumnName(colIx), val);
			}else if(type == Cursor.FIELD_TYPE_BLOB) {
				byte[] val = cursor.getBlob(colIx);
				item.putNotCast(cursor.getColumnName(colIx), val);
			}else if(type == Cursor.FIELD_TYPE_STRING) {
				String val = cursor.getString(colIx);
				item.put(cursor.getColumnName(colIx), val);
			}
		}
	}
	/**
	 * Same as the JsonModal form but by position into row[colIx]; NULL cells stay null in the
	 * array.
	 */
	private static void putValue(Cursor cursor, int colIx, int colCount, Object[] row) {
		for(; colIx < colCount; colIx++) {
			int type = cursor.getType(colIx);
			if(type == Cursor.FIELD_TYPE_INTEGER) {
				long val = cursor.getLong(colIx);
				row[colIx] = val;
			}else if(type == Cursor.FIELD_TYPE_FLOAT) {
				double val = cursor.getDouble(colIx);
				row[colIx] = val;
			}else if(type == Cursor.FIELD_TYPE_BLOB) {
				byte[] val = cursor.getBlob(colIx);
				row[colIx] = val;
			}else if(type == Cursor.FIELD_TYPE_STRING) {
				String val = cursor.getString(colIx);
				row[colIx] = val;
			}
		}
	}
	// 把有对应列的字段及其列序号移到数组前部，返回这样的字段数
	private static int mapToFields(Cursor cursor, Field[] fds, int[] cols) throws Exception {
		int count = 0;
		// Example: fields a (no @Column), b (@Column "x", cursor index 2) and c (@Column "y", not
		// in the result) leave fds[0] = b and cols[0] = 2 and return 1; entries past the returned
		// count are not meaningful.
		for(int j=0; j<fds.length; j++) {
			Field fd = fds[j];
			fd.setAccessible(true);
			Column info = fd.getAnnotation(Column.class);
			if(info != null) {
				String name = info.value();
				cols[j] = cursor.getColumnIndex(name);
			}else cols[j] = -1;
			if(cols[j] == -1) continue;
			// Moving a match down only once j has passed count keeps matching fields in their
			// declared order; until a field is skipped, j equals count and nothing moves.
			if(j > count) {
				fds[count] = fds[j];
				cols[count] = cols[j];
			}
			count++;
		}
		return count;
	}
	/**
	 * Sets each mapped field from its column; only fields of type Integer, Long, Float, Double,
	 * String and byte[] are matched, so primitive fields such as int are left at their initial
	 * value.
	 */
	private static void putValue(Cursor cursor, int fdIx, int fdCount, Object item,
								 Field[] fds, int[] cols) throws Exception {
		for(; fdIx < fdCount; fdIx++) {
			Class<?> type = fds[fdIx].getType();
			if(type == Integer.class) {
				int val = cursor.getInt(cols[fdIx]);
				fds[fdIx].set(item, val);
			}else if(type == Long.class) {
				long val = cursor.getLong(cols[fdIx]);
				fds[fdIx].set(item, val);
			}else if(type == Float.class) {
				float val = cursor.getFloat(cols[fdIx]);
				fds[fdIx].set(item, val);
			}else if(type == Double.class) {
				double val = cursor.getDouble(cols[fdIx]);
				fds[fdIx].set(item, val);
			}else if(type == byte[].class) {
				byte[] val = cursor.getBlob(cols[fdIx]);
				fds[fdIx].set(item, val);
			}else if(type == String.class) {
				String val = cursor.getString(cols[fdIx]);
				fds[fdIx].set(item, val);
			}
		}
	}
	/**
	 * Single-row form of list with limit "1"; returns null when nothing matches or the query
	 * failed.
	 */
	public static <T> T find(Class<T> clazz, String table, String[] columns, String selection,
							  String[] args, String groupBy, String having, String orderBy) {
		List<T> lst = list(clazz, table, columns, selection, args, groupBy, having, orderBy, "1");
		if (lst != null && !lst.isEmpty()) {
			return lst.get(0);
		}
		return null;
	}
	public static <T> T find(Class<T> clazz, String[] columns, String selection,
							  String[] args, String orderBy) {
		return find(clazz, null, columns, selection, args, null, null, orderBy);
	}
	public static <T> T find(String table, String[] columns, String selection,
							  String[] args, String orderBy) {
		return find(null, table, columns, selection, args, null, null, orderBy);
	}
	public static <T> List<T> list(Class<T> clazz, String table, String[] columns, String selection,
								String[] args, String groupBy, String having, String orderBy, String limit) {
		if (table == null) {
			table = SQLiteHelper.getMapTable(clazz);
			if (table == null) return null;
		} else if (clazz == null) clazz = (Class<T>) JsonModal.class;
		SQLiteDatabase db = instance.getReadableDatabase();
		Cursor cursor = null;
		List<T> list = null;
		try {
			cursor = db.query(table, columns, selection, args, groupBy, having, orderBy, limit);
			list = new ArrayList<T>();
			if (cursor.getCount() > 0) {
				if (clazz == JsonModal.class) {
					int colCount = cursor.getColumnCount();
					for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						JsonModal item = new JsonModal(false);
						putValue(cursor, 0, colCount, item);
						list.add((T)item);
					}
				} else {
					// The field-to-column mapping is worked out once per query, not once per row.
					Field[] fds = clazz.getDeclaredFields();
					int[] cols = new int[fds.length];
					int fdCount = mapToFields(cursor, fds, cols);
					// When no annotated field matches a returned column, no objects are built and
					// the list stays empty.
					if(fdCount > 0) {
						for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
							// Class.newInstance needs an accessible no-argument constructor; a
							// failure here ends the read.
							T item = clazz.newInstance();
							putValue(cursor, 0, fdCount, item, fds, cols);
							list.add(item);
						}
					}
				}
			}
			return list;
		} catch (Exception e) {
			// The result is null if the query itself threw, otherwise the rows built before the
			// error.
			log.d("query error", e);
			return list;
		} finally {
			// The cursor is closed on every path, including both returns above.
			if (cursor != null)
				cursor.close();
		}
	}
	public static <T> List<T> list(Class<T> clazz, String[] columns, String selection,
									String[] args, String orderBy, String limit) {
		return list(clazz, null, columns, selection, args, null, null, orderBy, limit);
	}
	public static <T> List<T> list(String table, String[] columns, String selection,
									String[] args, String orderBy, String limit) {
		return list(null, table, columns, selection, args, null, null, orderBy, limit);
	}

	private static long saveObj(Object table, ContentValues values) {
		if (table instanceof Class) {
			table = SQLiteHelper.getMapTable((Class) table);
			if (table == null) return -1;
		}
		long rid = -1;
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			rid = db.insert(table.toString(), null, values);
			if (rid == -1) throw new Exception("row id is -1");
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("save error", e);
		}finally{
			db.endTransaction();
		}
		return rid;
	}

	/**
	 * All-or-nothing insert of several rows: the first -1 throws, nothing is committed and false
	 * is returned.
	 */
	private static boolean saveObj(Object table, ContentValues[] values) {
		if (table instanceof Class) {
			table = SQLiteHelper.getMapTable((Class) table);
			if (table == null) return false;
		}
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			for (ContentValues value : values) {
				long rid = db.insert(table.toString(), null, value);
				if (rid == -1) throw new Exception("row id is -1");
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("save error", e);
			return false;
		}finally{
			db.endTransaction();
		}
		return true;
	}

	/**
	 * 插入一个对象或对象数组到数据表 <br/>
	 * @param table 表名或带 {@link Table} 注释的类
	 * @param object JsonModal、对象或数组，指定插入对象的数据
	 * @return 插入单个对象时，成功返回新增数据行id，错误返回-1；
	 * 插入数组时，成功返回1，错误返回-1
	 */
	public static long save(Object table, Object object) {
		// getAllObjValues decides the overload: one ContentValues yields a row id, an array yields
		// 1 or -1.
		object = getAllObjValues(object);
		if (object instanceof ContentValues) {
			return saveObj(table, (ContentValues) object);
		}
		boolean suc = saveObj(table, (ContentValues[]) object);
		return suc? 1 : -1;
	}

	/**
	 * Same table rules as saveObj; returns the affected row count or -1.
	 */
	private static int updateObj(Object table, ContentValues values,
								 String whereClause, String[] whereArgs) {
		if (table instanceof Class) {
			table = SQLiteHelper.getMapTable((Class) table);
			if (table == null) return -1;
		}
		int affect = -1;
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			affect = db.update(table.toString(), values, whereClause, whereArgs);
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("update error", e);
		}finally{
			db.endTransaction();
		}
		return affect;
	}
	/**
	 * Each element is applied with the same whereClause and whereArgs, so where they match the
	 * same rows, later elements overwrite values set by earlier ones.
	 */
	private static boolean updateObj(Object table, ContentValues[] values,
									 String whereClause, String[] whereArgs) {
		if (table instanceof Class) {
			table = SQLiteHelper.getMapTable((Class) table);
			if (table == null) return false;
		}
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			for (ContentValues value : values) {
				db.update(table.toString(), value, whereClause, whereArgs);
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("update error", e);
			return false;
		}finally{
			db.endTransaction();
		}
		return true;
	}
	/**
	 * 更新数据库中对象，为空的字段不会更新、参考
	 * {@link #save(Object, Object)}，条件见
	 * {@link #update(Object, String, String[])}
	 * @param object 更新对象的新数据，所有属性都参加更新但不包括“NULL”
	 * @return 更新单个对象时，成功返回被修改的行数，错误返回-1；
	 * 更新数组时，成功返回1，错误返回-1
	 */
	public static int update(Object table, Object object, String whereClause, String[] whereArgs) {
		object = getAllObjValues(object);
		if (object instanceof ContentValues) {
			return updateObj(table, (ContentValues) object, whereClause, whereArgs);
		}
		boolean suc = updateObj(table, (ContentValues[]) object, whereClause, whereArgs);
		return suc?1:-1;
	}

	/**
	 * 条件匹配到行时按该行id更新，否则插入
	 * @return 是否成功
	 */
	public static boolean merge(Object table, Object object, String whereClause, String[] whereArgs) {
		// A class without @Table gives false before the database is touched.
		if (table instanceof Class) {
			table = SQLiteHelper.getMapTable((Class) table);
			if (table == null) return false;
		}
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			ContentValues values = getObjValues(object);
			// Only the first matching row is used; lookup and write share one transaction.
			Cursor cursor = db.query(table.toString(), new String[]{SQLiteHelper.KEY_ROW_ID}, whereClause, whereArgs, null, null, null);
			if (cursor.moveToFirst()) {
				long oldId = cursor.getLong(0);
				cursor.close();
				// The update targets the found row by its id rather than by the caller's
				// condition, so exactly one row changes even when several match.
				db.update(table.toString(), values, SQLiteHelper.KEY_ROW_ID + "=?",
						new String[] {String.valueOf(oldId)});
			} else {
				cursor.close();
				long rid = db.insert(table.toString(), null, values);
				if (rid == -1) throw new Exception("row id is -1");
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("merge error", e);
			return false;
		}finally{
			db.endTransaction();
		}
		return true;
	}
	/**
	 * 条件匹配到行时按该行id更新，否则插入
	 * @param object 更新的对象
	 * @param whereClause 查找的clause
	 * @param whereArgs 查找的参数
	 * @return 如果新增或更新成功，返回数据行id；如果操作错误，返回-1；
	 */
	public static long mergeStrict(Object table, Object object, String whereClause, String[] whereArgs) {
		// Same lookup as merge, but reports the id of the row it updated or inserted instead of a
		// flag.
		long ret = -1;
		if (table instanceof Class) {
			table = SQLiteHelper.getMapTable((Class) table);
			if (table == null) return ret;
		}
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			ContentValues values = getObjValues(object);
			Cursor cursor = db.query(table.toString(), new String[]{SQLiteHelper.KEY_ROW_ID}, whereClause, whereArgs, null, null, null);
			if (cursor.moveToFirst()) {
				ret = cursor.getLong(0);
				cursor.close();
				db.update(table.toString(), values, SQLiteHelper.KEY_ROW_ID + "=?",
						new String[] {String.valueOf(ret)});
			} else {
				cursor.close();
				ret = db.insert(table.toString(), null, values);
				if (ret == -1) throw new Exception("row id is -1");
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("merge error", e);
			ret = -1;
		}finally{
			db.endTransaction();
		}
		return ret;
	}
	/**
	 * 见 {@link #mergeStrict(Object, Object, String, String[], String, String, boolean)}
	 * @param table 更新的表
	 * @param object 更新的对象
	 * @param whereClause 查找的clause
	 * @param whereArgs 查找的参数
	 * @param checkKey 比较字段
	 */
	public static long mergeStrict(Object table, Object object, String whereClause,
								   String[] whereArgs, String checkKey, boolean whenChange) {
		return mergeStrict(table, object, whereClause, whereArgs, checkKey, null, whenChange);
	}
	/**
	 * 条件匹配到行时按该行id更新，否则插入 <br/>
	 * @param table 更新的表
	 * @param object 更新的对象
	 * @param whereClause 查找的clause
	 * @param whereArgs 查找的参数
	 * @param checkKey 比较字段
	 * @param dumpKey whenChange为true时不更新此列
	 * @param whenChange 为true时比较字段保留表中原值
	 * @return 新增时返回新数据行id；更新时，whenChange为true或比较字段值相同返回0，
	 * 否则返回数据行id；如果操作错误，返回-1；
	 */
	public static long mergeStrict(Object table, Object object, String whereClause,
								   String[] whereArgs, String checkKey, String dumpKey,
								   boolean whenChange) {
		long ret = -1;
		if (table instanceof Class) {
			table = SQLiteHelper.getMapTable((Class) table);
			if (table == null) return ret;
		}
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			ContentValues values = getObjValues(object);
			// Column 1 of this cursor holds the matched row's checkKey value.
			Cursor cursor = db.query(table.toString(), new String[] {
					SQLiteHelper.KEY_ROW_ID, checkKey
			}, whereClause, whereArgs, null, null, null);
			if (cursor.moveToFirst()) {
				ret = cursor.getLong(0);
				// Example: stored checkKey 3 and new value 4; the stored 3 is copied into values,
				// so that column keeps its value while the others update, dumpKey is left out, and
				// 0 is returned.
				if(whenChange) {
					if (dumpKey != null) values.remove(dumpKey);
					values.put(checkKey, cursor.getLong(1));
					cursor.close();
					db.update(table.toString(), values, SQLiteHelper.KEY_ROW_ID + "=?",
							new String[]{String.valueOf(ret)});
					ret = 0;
				} else {
					// Both sides are compared as long integers. values must hold checkKey:
					// otherwise getAsLong gives null, the unboxing throws, and the call rolls back
					// and returns -1. Example: row 5 storing 3; a new 3 still updates and returns
					// 0, a new 4 updates and returns 5.
					boolean same = values.getAsLong(checkKey) == cursor.getLong(1);
					cursor.close();
					db.update(table.toString(), values, SQLiteHelper.KEY_ROW_ID + "=?",
							new String[]{String.valueOf(ret)});
					if (same) ret = 0;
				}
			} else {
				cursor.close();
				ret = db.insert(table.toString(), null, values);
				if (ret == -1) throw new Exception("row id is -1");
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("merge error", e);
			ret = -1;
		}finally{
			db.endTransaction();
		}
		return ret;
	}

	/**
	 * 条件没有匹配到行时才插入此对象<br/>
	 * @return 如果新增返回行id；如果没有新增，返回0；如果错误，返回-1；
	 */
	public static long unique(Object table, Object object, String whereClause, String[] whereArgs) {
		// Stays -1 unless the lookup or the insert below sets it.
		long ret = -1;
		if (table instanceof Class) {
			table = SQLiteHelper.getMapTable((Class) table);
			if (table == null) return ret;
		}
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			Cursor cursor = db.query(table.toString(), new String[] {
					SQLiteHelper.KEY_ROW_ID
			}, whereClause, whereArgs, null, null, null);
			// A match means nothing is inserted; the object is converted only on the insert path.
			if (cursor.moveToFirst()) {
				ret = 0;
				cursor.close();
			} else {
				cursor.close();
				ContentValues values = getObjValues(object);
				ret = db.insert(table.toString(), null, values);
				if (ret == -1) throw new Exception("row id is -1");
			}
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("unique error", e);
		}finally{
			db.endTransaction();
		}
		return ret;
	}

	public static Cursor query(Object table, String[] columns, String selection,
								String[] selectionArgs, String groupBy, String having,
								String orderBy, String limit) {
		if (table instanceof Class) {
			table = SQLiteHelper.getMapTable((Class) table);
			if (table == null) return null;
		}
		SQLiteDatabase db = instance.getReadableDatabase();
		return db.query(table.toString(), columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public static JsonModal queryMap(Object table, String[] columns, String selection,
									 String[] selectionArgs, String orderBy, String limit) {
		// Each row is written into ret between push(false) and pop(); NULL columns are left out of
		// that row.
		Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
		int colCount = cursor.getColumnCount();
		JsonModal ret = new JsonModal(true);
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ret.push(false);
			putValue(cursor, 0, colCount, ret);
			ret.pop();
		}
		cursor.close();
		return ret;
	}
	public static JsonModal queryMap(Object table, String[] columns, String selection,
									 String[] selectionArgs, String orderBy) {
		// Limit "1" makes the loop run at most once; null is returned when nothing matches.
		Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, "1");
		int colCount = cursor.getColumnCount();
		JsonModal ret = null;
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ret = new JsonModal(false);
			putValue(cursor, 0, colCount, ret);
		}
		cursor.close();
		return ret;
	}
	public static Object[][] queryArray(Object table, String[] columns, String selection,
										String[] selectionArgs, String orderBy, String limit) {
		Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
		int colCount = cursor.getColumnCount();
		int rowCount = cursor.getCount();
		// Sized from getCount before reading, so ix stays below rowCount; NULL cells remain null.
		Object[][] ret = new Object[rowCount][colCount];
		int ix = 0;
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Object[] item = ret[ix++];
			putValue(cursor, 0, colCount, item);
		}
		cursor.close();
		return ret;
	}
	public static Object[] queryArray(Object table, String[] columns, String selection,
									  String[] selectionArgs, String orderBy) {
		Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, "1");
		int colCount = cursor.getColumnCount();
		Object[] ret = null;
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ret = new Object[colCount];
			putValue(cursor, 0, colCount, ret);
		}
		cursor.close();
		return ret;
	}
	public static Bundle[] queryExtras(Object table, String[] columns, String selection,
									   String[] selectionArgs, String orderBy, String limit) {
		Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
		// One slot per row, filled from cursor.getExtras() while the cursor stands on that row.
		Bundle[] ret = new Bundle[cursor.getCount()];
		int ix = 0;
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ret[ix++] = cursor.getExtras();
		}
		cursor.close();
		return ret;
	}
	public static Bundle queryExtras(Object table, String[] columns, String selection,
									 String[] selectionArgs, String orderBy) {
		Cursor cursor = query(table, columns, selection, selectionArgs, null, null, orderBy, "1");
		Bundle bundle = null;
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			bundle = cursor.getExtras();
		}
		cursor.close();
		return bundle;
	}
	/**
	 * No limit is set, so every matching row is read and the last one's value wins; rows 10, 20
	 * and 30 give 30. null when nothing matches.
	 */
	public static Number queryNumber(Object table, String column, String selection,
									 String[] selectionArgs) {
		Cursor cursor = query(table, new String[]{column}, selection, selectionArgs, null, null, null, null);
		Long ret = null;
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ret = cursor.getLong(0);
		}
		cursor.close();
		return ret;
	}
	/**
	 * Same as queryNumber, read as a double.
	 */
	public static Number queryDouble(Object table, String column, String selection,
									 String[] selectionArgs) {
		Cursor cursor = query(table, new String[]{column}, selection, selectionArgs, null, null, null, null);
		Double ret = null;
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ret = cursor.getDouble(0);
		}
		cursor.close();
		return ret;
	}
	public static String queryString(Object table, String column, String selection,
									 String[] selectionArgs) {
		Cursor cursor = query(table, new String[]{column}, selection, selectionArgs, null, null, null, null);
		String ret = null;
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ret = cursor.getString(0);
		}
		cursor.close();
		return ret;
	}
	public static byte[] queryBlob(Object table, String column, String selection,
								   String[] selectionArgs) {
		Cursor cursor = query(table, new String[]{column}, selection, selectionArgs, null, null, null, null);
		byte[] ret = null;
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ret = cursor.getBlob(0);
		}
		cursor.close();
		return ret;
	}
	public static Object queryColumn(Object table, String column, String selection,
									 String[] selectionArgs) {
		Cursor cursor = query(table, new String[]{column}, selection, selectionArgs, null, null, null, null);
		Object ret = null;
		for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			// The type is checked per row; a NULL cell sets nothing, so a value from an earlier
			// row survives.
			int type = cursor.getType(0);
			if(type == Cursor.FIELD_TYPE_INTEGER) {
				long val = cursor.getLong(0);
				ret = val;
			}else if(type == Cursor.FIELD_TYPE_FLOAT) {
				double val = cursor.getDouble(0);
				ret = val;
			}else if(type == Cursor.FIELD_TYPE_BLOB) {
				byte[] val = cursor.getBlob(0);
				ret = val;
			}else if(type == Cursor.FIELD_TYPE_STRING) {
				String val = cursor.getString(0);
				ret = val;
			}
		}
		cursor.close();
		return ret;
	}

	/**
	 * 根据条件从数据表删除
	 * @param table 表名或带 {@link Table} 注释的类
	 * @param whereClause 条件
	 * @param whereArgs 条件参数
	 * @return 如果删除成功返回被删除记录数；如果删除错误返回-1
	 */
	public static int delete(Object table, String whereClause, String[] whereArgs) {
		if (table instanceof Class) {
			table = SQLiteHelper.getMapTable((Class) table);
			if (table == null) return -1;
		}
		int affect = -1;
		SQLiteDatabase db = instance.getWritableDatabase();
		db.beginTransaction();
		try{
			// Returns the number of rows removed; a null whereClause removes every row.
			affect = db.delete(table.toString(), whereClause, whereArgs);
			db.setTransactionSuccessful();
		}catch(Exception e){
			log.d("delete error", e);
		}finally{
			db.endTransaction();
		}
		return affect;
	}
	/**
	 * Matches on the literal "id" column, the same name as KEY_ROW_ID.
	 */
	public static int delete(Object table, String id) {
		return delete(table, "id=?", new String[] { id });
	}
	/**
	 * A null clause removes every row of the table and returns their count.
	 */
	public static int delete(Object table) {
		return delete(table, null, null);
	}

	/**
	 * 获取{@link com.elleno.sqlite.Clause}注释的值, 这个注释写在类字段
	 * @param clazz 字段声明所在类
	 * @param constantName 字段名称
	 * @return 返回注释值
	 */
	public static String getClause(Class<?> clazz, String constantName) {
		try {
			// getDeclaredField searches only clazz itself, not its superclasses; a missing field
			// is caught and gives null, as does a field without @Clause.
			Field prop = clazz.getDeclaredField(constantName);
			Clause clause = prop.getAnnotation(Clause.class);
			if (clause != null) return clause.value();
		} catch (Exception e) {
			log.d("clause not found");
		}
		return null;
	}
}
