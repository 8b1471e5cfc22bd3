/*
 * Static SQLite access layer that turns the app's account, message, contact, group, location,
 * watch, chat and feedback objects into stored rows and back. Each method builds a new helper for
 * one call, usually scoped by the host user's uid, and either hands the write to that helper or
 * runs a raw query itself. The read methods map cursor rows to objects and close both the cursor
 * and the database in a finally block. An SQLiteException is printed and the method falls back to
 * an empty list, null or a default, while other exceptions reach the caller. The class itself
 * keeps no state between calls.
 */
package dorlavo.solomo.qinmi.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import dorlavo.solomo.qinmi.account.FriendMail;
import dorlavo.solomo.qinmi.account.FriendWeibo;
import dorlavo.solomo.qinmi.account.IAccount;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.Notes;
import dorlavo.solomo.qinmi.account.OnlineState;
import dorlavo.solomo.qinmi.account.Telphone;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.FeedbackMessage;
import dorlavo.solomo.qinmi.service.LatlonHolder;
import dorlavo.solomo.qinmi.service.TrackHolder;
import dorlavo.solomo.qinmi.watch.WatchCard;
import dorlavo.solomo.qinmi.watch.WatchFlowInfo;
import dorlavo.solomo.qinmi.watch.WatchInfo;
import dorlavo.solomo.qinmi.watch.WatchUnbindMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static methods and no fields, so methods can be called in any order without setup;
 * each call opens and closes its own helper.
 */
public final class DatabaseBridge {

	/**
	 * Passes the account's key id with host, group code and type, and returns the helper's int
	 * result unchanged.
	 */
	public static int saveAccount(Context context, IAccount account) {
		AccountHelper helper = new AccountHelper(context);
		return helper.save(account.getKeyId(), account.getHost(), account.getGroupCode(), account.getAccountType());
	}

	/**
	 * Unlike saveAccount, leaves out the key id and returns the helper's boolean result.
	 */
	public static boolean saveAccountNew(Context context, IAccount account) {
		AccountHelper helper = new AccountHelper(context);
		return helper.save(account.getHost(), account.getGroupCode(), account.getAccountType());
	}

	public static void deleteAccount(Context context) {
		AccountHelper helper = new AccountHelper(context);
		helper.delete();
	}

