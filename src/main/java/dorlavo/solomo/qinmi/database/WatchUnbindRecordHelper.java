/*
 * Records watch unbind events as pairs of uid and timestamp in a single SQLite table, with one
 * database file for the whole app. saveWatchUbindRecord stores a pair once, using an
 * update-then-insert on both values. readWatchUnbindMessages returns all records newest first.
 * dropDb wipes the table by recreating it through onCreate. Each read and save opens and closes
 * its own database handle.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.watch.WatchUnbindMessage;

import java.util.ArrayList;
import java.util.List;

public class WatchUnbindRecordHelper extends SQLiteOpenHelper{

	private Logcat mLog = new Logcat(getClass().getSimpleName());
	
    private String table = "watch_unbind_record";
	private String _id = "id";
	private String _uid = "uid";
	private String _time = "time";
	
	public WatchUnbindRecordHelper(Context context) {
		super(context, "watch_unbind_record" + ".db", null, 1);
	}
	
	/**
	 * This erases every unbind record by dropping the table and rebuilding it through onCreate.
	 */
	public void dropDb(){
		SQLiteDatabase sqdb = this.getWritableDatabase();
		final String sql = "DROP TABLE IF EXISTS " + table;
		sqdb.execSQL(sql);
		onCreate(sqdb);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		mLog.v("oncreate1");
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append(table);
		buffer.append(" (");
		buffer.append(_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_uid).append(" LONG, ");
		buffer.append(_time).append(" LONG)");
		mLog.v("oncreate2");
		db.execSQL(buffer.toString());
		mLog.v("oncreate");
	}

	public void saveWatchUbindRecord(Long id,Long time){
		ContentValues cv = new ContentValues();
		SQLiteDatabase sqdb = this.getWritableDatabase();
		try {
			sqdb.beginTransaction();
			cv.put(_uid, id);
			cv.put(_time, time);
			// The match uses both uid and time, so the same unbind event saved twice rewrites its
			// row instead of adding a second one. Any exception is swallowed, and the transaction
			// then rolls back.
			int result = sqdb.update(table, cv, _uid + " = " + id+" and " + _time + " = "+ time, null);
			if (result <= 0)
				sqdb.insert(table, "", cv);
			sqdb.setTransactionSuccessful();
		} catch (Exception e) {
			
		} finally {
			if (sqdb != null) {
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		mLog.v("saveWatchUbindRecord");
	}
	
	public List<WatchUnbindMessage> readWatchUnbindMessages(){
		List<WatchUnbindMessage> watchUnbindMessageList = null;
		Cursor cursor = null;
		SQLiteDatabase sqdb = null;
		try {
			// The result comes newest first, because AUTOINCREMENT ids grow with each insert.
			String condition = "select * from " + table + " order by " + _id + " desc ";
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			int records = cursor.getCount();
			// This returns null both when the table is empty and when reading fails, so callers
			// must check for null rather than for an empty list.
			if (records > 0) {
				watchUnbindMessageList = new ArrayList<WatchUnbindMessage>();
				do{
					WatchUnbindMessage watchUnbindMessage = new WatchUnbindMessage();
					watchUnbindMessage.setUid(cursor.getLong(1));
					watchUnbindMessage.setTimestamp(cursor.getLong(2));
					watchUnbindMessageList.add(watchUnbindMessage);
				}while(cursor.moveToNext());
			} 
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}finally {
			if (cursor != null) {
				cursor.close();
			}
			if (sqdb != null) {
				sqdb.close();
			}
		}
		mLog.v("readWatchUnbindMessages");
		return watchUnbindMessageList;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Nothing is changed for version 1. The transaction is ended without being marked
		// successful, so it commits nothing.
		db.beginTransaction();
		switch (oldVersion) {
		case 1:
			break;
		default:
		}
		db.endTransaction();
	}
}
