/*
 * Keeps watch details in a local SQLite table, keyed by the device uid, so the app can reload them
 * later. save writes a WatchInfo by trying an update on that uid and inserting only if no row
 * matched. read rebuilds a WatchInfo from the matching row by column position, and delete removes
 * the rows for a uid. Each call opens its own database handle and closes it before returning, so
 * no connection is shared between calls.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.watch.WatchInfo;

class WatchInfoHelper extends SQLiteOpenHelper{

	/**
	 * These column names are used both in CREATE TABLE and in queries. onCreate runs only when the
	 * database file does not exist yet, so a schema change reaches existing installs only through
	 * a version bump and onUpgrade.
	 */
	final String table = "watchinfo";
	final String _id = "_id";
	final String _duid = "duid";
	final String _name = "name";
	final String _imei = "imei";
	final String _type = "type";
	final String _elect = "elect";
	final String _dial = "dial";
	final String _rate = "rate";
	final String _version = "version";

	private Logcat mLog = new Logcat(getClass());

	WatchInfoHelper(Context context, long uid) {
		// Raising the version number makes SQLiteOpenHelper call onUpgrade on existing databases
		// the next time one is opened.
		super(context, "watch_info.db", null, 1);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append(table);
		buffer.append(" (");
		buffer.append(_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_duid).append(" LONG, ");
		buffer.append(_imei).append(" TEXT, ");
		buffer.append(_name).append(" TEXT, ");
		buffer.append(_type).append(" TEXT, ");
		buffer.append(_elect).append(" INTEGER, ");
		buffer.append(_dial).append(" TEXT, ");
		buffer.append(_rate).append(" INTEGER, ");
		buffer.append(_version).append(" TEXT)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqdb, int oldVersion, int newVersion) {
		// An upgrade discards every stored row, and onCreate rebuilds the table empty.
		final String sql = "DROP TABLE IF EXISTS " + table;
		sqdb.execSQL(sql);
        onCreate(sqdb);
	}

	boolean save(WatchInfo info){
		ContentValues cv = new ContentValues();
		cv.put(_duid, info.getDeviceUid());
		cv.put(_name, info.getNickName());
		cv.put(_imei, info.getImei());
		cv.put(_type, info.getWatchType());
		cv.put(_elect, info.getElect());
		cv.put(_dial, info.getDial());
		cv.put(_rate, info.getRate());
		cv.put(_version, info.getVersion());
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// The update is keyed on the device uid and falls back to an insert when no row
			// matched, so repeated saves for one device rewrite the same row. Both steps share one
			// transaction.
			int result = sqdb.update(table, cv, _duid + " = " + info.getDeviceUid(), null);
			if (result <= 0)
				sqdb.insert(table, "", cv);
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			// Only an SQLiteException yields false. The finally block then ends the transaction
			// without it being marked successful, so a partial write is rolled back.
			return false;
		} finally {
			if (sqdb != null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		return true;
	}

	public WatchInfo read(long dUid){
		WatchInfo info = null;
		Cursor cursor = null;
		SQLiteDatabase sqdb = null;
		try {
			String condition = "select * from " + table + " where "+_duid+" = " + dUid ;
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			// When no row matches, nothing is built and null is returned. When several rows match,
			// only the first is read.
			if(cursor.getCount()>0){
				// The indices follow the CREATE TABLE order (0 _id, 1 duid, 2 imei, 3 name, 4
				// type, 5 elect, 6 dial, 7 rate, 8 version), not the order in which save puts the
				// values. Reordering the schema breaks these reads.
				info = new WatchInfo(dUid, cursor.getString(2), cursor.getString(3), cursor.getString(4));
				info.setWatchInfo(cursor.getInt(5), cursor.getString(6), cursor.getInt(7), cursor.getString(8));
				mLog.e(cursor.getInt(5)+"electread1");
			}else
				mLog.e("WatchInfo read 失败");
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
		return info;
	}

	void delete(long uid){
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// This removes every row for the device uid, with the uid passed as a bound argument.
			// Errors are printed and otherwise ignored.
			sqdb.delete(table, _duid+" = ?", new String[]{String.valueOf(uid)});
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
