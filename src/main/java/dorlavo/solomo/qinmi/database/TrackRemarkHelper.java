/*
 * Keeps user-named places, each a coordinate with a remark text and a remark id, in a local
 * database. addRemark appends a row, updateRemark rewrites rows that share a remark id, and
 * getByUid lists every row for one user. addRemark and updateRemark catch nothing, so an
 * SQLiteException from opening the database reaches their caller. getByUid instead prints the
 * error and returns what it has collected.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class TrackRemarkHelper extends SQLiteOpenHelper {
	private final String table = "trackremark";
	/**
	 * This primary key column is named "id", not "_id".
	 */
	private final String _id = "id";
	private final String _uid = "uid";
	private final String _lat = "lat";
	private final String _lng = "lng";
	private final String _remark = "remark";
	private final String _remarkid = "remarkid";

	public TrackRemarkHelper(Context context) {
		super(context, "track_remark_new.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		// The column order id, uid, lat, lng, remarkid, remark fixes the cursor indices 0–5 that
		// getByUid reads by position.
		buffer.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
				.append(_id).append(" INTEGER PRIMARY KEY, ").append(_uid)
				.append(" Long, ").append(_lat).append(" DOUBLE, ")
				.append(_lng).append(" DOUBLE, ").append(_remarkid)
				.append(" LONG, ").append(_remark).append(" TEXT)");
		db.execSQL(buffer.toString());
	}

	public long addRemark(double lat, double lng, long uid, String remarkName,
			long remarkid) {
		ContentValues values = new ContentValues();
		values.put(_uid, uid);
		values.put(_lat, lat);
		values.put(_lng, lng);
		values.put(_remarkid, remarkid);
		values.put(_remark, remarkName);
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		// Returns the new row id, or -1 if the insert fails. Nothing checks for an existing
		// remarkid, so repeated calls can store several rows with the same remarkid, and
		// updateRemark later changes them all together.
		long id = sqdb.insert(table, "", values);
		sqdb.setTransactionSuccessful();
		sqdb.endTransaction();
		sqdb.close();
		return id;
	}

	public boolean updateRemark(double lat, double lng, long uid,
			String remarkName, long remarkid) {
		boolean check = false;
		ContentValues values = new ContentValues();
		values.put(_uid, uid);
		values.put(_lat, lat);
		values.put(_lng, lng);
		values.put(_remarkid, remarkid);
		values.put(_remark, remarkName);
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.beginTransaction();
		// The match is on remarkid alone, so every row with that id is overwritten, including its
		// uid, whichever user it belonged to. The method returns true when at least one row
		// changed.
		int id = sqdb.update(table, values, _remarkid + "=" + remarkid, null);
		if (id > 0) {
			check = true;
		}
		sqdb.setTransactionSuccessful();
		sqdb.endTransaction();
		sqdb.close();
		return check;
	}

	public List<RemarkModel> getByUid(long uid) {
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		List<RemarkModel> remarkList = new ArrayList<RemarkModel>();

		try {
			String condition = "select * from " + table + " where " + _uid
					+ "= " + uid;
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					RemarkModel model = new RemarkModel();
					// Indices 2–5 are lat, lng, remarkid and remark. The id and uid columns are
					// not copied into the model.
					model.setLat(cursor.getDouble(2));
					model.setLng(cursor.getDouble(3));
					model.setRemarkId(cursor.getLong(4));
					model.setRemarkName(cursor.getString(5));
					remarkList.add(model);
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (sqdb != null)
				sqdb.close();
		}

		// Returns an empty list when nothing matches or after an SQLiteException.
		return remarkList;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
