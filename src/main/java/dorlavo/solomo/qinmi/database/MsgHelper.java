/*
 * Stores messages in a per-user SQLite table, copying every field of an Imsg into one row.
 * onCreate, onUpgrade and save all take the table name from tablename() and the filtering choice
 * from isNeedFilter(). A subclass in this package can therefore reuse the schema under another
 * name, file and version through the second constructor. With filtering off, each save appends a
 * row; with it on, a save replaces the rows of the same uid.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import dorlavo.solomo.qinmi.account.Imsg;

class MsgHelper extends SQLiteOpenHelper {
	final String _id = "_id";
	final String _uid = "uid";
	final String _type = "type";
	final String _msgid = "msgid";
	final String _secondtype = "sectype";
	final String _msg = "msg";
	final String _telphone = "telphone";
	final String _mail = "mail";
	final String _nickname = "nickname";
	final String _lat = "lat";
	final String _lng = "lng";
	final String _time = "time";
	final String _address = "address";

	MsgHelper(Context context, long uid) {
		super(context, "msg2" + uid + ".db", null, 1);
	}

	/**
	 * Lets a caller pick the file name and schema version; a higher version triggers onUpgrade,
	 * which drops the table.
	 */
	MsgHelper(Context context, String dbname, int dbversion) {
		super(context, dbname, null, dbversion);
	}

	String tablename() {
		return "message";
	}

	/**
	 * Returning false makes save append every message, so repeated saves of one message are all
	 * kept.
	 */
	boolean isNeedFilter() {
		return false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append(tablename());
		buffer.append(" (");
		buffer.append(_id);
		buffer.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_uid);
		buffer.append(" LONG, ");
		buffer.append(_type);
		buffer.append(" INTEGER, ");
		buffer.append(_msgid);
		buffer.append(" INTEGER, ");
		buffer.append(_secondtype);
		buffer.append(" INTEGER, ");
		buffer.append(_telphone);
		buffer.append(" TEXT, ");
		buffer.append(_mail);
		buffer.append(" TEXT, ");
		buffer.append(_nickname);// 用户昵称
		buffer.append(" TEXT, ");
		buffer.append(_msg);
		buffer.append(" TEXT, ");
		buffer.append(_lat);
		buffer.append(" DOUBLE, ");
		buffer.append(_lng);
		buffer.append(" DOUBLE, ");
		buffer.append(_time);
		buffer.append(" LONG, ");
		buffer.append(_address);
		buffer.append(" TEXT)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + tablename());
		onCreate(db);
	}

	void save(Imsg msg) {
		ContentValues cv = new ContentValues();
		cv.put(_uid, msg.uid());
		cv.put(_type, msg.type());
		cv.put(_msgid, msg.msgid());
		cv.put(_secondtype, msg.secondtype());
		cv.put(_telphone, msg.phone());
		cv.put(_mail, msg.mail());
		cv.put(_nickname, msg.usernickname());
		cv.put(_msg, msg.msg());
		cv.put(_lat, msg.lat());
		cv.put(_lng, msg.lng());
		cv.put(_time, msg.msgtime());
		cv.put(_address, msg.getAddress());
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			if (isNeedFilter()) {
				// Filtered mode keeps only the latest message per sender uid: rows with that uid
				// are overwritten, and an insert happens only when none existed.
				int count = sqdb.update(tablename(), cv,
						_uid + " = " + msg.uid(), null);
				if (count <= 0) {
					sqdb.insert(tablename(), "", cv);
				}
			} else {
				sqdb.insert(tablename(), "", cv);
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
		// This log runs even when the save failed, because any SQLiteException was already
		// swallowed above.
		Log.v("Msg is saved", "Msg is saved" + msg.msg());
	}
}
