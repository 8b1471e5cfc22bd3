/*
 * Keeps a per-user SQLite table of phone numbers with a frequency count, in a file named from the
 * uid (uid 42 gives invitenum42.db). save works as an upsert inside one transaction: it overwrites
 * the frequency of rows matching the phone and inserts a new row only when none matched.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

final class InviteNumHelper extends SQLiteOpenHelper {
	final String table = "telphones";
	final String _id = "_id";
	final String _phone = "phone";
	final String _frequency = "frequency";

	InviteNumHelper(Context context, long uid) {
		super(context, "invitenum" + uid + ".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append(table);
		buffer.append(" (");
		buffer.append(_id);
		buffer.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_phone);
		buffer.append(" TEXT, ");
		buffer.append(_frequency);
		buffer.append(" INTEGER)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and rebuilds it empty, so stored numbers are lost.
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	void save(String phone, int fre) {
		ContentValues cv = new ContentValues();
		cv.put(_phone, phone);
		cv.put(_frequency, fre);
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			int count = sqdb.update(table, cv, _phone + " = ?",
					new String[] { String.valueOf(phone) });
			// Zero rows updated means the phone is not stored yet; saving the same number twice
			// gives one insert, then one update.
			if (count == 0) {
				sqdb.insert(table, "", cv);
			}
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			// sqdb stays null only when opening the database threw; ending the transaction without
			// setTransactionSuccessful having run rolls the work back.
			if (sqdb != null) {
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
}
