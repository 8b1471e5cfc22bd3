/*
 * Imsg holds one message, filled in one of four ways: the type/subtype constructor followed by
 * parsemsg, which reads a JSON push according to type; a cached database row; a local SMS row; or
 * a Parcel. writeToParcel and the Parcel constructor read and write the same fields in the same
 * order, so a change to one must be made in the other. Only fields written there survive a parcel
 * round trip; secondNickname, secondPhone, online, content_id and the step fields come back at
 * their defaults. compareTo orders messages by msgtime, newest first.
 */
package dorlavo.solomo.qinmi.account;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通讯消息类
 */
public final class Imsg implements Parcelable, Cloneable,
		Comparable<Imsg> {

	/**
	 * Each instance gets its own logger, tagged "Imsg" from the runtime class name.
	 */
	public Logcat mLog = new Logcat(getClass().getSimpleName());

	long uid;
	/**
	 * Selects the branch of parsemsg that reads the JSON; the SMS constructor also sets it to 20.
	 */
	int type;
	int secondtype;
	/**
	 * Taken from the subtype constructor argument, and for type 6 from the JSON key "h".
	 */
	int msgid;
	boolean online, approve;

	String msg = "";
	String usernickname = "", secondNickname = "";
	String phone = "", secondPhone = "";
	String mail = "";

	/**
	 * Sort key for compareTo; type 14 sets it from avatar_timestamp.
	 */
	long msgtime;
	String date = "";
	String formatTime = "";
	String address = "";

	// bbs
	int content_id;

	double lat, lng;
	/**
	 * Set only by parsemsg types 22 and 26.
	 */
	Notes wnote;
	/**
	 * Set only by parsemsg types 12 and 13, and only when at least one entry other than the host
	 * was read.
	 */
	Notes[] notes;

	// 儿童本的相关属性
	int watch_day_used;
	int watch_month_used;
	int watch_remain;
	int watch_total;
	int watch_alarm_value;

	int watch_step_hour;
	int watch_step_count;

	/**
	 * For type 23 this holds a BbsMsg, which is why the Parcel constructor reads it with the
	 * BbsMsg class loader.
	 */
	private Parcelable extraData;

	/**
	 * The subtype is stored in msgid; msgtime 0 puts the message last under compareTo until
	 * setMsgTime is called.
	 */
	public Imsg(int type, int subtype) {
		this.type = type;
		this.msgid = subtype;
		this.msgtime = 0;
	}

	/**
	 * 读取数据库缓存
	 * 
	 * @param cursor
	 */
	public Imsg(Cursor cursor) {
		// Column 0 is skipped; columns 1 to 12 must match this order, so any change to the cache
		// table layout has to follow here.
		uid = cursor.getLong(1);
		type = cursor.getInt(2);
		msgid = cursor.getInt(3);
		secondtype = cursor.getInt(4);
		phone = cursor.getString(5);
		mail = cursor.getString(6);
		usernickname = cursor.getString(7);
		msg = cursor.getString(8);
		lat = cursor.getDouble(9);
		lng = cursor.getDouble(10);
		msgtime = cursor.getLong(11);
		address = cursor.getString(12);

		// date and formatTime are not stored in the row; they are rebuilt from msgtime.
		date = Helper.getDate(msgtime,false);
		formatTime = Helper.getTime(msgtime,false);
	}

	/**
	 * 读取本地短信
	 * 
	 * @param c
	 * @param sms
	 */
	public Imsg(Cursor c, boolean sms) {
		// When sms is false no field is read, so the object keeps its initial values with type 0.
		if (sms) {
			uid = c.getLong(1);
			type = 20; // 20的意思是本地短信
			msgid = 0;
			msg = c.getString(2);
			secondtype = 0;
			phone = c.getString(3);
			usernickname = c.getString(4);
			msgtime = c.getLong(5);
			date = Helper.getDate(msgtime,false);
			formatTime = Helper.getTime(msgtime,false);
		}
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; reordering either side
	 * shifts every following value.
	 */
	public Imsg(Parcel in) {
		uid = in.readLong();
		type = in.readInt();
		msgid = in.readInt();
		secondtype = in.readInt();
		approve = in.readInt() == 1 ? true : false;
		phone = in.readString();
		mail = in.readString();
		usernickname = in.readString();
		msg = in.readString();
		lat = in.readDouble();
		lng = in.readDouble();
		// written with writeDouble in writeToParcel
		msgtime = (long) in.readDouble();
		date = in.readString();
		formatTime = in.readString();
		address = in.readString();

		watch_alarm_value = in.readInt();
		watch_day_used = in.readInt();
		watch_month_used = in.readInt();
		watch_remain = in.readInt();
		watch_total = in.readInt();

		// extraData is read back with BbsMsg's class loader, matching what parsemsg stores there
		// for type 23.
		extraData = in.readParcelable(BbsMsg.class.getClassLoader());
	}

	@Override
	public Imsg clone() {
		Imsg mClone = null;
		try {
			// Object.clone makes a shallow copy, so the notes array, wnote and extraData are
			// shared with the original.
			mClone = (Imsg) super.clone();

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Returns null only if super.clone throws, which Cloneable being implemented rules out.
		return mClone;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(uid);
		dest.writeInt(type);
		dest.writeInt(msgid);
		dest.writeInt(secondtype);
		dest.writeInt(approve ? 1 : 0);
		dest.writeString(phone);
		dest.writeString(mail);
		dest.writeString(usernickname);
		dest.writeString(msg);
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		// Written as a double; the Parcel constructor casts it back to long.
		dest.writeDouble(msgtime);
		dest.writeString(date);
		dest.writeString(formatTime);
		dest.writeString(address);

		dest.writeInt(watch_alarm_value);
		dest.writeInt(watch_day_used);
		dest.writeInt(watch_month_used);
		dest.writeInt(watch_remain);
		dest.writeInt(watch_total);

		dest.writeParcelable(extraData, flags);
	}

	/**
	 * Returns early, leaving fields unchanged, when object is null or the expected "info" payload
	 * is missing or empty. Types 12 and 13 build notes, type 22 builds wnote, and all other types
	 * fill the scalar fields in the switch.
	 */
	public void parsemsg(long hostuid, JSONObject object) {
		if (object == null)
			return;
		mLog.v(object.toString());
		if (type == 12) {
			final JSONArray array = object.optJSONArray("info");

			if (array == null)
				return;

			int size = array.length();
			if (size == 0)
				return;
			List<Notes> tmp = new ArrayList<Notes>(size);
			for (int i = 0; i < size; i++) {
				JSONObject item = array.optJSONObject(i);
				long tmpid = item.optLong("a");

				// The host's own entry is skipped; with hostuid 100 and info
				// [{a:100},{a:200,b:1}], notes becomes one note with uid 200 and online true.
				if (hostuid != tmpid) {

					Notes note = new Notes();
					note.uid = tmpid;
					note.online = item.optInt("b") == 1;
					tmp.add(note);
				}
			}
			// If only the host appeared, notes keeps its previous value instead of becoming an
			// empty array.
			if (tmp.size() > 0) {
				Notes[] dummy = new Notes[tmp.size()];
				notes = tmp.toArray(dummy);
			}

			return;
		} else if (type == 13) {
			mLog.e("parsemsg type == 13");
			final JSONArray array = object.optJSONArray("info");
			if (array == null)
				return;

			int size = array.length();
			if (size == 0)
				return;
			mLog.e("parsemsg count = " + size);
			List<Notes> tmp = new ArrayList<Notes>(size);
			for (int i = 0; i < size; i++) {
				JSONObject item = array.optJSONObject(i);
				// A null entry ends the parse without assigning notes, so entries gathered before
				// it are dropped.
				if (item == null)
					return;
				long tmpid = item.optLong("a");

				if (hostuid != tmpid) {
					Notes note = new Notes();
					note.uid = tmpid;
					note.lat = item.optDouble("b");
					note.lng = item.optDouble("c");
					// Seconds to milliseconds: d = 60 gives 60000.
					note.time = item.optLong("d") * 1000;
					note.poi = item.optString("e");

					note.setBattery(item.optInt("f"));
					note.setSignalType(item.optInt("g"));
					note.setSignalIntensity(item.optInt("h"));

					tmp.add(note);
				}
			}
			if (tmp.size() > 0) {
				Notes[] dummy = new Notes[tmp.size()];
				notes = tmp.toArray(dummy);
			}

			return;
		}
		else if (type == 22) {
			JSONObject jsonInfo = object.optJSONObject("info");
			if (jsonInfo == null)
				return;
			long duid = jsonInfo.optLong("duid");
			mLog.e("parsemsg type == 22 :" + duid);
			// Only watch uids (above Api.USER_IS_WATCH) produce a wnote; others leave it untouched.
			if (duid > Api.USER_IS_WATCH) {
				Notes note = new Notes();
				note.uid = duid;
				note.lat = jsonInfo.optDouble("lat");
				note.lng = jsonInfo.optDouble("lng");
				// wtime arrives in seconds; with wtime = 60, time is 60000 before the zone and DST
				// offsets are added.
				long time = jsonInfo.optLong("wtime") * 1000;
				note.setBattery(jsonInfo.optInt("elect"));
				note.setSignalType(jsonInfo.optInt("sigtype"));
				note.setSignalIntensity(jsonInfo.optInt("sig"));
				// shift the seconds-based time by the local zone and DST offsets
				note.time = time + Calendar.getInstance().get(
						Calendar.ZONE_OFFSET)
						+ Calendar.getInstance().get(Calendar.DST_OFFSET);

                mLog.e("type == 22 uid = " + note.uid + " lat = " + note.lat + " time = " + Helper.getTime(note.time));
				mLog.e("type == 22 elect = " + note.getBattery());
				// Replaces any earlier wnote.
				wnote = note;
			}

		} else {
			// everything else

			JSONObject json = object.optJSONObject("info");
			// Type 20 reads its payload from "i"; the other cases read "info".
			JSONObject ijson = object.optJSONObject("i");
			// Both payloads missing leaves every field as it was.
			if (json == null && ijson == null) {
				return;
			}
			if (json != null) {
				// Set before the switch, so cases 21 and 24 overwrite it with their own key.
				msg = json.optString("text", "");
			}
			mLog.v("type 的类型是" + type);
			switch (type) {

			case 1:
				uid = json.optLong("b");
				usernickname = json.optString("c");
				phone = json.optString("d");
				mail = json.optString("i");
				lat = json.optDouble("f");
				lng = json.optDouble("g");
				break;
			case 2:
				usernickname = json.optString("c");
				phone = json.optString("d");
				mail = json.optString("j");

				// Coordinates are copied only when approved; otherwise lat and lng keep their
				// previous values.
				approve = json.optInt("e") == 1 ? true : false;
				if (approve) {
					lat = json.optDouble("f");
					lng = json.optDouble("g");
				}
				break;
			case 3:
				// secondtype defaults to 0; mail and coordinates are read only when it is 1.
				secondtype = json.optInt("type", 0);
				uid = json.optLong("g");
				secondNickname = json.optString("c");
				usernickname = json.optString("f");
				phone = json.optString("e");
				secondPhone = json.optString("d");
				if (secondtype == 1) {
					mail = json.optString("k");
					lat = json.optDouble("h");
					lng = json.optDouble("i");
				}
				break;
			// Types 5 and 6 share one key layout; type 6 adds msgid from "h".
			case 5:
			case 6:
				phone = json.optString("a");
				usernickname = json.optString("b");
				lat = json.optDouble("c");
				lng = json.optDouble("d");
				address = json.optString("e");
				uid = json.optLong("f");
				mail = json.optString("g");
				if (type == 6) {
					msgid = json.optInt("h");
				}
				break;
			case 9:
				uid = json.optLong("b");
				usernickname = json.optString("c");
				phone = json.optString("d");
				lat = json.optDouble("e");
				lng = json.optDouble("f");
				mail = json.optString("g");
				break;
			case 11:
				usernickname = json.optString("c");
				phone = json.optString("d");
				lat = json.optDouble("e");
				lng = json.optDouble("f");
				uid = json.optLong("g");
				mail = json.optString("h");
				break;
			case 14:
				uid = json.optLong("uid");
				// time of the avatar change
				msgtime = json.optLong("avatar_timestamp");
				break;

			case 15:
				uid = json.optLong("a");
				usernickname = json.optString("b");
				break;
			case 16:
				uid = json.optLong("a");
				phone = json.optString("b");
				break;
			case 18:
				uid = json.optLong("id");
				usernickname = json.optString("fname");
				break;
			case 19:
				phone = json.optString("tel");
				mail = json.optString("g");
				break;
			case 20:
				mLog.v(ijson.toString() + "*********");
				uid = ijson.optLong("duid");

				watch_day_used = ijson.optInt("dayused", 0); // 当天已使用
				watch_month_used = ijson.optInt("monthused", 0); // 当月已使用
				watch_remain = ijson.optInt("remain", 0); // 话费剩余
				watch_total = ijson.optInt("total", 0); // 当月总额

				break;
			case 21:
				uid = json.optLong("duid");
				secondtype = json.optInt("alarmtype", 0);
				watch_alarm_value = json.optInt("value", 0);
				lat = json.optDouble("lat");
				lng = json.optDouble("lng");
				msg = json.optString("text", "");
				break;
			case 23:
				// The post data is wrapped in a BbsMsg and carried in extraData, which
				// writeToParcel includes.
				BbsMsg mMsg = new BbsMsg();
				mMsg.setPid((int) json.optLong("pid"));
				mMsg.setRid((int) json.optLong("rid"));
				mMsg.setTitle(json.optString("title"));
				BbsMsg.BbsMsgType[] ptypes = BbsMsg.BbsMsgType.values();
				int ptype = json.optInt("ptype");
				// Out-of-range ptype leaves the BbsMsg type unset; with three enum values, ptype 3
				// or -1 is ignored.
				if (ptype >= 0 && ptype < ptypes.length) {
					mMsg.setType(ptypes[ptype]);
				}
				extraData = mMsg;
				break;

			case 24:
				// 1. set the content id
				content_id = json.optInt("content_id");
				// 2. set the time
				formatTime = json.optString("time");
				// 3. set the content
				msg = json.optString("content", "");
				break;
			case 25:
				uid = json.optLong("duid");
				secondtype = json.optInt("alarm_type", 0);
				watch_alarm_value = json.optInt("alarm_value", 0);
				mLog.v("secondtype is visible" + secondtype);
				break;

			case 26: {
				long tmpuid = json.optLong("duid");
				// wtime is read from the top-level object, not from info, and is converted from
				// seconds without the zone shift used by type 22.
				long wtime = object.optLong("wtime") * 1000;
				Notes note = new Notes();
				note.uid = tmpuid;
				note.time = wtime;
				wnote = note;
				break;
			}

			case 27:
				uid = json.optLong("duid");
				// These step values are not written to a Parcel.
				watch_step_hour = json.optInt("hour");
				watch_step_count = json.optInt("step");
				break;
			case 28:
				uid = json.optLong("duid");
				break;
			default:
				break;
			}
		}

	}

	public void setMsg(String phone, String msg) {
		this.phone = phone;
		this.msg = msg;
	}

	/**
	 * True only for a non-null, non-empty msg.
	 */
	public boolean isMsgNonnull() {
		return this.msg != null && this.msg.length() > 0;
	}

	public void setApprove(boolean approve) {
		this.approve = approve;
	}

	// replaces the first "###" placeholder with the site name
	public void fixMsgText(String sitename) {
		// Other types keep msg as it is.
		if (type == 5 || type == 6) {
			msg = msg.replaceFirst("###", sitename);
		}
	}

	// GET----------------------

	public long uid() {
		return uid;
	}

	public int type() {
		return type;
	}

	public int secondtype() {
		return secondtype;
	}

	public int msgid() {
		return msgid;
	}

	public void setMsgTime(long msgtime) {
		this.msgtime = msgtime;
	}

	public long msgtime() {
		return msgtime;
	}

	public String msg() {
		return msg;
	}

	public String phone() {
		return phone;
	}

	public String mail() {
		return mail;
	}

	public String usernickname() {
		return usernickname;
	}

	public boolean isonline() {
		return online;
	}

	public boolean approve() {
		return approve;
	}

	public double lat() {
		return lat;
	}

	public double lng() {
		return lng;
	}

	public Notes wnote() {
		return wnote;
	}

	public Notes[] notes() {
		return notes;
	}

	public int getWatchAlarmValue() {
		return watch_alarm_value;
	}

	public int getWatchDayUsed() {
		return watch_day_used;
	}

	public int getWatchMonthUsed() {
		return watch_month_used;
	}

	public int getWatchRemain() {
		return watch_remain;
	}

	public int getWatchTotal() {
		return watch_total;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel uses this to rebuild an Imsg through the Parcel constructor and to allocate arrays.
	 */
	public static final Parcelable.Creator<Imsg> CREATOR = new Parcelable.Creator<Imsg>() {
		@Override
		public Imsg createFromParcel(Parcel in) {
			return new Imsg(in);
		}

		@Override
		public Imsg[] newArray(int size) {
			return new Imsg[size];
		}
	};

	// newest message first
	@Override
	public int compareTo(Imsg o) {
		// The operands are swapped to get descending order: a.msgtime 5 and b.msgtime 9 give
		// a.compareTo(b) = 1, so b sorts first.
		return Long.valueOf(o.msgtime).compareTo(
				Long.valueOf(this.msgtime));
	}

	/**
	 * Set only by parsemsg type 24, and not written to a Parcel.
	 */
	public int getContentId() {
		return content_id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getFormatTime() {
		return formatTime;
	}

	/**
	 * Type 24 also overwrites this with the server's raw "time" string.
	 */
	public void setFormatTime(String formatTime) {
		this.formatTime = formatTime;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setLatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public String getSecondNickname() {
		return secondNickname;
	}

	public String getSecondPhone() {
		return secondPhone;
	}

	public void setSecondNickname(String secondNickname) {
		this.secondNickname = secondNickname;
	}

	/**
	 * For type 23 this is the BbsMsg built in parsemsg.
	 */
	public Parcelable getExtraData() {
		return extraData;
	}

	public void setExtraData(Parcelable extraData) {
		this.extraData = extraData;
	}

	/**
	 * Filled by parsemsg type 27.
	 */
	public int getWatch_step_hour() {
		return watch_step_hour;
	}

	public void setWatch_step_hour(int watch_step_hour) {
		this.watch_step_hour = watch_step_hour;
	}

	public int getWatch_step_count() {
		return watch_step_count;
	}

	public void setWatch_step_count(int watch_step_count) {
		this.watch_step_count = watch_step_count;
	}

}
