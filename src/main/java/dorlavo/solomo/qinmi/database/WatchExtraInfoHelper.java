/*
 * Keeps one SQLite database file per account uid, holding a table of watch extra values (rate,
 * elect, dial number, time). save writes a WatchExtraInfo for a uid by updating its row or
 * inserting one. read builds a WatchExtraInfo from the newest row, and delete removes a uid's
 * rows. Each method opens its own database handle and closes it before returning.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.watch.WatchExtraInfo;

class WatchExtraInfoHelper extends SQLiteOpenHelper {

	final String table = "watchextra";

	final String _id = "_id";

	final String _uid = "uid";

	final String _rate = "rate";

	final String _elect = "elect";

	final String _dialnum = "dialnum";

	final String _time = "time";

	private Logcat mLog = new Logcat(getClass());

	WatchExtraInfoHelper(Context context, long uid) {
		// The uid is part of the file name, so uid 42 uses watchextra42.db; the schema version is
		// 1, and raising it runs onUpgrade.
		super(context, "watchextra" + uid + ".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append(table);
		buffer.append(" (");
		buffer.append(_id);
		buffer.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_uid);
		buffer.append(" LONG, ");
		buffer.append(_rate);
		buffer.append(" INTEGER, ");
		buffer.append(_elect);
		buffer.append(" INTEGER, ");
		buffer.append(_dialnum);
		buffer.append(" TEXT, ");
		buffer.append(_time);
		buffer.append(" TEXT)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the table with all its stored rows and recreates it empty, so no data is
		// carried over.
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	boolean save(long uid, WatchExtraInfo extrainfo) {
		ContentValues cv = new ContentValues();
		cv.put(_uid, uid);
		cv.put(_rate, extrainfo.GetRate());
		cv.put(_elect, extrainfo.GetElect());
		cv.put(_dialnum, extrainfo.GetDial());
		cv.put(_time, extrainfo.GetTime());
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// update returns the number of rows changed, so 0 means no row has this uid; update
			// and insert share one transaction so they commit together.
			long id = sqdb.update(table, cv, _uid + " = " + uid, null);
			// no existing row for this uid: insert a new one
			if (id <= 0) {
				sqdb.insert(table, "", cv);
			}
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (sqdb != null) {
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		return true;
	}

	public WatchExtraInfo read(long dUid) {
		WatchExtraInfo extra = null;
		Cursor cursor = null;
		SQLiteDatabase sqdb = null;
		try {
			// Sorting by _id descending makes the first row the most recently inserted one across
			// all rows of the table.
			String condition = "select * from " + table + " order by " + _id + " desc";
			sqdb = this.getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				// Column indexes follow the onCreate order: 2 rate, 3 elect, 4 dialnum, 5 time;
				// here time is passed before dialnum.
				extra = new WatchExtraInfo(cursor.getInt(2), cursor.getInt(3), cursor.getString(5),
						cursor.getString(4));
			} else
				mLog.e("WatchExtraInfo read 失败");
		} catch (SQLiteException e) {
			e.printStackTrace();
			return extra;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (sqdb != null) {
				sqdb.close();
			}
		}
		return extra;
	}

	void delete(long uid) {
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			sqdb.delete(table, _uid + " = ?", new String[] { String.valueOf(uid) });
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (sqdb != null) {
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
}
