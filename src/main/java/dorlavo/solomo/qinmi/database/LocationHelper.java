/*
 * Caches location rows (latitude, longitude and an always-empty site name) in one shared database
 * file, mylocation.db. save chooses between insert and update from the holder's key id and returns
 * the row id that the caller should keep for the next save.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.service.LatlonHolder;

/**
 * 本地缓存位置记录。
 */
final class LocationHelper extends SQLiteOpenHelper {
	final String table = "locache";

	final String _id = "_id";
	private final String _lat = "lat";
	private final String _lng = "lng";
	private final String _sitename = "sitename";

	LocationHelper(Context context) {
		super(context, "mylocation.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append(table);
		buffer.append(" (");
		buffer.append(_id);
		buffer.append(" INTEGER PRIMARY KEY, ");
		buffer.append(_lat);
		buffer.append(" DOUBLE, ");
		buffer.append(_lng);
		buffer.append(" DOUBLE, ");
		buffer.append(_sitename);
		buffer.append(" TEXT)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	int save(LatlonHolder history) {
		ContentValues cv = new ContentValues();
		cv.put(_lat, history.lat());
		cv.put(_lng, history.lng());
		cv.put(_sitename, "");
		SQLiteDatabase sqdb = null;
		int id = history.getKeyid();
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			// -1 表示尚无本地记录
			if (id == -1) {
				// insert returns the new rowid, or -1 on failure, which is narrowed to int here.
				id = (int) sqdb.insert(table, "", cv);
			} else {
				int count = sqdb.update(table, cv, _id + " = " + id,
						null);
				// The old id may point to a row that no longer exists, for example after onUpgrade
				// dropped the table; then a new row is inserted and its fresh id replaces the
				// stale one.
				if (count <= 0) {
					id = (int) sqdb.insert(table, "", cv);
				}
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
		// If a SQLiteException was caught, id keeps whatever value it held when the exception was
		// thrown.
		return id;
	}
}