	/**
	 * Fills the given account in place from the account table rather than returning a new object.
	 */
	public static void readAccountInfo(Context context, IAccount account) {
		AccountHelper helper = new AccountHelper(context);
		final String readAccount = "select * from account";
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		try {
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(readAccount, null);
			// The result of moveToFirst is not checked; the row count below decides which branch
			// runs.
			cs.moveToFirst();
			if (cs.getCount() > 0) {
				Log.e("DatabaseBridge", "readAccountInfo");
				// Only the first row is handed to initUser, even if the table holds several.
				account.initUser(cs);
			} else {
				// With no stored row the account gets the placeholder values -1, -1L and 0; on an
				// SQLiteException neither initUser call runs and the account keeps its previous
				// state.
				account.initUser(-1, -1L, 0);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
	}

	// LatlonHolder
	public static int updateLocationOfHost(Context context, LatlonHolder holder) {
		LocationHelper helper = new LocationHelper(context);
		return helper.save(holder);
	}

	public static int saveTrackCache(Context context, long uid, TrackHolder trackHolder) {
		TrackHelper helper = new TrackHelper(context);
		return helper.save(uid, trackHolder);
	}

	public static void saveMsg(Context ctx, Imsg msg, long hostuid) {
		// Runs before the helper is built and before the save, so it runs even when the save
		// itself fails.
		SharedHelper.saveMsgsCount(ctx);
		MsgHelper helper = new MsgHelper(ctx, hostuid);
		helper.save(msg);
		Log.v("DatabaseBridge", "DatabaseBridge " + "**" + msg.uid() + "**" + msg.type() + "**" + msg.msgid() + "**" + msg.secondtype() + "**" + msg.phone()
				+ "**" + msg.mail() + "**" + msg.usernickname() + "**" + msg.msg() + "**" + msg.lat() + "**" + msg.msgtime() + "**" + msg.getAddress());
	}

	public static List<Imsg> getMsgs(Context ctx, long hostuid) {
		MsgHelper helper = new MsgHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		Log.v("DatabaseBridge", "call this method when open the qinxiaomi page");
		try {
			// Newest rows come first, so the 200-row cap below keeps the most recent messages.
			final String sql = "select * from " + helper.tablename() + " order by time desc";
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, null);
			cs.moveToFirst();
			int count = cs.getCount();
			if (count > 0) {
				// Caps only the list's initial capacity; the limit counter in the loop is what
				// actually stops reading.
				if (count >= 200) {
					count = 200;
				}
				List<Imsg> msgArray = new ArrayList<Imsg>(count);
				int limit = 0;
				do {
					Imsg msg = new Imsg(cs);
					msgArray.add(msg);
					limit++;
					// For 350 stored rows the loop stops after the 200th add; for 5 rows it ends
					// when moveToNext returns false after the fifth.
					if (limit >= 200) {
						break;
					}
				} while (cs.moveToNext());

				// Re-sorts by Imsg's own ordering, so the returned order may differ from the
				// time-descending order of the query.
				Collections.sort(msgArray);

				return msgArray;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
		// Reached when the table is empty or the query throws; a fresh list is returned each time,
		// so callers may modify it.
		return new ArrayList<Imsg>(0);

	}

	public static void saveSmsMsg(Context ctx, Imsg msg, long hostuid) {
		SmsMsgHelper helper = new SmsMsgHelper(ctx, hostuid);
		helper.save(msg);
	}

	public static List<Imsg> getSmsMsgs(Context ctx, long hostuid) {
		SmsMsgHelper helper = new SmsMsgHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		try {
			// Queries the fixed table name message instead of asking the helper for its table name
			// as getMsgs does.
			final String sql = "select * from message order by time desc";
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, null);
			cs.moveToFirst();
			int count = cs.getCount();
			if (count > 0) {
				if (count >= 200) {
					count = 200;
				}
				List<Imsg> msgArray = new ArrayList<Imsg>(count);
				int limit = 0;
				do {
					// Uses the two-argument Imsg constructor, unlike getMsgs, which uses the
					// cursor-only one.
					Imsg msg = new Imsg(cs, true);
					msgArray.add(msg);
					limit++;
					if (limit >= 200) {
						break;
					}
				} while (cs.moveToNext());

				Collections.sort(msgArray);

				return msgArray;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
		return new ArrayList<Imsg>(0);
	}

	public static void saveInviteMsg(Context ctx, Imsg msg, long hostuid) {
		InviteMsgHelper helper = new InviteMsgHelper(ctx, hostuid);
		helper.save(msg);
	}

	public static void saveGroupMembers(Context ctx, long hostuid, List<User> localmemberList) {
		// Every group method builds a GroupHelper for hostuid, so members are kept per host user.
		GroupHelper helper = new GroupHelper(ctx, hostuid);
		helper.save(localmemberList);
	}

	public static void saveGroupMember(Context ctx, long hostuid, User user) {
		GroupHelper helper = new GroupHelper(ctx, hostuid);
		helper.save(user);
	}

	public static void clearGroupMember(Context ctx, long hostuid) {
		GroupHelper helper = new GroupHelper(ctx, hostuid);
		helper.deleteAllRecords();
	}

	public static void deleteGroupMember(Context ctx, long hostuid, long otheruid) {
		GroupHelper helper = new GroupHelper(ctx, hostuid);
		helper.deleteMember(otheruid);
	}

	public static void updateLocationOfMembers(Context ctx, long hostuid, Notes[] locations) {
		GroupHelper helper = new GroupHelper(ctx, hostuid);
		helper.updateLocation(locations);
	}

	// Telphone
	public static void savePhone(Context ctx, long uid, String phone, int fre) {
		// The helper is scoped by uid; getTelphones reads phone and fre back through the same
		// helper class.
		InviteNumHelper helper = new InviteNumHelper(ctx, uid);
		helper.save(phone, fre);
	}

	/**
	 * Appends to the caller's list without clearing it, so calling twice with the same list
	 * duplicates members.
	 */
	public static void readGroupMembers(Context ctx, long hostuid, List<User> arry) {
		GroupHelper helper = new GroupHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		try {
			// No ORDER BY, so member order is whatever SQLite returns.
			final String sql = "select * from members";
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, null);
			cs.moveToFirst();
			if (cs.getCount() > 0) {

				// If an SQLiteException occurs partway, the users already added stay in the
				// caller's list.
				do {
					User friend = new User(cs, true);
					arry.add(friend);
				} while (cs.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
		Log.v("DatabaseBridge", "readLocalMemberList");
	}

	public static User findGroupMember(Context ctx, long hostuid, String watchphone) {
		GroupHelper helper = new GroupHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		try {
			final String sql = "select * from members where telphone = ?";
			sqdb = helper.getReadableDatabase();
			// The phone is bound as a query argument rather than concatenated into the SQL.
			cs = sqdb.rawQuery(sql, new String[] { String.valueOf(watchphone) });
			cs.moveToFirst();
			if (cs.getCount() > 0) {
				// Only the first matching member is returned, and it is built before the finally
				// block closes the cursor.
				return new User(cs, true);
			} else {
				return null;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
		return null;
	}

	public static Imsg readInviteMsg(Context ctx, long hostuid, long otheruid) {
		InviteMsgHelper helper = new InviteMsgHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		try {
			// otheruid is a long, so concatenation adds only digits; a uid of 42 gives where uid =
			// 42.
			final String sql = "select * from " + helper.tablename() + " where uid = " + otheruid;
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, null);
			cs.moveToFirst();
			int count = cs.getCount();
			if (count > 0) {
				Imsg msg = new Imsg(cs);
				return msg;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
		return null;
	}

	/**
	 * Like readGroupMembers, this appends every invite row to the caller's list without clearing
	 * it first.
	 */
	public static void checkInviteMsg(Context ctx, List<Imsg> arry, long hostuid) {
		InviteMsgHelper helper = new InviteMsgHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		try {
			final String sql = "select * from " + helper.tablename();
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, null);
			cs.moveToFirst();
			if (cs.getCount() > 0) {
				do {
					Imsg msg = new Imsg(cs);
					arry.add(msg);
				} while (cs.moveToNext());
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
	}

	public static void deleteInviteMsg(Context ctx, long hostuid, long otheruid) {
		InviteMsgHelper helper = new InviteMsgHelper(ctx, hostuid);
		SQLiteDatabase sqdb = null;
		Cursor cs = null;
		int size = 0;
		try {
			sqdb = helper.getWritableDatabase();
			// The delete runs inside a transaction; endTransaction in the finally block rolls it
			// back unless setTransactionSuccessful was reached.
			sqdb.beginTransaction();
			final String sql = "uid" + " = ?";
			// Removes every invite row whose uid equals otheruid; with no match nothing changes
			// and nothing is thrown.
			sqdb.delete(helper.tablename(), sql, new String[] { String.valueOf(otheruid) });

			sqdb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (size != 0)
				cs.close();
			if (sqdb != null) {
				sqdb.endTransaction();
				sqdb.close();
			}
		}
	}

	public static List<Telphone> getRegisters(Context ctx, long hostuid) {
		ContactsHelper helper = new ContactsHelper(ctx, hostuid);
		// Only rows with register equal to 1 are read, ordered by insertion id.
		final String sql = "select * from telphones where register =1 order by _id";
		SQLiteDatabase sqdb = helper.getReadableDatabase();
		Cursor cs = sqdb.rawQuery(sql, null);
		cs.moveToFirst();
		int size = cs.getCount();
		List<Telphone> arry = new ArrayList<Telphone>();
		if (size > 0) {
			do {
				String phone = cs.getString(1);
				String name = cs.getString(2);
				// Column 4 is the register flag, and any nonzero value becomes true; given the
				// filter above this is true for every row returned.
				boolean isregister = cs.getInt(4) > 0;
				Telphone tel = new Telphone(phone, name, isregister, false);
				arry.add(tel);
			} while (cs.moveToNext());
		}
		if (cs != null)
			cs.close();
		if (sqdb != null)
			sqdb.close();
		return arry;
	}

	/**
	 * saveContacts hands the whole array to saveAll, while updateContacts below calls
	 * updateTelphones on it.
	 */
	public static void saveContacts(Context ctx, long hostuid, SparseArray<Telphone> telphoneArray) {
		ContactsHelper helper = new ContactsHelper(ctx, hostuid);
		helper.saveAll(telphoneArray);
	}

	public static void updateContacts(Context ctx, long hostuid, SparseArray<Telphone> telphoneArray) {
		ContactsHelper helper = new ContactsHelper(ctx, hostuid);
		helper.updateTelphones(telphoneArray);
	}

	public static SparseArray<Telphone> getContactMap(Context ctx, long hostuid) {
		ContactsHelper helper = new ContactsHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		// An empty SparseArray, never null, is returned when the table is empty or the query
		// throws.
		SparseArray<Telphone> tels = new SparseArray<Telphone>();
		try {
			final String sql = "select * from telphones order by _id";
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, null);
			cs.moveToFirst();
			int count = cs.getCount();
			if (count > 0) {
				do {
					// Column layout of telphones: 1 phone, 2 name, 3 initials, 4 register flag, 5
					// id, 6 version.
					String phone = cs.getString(1);
					String name = cs.getString(2);
					boolean isregister = cs.getInt(4) > 0;
					int id = cs.getInt(5);
					String version = cs.getString(6);
					Telphone tel = new Telphone(phone, name, isregister, false);
					tel.setVersion(version);
					// Keys come from column 5, so a repeated id replaces the earlier entry and the
					// map can hold fewer entries than there are rows.
					tels.put(id, tel);
				} while (cs.moveToNext());
				return tels;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
		return tels;
	}

	/**
	 * Reads the same table as getContactMap but returns a list in _id order that carries initials
	 * instead of version.
	 */
	public static List<Telphone> getContacts(Context ctx, long hostuid) {
		ContactsHelper helper = new ContactsHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		List<Telphone> tels = new ArrayList<Telphone>();
		try {
			final String sql = "select * from telphones order by _id";
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, null);
			cs.moveToFirst();
			int count = cs.getCount();
			if (count > 0) {
				do {
					String phone = cs.getString(1);
					String name = cs.getString(2);
					String initials = cs.getString(3);
					boolean isregister = cs.getInt(4) > 0;
					Telphone tel = new Telphone(phone, name, isregister, false);
					tel.setInitials(initials);
					tels.add(tel);
				} while (cs.moveToNext());
				return tels;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
		return tels;
	}

	public static Telphone[] getTelphones(Context ctx, long hostuid) {
		// Reads through InviteNumHelper, not ContactsHelper, so this telphones table has a
		// different layout: column 1 phone, column 2 fre.
		InviteNumHelper helper = new InviteNumHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;

		try {
			// Newest ids come first, so the first three rows are the most recently added.
			final String sql = "select * from telphones order by _id desc";
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, null);
			cs.moveToFirst();
			int count = cs.getCount();
			if (count > 0) {
				// Every row is read into the list even though at most three are returned.
				List<Telphone> teles = new ArrayList<Telphone>(count);
				do {
					String phone = cs.getString(1);
					int fre = cs.getInt(2);
					Telphone tel = new Telphone(fre, phone);
					teles.add(tel);
				} while (cs.moveToNext());
				// For 5 rows len is 3 and the array holds the three newest; for 2 rows it holds
				// both.
				int len = count > 3 ? 3 : count;
				Telphone[] tels = new Telphone[len];
				for (int i = 0; i < tels.length; i++) {
					tels[i] = teles.get(i);
				}
				return tels;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
		// Returns null, not an empty array, when there are no rows or the query throws, so callers
		// must check for null.
		return null;
	}

	public static void saveContactWeibos(Context ctx, long hostuid, List<FriendWeibo> weibos) {
		ContactsWeiboHelper helper = new ContactsWeiboHelper(ctx, hostuid);
		helper.saveAll(weibos);
	}

	public static List<FriendWeibo> getContactWeibos(Context ctx, long hostuid) {
		ContactsWeiboHelper helper = new ContactsWeiboHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		List<FriendWeibo> friendWeibos = new ArrayList<FriendWeibo>();
		try {
			final String sql = "select * from weibos order by _id";
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, null);
			cs.moveToFirst();
			int count = cs.getCount();
			if (count > 0) {
				do {
					// Column 1 is the name and column 2 the register flag, where any nonzero value
					// becomes true.
					String name = cs.getString(1);
					boolean isregister = cs.getInt(2) > 0;
					FriendWeibo weibo = new FriendWeibo(name, isregister);
					friendWeibos.add(weibo);
				} while (cs.moveToNext());
				return friendWeibos;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}

		return friendWeibos;
	}

	public static void saveContactMails(Context ctx, long hostuid, List<FriendMail> mails) {
		ContactsMailHelper helper = new ContactsMailHelper(ctx, hostuid);
		helper.saveAll(mails);
	}

	public static List<FriendMail> getContactMails(Context ctx, long hostuid) {
		ContactsMailHelper helper = new ContactsMailHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		List<FriendMail> friendMails = new ArrayList<FriendMail>();
		try {
			final String sql = "select * from mails order by _id";
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, null);
			cs.moveToFirst();
			int count = cs.getCount();
			if (count > 0) {
				do {
					// Column 1 holds the mail and column 2 the name, but the FriendMail
					// constructor takes the name first, so the order is swapped on purpose.
					String mail = cs.getString(1);
					String name = cs.getString(2);
					boolean isregister = cs.getInt(3) > 0;
					FriendMail friendmail = new FriendMail(name, mail, isregister);
					friendMails.add(friendmail);
				} while (cs.moveToNext());
				return friendMails;
			}

		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
		return friendMails;
	}

	public static LatlonHolder readLocation(Context ctx) {
		LocationHelper helper = new LocationHelper(ctx);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		try {
			// Newest id first, so only the most recently stored location becomes the LatlonHolder.
			final String sql = "select * from locache order by _id desc";
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, null);
			cs.moveToFirst();
			if (cs.getCount() > 0) {
				return new LatlonHolder(cs);
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
		return null;
	}

	public static void saveHwInfo(Context ctx, long hostuid, long hwuid, boolean visiable) {
		HwInfoHelper helper = new HwInfoHelper(ctx, hostuid);
		helper.save(hwuid, visiable);
	}

	/**
	 * Whether the hardware hwuid may see the host, as saved for it; null when nothing is saved.
	 */
	public static OnlineState readHwInfo(Context ctx, long hostuid, long hwuid) {
		HwInfoHelper helper = new HwInfoHelper(ctx, hostuid);
		Cursor cs = null;
		SQLiteDatabase sqdb = null;
		try {
			// Column and table names come from the helper's fields, and the query selects only the
			// visibility column.
			final String sql = "select " + helper._visiable + " from " + helper.table + " where " + helper._uid + " = ?";
			sqdb = helper.getReadableDatabase();
			cs = sqdb.rawQuery(sql, new String[] { String.valueOf(hwuid) });
			// moveToFirst returns false for no match, which falls through to the null return.
			if (cs.moveToFirst()) {
				return new OnlineState(hwuid, cs.getInt(0));
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} finally {
			if (cs != null)
				cs.close();
			if (sqdb != null)
				sqdb.close();
		}
		return null;
	}

	public static void saveWatchCard(Context ctx, long dUid, WatchCard watchCard) {
		// The helper is built with dUid and receives dUid again, so the card is stored per device
		// uid.
		WatchCardHelper helper = new WatchCardHelper(ctx, dUid);
		helper.save(dUid, watchCard);
	}

	public static WatchCard readWatchCard(Context ctx, long dUid) {
		WatchCardHelper helper = new WatchCardHelper(ctx, dUid);
		return helper.read(dUid);
	}

	public static void deleteWatchCard(Context ctx, long dUid) {
		WatchCardHelper helper = new WatchCardHelper(ctx, dUid);
		helper.delete(dUid);

	}

	public static boolean saveWatchInfo(Context ctx, long dUid, WatchInfo watchInfo) {

		WatchInfoHelper helper = new WatchInfoHelper(ctx, dUid);
		return helper.save(watchInfo);

	}

	public static WatchInfo readWatchInfo(Context ctx, long dUid) {
		WatchInfoHelper helper = new WatchInfoHelper(ctx, dUid);
		return helper.read(dUid);
	}

	public static void deleteWatchInfo(Context ctx, long dUid) {
		WatchInfoHelper helper = new WatchInfoHelper(ctx, dUid);
		helper.delete(dUid);
	}

	public static boolean saveWatchFlowInfo(Context ctx, long dUid, WatchFlowInfo watchFlowInfo) {

		// Unlike the card and info helpers, this helper takes no uid, so dUid must be given on
		// every save, read and delete.
		WatchFlowInfoHelper helper = new WatchFlowInfoHelper(ctx);
		return helper.save(dUid, watchFlowInfo);

	}

	public static WatchFlowInfo readWatchFlowInfo(Context ctx, long dUid, String yearAndMonth) {
		WatchFlowInfoHelper helper = new WatchFlowInfoHelper(ctx);
		// yearAndMonth picks which month's record is read for the device.
		return helper.read(dUid, yearAndMonth);
	}

	public static void deleteWatchFlowInfo(Context ctx, long dUid) {
		WatchFlowInfoHelper helper = new WatchFlowInfoHelper(ctx);
		helper.delete(dUid);
	}

	// Deleting Chat Messages
	public static void deleteChatMessage(Context ctx, long uId, ChatMessage chatMessage) {
		// The helper is scoped by the user's uId; the ChatMessage object tells it which row to
		// remove.
		ChatMessageHelper chatMessageHelper = new ChatMessageHelper(ctx, uId);
		chatMessageHelper.delete(chatMessage);
	}

	public static void deleteChatMessageForWatch(Context ctx, long uId, long dUId) {
		ChatMessageHelper chatMessageHelper = new ChatMessageHelper(ctx, uId);
		// Removes the stored messages for device dUId within this user's helper.
		chatMessageHelper.deleteForWatch(dUId);
	}

	// Saving chat message
	public static boolean saveChatMessage(Context ctx, long uId, ChatMessage chatMessage) {
		ChatMessageHelper chatMessageHelper = new ChatMessageHelper(ctx, uId);
		return chatMessageHelper.saveMessage(chatMessage);
	}

	public static boolean updateMessageState(Context ctx, long uId, ChatMessage chatMessage) {
		ChatMessageHelper chatMessageHelper = new ChatMessageHelper(ctx, uId);
		return chatMessageHelper.updateMessageState(chatMessage);
	}

	public static boolean saveChatMessageList(Context ctx, long uId, List<ChatMessage> chatMessageList) {
		ChatMessageHelper chatMessageHelper = new ChatMessageHelper(ctx, uId);
		return chatMessageHelper.saveMessageList(chatMessageList);
	}

	// Reading chat messages
	public static List<ChatMessage> readChatMessageList(Context ctx, long uId, long dUId, int index, int count) {
		ChatMessageHelper chatMessageHelper = new ChatMessageHelper(ctx, uId);
		// index and count page through the conversation between uId and dUId; uId is passed again
		// even though the helper already has it.
		return chatMessageHelper.readMessageList(uId, dUId, index, count);
	}

	public static List<ChatMessage> readChatVoiceList(Context ctx, long uId, int index, int count) {
		ChatMessageHelper chatMessageHelper = new ChatMessageHelper(ctx, uId);
		// Pages through voice messages for uId across all devices, using the same index and count
		// scheme.
		return chatMessageHelper.readVoiceList(uId, index, count);
	}

	public static List<ChatMessage> readChatVoiceRecvList(Context ctx, long uId, long dUId, ChatMessage.MessageType messageType, int count) {
		ChatMessageHelper chatMessageHelper = new ChatMessageHelper(ctx, uId);
		// Takes a message type and a count but no index, so it cannot page past the first results.
		return chatMessageHelper.readVoiceRecvList(uId, dUId, messageType, count);
	}

	public static ChatMessage readChatMessage(Context ctx, long uId, long dUId, String messageid) {
		ChatMessageHelper chatMessageHelper = new ChatMessageHelper(ctx, uId);
		// Looks up one message by its id within the conversation between uId and dUId.
		return chatMessageHelper.readMessage(uId, dUId, messageid);
	}

	// Saving feedback messages
	public static boolean saveFeedbackMessage(Context ctx, long uId, FeedbackMessage feedbackMessage) {
		// Feedback helpers are scoped by uId, the same way as the chat helpers.
		FeedbackMessageHelper feedbackMessageHelper = new FeedbackMessageHelper(ctx, uId);
		return feedbackMessageHelper.saveMessage(feedbackMessage);
	}

	public static boolean updateFeedbackState(Context ctx, long uId, FeedbackMessage feedbackMessage) {
		FeedbackMessageHelper feedbackMessageHelper = new FeedbackMessageHelper(ctx, uId);
		return feedbackMessageHelper.updateFeedbackState(feedbackMessage);
	}

	public static boolean saveFeedbackMessageList(Context ctx, long uId, List<FeedbackMessage> feedbackMessageList) {
		FeedbackMessageHelper feedbackMessageHelper = new FeedbackMessageHelper(ctx, uId);
		return feedbackMessageHelper.saveFeedbackList(feedbackMessageList);
	}

	// Reading feedback messages
	public static List<FeedbackMessage> readFeedbackMessageList(Context ctx, long uId) {
		FeedbackMessageHelper feedbackMessageHelper = new FeedbackMessageHelper(ctx, uId);
		// Takes no arguments, so the list is limited only by the uId given to the helper.
		return feedbackMessageHelper.readMessageList();
	}

	public static FeedbackMessage readMessage(Context ctx, long uId, String messageid) {
		FeedbackMessageHelper feedbackMessageHelper = new FeedbackMessageHelper(ctx, uId);
		// uId is passed again alongside the message id, as readChatMessage does.
		return feedbackMessageHelper.readMessage(uId, messageid);
	}

	// Watch unbind messages
	public static void saveWatchUbindRecord(Context ctx, long dUId, long time) {
		// This helper takes no uid, so unbind records for all devices share one store, keyed by
		// dUId and time.
		WatchUnbindRecordHelper watchUnbindRecordHelper = new WatchUnbindRecordHelper(ctx);
		watchUnbindRecordHelper.saveWatchUbindRecord(dUId, time);
	}

	public static List<WatchUnbindMessage> readWatchUnbindMessages(Context ctx) {
		WatchUnbindRecordHelper watchUnbindRecordHelper = new WatchUnbindRecordHelper(ctx);
		// Returns whatever the helper reads; nothing is filtered here by user or device.
		return watchUnbindRecordHelper.readWatchUnbindMessages();
	}
}
