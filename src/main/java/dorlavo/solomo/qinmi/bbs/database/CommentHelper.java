/*
 * Caches each post's reply list as one serialized blob per post id in a local SQLite file.
 * saveCommentList serializes a whole list and upserts it under the pid of its first element,
 * stamped with the current time. getPostCommentsByPid deserializes that blob back into a
 * SparseArray keyed from each reply's index. dropDb empties the cache by dropping and recreating
 * the table.
 */
package dorlavo.solomo.qinmi.bbs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import dorlavo.solomo.qinmi.bbs.bean.PostReplyBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.ArrayList;

public class CommentHelper extends SQLiteOpenHelper {
	private Logcat mLog = new Logcat(getClass().getSimpleName());

	private static final String FILE_DBNAME = "bbs_comment.db";

	private static final int SCHEME_VERSION = 1;

	private String table = "comment";

	private final String _id = "_id";
	private final String _pid = "pid";
	private final String _time = "time";
	private final String _data = "data";

	public CommentHelper(Context context) {
		super(context, FILE_DBNAME, null, SCHEME_VERSION);
	}

	/**
	 * Deletes every cached comment list; onCreate is called directly because the open helper runs
	 * it only when the database file is first created.
	 */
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
		sb.append(_pid).append(" LONG, ");
		sb.append(_time).append(" LONG, ");
		sb.append(_data).append(" BLOB)");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Assumes every reply belongs to the same post, since only element 0 supplies the pid; the new
	 * blob replaces any earlier list stored for that pid. A null or empty list writes nothing but
	 * still logs the closing message.
	 */
	public void saveCommentList(ArrayList<PostReplyBean> postReplyBeans) {
		if (postReplyBeans != null && postReplyBeans.size() > 0) {
			mLog.d("save commentlist " + postReplyBeans.size());
			ContentValues values = new ContentValues();
			long pid = postReplyBeans.get(0).getPid();
			values.put(_pid, pid);
			values.put(_time, System.currentTimeMillis());
			byte[] bytes = SerializableInterface
					.serializeComments(postReplyBeans);
			values.put(_data, bytes);
			SQLiteDatabase sqdb = null;
			try {
				sqdb = getWritableDatabase();
				sqdb.beginTransaction();
				int effectRow = sqdb.update(table, values, _pid + " = " + pid,
						null);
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
		mLog.d("save post list over");
	}

	/**
	 * Returns an empty SparseArray when nothing is cached for pid or a SQLiteException occurs.
	 */
	public SparseArray<PostReplyBean> getPostCommentsByPid(long pid) {
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		SparseArray<PostReplyBean> replyBeans = new SparseArray<PostReplyBean>();
		try {
			String condition = "select * from " + table + " where " + _pid
					+ "=" + pid;
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				// Column 3 is data in onCreate's order (_id, pid, time, data); only the first
				// matching row is read.
				byte[] data = cursor.getBlob(3);
				ArrayList<PostReplyBean> postReplyBean = SerializableInterface
						.deserializeComments(data);
				mLog.d("get comment " + pid + " size:" + postReplyBean.size());
				// Replies sharing an index overwrite each other. For indexes 1 and 2 the keys are
				// MAX_VALUE-1 and MAX_VALUE-2, so index 2 gets the smaller key.
				for (PostReplyBean bean : postReplyBean) {
					mLog.d("put comment index:" + bean.getIndex());
					// keys are inverted so higher indexes sort first
					replyBeans
							.put(BbsConstants.MAX_VALUE
									- bean.getIndex(), bean);
				}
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
		return replyBeans;
	}

}
