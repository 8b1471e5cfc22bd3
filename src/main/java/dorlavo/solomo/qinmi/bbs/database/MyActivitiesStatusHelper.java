/*
 * Keeps a per-user map from activity id to a boolean status in a local SQLite file, one row per
 * uid and cid pair. saveActivityList upserts every map entry inside a single transaction.
 * getActivityListByUid rebuilds the map from all rows stored for a uid. Status is stored as 1 for
 * true and 0 for false.
 */
package dorlavo.solomo.qinmi.bbs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MyActivitiesStatusHelper extends SQLiteOpenHelper {
	private Logcat mLog = new Logcat(getClass().getSimpleName());

	private static final String FILE_DBNAME = "bbs_activities.db";

	private static final int SCHEME_VERSION = 1;

	private String table = "activities";

	/**
	 * The key column is named id rather than _id. getActivityListByUid reads cid at position 2 and
	 * status at position 3, following onCreate's order.
	 */
	private final String _id = "id";
	private final String _uid = "uid";
	private final String _cid = "cid";
	private final String _status = "status";

	public MyActivitiesStatusHelper(Context context) {
		super(context, FILE_DBNAME, null, SCHEME_VERSION);
	}

	public void dropDb() {
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(sqdb);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
				.append(_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(_uid).append(" LONG, ");
		sb.append(_cid).append(" LONG, ");
		sb.append(_status).append(" INTEGER) ");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * All entries commit together, or none do on a SQLiteException. Rows for cids missing from the
	 * map are left untouched, so saving never removes entries. A null map throws a
	 * NullPointerException out of the method after the finally block ends the uncommitted
	 * transaction and closes the database.
	 */
	public void saveActivityList(long uid, HashMap<Long, Boolean> map) {
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			Iterator<Map.Entry<Long, Boolean>> iter = map.entrySet().iterator();
			while (iter.hasNext()) {
				ContentValues values = new ContentValues();
				Map.Entry<Long, Boolean> entry = iter.next();
				long cid = entry.getKey();
				int status = entry.getValue() ? 1 : 0;
				values.put(_uid, uid);
				values.put(_cid, cid);
				values.put(_status, status);
				int effectRow = sqdb.update(table, values, _uid + " = " + uid
						+ " AND " + _cid + " =" + cid, null);
				if (effectRow <= 0) {
					sqdb.insert(table, "", values);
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
	}

	public HashMap<Long, Boolean> getActivityListByUid(long uid) {
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		HashMap<Long, Boolean> activityMap = new HashMap<Long, Boolean>();
		try {
			String condition = "select * from " + table + " where " + _uid
					+ "= " + uid;
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			// Any nonzero status reads back as true, and an empty result leaves the map empty.
			if (cursor.getCount() > 0) {
				do {
					activityMap.put(cursor.getLong(2),
							cursor.getInt(3) > 0 ? true : false);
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
		return activityMap;
	}

}
