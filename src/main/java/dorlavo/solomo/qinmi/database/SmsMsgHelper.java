/*
 * Stores messages in a SQLite table, with one database file per user id, so uid 42 gets
 * "smsmsg42.db". onCreate builds the schema once, and save writes each message as a new row inside
 * its own transaction, then closes the database.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.account.Imsg;

@SuppressWarnings("unused")
class SmsMsgHelper extends SQLiteOpenHelper {
	/**
	 * The CREATE statement and save share these names. onCreate runs only when the file is first
	 * created, so existing databases keep their old columns unless the version changes.
	 */
	final String table = "message";
	final String _id = "_id";
	final String _uid = "uid";
	final String _msg = "msg";
	final String _telphone = "telphone";
	final String _nickname = "nickname";
	final String _time = "time";

	SmsMsgHelper(Context context, long uid) {
		super(context, "smsmsg" + uid + ".db", null, 1);
	}
	SmsMsgHelper(Context context, String name, int version){
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
				.append(_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
				.append(_uid).append(" LONG, ").append(_msg).append(" TEXT, ")
				.append(_telphone).append(" TEXT, ").append(_nickname)
				.append(" TEXT, ").append(_time).append(" LONG)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change throws away all stored messages instead of migrating them.
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	void save(Imsg msg) {
		ContentValues cv = new ContentValues();
		cv.put(_uid, msg.uid());
		cv.put(_nickname, msg.usernickname());
		cv.put(_telphone, msg.phone());
		cv.put(_msg, msg.msg());
		cv.put(_time, msg.msgtime());
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			// _id autoincrements, so saving the same message twice stores two separate rows.
			sqdb.insert(table, "", cv);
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
