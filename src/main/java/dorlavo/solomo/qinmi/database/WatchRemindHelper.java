/*
 * Stores watch reminders in a per-account SQLite file, one row per reminder, tagged with the watch
 * id (wid) and a reminder type. Single reminders are added, updated and deleted by their
 * autoincrement row id. The two readers return them either as a flat list for one type or grouped
 * by type in a SparseArray. saveRemindFromService replaces a device's whole set in one
 * transaction. Every method opens and closes its own database handle, and failures are printed
 * rather than thrown.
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

public class WatchRemindHelper extends SQLiteOpenHelper{

	final String table = "hwremind";
	final String _id = "id";
	final String _type = "type";
	final String _wid = "wid";
	final String _sid = "sid";
	final String _hour = "hour";
	final String _min = "min";
	final String _week = "week";
	final String _num = "num";
	
	public WatchRemindHelper(Context context, long hostuid) {
		// Each host uid gets its own database file; for example, host 42 gives hwremind42.db.
		// Version 2 adds the num column to databases that were created at version 1.
		super(context, "hwremind"+ hostuid+".db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append(table);
		buffer.append(" (");
		buffer.append(_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_type).append(" INTEGER, ");
		buffer.append(_wid).append(" LONG, ");
		buffer.append(_sid).append(" INTEGER, ");
		buffer.append(_hour).append(" INTEGER, ");
		buffer.append(_min).append(" INTEGER, ");
		buffer.append(_week).append(" TEXT, ");
		buffer.append(_num).append(" TEXT)");
		db.execSQL(buffer.toString());
	}


	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            // Upgrade steps chain by switch fall-through: case 1 runs its step and then falls into
            // default. A new version step would go in as a further case before default, with no
            // break.
            switch (oldVersion) {
                case 1:
                    upgradeFromVersion1(db);
                default:
            }
            // Any failure is swallowed, and because setTransactionSuccessful is then skipped, the
            // whole upgrade is rolled back.
            db.setTransactionSuccessful();
        } catch (Throwable ignore) { }
        finally {
            db.endTransaction();
        }		
	}
	
	private void upgradeFromVersion1(SQLiteDatabase db) {
		// This runs only for databases created at version 1; a fresh install gets num from
		// onCreate.
		db.execSQL("ALTER TABLE " + table + " add " + _num + " INTEGER");
	}
	
	public void add(WatchRemindModel model){
		ContentValues cv = new ContentValues();
		cv.put(_type, model.getType());
		cv.put(_wid, model.getWid());
		cv.put(_sid, model.getSid());
		cv.put(_hour, model.getHour());
		cv.put(_min, model.getMin());
		cv.put(_week, model.getWeek());
		cv.put(_num,model.getNumString());
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			sqdb.insert(table, "", cv);
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (sqdb != null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}

	public void delete(WatchRemindModel model){
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// Rows are addressed by their autoincrement id, so the model must carry the id that a
			// read such as getAllByType set on it.
			sqdb.delete(table, _id+"="+ model.getId(), null);
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (sqdb != null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
	
	public void update(WatchRemindModel model){
		ContentValues cv = new ContentValues();
		cv.put(_type, model.getType());
		cv.put(_wid, model.getWid());
		cv.put(_sid, model.getSid());
		cv.put(_hour, model.getHour());
		cv.put(_min, model.getMin());
		cv.put(_week, model.getWeek());
		cv.put(_num, model.getNumString());
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// This overwrites every column except id in the row whose id matches. If no row
			// matches, nothing changes and no error is raised.
			sqdb.update(table, cv, _id+"="+ model.getId(), null);
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (sqdb != null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
	
	/**
	 * This never returns null: it returns an empty list when no row matches or when an
	 * SQLiteException occurs.
	 */
	public List<WatchRemindModel> getAllByType(long wid,int type){
		List<WatchRemindModel> list;
		Cursor cursor = null;
		SQLiteDatabase sqdb = null;
		try {
			String condition = "select * from " + table + " where "+_wid+" = " + wid +" and "+_type+"="+type;
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			if(cursor.getCount()>0){
				list = new ArrayList<WatchRemindModel>(cursor.getCount()); 
				do{
					WatchRemindModel model = new WatchRemindModel();
					// Column positions follow the CREATE TABLE order: 0 id, 1 type, 2 wid, 3 sid,
					// 4 hour, 5 min, 6 week, 7 num.
					model.setId(cursor.getInt(0));
					model.setType(cursor.getInt(1));
					model.setWid(wid);
					model.setSid(cursor.getInt(3));
					// Hour and minute are narrowed to byte, so stored values outside -128..127
					// would wrap.
					model.setHour((byte)cursor.getInt(4));
					model.setMin((byte)cursor.getInt(5));
					model.setWeek(cursor.getString(6));
					model.setNumString(cursor.getString(7));
					list.add(model);
				}while(cursor.moveToNext());
			}else{
				list = new ArrayList<WatchRemindModel>();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			list = new ArrayList<WatchRemindModel>();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (sqdb != null) {
				sqdb.close();
			}
		}
		return list;
	}
	
	public SparseArray<List<WatchRemindModel>> getRecordMap(long wid){
		SparseArray<List<WatchRemindModel>> Modellist;
		List<WatchRemindModel> list;
		Cursor cursor = null;
		SQLiteDatabase sqdb = null;
		try {
			String condition = "select * from " + table + " where "+_wid+" = " + wid;
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			if(cursor.getCount()>0){
				// Rows are grouped by type. For example, rows of type 1, 2, 1 give key 1 holding
				// two models and key 2 holding one, each in cursor order.
				Modellist = new SparseArray<List<WatchRemindModel>>();
				do{
					WatchRemindModel model = new WatchRemindModel();
					model.setType(cursor.getInt(1));
					model.setWid(wid);
					model.setSid(cursor.getInt(3));
					model.setHour((byte)cursor.getInt(4));
					model.setMin((byte)cursor.getInt(5));
					model.setWeek(cursor.getString(6));
					model.setNumString(cursor.getString(7));
					if(Modellist.get(model.getType())!=null)
						list = Modellist.get(model.getType());
					else
						list = new ArrayList<WatchRemindModel>();
					list.add(model);
					// When the list already existed, this stores the same reference again; for a
					// new list, it registers the list under its type.
					Modellist.put(model.getType(), list);
				}while(cursor.moveToNext());
			}else{
				Modellist = new SparseArray<List<WatchRemindModel>>();
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			Modellist = new SparseArray<List<WatchRemindModel>>();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (sqdb != null) {
				sqdb.close();
			}
		}
		return Modellist;
	}

	public void saveRemindFromService(long dUid,List<WatchRemindModel> list) {
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// The delete and every insert share one transaction, so an SQLiteException leaves the
			// old rows in place. The delete selects rows by dUid, but each new row takes its wid
			// from its own model.
			sqdb.delete(table, _wid+"="+ dUid, null);
			// An empty list simply clears the device's reminders.
			for(WatchRemindModel model :list){
				ContentValues cv = new ContentValues();
				cv.put(_type, model.getType());
				cv.put(_wid, model.getWid());
				cv.put(_sid, model.getSid());
				cv.put(_hour, model.getHour());
				cv.put(_min, model.getMin());
				cv.put(_week, model.getWeek());
				cv.put(_num, model.getNumString());
				sqdb.insert(table, "", cv);
			}
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (sqdb != null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}	
}
