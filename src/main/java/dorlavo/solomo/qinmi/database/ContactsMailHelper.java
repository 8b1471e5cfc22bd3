/*
 * Keeps one user's mail contacts in a per-user SQLite table of address, display name and an added
 * flag stored as 1 or 0. saveAll replaces the whole table with a list, updateMailObjects appends a
 * list to it, and updateMail sets the added flag on rows matched by display name. Each method
 * opens the writable database, works inside one transaction and closes it in finally, so a thrown
 * error leaves the table as it was before the call.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.account.FriendMail;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.List;

public class ContactsMailHelper extends SQLiteOpenHelper {

	final String table = "mails";
	final String _id = "_id";
	private final String _mail = "mail";
	private final String _displayname = "displayname";
	private final String _hasAdd = "isadd";
	private Logcat mLog=new Logcat(this.getClass());

	public ContactsMailHelper(Context context, long myID) {
		// File name is per user, e.g. id 42 gives contacts_mail42.db.
		super(context, "contacts_mail" + myID + ".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append(table);
		buffer.append(" (");
		buffer.append(_id);
		buffer.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_mail);
		buffer.append(" TEXT, ");
		buffer.append(_displayname);
		buffer.append(" TEXT, ");
		buffer.append(_hasAdd);
		buffer.append(" INTEGER)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change discards all stored mail rows.
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	void saveAll(List<FriendMail> mailList) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase sqdb = this.getWritableDatabase();
		try {
			sqdb.beginTransaction();
			// Deleting inside the same transaction as the inserts means a failed insert restores
			// the old rows instead of leaving the table empty.
			sqdb.execSQL("delete from " + table);
			for (int i = 0; i < mailList.size(); ++i) {
				FriendMail friendMail = mailList.get(i);
				cv.put(_mail, friendMail.GetMail());
				cv.put(_displayname, friendMail.GetName());
				cv.put(_hasAdd, friendMail.IsAdd() ? 1 : 0);
				// executeSql statement
				sqdb.insert(table, "", cv);
			}
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			// closeDatabase
			if (null != sqdb) {
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}

	public void updateMail(String mail) {
		SQLiteDatabase sqdb = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			sqdb.beginTransaction();
			cv.put(_hasAdd, 1);
			// Matches the argument against the displayname column; every row with exactly that
			// text gets isadd set to 1, and no match changes nothing.
			sqdb.update(table, cv, _displayname + " = ?", new String[] { mail });
			sqdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// closeDatabase
			if (null != sqdb) {
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}

	/**
	 * Unlike saveAll this keeps existing rows and inserts every entry, so an entry that is already
	 * stored ends up there twice.
	 */
	public void updateMailObjects(List<FriendMail> mailList) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase sqdb = this.getWritableDatabase();
		try {
			sqdb.beginTransaction();
			for (int i = 0; i < mailList.size(); ++i) {
				FriendMail friendMail = mailList.get(i);
				cv.put(_mail, friendMail.GetMail());
				cv.put(_displayname, friendMail.GetName());
				cv.put(_hasAdd, friendMail.IsAdd() ? 1 : 0);
				sqdb.insert(table, "", cv);
			}
			sqdb.setTransactionSuccessful();
		} catch (Exception e) {
			mLog.e("sql error");
			e.printStackTrace();
		} finally {
			// closeDatabase
			if (null != sqdb) {
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}

}
