/*
 * Caches, for each hardware uid, whether that user is visible, in an hw table inside a database
 * file tied to the host uid. save upserts one row per uid, storing the flag as 1 or 0, and delete
 * removes that uid's rows. Each call opens its own writable database, runs in a transaction and
 * closes the database in finally.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**硬件及可见对方cache表**/
class HwInfoHelper extends SQLiteOpenHelper {

	final String table = "hw";
	final String _id = "_id";//"_id"//sql:integer primary key autoincrement
	final String _uid = "uid";//"uid"//sql:long
	/**
	 * Stored as an integer because SQLite has no boolean type: 1 for true, 0 for false.
	 */
	final String _visiable = "visiable";//"visiable"//sql:integer，1和0为true和false
	
	HwInfoHelper(Context context,long hostuid) {
		//数据库文件跟绑定者uid关联起来
		super(context, "hwinfo"+hostuid+".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
		buffer.append(_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_uid).append(" LONG, ");
		buffer.append(_visiable).append(" INTEGER)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and recreates it empty, losing every cached flag.
		db.execSQL("DROP TABLE IF EXISTS "+table);
        onCreate(db);
	}

	
	//更新用户是否可见的属性
	void save(long hwuid, boolean visiable){
		ContentValues cv = new ContentValues();
		cv.put(_uid, hwuid);
		cv.put(_visiable, visiable?1:0);
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// The uid is concatenated as a number, so hwuid 1001 gives uid = 1001. If no row was
			// updated, a new row is inserted.
			if(sqdb.update(table, cv, _uid+" = " + hwuid, null)<=0){
				sqdb.insert(table, "", cv);
			}
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
	void delete(long hwuid) {
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			String whereClause = _uid + " = ?";
			// The uid is bound as the text "1001". The column's NUMERIC affinity converts it for
			// the comparison, so it still matches the stored integer.
			String[] whereArgs = {String.valueOf(hwuid)};
			sqdb.delete(table, whereClause, whereArgs );
			sqdb.setTransactionSuccessful();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}finally{
			if(sqdb!=null){
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}
}
