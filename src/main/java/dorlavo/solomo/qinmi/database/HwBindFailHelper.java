/*
 * Caches the reason a hardware binding failed, keyed by the hardware phone number, in a failmsg
 * table inside a database file tied to the host uid. save keeps one row per phone, replacing the
 * stored reason when the phone is already present. delete empties the table. The class and its
 * methods are package-private.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**硬件绑定失败信息缓存**/
final class HwBindFailHelper extends SQLiteOpenHelper {

	final String table = "failmsg";
	final String _id = "_id";//"_id"//sql:integer primary key autoincrement
	final String _hwphone = "hwphone";//"hwphone"//sql:text
	final String _reason = "reason";//"reason"//sql:text	
	
	HwBindFailHelper(Context context,long hostuid) {
		//数据库文件跟绑定者uid关联起来
		super(context, "hwfail"+hostuid+".db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
		buffer.append(_id).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		buffer.append(_hwphone).append(" TEXT, ");
		buffer.append(_reason).append(" TEXT)");
		db.execSQL(buffer.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table and recreates it empty, discarding every cached failure.
		db.execSQL("DROP TABLE IF EXISTS "+table);
        onCreate(db);
	}

	void save(String hwphone, String reason){
		ContentValues cv = new ContentValues();
		cv.put(_hwphone, hwphone);
		cv.put(_reason, reason);
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// The phone is passed as a bound argument rather than concatenated. An insert happens
			// only when no existing row was updated.
			if(sqdb.update(table, cv, _hwphone+" = ?", new String[]{String.valueOf(hwphone)})<=0){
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
	void delete() {
		SQLiteDatabase sqdb = null;
		try {
			sqdb = this.getWritableDatabase();
			sqdb.beginTransaction();
			// Removes every row but keeps the table. The AUTOINCREMENT counter is not reset, so
			// later ids continue from the last one used.
			String sql = "delete from "+table;
			sqdb.execSQL(sql);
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
