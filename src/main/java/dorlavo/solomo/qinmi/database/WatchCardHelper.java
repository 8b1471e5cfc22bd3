/*
 * Holds card details per device id in one database file. save works as an upsert keyed on did,
 * read returns the first matching row as a WatchCard, and delete removes every row for a did. Each
 * call opens and closes the database, and SQLite errors are printed and swallowed.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.watch.WatchCard;

class WatchCardHelper extends SQLiteOpenHelper {
	final String table = "watch_card";
	final String _id = "_id";
	final String _did = "did";
	final String _cardnum = "cardnum";
	final String _firstdate = "firstdate";
	final String _cardflag = "cardflag";

	WatchCardHelper(Context context, long uid) {
		// The file name is fixed, so every instance uses the same database.
		super(context, "watchcard" + ".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
				.append(_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(_did).append(" LONG, ").append(_cardnum)
				.append(" TEXT, ").append(_firstdate).append(" TEXT, ")
				.append(_cardflag).append(" TEXT)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	void save(long did, WatchCard cardinfo) {
		ContentValues cv = new ContentValues();
		cv.put(_did, did);
		cv.put(_cardnum, cardinfo.getCardNum());
		cv.put(_firstdate, cardinfo.getFirstDate());
		cv.put(_cardflag, cardinfo.getCardFlag());
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			// save tries an update first and inserts only when no row changed. After the first
			// save for a did, later saves overwrite that row instead of adding another.
			int result = sqdb.update(table, cv, _did + " = " + did, null);
			if (result <= 0) {
				sqdb.insert(table, "", cv);
			}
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

	public WatchCard read(long dUid) {
		String condition;
		Cursor cursor = null;
		WatchCard card = null;

		SQLiteDatabase sqdb = null;
		try {

			condition = "select * from " + table + " where " + _did + " = "
					+ dUid;
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			// Only the first row is used. Indices 2–4 are cardnum, firstdate and cardflag in
			// onCreate order, and they are passed to WatchCard in that order. The method returns
			// null when no row matches or an error occurs.
			if (cursor.getCount() > 0) {
				card = new WatchCard(cursor.getString(2), cursor.getString(3),
						cursor.getString(4));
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
		return card;
	}

	void delete(long did) {
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			sqdb.delete(table, _did + " = ?",
					new String[] { String.valueOf(did) });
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
