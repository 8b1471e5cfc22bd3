/*
 * Stores watch reminders in SQLite, with one database file per host uid and one hwremind table in
 * it. add, update and delete each change a single row chosen by its id inside a transaction.
 * getAllByType and getRecordMap read back one watch's reminders, selected by wid, as
 * WatchRemindModel objects. saveFromService writes a batch received from the watch, matching rows
 * by sid. Each method opens and closes its own database handle, and SQLiteException is printed and
 * swallowed, so callers get no error signal.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

import java.util.ArrayList;
import java.util.List;

/**硬件提醒数据库**/
public class HardwareRemindHelper extends SQLiteOpenHelper {
	/**
	 * Column names. The readers below fetch columns by position after select *, so positions 0 to
	 * 6 must stay in the order onCreate declares them.
	 */
	final String table = "hwremind";
	final String _id = "id";//sql:integer primary key autoincrement
	final String _type = "type";//"type"//sql:integer
	final String _wid = "wid";//"wid"//sql:long
	final String _sid = "sid";//"sid"//sql:integer
	final String _hour = "hour";//"hour"//sql:integer
	final String _min = "min";//"min"///sql:integer
	final String _week = "week";//"week"///sql:text

	public HardwareRemindHelper(Context context, long hostuid) {
		// The schema version is fixed at 1 and onUpgrade does nothing, so a schema change needs a
		// new version and upgrade code together.
		super(context, "hwremind"+hostuid+".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
		buffer.append(_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_type).append(" INTEGER, ");
		// SQLite has no LONG type. By its affinity rules this column gets NUMERIC affinity, which
		// still stores whole wid values as integers.
		buffer.append(_wid).append(" LONG, ");
		buffer.append(_sid).append(" INTEGER, ");
		buffer.append(_hour).append(" INTEGER, ");
		buffer.append(_min).append(" INTEGER, ");
		buffer.append(_week).append(" TEXT)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	//增
	public void add(WatchRemindModel obj) {
		ContentValues cv = new ContentValues();
		cv.put(_type, obj.getType());
		cv.put(_wid, obj.getWid());
		cv.put(_sid, obj.getSid());
		cv.put(_hour, obj.getHour());
		cv.put(_min, obj.getMin());
		cv.put(_week, obj.getWeek());
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			sqdb.insert(table, "", cv);
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			// After an exception setTransactionSuccessful is skipped, so endTransaction in finally
			// rolls the insert back.
			e.printStackTrace();
		}finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
	//删
	public void delete(WatchRemindModel obj){
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// The id is concatenated into the where clause. Since id is the primary key, at most
			// one row is removed.
			sqdb.delete(table, _id+"="+obj.getId(), null);
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
	//改
	public void update(WatchRemindModel obj){
		ContentValues cv = new ContentValues();
		cv.put(_type, obj.getType());
		cv.put(_wid, obj.getWid());
		cv.put(_sid, obj.getSid());
		cv.put(_hour, obj.getHour());
		cv.put(_min, obj.getMin());
		cv.put(_week, obj.getWeek());
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// Every column except id is overwritten from obj, in the one row whose id equals
			// obj.getId().
			sqdb.update(table, cv, _id+"="+obj.getId(), null);
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
	//查询某个类别的列表
	public List<WatchRemindModel> getAllByType(long wid, int type) {
		Cursor cursor = null;
		SQLiteDatabase sqdb = null;
		try {
			String condition = "select * from " + table + " where "
					+_wid+" = "+wid+" and "+_type+"="+type;
			sqdb = this.getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			// The do-while needs the cursor on a first row, and the count check keeps it from
			// running on an empty result.
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				List<WatchRemindModel> list = new ArrayList<WatchRemindModel>(
						cursor.getCount());
				do {
					WatchRemindModel obj = new WatchRemindModel();
					obj.setId(cursor.getInt(0));
					obj.setType(cursor.getInt(1));
					// wid comes from the argument, not from column 2, which the where clause has
					// already made equal.
					obj.setWid(wid);
					obj.setSid(cursor.getInt(3));
					// Hour and minute are narrowed to byte, which holds their 0 to 59 range.
					obj.setHour((byte) cursor.getInt(4));
					obj.setMin((byte) cursor.getInt(5));
					obj.setWeek(cursor.getString(6));
					list.add(obj);
				} while (cursor.moveToNext());
				return list;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (sqdb != null)
				sqdb.close();
		}
		// An empty list is returned both when no rows match and after an exception, never null.
		return new ArrayList<WatchRemindModel>();
	}
	//按手表获取全部提醒，按类别分组
	public SparseArray<List<WatchRemindModel>> getRecordMap(long wid) {
		Cursor cursor = null;
		SQLiteDatabase sqdb = null;
		try {
			String condition = "select * from " + table + " where "
					+_wid+" = "+wid;
			sqdb = this.getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				SparseArray<List<WatchRemindModel>> array = new SparseArray<List<WatchRemindModel>>();
				do {
					WatchRemindModel obj = new WatchRemindModel();
					// The id in column 0 is not copied into these models, unlike in getAllByType.
					obj.setType(cursor.getInt(1));
					obj.setWid(wid);
					obj.setSid(cursor.getInt(3));
					obj.setHour((byte) cursor.getInt(4));
					obj.setMin((byte) cursor.getInt(5));
					obj.setWeek(cursor.getString(6));
					List<WatchRemindModel> list;
					// Rows are grouped by type. Rows of types 1, 2, 1 give key 1 with two models
					// and key 2 with one.
					if(array.get(obj.getType())!=null){
						list = array.get(obj.getType());
					}else {
						list = new ArrayList<WatchRemindModel>();
					}
					list.add(obj);
					array.put(obj.getType(), list);
				} while (cursor.moveToNext());
				return array;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (sqdb != null) {
				sqdb.close();
			}
		}
		return new SparseArray<List<WatchRemindModel>>();
	}

	//同步手表获取的提醒数据
	public void saveFromService(List<WatchRemindModel> remindList){
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// A null list throws NullPointerException, which the catch does not handle; finally
			// still ends the transaction and closes the database.
			for(WatchRemindModel model : remindList){
				ContentValues cv = new ContentValues();
				cv.put(_type, model.getType());
				cv.put(_wid, model.getWid());
				cv.put(_sid, model.getSid());
				cv.put(_hour, model.getHour());
				cv.put(_min, model.getMin());
				cv.put(_week, model.getWeek());
				// This is an upsert on sid alone, not on wid. Every row with that sid is updated,
				// and a new row is inserted only when none matched. The whole batch shares one
				// transaction, so an exception rolls all of it back.
				if(sqdb.update(table, cv, _sid+"="+model.getSid(), null)<=0){
					sqdb.insert(table, "", cv);
				}
			}
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
}
