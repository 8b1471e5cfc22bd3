/*
 * Stores one local user's chat messages in an SQLite file named from that user's id, in a single
 * table where host id, peer id and message number pick out one message. Saves first update a
 * matching row and insert only if none matched, inside a transaction. Status changes rewrite just
 * the status column. Reads rebuild ChatMessage objects from select * rows by column position, so
 * they depend on the column order set in onCreate. Each data method opens the database and closes
 * it in finally, so no connection is held between calls.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every read and write addresses the same table, and enum fields are stored as integers that the
 * read methods turn back through the enums' ValueOf.
 */
class ChatMessageHelper extends SQLiteOpenHelper{
	public Logcat mLog = new Logcat(getClass().getSimpleName());
	/**
	 * Column names shared by the schema and the queries; the read methods index columns by the
	 * position each gets in onCreate, not by these names.
	 */
	final String table = "chat_message";
	final String _id = "_id";
	final String _did = "did";
	final String _otheruid = "otheruid";
	final String _chatmsg = "chat_msg";
	final String _msgnum = "msgnum";
	final String _msgtime = "msgtime";
	final String _msglen = "msglen";
	final String _msgtype = "msgtype";
	final String _msgdirect = "msgdirect";
	final String _msgstatus = "msgstatus";
	final String _watchuid = "watchuid";
	final String _watchlat = "watchlat";
	final String _watchlon = "watchlon";
	ChatMessageHelper(Context context,long uid) {
		// Each uid gets its own database file, for example uid 42 opens chat_message42.db, so
		// messages of different local users never share a table.
		super(context, "chat_message" + uid +".db" , null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column positions that the readers rely on: 0 _id, 1 did, 2 otheruid, 3 msgtype, 4
		// msgdirect, 5 msgstatus, 6 chat_msg, 7 msglen, 8 msgtime, 9 msgnum, 10 watchuid, 11
		// watchlat, 12 watchlon.
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ");
		buffer.append(table);
		buffer.append(" (");
		buffer.append(_id);
		buffer.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_did);
		buffer.append(" LONG, ");
		buffer.append(_otheruid);
		buffer.append(" LONG, ");
		buffer.append(_msgtype);
		buffer.append(" INTEGER, ");
		buffer.append(_msgdirect);
		buffer.append(" INTEGER, ");
		buffer.append(_msgstatus);
		buffer.append(" INTEGER, ");
		buffer.append(_chatmsg);
		buffer.append(" TEXT, ");
		buffer.append(_msglen);
		buffer.append(" INTEGER, ");
		buffer.append(_msgtime);
		buffer.append(" LONG, ");
		buffer.append(_msgnum);
		buffer.append(" TEXT, ");
		buffer.append(_watchuid);
		buffer.append(" LONG, ");
		buffer.append(_watchlat);
		buffer.append(" DOUBLE, ");
		buffer.append(_watchlon);
		buffer.append(" DOUBLE)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising the version passed to the constructor drops every stored message, since the
		// table is recreated empty rather than migrated.
		db.execSQL("DROP TABLE IF EXISTS " + table );
		onCreate(db);
		
	}
    //保存消息列表
	boolean saveMessageList(List<ChatMessage> chatMessageList) {
		// One ContentValues is reused for the whole list; every iteration puts all twelve columns
		// again, so no value carries over from the previous message.
		ContentValues cv = new ContentValues();
		SQLiteDatabase sqdb = getWritableDatabase();
		long otherUid;
		try{
			// The whole list is one transaction: an SQLiteException skips
			// setTransactionSuccessful, so endTransaction rolls back every row of the batch and
			// the method returns false. An empty list commits nothing and returns true.
			sqdb.beginTransaction();
			for(ChatMessage chatMessage: chatMessageList){
				otherUid = chatMessage.getOtherUid();
				cv.put(_did, chatMessage.getHostUid());
				cv.put(_otheruid, otherUid);
				cv.put(_msgtype, chatMessage.getMessageType().value() );
				cv.put(_msgdirect, chatMessage.getMessageDirect().ordinal());
				cv.put(_msgstatus, chatMessage.getMessageStatus().ordinal());
				cv.put(_chatmsg, chatMessage.getMessage());
				cv.put(_msglen, chatMessage.getMessageLen());
				cv.put(_msgtime, chatMessage.getTime());
				cv.put(_msgnum, chatMessage.getMessageNum());
				cv.put(_watchuid, chatMessage.getWatchUid());
				cv.put(_watchlat, chatMessage.getLat());
				cv.put(_watchlon, chatMessage.getLon());
				
				
				mLog.v("判断存储信息是否成功" + chatMessage.getLat());
				// Upsert keyed on host id, peer id and message number: if no row was updated the
				// message is new and is inserted, so saving the same message twice leaves one row.
				int result = sqdb.update(table, cv, " did = " + chatMessage.getHostUid() + " and otheruid = " + otherUid + " and msgnum = ?", new String[]{String.valueOf(chatMessage.getMessageNum())});
				if(result<=0) sqdb.insert(table, "", cv);
			}
			sqdb.setTransactionSuccessful();
		}catch (SQLiteException e){
			e.printStackTrace();
			return false;
		}finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		return true;
	}
	//保存消息
	boolean saveMessage(ChatMessage chatMessage) {
		ContentValues cv = new ContentValues();
		long otherUid = chatMessage.getOtherUid();
		cv.put(_did, chatMessage.getHostUid());
		cv.put(_otheruid, otherUid);
		cv.put(_msgtype, chatMessage.getMessageType().value() );
		cv.put(_msgdirect, chatMessage.getMessageDirect().ordinal());
		cv.put(_msgstatus, chatMessage.getMessageStatus().ordinal());
		cv.put(_chatmsg, chatMessage.getMessage());
		cv.put(_msglen, chatMessage.getMessageLen());
		cv.put(_msgnum, chatMessage.getMessageNum());
		cv.put(_msgtime, chatMessage.getTime());
		cv.put(_watchuid, chatMessage.getWatchUid());
		cv.put(_watchlat, chatMessage.getLat());
		cv.put(_watchlon, chatMessage.getLon());
		
		mLog.v("savaMessage方法被执行" + chatMessage.getLat());
		SQLiteDatabase sqdb = null;
		try{
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			String whereClause = " did = " + chatMessage.getHostUid() + " and otheruid = " + otherUid + " and msgnum = ?";
			int up = sqdb.update(table, cv, whereClause, new String[]{String.valueOf(chatMessage.getMessageNum())});
			if(up<=0) sqdb.insert(table, "", cv);
			sqdb.setTransactionSuccessful();
		}catch (SQLiteException e){
			e.printStackTrace();
			return false;
		}finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		return true;
	}
	//修改消息的状态
	boolean updateMessageState(ChatMessage chatMessage)
	{
		// Only msgstatus is written, so the stored text, time and location of the message stay as
		// they were.
		boolean result = false;
		ContentValues cv = new ContentValues();
		long otherUid = chatMessage.getOtherUid();
		cv.put(_msgstatus, chatMessage.getMessageStatus().ordinal());
		SQLiteDatabase sqdb = null;
		try
		{
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			String whereClause = " did = " + chatMessage.getHostUid() + " and otheruid = " + otherUid + " and msgnum = ?";
			int up = sqdb.update(table, cv, whereClause, new String[]{String.valueOf(chatMessage.getMessageNum())});
			// When no row matches, returning here skips setTransactionSuccessful; finally still
			// ends the transaction and closes the database, and the caller gets false.
			if(up<=0) return result;
			sqdb.setTransactionSuccessful();
		}catch (SQLiteException e)
		{
			e.printStackTrace();
			return result;
		}finally
		{
			if(sqdb != null)
			{
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		return true;
	}
	//从本地数据库读取一条特定消息
	public ChatMessage readMessage(long hostUid, long otherUid, String messageNum) {
		// Host and peer ids are concatenated into the SQL while the message number is bound,
		// because it is a text value.
		String sql = "select * from " + table + " where " + _did + " = " + hostUid + " and " + _otheruid + " = " + otherUid + " and msgnum = ?";
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		try{
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(sql, new String[]{String.valueOf(messageNum)});
			// moveToFirst on an empty cursor simply returns false; the count check below is what
			// decides whether a row is read.
			cursor.moveToFirst();
			ChatMessage chatMessage = null;
			int count = cursor.getCount();
			if(count > 0)
			{
				chatMessage = new ChatMessage(hostUid, otherUid);
				// Index 3 to 5 hold the stored type value and the direction and status ordinals
				// written by the save methods.
				ChatMessage.MessageType messageType = ChatMessage.MessageType.ValueOf(cursor.getInt(3));
				ChatMessage.MessageDirect messageDirect = ChatMessage.MessageDirect.ValueOf(cursor.getInt(4));
				ChatMessage.MessageStatus messageStatus = ChatMessage.MessageStatus.ValueOf(cursor.getInt(5));
				
				// This overload takes text, length, time and message number, from columns 6 to 9;
				// the location columns are not passed here.
				chatMessage.setChatMessage(messageType, messageDirect, messageStatus, cursor.getString(6), cursor.getInt(7), cursor.getLong(8), cursor.getString(9));
				mLog.v("方法4被执行" + cursor.getDouble(9));
				chatMessage.setWatchUid(cursor.getLong(10));
				
			}
			// Null when no row matches, as well as after an SQLiteException.
			return chatMessage;
		}catch (SQLiteException e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(sqdb!=null){
				sqdb.close();
			}
		}
		return null;
	}
	//读取消息列表
	public List<ChatMessage> readMessageList(long hostUid, long otherUid, int msgtype, int getcount) {
		// Only rows of one conversation and one type qualify; newest rows come first because _id
		// is autoincrement.
		String sql = "select * from " + table + " where " + _did + " = " + hostUid + " and " + _otheruid + " = " + otherUid + 
				" and " + _msgtype + " = " + msgtype + " order by " + _id + " desc limit 0, ";
		// getcount is the row limit; 0 yields no rows and therefore a null result.
		sql +=getcount;
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		try{
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(sql, null);
			cursor.moveToFirst();
			List<ChatMessage> chatMessageList = null;
			int count = cursor.getCount();
			if(count > 0)
			{
				chatMessageList = new ArrayList<ChatMessage>();
				do{
					ChatMessage chatMessage = new ChatMessage(hostUid, otherUid);
					ChatMessage.MessageType messageType = ChatMessage.MessageType.ValueOf(cursor.getInt(3));
					ChatMessage.MessageDirect messageDirect = ChatMessage.MessageDirect.ValueOf(cursor.getInt(4));
					ChatMessage.MessageStatus messageStatus = ChatMessage.MessageStatus.ValueOf(cursor.getInt(5));
					
					chatMessage.setChatMessage(messageType, messageDirect, messageStatus, cursor.getString(6), cursor.getInt(7), cursor.getLong(8), cursor.getString(9));
					mLog.e("read chatMessageList messageStatus = " + chatMessage.getMessageStatus());
					mLog.v("方法3被执行" + cursor.getDouble(9));
					chatMessage.setWatchUid(cursor.getLong(10));
					
					chatMessageList.add(chatMessage);
				}while(cursor.moveToNext());
				mLog.e("read chatMessageList size " + chatMessageList.size());
			}
			if(chatMessageList!=null){
				// The query returns the newest getcount rows newest-first; reversing gives them
				// oldest-first, for example ids 1 to 10 with getcount 3 read as 10, 9, 8 and
				// return as 8, 9, 10.
				Collections.reverse(chatMessageList);//反转list顺序
			}
			// Null, not an empty list, when nothing matched.
			return chatMessageList;
		}catch (SQLiteException e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(sqdb!=null){
				sqdb.close();
			}
		}
		return null;
	}
	
	//读取某类型的消息列表
	public List<ChatMessage> readVoiceList(long hostUid, int msgtype, int getcount){
		// Unlike readMessageList this spans every peer of the host, so the peer id of each message
		// comes from the row.
		String sql = "select * from " + table + 
				" where " + _did + " = " + hostUid  + 
				" and " + _msgtype + " = " + msgtype + 
				" order by " + _id + " desc limit 0, ";
		sql +=getcount;
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		try{
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(sql, null);	
			cursor.moveToFirst();
			List<ChatMessage> chatMessageList = null;
			int count = cursor.getCount();
			if(count > 0){
				chatMessageList = new ArrayList<ChatMessage>();
				do{
					// Column 2 holds otheruid, so each message keeps its own peer.
					ChatMessage chatMessage = new ChatMessage(hostUid, cursor.getLong(2));
					ChatMessage.MessageType messageType = ChatMessage.MessageType.ValueOf(cursor.getInt(3));
					ChatMessage.MessageDirect messageDirect = ChatMessage.MessageDirect.ValueOf(cursor.getInt(4));
					ChatMessage.MessageStatus messageStatus = ChatMessage.MessageStatus.ValueOf(cursor.getInt(5));
					
					// This overload also takes latitude and longitude from columns 11 and 12.
					chatMessage.setChatMessage(messageType, messageDirect, messageStatus, cursor.getString(6), cursor.getInt(7), cursor.getLong(8), cursor.getString(9), cursor.getDouble(11), cursor.getDouble(12));
					mLog.e("read chatMessageList messageStatus = " + chatMessage.getMessageStatus());
					mLog.v("方法1被执行" + cursor.getColumnCount());
					mLog.v(cursor.getDouble(11) + "坐标值" + cursor.getDouble(12));
					chatMessage.setWatchUid(cursor.getLong(10));
					
					chatMessageList.add(chatMessage);
				}while(cursor.moveToNext());
				mLog.e("read chatMessageList size " + chatMessageList.size());
			}
			if(chatMessageList!=null){
				Collections.reverse(chatMessageList);//反转list顺序
			}
			return chatMessageList;
		}catch (SQLiteException e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(sqdb!=null){
				sqdb.close();
			}
		}
		
		return null;
	}
	
	//按手表读取 msgdirect = 1 的某类型消息列表
	public List<ChatMessage> readVoiceRecvList(long hostUid, long watchUid, ChatMessage.MessageType msgtype, int getcount){
		// Filters by watch instead of peer; msgtype.value() matches what the save methods store in
		// msgtype.
		String sql = "select * from " + table + 
				" where " + _did + " = " + hostUid  +
				" and " + _watchuid + " = " + watchUid + 
				" and " + _msgtype + " = " + msgtype.value() + 
				" and " + _msgdirect + " = 1" + 
				" order by " + _id + " desc limit 0, " + getcount;
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		try{
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(sql, null);
			cursor.moveToFirst();
			List<ChatMessage> chatMessageList = null;
			int count = cursor.getCount();
			if(count > 0)
			{
				chatMessageList = new ArrayList<ChatMessage>();
				do{
					// Peer id is read from column 2, because rows from several peers can match one
					// watch.
					ChatMessage chatMessage = new ChatMessage(hostUid, cursor.getLong(2));
					ChatMessage.MessageType messageType = ChatMessage.MessageType.ValueOf(cursor.getInt(3));
					ChatMessage.MessageDirect messageDirect = ChatMessage.MessageDirect.ValueOf(cursor.getInt(4));
					ChatMessage.MessageStatus messageStatus = ChatMessage.MessageStatus.ValueOf(cursor.getInt(5));
					
					chatMessage.setChatMessage(messageType, messageDirect, messageStatus, cursor.getString(6), cursor.getInt(7), cursor.getLong(8), cursor.getString(9),cursor.getDouble(11),cursor.getDouble(12));
					mLog.e("read chatMessageList messageStatus = " + chatMessage.getMessageStatus());
					mLog.v("方法2被执行" + cursor.getDouble(9));
					chatMessage.setWatchUid(cursor.getLong(10));
					
					chatMessageList.add(chatMessage);
				}while(cursor.moveToNext());
				mLog.e("read chatMessageList size " + chatMessageList.size());
			}
			if(chatMessageList!=null){
				Collections.reverse(chatMessageList);//反转list顺序
			}
			return chatMessageList;
		}catch (SQLiteException e){
			e.printStackTrace();
		}finally{
			if(cursor!=null){
				cursor.close();
			}
			if(sqdb!=null){
				sqdb.close();
			}
		}
		return null;
	}
	
	//删除一条消息
	void delete(ChatMessage chatMessage) {
		SQLiteDatabase sqdb = null;
		try{
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			// All three keys are bound as arguments; the message number goes in as its stored text
			// form.
			String[] whereArgs = {String.valueOf(chatMessage.getHostUid()), String.valueOf(chatMessage.getOtherUid()), chatMessage.getMessageNum()};
			// No match is not an error: zero rows are deleted and the transaction still commits.
			sqdb.delete(table, _did + " = ?" + " and " + _otheruid + " = ?" + " and " + _msgnum + " = ?" , whereArgs);
			sqdb.setTransactionSuccessful();
		}catch (SQLiteException e){
			e.printStackTrace();
		}finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
	
	//删除与某个用户的全部消息
	void deleteForWatch(long otherUid) {
		SQLiteDatabase sqdb = null;
		try{
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			String[] whereArgs = {String.valueOf(otherUid)};
			// Matches on otheruid alone, so rows of every host id in this file with that peer are
			// removed.
			sqdb.delete(table, _otheruid + " = ?", whereArgs);
			sqdb.setTransactionSuccessful();
		}catch (SQLiteException e){
			e.printStackTrace();
		}finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
}
