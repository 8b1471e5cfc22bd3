/*
 * Stores one account's feedback messages in a per-uid SQLite file with a single table. Rows are
 * matched by the pair of uid and num. saveMessage and saveFeedbackList update the matching row and
 * insert only when none matched, so saving the same message twice rewrites it instead of
 * duplicating it. updateFeedbackState changes only status and time of a row that already exists.
 * readMessage and readMessageList rebuild FeedbackMessage objects by reading columns by position.
 * Each method closes the database handle it opened before returning.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.main.FeedbackMessage;
import dorlavo.solomo.qinmi.main.FeedbackMessage.MessageDirect;
import dorlavo.solomo.qinmi.main.FeedbackMessage.MessageStatus;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FeedbackMessageHelper extends SQLiteOpenHelper{

	
	final String table = "feedback_message";
	
	/**
	 * Column names. Their order in onCreate fixes the positions 0 to 9 that readMessage and
	 * readMessageList read by index, so reordering or inserting columns means changing those
	 * indexes too.
	 */
	final String _id = "id";
	final String _uid = "uid";
	final String _phone = "phone";
	final String _mail = "mail";
	final String _name = "name";
	final String _direct = "direct";
	final String _status = "status";
	final String _content = "content";
	final String _num = "num";
	final String _time = "time";

	public Logcat mLog = new Logcat(getClass().getSimpleName());
	
	
	
	
	/**
	 * 把数据库文件放在了data/data/包名/databases 目录
	 * @param context
	 * @param uid 数据库文件名带uid
	 */
	FeedbackMessageHelper(Context context, long uid) {
		// Each uid gets its own file, e.g. uid 42 gives feedback_message42.db, at schema version
		// 1.
		super(context, "feedback_message" + uid + ".db", null, 1);
	}



	@Override
	public void onCreate(SQLiteDatabase db) {
		// direct and status are stored as enum ordinals, and num is stored as TEXT, which is why
		// it is bound as a string in every where clause below.
		StringBuffer sb = new StringBuffer();

		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(table);
		sb.append(" (");
		sb.append(_id);
		sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(_uid);
		sb.append(" LONG, ");
		sb.append(_phone);
		sb.append(" TEXT, ");
		sb.append(_mail);
		sb.append(" TEXT, ");
		sb.append(_name);
		sb.append(" TEXT, ");
		sb.append(_direct);
		sb.append(" INTEGER, ");
		sb.append(_status);
		sb.append(" INTEGER, ");
		sb.append(_content);
		sb.append(" TEXT, ");
		sb.append(_num);
		sb.append(" TEXT, ");
		sb.append(_time);
		sb.append(" LONG)");
		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Any version change drops the table and recreates it empty, so all stored feedback is
		// lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + table);
		onCreate(db);
	}
	

	boolean saveFeedbackList(List<FeedbackMessage> feedbackList) {
		
		boolean ret = true;
		// One ContentValues is reused for every message; each pass puts all nine keys, so no value
		// carries over from the previous message.
		ContentValues cv = new ContentValues();
		// The database is opened before the try, so a failure to open reaches the caller as an
		// exception rather than a false return.
		SQLiteDatabase sqdb = getWritableDatabase();
		try
		{
			// All messages share one transaction: a SQLiteException part way commits none of them
			// and returns false, while an empty list commits nothing and returns true.
			sqdb.beginTransaction();
			for (FeedbackMessage fm : feedbackList) {
				long uid = fm.getUid();
				cv.put(_uid, uid);
				cv.put(_phone, fm.getPhone());
				cv.put(_mail, fm.getMail());
				cv.put(_name, fm.getName());
				cv.put(_direct, fm.getMessageDirect().ordinal());
				cv.put(_status, fm.getMessageStatus().ordinal());
				cv.put(_content, fm.getMessage());
				cv.put(_num, fm.getNum());
				cv.put(_time, fm.getFullTime());

				// uid is concatenated into the clause while num is bound as an argument; zero
				// updated rows means no row exists for this uid and num, so the values are
				// inserted as a new row.
				int result = sqdb.update(table, cv, _uid + " = " + uid
						+ " and " + _num + " = ?", new String[] { String.valueOf(fm.getNum()) });
				if (result <= 0) {
					sqdb.insert(table, "", cv);
				}
			}
			sqdb.setTransactionSuccessful();
		}catch(SQLiteException e)
		{
			e.printStackTrace();
			ret = false;
		}finally{
			if(sqdb != null)
			{
				// endTransaction commits only when setTransactionSuccessful was reached; otherwise
				// the writes are rolled back.
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		return ret;
		
	}
	
	
	boolean saveMessage(FeedbackMessage feedbcakMsg) {
		mLog.e("saveMessage message = " + feedbcakMsg.getMessage());
		
		boolean ret = true;
		ContentValues cv = new ContentValues();
		long uid = feedbcakMsg.getUid();
		int direct = feedbcakMsg.getMessageDirect().ordinal();
		int status = feedbcakMsg.getMessageStatus().ordinal();
		cv.put(_uid, uid);
		cv.put(_phone, feedbcakMsg.getPhone());
		cv.put(_mail, feedbcakMsg.getMail());
		cv.put(_name, feedbcakMsg.getName());
		cv.put(_direct, direct);
		cv.put(_status, status);
		cv.put(_content, feedbcakMsg.getMessage());
		cv.put(_num, feedbcakMsg.getNum());
		cv.put(_time, feedbcakMsg.getFullTime());
		
		// sqdb starts null so the finally block can tell whether getWritableDatabase succeeded.
		SQLiteDatabase sqdb = null;
		try
		{
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			
			// Same update-then-insert step as in saveFeedbackList, for a single message.
			int result =sqdb.update(table, cv, _uid + " = " + uid +
					" and " + _num + " = ?", new String[] { String.valueOf(feedbcakMsg.getNum()) });
			mLog.e("saveMessage result = " + result + " direct = " + direct + " status = " + status);
			if (result <= 0) {
				sqdb.insert(table, "", cv);
				
			}
			sqdb.setTransactionSuccessful();
		}catch(SQLiteException e)
		{
			e.printStackTrace();
			ret = false;
		}finally{
			if(sqdb != null)
			{
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		return ret;
		
	}
	
	
	boolean updateFeedbackState(FeedbackMessage feedbcakMsg) {
		
		// ret stays false unless a row matched; this method never inserts, so a message not yet
		// saved is left absent and the call returns false.
		boolean ret = false;
		ContentValues cv = new ContentValues();
		cv.put(_status, feedbcakMsg.getMessageStatus().ordinal());
		cv.put(_time, feedbcakMsg.getFullTime());
		
		SQLiteDatabase sqdb = null;
		try
		{
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			
			int result =sqdb.update(table, cv, _uid + " = " + feedbcakMsg.getUid() +
					" and " + _num + " = ?", new String[] { String.valueOf(feedbcakMsg.getNum()) });
			// The transaction is marked successful only when a row changed; with zero rows it ends
			// uncommitted.
			if (result > 0) {
				sqdb.setTransactionSuccessful();
				ret = true;
			}
			
		}catch(SQLiteException e)
		{
			e.printStackTrace();
		}finally{
			if(sqdb != null)
			{
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		return ret;
		
	}
	
	
	public FeedbackMessage readMessage(long otheruid, String chatNum) {

		// Returns null when no row matches uid and chatNum or when a SQLiteException occurs.
		FeedbackMessage feedbackMsg = null;
		SQLiteDatabase sqdb = null;
		Cursor cr = null;
		try {
			
			final String sql = "select * from " + table +
					" where " + _uid + " = " + otheruid + 
					" and " + _num + " = ?";
			sqdb = getReadableDatabase();
			cr = sqdb.rawQuery(sql, new String[] { String.valueOf(chatNum) });
			// Columns are read only when the count is positive, so an empty result returns null
			// instead of reading from an empty cursor.
			cr.moveToFirst();
			int itemcount = cr.getCount();
			if (itemcount > 0) {
				feedbackMsg = new FeedbackMessage();
				// Positions: 1 uid, 2 phone, 3 mail, 4 name, 5 direct ordinal, 6 status ordinal, 7
				// content, 8 num, 9 time.
				MessageDirect direct = MessageDirect.ValueOf(cr.getInt(5));
				MessageStatus messageStatus = MessageStatus
						.ValueOf(cr.getInt(6));
				// setChatMessage takes status before direct, the reverse of their column order.
				feedbackMsg.setChatMessage(cr.getLong(1), 
						cr.getString(2), 
						cr.getString(3), 
						cr.getString(4),
						messageStatus,
						direct,
						cr.getString(7),
						cr.getString(8), 
						cr.getString(9));	
			}
			
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		 finally {
			if (cr != null) {
				cr.close();
			}
			if (sqdb != null) {
				sqdb.close();
			}
		}
		return feedbackMsg;
	}
	
	public List<FeedbackMessage> readMessageList()
	{
		// Stays null, not an empty list, when the table has no rows; a query failure also returns
		// null.
		List<FeedbackMessage> messageList = null;
		SQLiteDatabase sqdb = null;
		Cursor cr = null;
		try {
			
			// Rows come newest-first by id and are reversed at the end, so ids 3, 2, 1 come back
			// as 1, 2, 3, oldest first.
			String sql = "select * from " + table
					+ " order by " + _id + " desc";
			sqdb = getReadableDatabase();
			cr = sqdb.rawQuery(sql, null);
			cr.moveToFirst();
			int itemcount = cr.getCount();
			if (itemcount > 0) {
				messageList = new ArrayList<FeedbackMessage>();
				do {
					FeedbackMessage feedbackMsg = new FeedbackMessage();
					MessageDirect direct = MessageDirect.ValueOf(cr.getInt(5));
					MessageStatus messageStatus = MessageStatus
							.ValueOf(cr.getInt(6));
					feedbackMsg.setChatMessage(cr.getLong(1), 
							cr.getString(2), 
							cr.getString(3), 
							cr.getString(4),
							messageStatus,
							direct,
							cr.getString(7),
							cr.getString(8), 
							cr.getString(9));
					messageList.add(feedbackMsg);
				} while (cr.moveToNext());
				
				mLog.e("readMessageList size " + messageList.size());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
		 finally {
			if (cr != null) {
				cr.close();
			}
			if (sqdb != null) {
				sqdb.close();
			}
		}
		
		if (messageList != null) {
			// Reversal happens after the cursor and database are closed, and only when at least
			// one row was read.
			Collections.reverse(messageList);
		}
		return messageList;

	}
	
	
}
