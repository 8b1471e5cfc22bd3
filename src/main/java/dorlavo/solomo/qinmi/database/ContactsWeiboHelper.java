/*
 * Keeps one user's microblog friends in a per-user SQLite table of display names with an added
 * flag stored as 1 or 0. saveAll is the only writer: inside one transaction it deletes every row,
 * inserts the given list, then closes the database, so a failure rolls back to the previous
 * contents.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.account.FriendWeibo;

import java.util.List;

public class ContactsWeiboHelper extends SQLiteOpenHelper {

	final String table = "weibos";
	final String _id = "_id";
	private final String _displayname = "displayname";
	private final String _hasAdd = "isadd";

	public ContactsWeiboHelper(Context context, long myID) {
		// File name is per user, e.g. id 42 gives contacts_weibo42.db.
		super(context, "contacts_weibo" + myID + ".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append(table);
		buffer.append(" (");
		buffer.append(_id);
		buffer.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_displayname);
		buffer.append(" TEXT, ");
		buffer.append(_hasAdd);
		buffer.append(" INTEGER)");
		db.execSQL(buffer.toString());
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops all stored rows.
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}
	
	void saveAll(List<FriendWeibo> weiboList) {
		ContentValues cv = new ContentValues();
		SQLiteDatabase sqdb = this.getWritableDatabase();
		try {
			sqdb.beginTransaction();
			// An empty list leaves the table empty; on an SQLiteException the transaction is never
			// marked successful, so the delete is undone together with the inserts.
			sqdb.execSQL("delete from " + table);
			for (int i = 0; i < weiboList.size(); ++i) {
				FriendWeibo friendWeibo = weiboList.get(i);
				cv.put(_displayname, friendWeibo.GetName());
				cv.put(_hasAdd, friendWeibo.IsAdd() ? 1 : 0);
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

}
