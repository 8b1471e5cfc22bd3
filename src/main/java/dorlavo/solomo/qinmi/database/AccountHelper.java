/*
 * Keeps a user's account record in the SQLite table "account" inside account_data.db, at schema
 * version 4. onCreate builds the full table, and onUpgrade adds only the columns an older version
 * lacked. delete clears the table. The boolean save replaces every row with one record, and the
 * int save inserts a row or updates one row by _id. Each writer opens the writable database, does
 * its work in one transaction, then ends the transaction and closes the database in finally.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.utils.Logcat;

/**
 * 
 * @Function:   用户信息数据库</br>
 */
final class AccountHelper extends SQLiteOpenHelper {
	/**
	 * The table and _id names are package-visible, while the other column names stay private to
	 * this class.
	 */
	final String table="account";
	final String _id="_id";
	private final String _uid="uid";
	private final String _group="groupcode";
	private final String _phone="phone";
	private final String _mail="mail";
	private final String _thirdkey="thirdkey";
	private final String _password="password";
	private final String _nickname="nickname";
	private final String _acctype="acctype";
	private final String _lat="lat";
	private final String _lng="lng";
	private final String _stealth="stealth";
	private final String _avatarTime="avatartime";
	private Logcat mLog=new Logcat(getClass());
	AccountHelper(Context context) {
		// The version 4 here is what makes onUpgrade run for databases created at versions 1 to 3,
		// so a new column needs both a higher number and a matching upgrade case.
		super(context, "account_data.db", null, 4);
	}

    /*
     * 创表
     */
	@Override
	public void onCreate(SQLiteDatabase db) {
		mLog.e("AccountHelper onCreate");
    			StringBuffer sb = new StringBuffer();
    			sb.append("CREATE TABLE IF NOT EXISTS ");
    			sb.append(table).append(" (");
    			sb.append(_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
    			sb.append(_group).append(" INTEGER, ");
    			sb.append(_uid).append(" LONG, ");
    			sb.append(_phone).append(" TEXT, ");
    			sb.append(_mail).append(" TEXT, ");
    			sb.append(_thirdkey).append(" TEXT, ");
    			sb.append(_password).append(" TEXT, ");
    			sb.append(_nickname).append(" TEXT, ");
    			sb.append(_acctype).append(" INTEGER, ");
    			sb.append(_lat).append(" DOUBLE, ");
    			sb.append(_lng).append(" DOUBLE, ");
    			sb.append(_stealth).append(" INTEGER, ");
    			sb.append(_avatarTime).append(" LONG)");
    			db.execSQL(sb.toString());
	}
    
	/**
	 * 按旧版本补齐缺少的列，失败时忽略
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		mLog.e("AccountHelper onUpgrade");
		db.beginTransaction();
		try {
			// Cases do not fall through, so each upgrade method adds all the columns missing since
			// its version. For example, version 2 gets stealth and avatartime. An oldVersion
			// outside 1 to 3 adds nothing.
			switch (oldVersion) {
			case 1:
				upgradeFromVersion1(db);
				break;
			case 2:
				upgradeFromVersion2(db);
				break;
			case 3:
				upgradeFromVersion3(db);
				break;
			}
			db.setTransactionSuccessful();
		} catch (Throwable ex) {
			// If any ALTER fails, for instance on a column that already exists,
			// setTransactionSuccessful is skipped. The finally block then rolls back every column
			// added in this upgrade, and the error goes unreported.
			return;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Version 1 tables lack lat, lng, stealth and avatartime.
	 */
	private void upgradeFromVersion1(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE account add lat DOUBLE");
		db.execSQL("ALTER TABLE account add lng DOUBLE");
		db.execSQL("ALTER TABLE account add stealth INTEGER");
		db.execSQL("ALTER TABLE account add avatartime LONG");
	}
	
	private void upgradeFromVersion2(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE account add stealth INTEGER");
		db.execSQL("ALTER TABLE account add avatartime LONG");
	}
	
	private void upgradeFromVersion3(SQLiteDatabase db){
		db.execSQL("ALTER TABLE account add avatartime LONG");
	}

	/**
	 * 删除账户信息
	 */
	public void delete() {
		SQLiteDatabase sqdb = null;
		try {
			mLog.d("delete");
			// If opening the database throws, sqdb stays null, so finally neither ends a
			// transaction nor closes anything.
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			sqdb.execSQL("delete from "+table);
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally{
			if(sqdb!=null){
				// endTransaction commits only when setTransactionSuccessful was reached; otherwise
				// the delete is rolled back.
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
    
	
	/**
	 * 保存账户信息[覆盖式，就一个账户]
	 * @param user
	 * @param groupcode
	 * @param type
	 * @return 是否保存成功
	 */
	boolean save(User user,int groupcode,int type){
		
		ContentValues values =new ContentValues();
		values.put(_group,groupcode);
		values.put(_uid, user.getUid());
		values.put(_phone,user.getPhone());
		values.put(_mail,user.getMail());
		values.put(_thirdkey,user.getThirdKey());
		values.put(_password,user.getPassword());
		values.put(_nickname,user.getNickname());
		values.put(_acctype,type);
		values.put(_lat,user.getLat());
		values.put(_lng,user.getLng());
		// The stealth column holds the user's getOnline value.
		values.put(_stealth, user.getOnline());
		values.put(_avatarTime, user.getAvatarTime());
		boolean result = false;
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			
			// The delete and the insert share one transaction. If insert returns -1, the
			// transaction is never marked successful, so the delete is rolled back and the
			// previous record survives.
			sqdb.execSQL("delete from "+table);//避免保存多条记录
			if(sqdb.insert(table, "", values)!=-1){
				sqdb.setTransactionSuccessful();
				result = true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		return result;
	}
	
	
	/** 
	 * 保存账户信息，keyId 为 -1 时插入新记录，否则更新该记录
	 * @param keyId
	 * @param user
	 * @param groupcode
	 * @param type
	 * @return 记录的 keyId
	 */
	int save(int keyId,User user,int groupcode,int type){
		
		ContentValues values =new ContentValues();
		values.put(_group,groupcode);
		values.put(_uid, user.getUid());
		values.put(_phone,user.getPhone());
		values.put(_mail,user.getMail());
		values.put(_thirdkey,user.getThirdKey());
		values.put(_password,user.getPassword());
		values.put(_nickname,user.getNickname());
		values.put(_acctype,type);
		values.put(_lat,user.getLat());
		values.put(_lng,user.getLng());
		values.put(_stealth, user.getOnline());
		values.put(_avatarTime, user.getAvatarTime());
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			mLog.d("save keyId = " + keyId);
			// A keyId of -1 means there is no row yet. The new row id from insert is cast to int,
			// and a failed insert also yields -1.
			if(keyId==-1){
				keyId=(int) sqdb.insert(table, "", values);
			}else{
				// If no row has this _id, nothing changes, yet the given keyId is still returned.
				sqdb.update(table, values, _id+" = "+keyId, null);
			}
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
			// A thrown SQLiteException makes the method return -1, and the uncommitted transaction
			// is rolled back.
			keyId=-1;
		} finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
		return keyId;
	}

}
