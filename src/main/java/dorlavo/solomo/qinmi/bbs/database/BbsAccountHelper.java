/*
 * Caches forum user profiles in a local SQLite file, one row per uid. save and saveUnactivedUser
 * write with an update-then-insert upsert inside a transaction keyed on uid. getByUid reads a row
 * back into an AccountBean flagged by whether a row was found, and updateThumb and deleteUser
 * change or remove rows by uid. Gender and user type are stored as enum ordinals, so existing rows
 * depend on those enum constants keeping their order. Each method opens the database and closes it
 * before returning.
 */
package dorlavo.solomo.qinmi.bbs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import dorlavo.solomo.qinmi.bbs.bean.AccountBean;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.bean.UserBean.Gender;
import dorlavo.solomo.qinmi.bbs.bean.UserBean.UserType;

public class BbsAccountHelper extends SQLiteOpenHelper {
	private static final String FILE_DBNAME = "bbs_account.db";

	private static final int SCHEME_VERSION = 1;

	private String table = "account";

	/**
	 * getByUid reads columns by position, so onCreate's order must stay _id 0, uid 1, register 2,
	 * name 3, gender 4, type 5, thumbstamp 6.
	 */
	private final String _id = "_id";
	private final String _uid = "uid";
	private final String _register = "register";
	private final String _name = "name";
	private final String _gender = "gender";
	private final String _type = "type";
	private final String _thumbstamp = "thumbstamp";

	public BbsAccountHelper(Context context) {
		super(context, FILE_DBNAME, null, SCHEME_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS ");
		sb.append(table);
		sb.append(" (");
		sb.append(_id);
		sb.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sb.append(_uid);
		sb.append(" LONG, ");
		sb.append(_register);
		sb.append(" BOOL, ");
		sb.append(_name);
		sb.append(" TEXT, ");
		sb.append(_gender);
		sb.append(" INTEGER, ");
		sb.append(_type);
		sb.append(" INTEGER, ");
		sb.append(_thumbstamp).append(" TEXT)");

		db.execSQL(sb.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void deleteUser(long uid) {
		SQLiteDatabase sqdb = getWritableDatabase();
		sqdb.execSQL("DELETE FROM " + table + " WHERE " + _uid + "=" + uid);
	}

	/**
	 * Writes every column except register. When no row has this uid, the update changes 0 rows and
	 * a new row is inserted; when several rows share the uid, all of them are overwritten. A
	 * SQLiteException is printed and swallowed, and because setTransactionSuccessful is then
	 * skipped, endTransaction rolls the write back.
	 */
	public void save(UserBean bean) {
		ContentValues values = new ContentValues();
		values.put(_uid, bean.getUid());
		values.put(_name, bean.getNickName());
		values.put(_gender, bean.getGender().ordinal());
		values.put(_type, bean.getUserType().ordinal());
		values.put(_thumbstamp, bean.getThumbStamp());
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			int effectRow = sqdb.update(table, values, _uid + " = "
					+ bean.getUid(), null);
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

	/**
	 * Starts from the not-found result: AccountBean(false) holding a placeholder user with this
	 * uid, an empty name, FEMALE and USER_UNACTIVED. That placeholder is returned when no row
	 * matches or a SQLiteException occurs.
	 */
	public AccountBean getByUid(long uid) {
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		AccountBean account = new AccountBean(false);
		account.setUserBean(new UserBean(uid, "", Gender.FEMALE,
				UserType.USER_UNACTIVED, ""));
		try {
			String condition = "select * from " + table + " where " + _uid
					+ "= " + uid;
			sqdb = getReadableDatabase();
			cursor = sqdb.rawQuery(condition, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				account = new AccountBean(true);
				// Only the first matching row is used; a stored gender of 1 maps to the second
				// Gender constant.
				UserBean userBean = new UserBean(cursor.getLong(1),
						cursor.getString(3),
						Gender.values()[cursor.getInt(4)],
						UserType.values()[cursor.getInt(5)],
						cursor.getString(6));
				account.setUserBean(userBean);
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
		return account;
	}

	/**
	 * Sets thumbstamp on every row with this uid and returns true if at least one row changed; an
	 * unknown uid or a SQLiteException gives false.
	 */
	public boolean updateThumb(long uid, String stamp) {
		SQLiteDatabase sqdb = null;
		Cursor cursor = null;
		int effectRow = 0;
		ContentValues cv = new ContentValues();
		try {
			cv.put(_thumbstamp, stamp);
			sqdb = getReadableDatabase();
			effectRow = sqdb.update(table, cv, _uid + " = " + uid, null);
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
		return effectRow > 0;
	}

	/**
	 * Upserts a minimal row with type USER_UNACTIVED and the thumb stamp. Name and gender are not
	 * written, so an insert leaves them unset while an update keeps their earlier values.
	 */
	public void saveUnactivedUser(long uid, String thumb) {
		ContentValues values = new ContentValues();
		values.put(_uid, uid);
		values.put(_type, UserType.USER_UNACTIVED.ordinal());
		values.put(_thumbstamp, thumb);
		SQLiteDatabase sqdb = null;
		try {
			sqdb = getWritableDatabase();
			sqdb.beginTransaction();
			int effectRow = sqdb.update(table, values, _uid + " = " + uid, null);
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
