/*
 * Keeps one account's member list in a per-uid SQLite file with a members table whose rows are
 * matched by uid. save(List) replaces the whole table with the given users in one transaction.
 * save(User) updates or inserts one row. updateLocation changes only time and coordinates of rows
 * that already exist, and the two delete methods remove rows. Both build overloads clear and
 * refill a ContentValues so one instance can be reused across rows, and onUpgrade brings files
 * from versions 1 to 4 forward to version 5 by adding columns.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import dorlavo.solomo.qinmi.account.Notes;
import dorlavo.solomo.qinmi.account.User;

import java.util.List;

public class GroupHelper extends SQLiteOpenHelper {
	private final String TAG = getClass().getSimpleName();
	final String table = "members";
	
	/**
	 * Column names shared by onCreate and the upgrade steps; a new column must be added both to
	 * onCreate and, for existing files, by a new upgrade step with a higher version.
	 */
	final String _id = "_id";
	final String _uid = "uid";
	final String _time = "time";
	final String _belongs = "belongs";
	final String _telphone = "telphone";
	final String _mail = "mail";
	final String _thirdkey = "thirdkey";
	final String _nickname = "nickname";
	final String _sitename = "sitename";
	final String _lat = "lat";
	final String _lng = "lng";
	final String _city = "city";
	final String _district = "district";
	final String _poi = "poi";
	final String _poicount = "poicount";
	final String _issended = "issended";
	final String _watchtype = "watchtype";
	final String _battery = "battery";
	final String _signalType = "signaltype";
	final String _signalIntensity = "signalintensity";
	final String _online = "online";
	final String _avatarTimeStamp = "avatartime";
	
	GroupHelper(Context c, long uid)
	{
		// The file name carries the uid, e.g. uid 7 gives groupmembers_new7.db. At version 5,
		// files created at versions 1 to 4 pass through onUpgrade.
		super(c, "groupmembers_new" + uid + ".db", null, 5);
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqdb) {
		 
		// onCreate builds the full version 5 schema, already including watchtype, battery,
		// signaltype, signalintensity, online and avatartime, so a new file never runs the upgrade
		// steps.
		final StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(table); //表名
	    sb.append(" (");
	    sb.append(_id);//索引
	    sb.append(" INTEGER PRIMARY KEY, ");
	    sb.append(_uid);// 成员ID
	    sb.append(" LONG, ");
	    sb.append(_time);
	    sb.append(" LONG, ");
	    sb.append(_belongs);// 用户身份
	    sb.append(" INTEGER, ");
	    sb.append(_telphone);// 用户手机号
	    sb.append(" TEXT, ");
	    sb.append(_mail);//   邮箱
	    sb.append(" TEXT, ");
	    sb.append(_thirdkey);
	    sb.append(" TEXT, ");
	    sb.append(_nickname);//用户昵称
	    sb.append(" TEXT, ");
	    sb.append(_sitename);// 地点名称
	    sb.append(" TEXT, ");
	    sb.append(_lat);// 地点纬度
	    sb.append(" DOUBLE, ");
	    sb.append(_lng);// 地点经度
	    sb.append(" DOUBLE, ");
	    sb.append(_city);//用户城市
	    sb.append(" TEXT, ");
	    sb.append(_district);//用户区县
	    sb.append(" TEXT, ");
	    sb.append(_poi);//兴趣点名称
	    sb.append(" TEXT, ");
	    sb.append(_poicount);
	    sb.append(" INTEGER, ");
	    sb.append(_issended);
	    sb.append(" INTEGER, ");
	    sb.append(_watchtype);
	    sb.append(" INTEGER, ");
	    sb.append(_battery);
	    sb.append(" INTEGER, ");
	    sb.append(_signalType);
	    sb.append(" INTEGER, ");
	    sb.append(_signalIntensity);
	    sb.append(" INTEGER, ");
	    sb.append(_online);
	    sb.append(" INTEGER, ");
	    sb.append(_avatarTimeStamp);
	    sb.append(" LONG)");
	   
	    sqdb.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqdb, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ".");

		// Each case runs every step from oldVersion plus one up to 5 in one transaction, e.g.
		// version 2 runs steps 3, 4 and 5. A Throwable is logged and not rethrown, so none of that
		// case's steps are committed.
		switch (oldVersion) {
		case 1:
			sqdb.beginTransaction();
			try {
				upgradeDatabaseToVersion2(sqdb);
				upgradeDatabaseToVersion3(sqdb);
				upgradeDatabaseToVersion4(sqdb);
				upgradeDatabaseToVersion5(sqdb);
				sqdb.setTransactionSuccessful();
			} catch (Throwable ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				sqdb.endTransaction();
			}
			break;
		case 2:
			sqdb.beginTransaction();
			try {
				upgradeDatabaseToVersion3(sqdb);
				upgradeDatabaseToVersion4(sqdb);
				upgradeDatabaseToVersion5(sqdb);
				sqdb.setTransactionSuccessful();
			} catch (Throwable ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				sqdb.endTransaction();
			}
			break;

		case 3:
			sqdb.beginTransaction();
			try {
				upgradeDatabaseToVersion4(sqdb);
				upgradeDatabaseToVersion5(sqdb);
				sqdb.setTransactionSuccessful();
			} catch (Throwable ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				sqdb.endTransaction();
			}
			break;

			
		case 4:
			sqdb.beginTransaction();
			try {
				upgradeDatabaseToVersion5(sqdb);
				sqdb.setTransactionSuccessful();
			} catch (Throwable ex) {
				Log.e(TAG, ex.getMessage(), ex);
			} finally {
				sqdb.endTransaction();
			}
			break;
		}

	}
	
	private void upgradeDatabaseToVersion2(SQLiteDatabase sqdb) {
		// ALTER TABLE fails when the column already exists, and any such failure here ends the
		// whole case.
		sqdb.execSQL("ALTER TABLE " + table + " add " + _watchtype + " INTEGER");
		sqdb.execSQL("ALTER TABLE " + table + " add " + _battery + " INTEGER");
		sqdb.execSQL("ALTER TABLE " + table + " add " + _signalType + " INTEGER");
		sqdb.execSQL("ALTER TABLE " + table + " add " + _signalIntensity + " INTEGER");

	}
		
	private void upgradeDatabaseToVersion3(SQLiteDatabase sqdb) {
		// Adds watchtype again and catches the duplicate-column error, so this step succeeds
		// whether or not step 2 already created the column.
		try {
			sqdb.execSQL("ALTER TABLE " + table + " add " + _watchtype + " INTEGER");
		} catch (SQLiteException e) {
			Log.w(TAG, "Column " + _watchtype + " already present", e);
		}
	}
	
	private void upgradeDatabaseToVersion4(SQLiteDatabase sqdb) {
		// Unlike step 3, steps 4 and 5 let an existing-column error reach onUpgrade's catch.
		sqdb.execSQL("ALTER TABLE " + table + " add " + _online + " INTEGER");
	}
	
	private void upgradeDatabaseToVersion5(SQLiteDatabase sqdb) {
		sqdb.execSQL("ALTER TABLE " + table + " add " + _avatarTimeStamp + " LONG");
	}
    
	/**
     * 存储好友列表
     */
	void save(List<User> friendList)
	{
		SQLiteDatabase sqdb = null;
		try{
			sqdb = getWritableDatabase();
			ContentValues cv;
			sqdb.beginTransaction();
			// The table is emptied in the same transaction, so the list replaces all members, and
			// a failure rolls back to the old members.
			sqdb.execSQL("delete from " + table);
			// One ContentValues serves the whole loop; build clears it before each user.
			cv = new ContentValues();
			for (int i = 0; i < friendList.size(); i++) {
				User u = friendList.get(i);
				long uid = u.getUid();
				// Users with uid 0 or less are skipped. Because the table was just cleared, update
				// can match only a row inserted earlier in this loop, so a uid listed twice leaves
				// one row with the later user's values.
				if (uid > 0) {
					build(u, cv);
					int uResult = sqdb.update(table, cv, _uid + " = " + uid,
							null);
					if (uResult <= 0) {
						sqdb.insert(table, "", cv);
					}
				}
			}
			sqdb.setTransactionSuccessful();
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
	}
	
	/**
	 * 存储单个好友
	 */
	void save(User otherUser) {
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			ContentValues cv;
			sqdb.beginTransaction();
			cv = new ContentValues();
			build(otherUser, cv);
			// Update by uid, inserting when no row matched; unlike the list version there is no
			// uid > 0 check.
			int uResult = sqdb.update(table, cv, _uid + " = " + otherUser.getUid(), null);
			if (uResult <= 0) {
				sqdb.insert(table, "", cv);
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

	
	/**
     * 更新好友位置
     */
	void updateLocation(Notes[] locationList)
	{
		SQLiteDatabase sqdb = null;
		try{
			sqdb = getWritableDatabase();
			ContentValues cv;
			sqdb.beginTransaction();
			cv = new ContentValues();
			
			// Only rows already present change: a Notes whose uid has no row is skipped, because
			// no insert follows the update.
			for(Notes n : locationList)
			{
				build(n, cv);
				sqdb.update(table, cv, _uid+ " = " + n.uid(), null);
			}
			sqdb.setTransactionSuccessful();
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
	}

	/**
	 * 删除好友中的所有记录
	 */
	void deleteAllRecords()
	{
		SQLiteDatabase sqdb = null;
		try{
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
				// Removes every row but keeps the table and its schema.
				sqdb.execSQL("delete from " + table);
			sqdb.setTransactionSuccessful();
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
	}

	
	/**
	 * 删除好友中的一个记录通过uid
	 */
	void deleteMember(long otheruid) {

		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			// uid is bound as an argument; a uid with no row deletes nothing.
			sqdb.delete(table, "uid = ?", new String[] { String.valueOf(otheruid) });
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
	 * 通过一个User对象，build出一个ContentValus对象，更新或者更新对应id的记录好友列表使用
	 * 
	 * @param u
	 * @param cv
	 */
	void build(User u, ContentValues cv) {
		// Clearing first keeps values from the previous user out of this row; issended is stored
		// as 1 or 0 and the signal type as its enum ordinal.
		cv.clear();
		cv.put(_uid, u.getUid());
		cv.put(_time, u.getTime());
		cv.put(_belongs, u.belongsInt());
		cv.put(_telphone, u.getPhone());
		cv.put(_mail, u.getMail());
		cv.put(_thirdkey, u.getThirdKey());
		cv.put(_nickname, u.getNickname());
		cv.put(_sitename, u.getSitename());
		cv.put(_lat, u.getLat());
		cv.put(_lng, u.getLng());
		cv.put(_city, u.getCity());
		cv.put(_district, u.getDistrict());
		cv.put(_poi, u.getPoi());
		cv.put(_poicount, u.getCityCount());
		cv.put(_issended, u.isSended ? 1 : 0);
		cv.put(_watchtype, u.getWatchType());
		cv.put(_battery, u.getBattery());
		cv.put(_signalType, u.getSignalType().ordinal());
		cv.put(_signalIntensity, u.getSignalIntensity());
		cv.put(_online, u.isOnline());
		cv.put(_avatarTimeStamp, u.getAvatarTime());
	}
	
	
	/**
	 * 通过一个位置数据更新表
	 * 
	 * @param n
	 * @param cv
	 */
	void build(Notes n, ContentValues cv) {
		// Only time, lat and lng are put, so an update with these values leaves every other column
		// of the row unchanged.
		cv.clear();
		cv.put(_time, n.time());
		cv.put(_lat, n.lat());
		cv.put(_lng, n.lng());
	}
	
	
	
}
