/*
 * Caches track segments for all users in one shared database file, keyed by an integer row id that
 * the caller keeps on each TrackHolder. save inserts or updates a segment and returns its row id,
 * so the caller can store it and reuse it for the next update. getTrackHolderByUid rebuilds all of
 * one user's segments from rows, and deleteOldData prunes them by begin time. Each method opens,
 * uses and closes the database itself, and SQLite errors are printed and swallowed.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.service.TrackHolder;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.Stack;

public class TrackHelper extends SQLiteOpenHelper {
	private final String table = "tkcache";
	private final String _begin = "begintime";
	private final String _id = "_id";
	private final String _uid = "uid";
	private final String _end = "endtime";
	private final String _state = "state";
	private final String _lat = "lat";
	private final String _lng = "lng";
	private final String _poi = "poi";
	private final String _type = "type";
	private final String _city = "city";
	private final String _district = "district";
	/**
	 * Logger tagged with this class's simple name.
	 */
	private Logcat mLog;

	public TrackHelper(Context context) {
		super(context, "track_host.db", null, 1);
		mLog = new Logcat(getClass().getSimpleName());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (")
				.append(_id).append(" INTEGER PRIMARY KEY, ").append(_begin)
				.append(" LONG, ").append(_end).append(" LONG, ")
				.append(_state).append(" INTEGER, ").append(_lat)
				.append(" DOUBLE, ").append(_lng).append(" DOUBLE, ")
				.append(_poi).append(" TEXT, ").append(_type)
				.append(" TEXT, ").append(_city).append(" TEXT, ")
				.append(_district).append(" TEXT, ").append(_uid)
				.append(" LONG)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops every cached track.
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}

	public int save(long uid, TrackHolder history) {
		ContentValues values = new ContentValues();
		values.put(_begin, history.getBegintime());
		values.put(_end, history.getEndtime());
		// The state is stored as its enum ordinal, so reordering the enum constants changes what
		// already saved rows mean.
		values.put(_state, history.getState().ordinal());
		values.put(_lat, history.lat());
		values.put(_lng, history.lng());
		values.put(_poi, history.getPoi());
		values.put(_type, history.getType());
		values.put(_city, history.getCity());
		values.put(_district, history.getDistrict());
		values.put(_uid, uid);
		SQLiteDatabase sqdb = null;
		// A key of -1 marks a segment that has never been saved.
		int keyId = history.getKeyid();
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			if (keyId == -1) {
				// insert returns -1 on failure, so keyId then stays -1. The long row id is
				// narrowed to int here.
				long id = sqdb.insert(table, "", values);
				keyId = (int) id;
			} else {
				int result = sqdb.update(table, values, _id + " = " + keyId,
						null);
				// If the remembered row no longer exists, for example after deleteOldData removed
				// it, a fresh row is inserted and its new id is returned. The caller must replace
				// its stored key with this result.
				if (result <= 0) {
					long id = sqdb.insert(table, "", values);
					keyId = (int) id;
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
		// After an SQLiteException the transaction is rolled back, and the method returns whatever
		// keyId held when the failure happened.
		return keyId;
	}

	public Stack<TrackHolder> getTrackHolderByUid(long uid) {
		mLog.d("getTrackHolderByUid:" + uid);
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		Stack<TrackHolder> trackHolders = new Stack<TrackHolder>();
		try {
			String condition = "select * from " + table + " where " + _uid
					+ "= " + uid + " order by " + _begin;
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			// With no matching rows, the method returns an empty stack, never null.
			if (cursor.getCount() > 0) {
				do {
					// TrackHolder reads the current cursor row itself, so its reading must match
					// the column layout built in onCreate.
					TrackHolder holder = new TrackHolder(cursor);
					trackHolders.push(holder);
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
		mLog.d("getTrackHolderByUid count:" + trackHolders.size());
		return trackHolders;

	}

	public void deleteOldData(long uid) {
		mLog.d("deleteOldData:" + uid);
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			// removes tracks that began more than three days ago
			int row = sqdb.delete(
					table,
					_uid + " = ? and " + _begin + "<?",
					new String[] {
							String.valueOf(uid),
							String.valueOf(System.currentTimeMillis() - 3
									* 24 * 60 * 60 * 1000) });
			mLog.d("deleteOldData row:" + row);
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
