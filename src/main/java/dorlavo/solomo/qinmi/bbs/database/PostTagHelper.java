/*
 * Keeps a history of tags a user has entered, grouped by tag type, in a local SQLite file.
 * addPostTag appends a row on every call without checking for repeats. getPostTagListByType reads
 * back the ten newest rows for a user and type and removes duplicate strings. The type is stored
 * as the Tag.TAG_TYPE ordinal, so those enum constants must keep their order.
 */
package dorlavo.solomo.qinmi.bbs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PostTagHelper extends SQLiteOpenHelper {
	private Logcat mLog = new Logcat(getClass().getSimpleName());

	private static final String FILE_DBNAME = "bbs_post_tag.db";

	private static final int SCHEME_VERSION = 1;

	private String table = "post_tag";

	private final String _id = "_id";
	private final String _uid = "uid";
	private final String _type = "type";
	private final String _content = "content";

	public PostTagHelper(Context context) {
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
		sb.append(_type).append(" INTEGER, ");
		sb.append(_content).append(" TEXT) ");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * A null tag is logged and then ignored; an empty string is stored like any other tag.
	 */
	public void addPostTag(long uid, String tag, Tag.TAG_TYPE type) {
		mLog.d("addPostTag " + uid + " tag:" + tag + " type:" + type.ordinal());
		if (tag == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(_uid, uid);
		values.put(_type, type.ordinal());
		values.put(_content, tag);
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			sqdb.insert(table, "", values);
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

	/**
	 * Sorts newest first by _id and caps the result at 10 rows before duplicates are removed.
	 * Fewer than 10 distinct tags can therefore come back even when older distinct tags exist.
	 */
	public List<String> getPostTagListByType(long uid, Tag.TAG_TYPE type) {
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		List<String> tags = new ArrayList<String>();
		try {
			String condition = "select * from " + table + " where " + _uid
					+ "= " + uid + " and " + _type + " =" + type.ordinal()
					+ " order by " + _id + " desc limit 10";
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				do {
					// Column 3 is content in onCreate's order (_id, uid, type, content).
					tags.add(cursor.getString(3));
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
		// Deduplicating through a HashSet drops the newest-first order: rows "b", "a", "b" become
		// two tags returned in the set's iteration order.
		List<String> uniqueTags = new ArrayList<String>(new HashSet<String>(
				tags));
		mLog.d("getPostTagListByType type:" + type.ordinal() + " size:"
				+ uniqueTags.size() + " " + uid);
		return uniqueTags;
	}

}
