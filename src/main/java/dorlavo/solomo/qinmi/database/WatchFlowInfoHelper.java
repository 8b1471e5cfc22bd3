/*
 * Records daily data-usage figures per device: used today, used this month, remaining and total,
 * each tagged with a date. Dates arrive as strings, and Helper.getDate turns them into longs for
 * storage and comparison, then back into strings when a range is read. Both directions must agree
 * for lookups to match. save appends a row, the two read overloads fetch one date or an inclusive
 * date range, and delete clears a device.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.watch.WatchFlowInfo;

import java.util.ArrayList;
import java.util.List;

class WatchFlowInfoHelper extends SQLiteOpenHelper {
	final String table = "watchinfo";
	final String _id = "_id";
	final String _duid = "duid";
	final String _dayused = "dayused";
	final String _monused = "monused";
	final String _remain = "remain";
	final String _total = "total";
	final String _date = "date";
	private Logcat mLog;

	WatchFlowInfoHelper(Context context) {
		super(context, "watchflowinfo" + ".db", null, 1);
		// Logger tagged with this class.
		mLog = new Logcat(getClass());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
				.append(_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(_duid).append(" LONG, ").append(_dayused)
				.append(" INTEGER, ").append(_monused).append(" INTEGER, ")
				.append(_remain).append(" INTEGER, ").append(_total)
				.append(" INTEGER, ").append(_date).append(" LONG)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change discards all stored usage history.
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	boolean save(long duid, WatchFlowInfo info) {
		ContentValues cv = new ContentValues();
		// The date conversion sits outside the try, so anything it throws is not caught here.
		long datetime = Helper.getDate(info.getDate());
		cv.put(_duid, duid);
		cv.put(_dayused, info.getDayUsed());
		cv.put(_monused, info.getMonthUsed());
		cv.put(_remain, info.getRemain());
		cv.put(_total, info.getTotal());
		cv.put(_date, datetime);
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			// save always inserts. Saving the same duid and date twice leaves two rows, and the
			// single-date read then returns whichever row comes first.
			sqdb.insert(table, "", cv);
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			// The finally block still ends the transaction and closes the database before false is
			// returned.
			return false;
		} finally {
			if (sqdb != null) {
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		return true;

	}

	public WatchFlowInfo read(long dUid, String date) {
		String condition;
		Cursor cursor = null;
		WatchFlowInfo info = null;
		SQLiteDatabase sqdb = null;
		try {
			long datetime = Helper.getDate(date);

			condition = "select * from " + table + " where " + _duid + " = "
					+ dUid;
			// This compares for exact equality on the converted value, so the date string must
			// convert to the same long it had when saved.
			condition += " and " + _date + " = " + datetime;
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				// Indices 2–5 are dayused, monused, remain and total. The date passed on is the
				// caller's string, not the stored long.
				info = new WatchFlowInfo(cursor.getInt(2), cursor.getInt(3),
						cursor.getInt(4), cursor.getInt(5), date);
			} else {
				// When nothing matches, the method logs an error and returns null.
				mLog.e("WatchFlowInfo read 失败");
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
		return info;
	}

	public List<WatchFlowInfo> read(long dUid, String startdate, String enddate) {
		String condition;
		Cursor cursor = null;
		List<WatchFlowInfo> list = null;
		SQLiteDatabase sqdb = null;
		try {
			long startdatetime = Helper.getDate(startdate);
			long enddatetime = Helper.getDate(enddate);
			condition = "select * from " + table + " where " + _duid + " = "
					+ dUid;
			// Both bounds are inclusive. A start of 1,000 and an end of 3,000 match stored dates
			// 1,000, 2,000 and 3,000.
			condition += " and " + _date + " >= " + startdatetime + " and "
					+ _date + " <= " + enddatetime;
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				// The list is created only when rows exist, so no match or an error returns null
				// rather than an empty list.
				list = new ArrayList<WatchFlowInfo>();
				do {
					// Each row's date string is rebuilt from the stored long in column 6.
					String date = Helper.getDate(cursor.getLong(6));
					WatchFlowInfo info = new WatchFlowInfo(cursor.getInt(2),
							cursor.getInt(3), cursor.getInt(4),
							cursor.getInt(5), date);
					list.add(info);
				} while (cursor.moveToNext());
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
		return list;
	}

	void delete(long uid) {
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			// Removes every usage row for this device.
			sqdb.delete(table, _duid + " = ?",
					new String[] { String.valueOf(uid) });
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
