package dorlavo.solomo.qinmi.watch.remind;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One timed reminder of a watch. week has one character per day starting with Sunday, so
 * "0111110" is Monday to Friday. Hour and minute are kept as bytes.
 */
public class WatchRemindModel implements Parcelable {
	private int id;
	private int sid;
	private long wid;
	private int type;
	private byte hour;
	private byte min;
	private String week = "0000000";
	private String numString = "";

	public WatchRemindModel() {
	}

	public WatchRemindModel(long wid, int type, byte hour, byte min, String week, String num) {
		this.wid = wid;
		this.type = type;
		this.hour = hour;
		this.min = min;
		this.week = week;
		this.numString = num;
	}

	/**
	 * Read order must match writeToParcel.
	 */
	public WatchRemindModel(Parcel source) {
		id = source.readInt();
		sid = source.readInt();
		wid = source.readLong();
		type = source.readInt();
		hour = source.readByte();
		min = source.readByte();
		week = source.readString();
		numString = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(sid);
		dest.writeLong(wid);
		dest.writeInt(type);
		dest.writeByte(hour);
		dest.writeByte(min);
		dest.writeString(week);
		dest.writeString(numString);
	}

	public static final Creator<WatchRemindModel> CREATOR = new Creator<WatchRemindModel>() {
		@Override
		public WatchRemindModel createFromParcel(Parcel source) {
			return new WatchRemindModel(source);
		}

		@Override
		public WatchRemindModel[] newArray(int size) {
			return new WatchRemindModel[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public long getWid() {
		return wid;
	}

	public void setWid(long wid) {
		this.wid = wid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public byte getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = (byte) hour;
	}

	public byte getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = (byte) min;
	}

	public String getWeek() {
		return week;
	}

	public void setWeek(String week) {
		this.week = week;
	}

	public String getNumString() {
		return numString;
	}

	public void setNumString(String numString) {
		this.numString = numString;
	}

	// two digits, e.g. "08"
	public String getFormatHour() {
		return String.format(Locale.US, "%02d", hour);
	}

	public String getFormatMin() {
		return String.format(Locale.US, "%02d", min);
	}

	// "HH:mm"
	public String getFormatTime() {
		return getFormatHour() + ":" + getFormatMin();
	}

	/**
	 * 0 or 1 for each day, Sunday first. The list is a new one the caller may change.
	 */
	public List<Integer> getFormatWeek() {
		List<Integer> list = new ArrayList<Integer>(7);
		for (int i = 0; i < 7; i++) {
			list.add(isDaySet(i) ? 1 : 0);
		}
		return list;
	}

	// day 0 is Sunday, 6 Saturday
	public boolean isDaySet(int day) {
		return week != null && day < week.length() && week.charAt(day) == '1';
	}
}
