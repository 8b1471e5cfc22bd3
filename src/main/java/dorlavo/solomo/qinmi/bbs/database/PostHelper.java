/*
 * Caches post lists per user and list type as serialized blobs in a local SQLite file.
 * savePostList writes each non-null PostListBean as its own row keyed by uid and the type's
 * ordinal, replacing any earlier blob for that pair. getPostListByType rebuilds a PostListBean of
 * that type from the stored items and update time. Because types are stored by ordinal, reordering
 * BbsConstants.PostType would match existing rows to the wrong type.
 */
package dorlavo.solomo.qinmi.bbs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.ArrayList;

public class PostHelper extends SQLiteOpenHelper {
	private Logcat mLog = new Logcat(getClass().getSimpleName());

	private static final String FILE_DBNAME = "bbs_post.db";

	private static final int SCHEME_VERSION = 1;

	private String table = "post";

	private final String _id = "_id";
	private final String _uid = "uid";
	private final String _type = "type";
	private final String _time = "time";
	private final String _data = "data";

	public PostHelper(Context context) {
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
		sb.append(_time).append(" LONG, ");
		sb.append(_data).append(" BLOB)");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Each list is upserted in its own transaction, so a SQLiteException on one list rolls back
	 * only that list and the loop moves on to the next. A null or empty array returns before the
	 * closing log line.
	 */
	public void savePostList(long uid, PostListBean[] postListBeans) {
		mLog.d("save postlist to db");
		if (postListBeans == null || postListBeans.length < 1) {
			return;
		}
		for (PostListBean postListBean : postListBeans) {
			if (postListBean != null) {
				ContentValues values = new ContentValues();
				values.put(_uid, uid);
				values.put(_type, postListBean.getType().ordinal());
				values.put(_time, postListBean.getUpdateTime());
				// Only the item list goes into the blob; type and update time have their own
				// columns and are restored from them on read.
				byte[] bytes = SerializableInterface.serialize(postListBean
						.getItemList());
				values.put(_data, bytes);
				SQLiteDatabase sqdb = null;
				try {
					sqdb = getWritableDatabase();
					sqdb.beginTransaction();
					int effectRow = sqdb.update(table, values,
							_uid + " = " + uid + " AND " + _type + " ="
									+ postListBean.getType().ordinal(), null);
					if (effectRow <= 0) {
						sqdb.insert(table, "", values);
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
		}
		mLog.d("save post list over");
	}

	/**
	 * Starts with an empty PostListBean of the requested type, which is returned unchanged when no
	 * row matches or a SQLiteException occurs.
	 */
	public PostListBean getPostListByType(long uid, BbsConstants.PostType type) {
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		PostListBean listBean = new PostListBean(type);
		try {
			String condition = "select * from " + table + " where " + _uid
					+ "= " + uid + " and " + _type + " =" + type.ordinal();
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				// Positions follow onCreate: _id 0, uid 1, type 2, time 3, data 4. Only the first
				// matching row is read.
				byte[] data = cursor.getBlob(4);
				ArrayList<PostBean> postBean = SerializableInterface
						.deserialize(data);
				listBean.addList(postBean);
				listBean.setUpdateTime(cursor.getLong(3));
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
		return listBean;
	}

}
