/*
 * Stores one user's phone contacts in a per-user SQLite table of numbers, display names, initials,
 * a registered flag, a contact key and a version. saveAll inserts a whole SparseArray keyed by
 * contact key, updateTelphones updates rows by that key and inserts those not yet stored, and
 * updateRegister marks matching numbers as registered. Each write method opens the writable
 * database, runs its work in one transaction and closes the database in finally, so a thrown error
 * rolls back every row of that call.
 */
package dorlavo.solomo.qinmi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import dorlavo.solomo.qinmi.account.Telphone;

import java.util.List;

public class ContactsHelper extends SQLiteOpenHelper {

    private static final String TAG = "ContactsHelper";

    /**
     * Column holding the contact's version string; only saveAll writes it.
     */
    private static final String _version = "version";

    final String table = "telphones";

    final String _id = "_id";

    private final String _phone = "phone";

    private final String _rawid = "rawid";

    private final String _displayname = "displayname";

    final String _hasRegister = "register";

    final String _initials = "initials";

    public ContactsHelper(Context context, long myID) {
        // Each user id gets its own file, e.g. id 42 opens contacts42.db, at schema version 1.
        super(context, "contacts" + myID + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CREATE TABLE IF NOT EXISTS ");
        buffer.append(table);
        buffer.append(" (");
        buffer.append(_id);
        buffer.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        buffer.append(_phone);
        buffer.append(" TEXT, ");
        buffer.append(_displayname);
        buffer.append(" TEXT, ");
        buffer.append(_initials);
        buffer.append(" TEXT, ");
        buffer.append(_hasRegister);
        buffer.append(" BOOL, ");
        buffer.append(_rawid);
        buffer.append(" INTEGER, ");
        buffer.append(_version);
        buffer.append(" TEXT)");
        db.execSQL(buffer.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all stored contacts and rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS " + table);
        onCreate(db);
    }

    /**
     * Inserts one row per entry without deleting or matching existing rows, so calling it twice
     * stores each contact twice. The same ContentValues is reused, but every column is put again
     * on each pass, so no value carries over from the previous entry.
     */
    void saveAll(SparseArray<Telphone> phoneArray) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase sqdb = this.getWritableDatabase();
        try {
            sqdb.beginTransaction();
            for (int i = 0; i < phoneArray.size(); ++i) {
                // The SparseArray key is stored as the rawid column, the key that updateTelphones
                // later matches on.
                int rawid = phoneArray.keyAt(i);
                Telphone telphone = phoneArray.get(rawid);

                cv.put(_phone, telphone.getTelphone());
                cv.put(_displayname, telphone.getRealname());
                cv.put(_initials, telphone.getInitials());
                cv.put(_hasRegister, telphone.isHasRegister());
                cv.put(_rawid, rawid);
                cv.put(_version, telphone.getVersion());

                // executeSql statement
                sqdb.insert(table, "", cv);
            }
            // Only reached when every insert ran; otherwise endTransaction in finally rolls the
            // whole batch back. Exceptions other than SQLiteException still propagate, after the
            // rollback and close.
            sqdb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            // closeDatabase
            if (null != sqdb) {
                sqdb.endTransaction();
                sqdb.close();
            }
        }
    }

    /**
     * Sets the register flag on every row whose phone text equals one of the given numbers;
     * unknown numbers change nothing and duplicate numbers just repeat the same update.
     */
    public void updateRegister(List<String> phoneNumber) {
        SQLiteDatabase sqdb = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        try {
            sqdb.beginTransaction();

            for (int i = 0; i < phoneNumber.size(); ++i) {
                cv.put(_hasRegister, true);
                sqdb.update(table, cv, _phone + " = ?", new String[] { phoneNumber.get(i) });
            }

            sqdb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closeDatabase
            if (null != sqdb) {
                sqdb.endTransaction();
                sqdb.close();
            }
        }
    }

    public void updateTelphones(SparseArray<Telphone> telphones) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase sqdb = this.getWritableDatabase();
        try {
            sqdb.beginTransaction();
            for (int i = 0; i < telphones.size(); ++i) {
                Telphone telphone = telphones.get(telphones.keyAt(i));
                cv.put(_phone, telphone.getTelphone());
                cv.put(_displayname, telphone.getRealname());
                cv.put(_initials, telphone.getInitials());
                cv.put(_hasRegister, telphone.isHasRegister());
                cv.put(_rawid, telphones.keyAt(i));
                // The where clause is built from the int key, e.g. key 17 gives rawid = 17; when
                // no row matched, update returns 0 and the contact is inserted instead. The
                // version column is not put here, so an updated row keeps its stored version.
                if (0 == sqdb.update(table, cv, _rawid + " = " + telphones.keyAt(i), null)) {
                    sqdb.insert(table, "", cv);
                }
            }
            sqdb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "sql error");
            e.printStackTrace();
        } finally {
            // closeDatabase
            if (null != sqdb) {
                sqdb.endTransaction();
                sqdb.close();
            }
        }
    }

}
