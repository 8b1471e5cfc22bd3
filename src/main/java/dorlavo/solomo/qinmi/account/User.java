package dorlavo.solomo.qinmi.account;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;

import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.LatlonHolder;
import dorlavo.solomo.qinmi.utils.Api;

import org.json.JSONObject;

/**
 * 账户本人、群组成员(含手表)以及成员列表中的编辑、邀请项。
 */
public final class User implements Parcelable, Comparable<User> {

	public enum UserType {
		UserHost, UserMember, UserTemp, UserEdit, UserInvite
	}

	/**
	 * Stored as its ordinal and sent by the server as sigtype, so the order is fixed.
	 */
	public enum SIGNAL_TYPE {
		SIGNAL_GPS, SIGNAL_CELL, SIGNAL_WIFI
	}

	public boolean isSended;
	private UserType type;
	private long uid;
	private long time;
	private long avatarTime;
	private int belongs;
	private String phone = "";
	private String mail = "";
	private String thirdkey = "";
	private String password = "";
	private String nickname = "";
	private String sitetype = "";
	private String city = "";
	private String district = "";
	private String poi = "";
	private String url = "";
	private int poicount;
	private int watchType;
	private int battery;
	private SIGNAL_TYPE signalType = SIGNAL_TYPE.SIGNAL_GPS;
	private int signalIntensity;
	// 1 visible, 0 stealth
	private int online = 1;
	private float bearing;
	private final LatlonHolder location = new LatlonHolder();
	private final LatlonHolder poiLocation = new LatlonHolder();
	private final LatlonHolder preLocation = new LatlonHolder();

	public User(UserType type) {
		this.type = type;
	}

	/**
	 * One member of the group list (CMD_GetGroupMember): b uid, c nickname, d phone, i mail,
	 * f lat, g lng (as in the invitation notice), time (s), online, belongs, watchtype,
	 * elect, sigtype, sig (as in the watch notice), poi, avatar_timestamp.
	 */
	public User(JSONObject jo) {
		this(UserType.UserMember);
		uid = jo.optLong("b");
		nickname = jo.optString("c", "");
		phone = jo.optString("d", "");
		mail = jo.optString("i", "");
		setLatLng(jo.optDouble("f", 0), jo.optDouble("g", 0));
		time = jo.optLong("time") * 1000;
		online = jo.optInt("online", 1);
		belongs = jo.optInt("belongs");
		watchType = jo.optInt("watchtype");
		battery = jo.optInt("elect");
		setSignalType(jo.optInt("sigtype"));
		signalIntensity = jo.optInt("sig");
		poi = jo.optString("poi", "");
		avatarTime = jo.optLong("avatar_timestamp");
	}

	/**
	 * A row of the members table, read by column name since upgraded tables order them
	 * differently.
	 */
	public User(Cursor cs, boolean member) {
		this(member ? UserType.UserMember : UserType.UserHost);
		uid = cs.getLong(cs.getColumnIndex("uid"));
		time = cs.getLong(cs.getColumnIndex("time"));
		belongs = cs.getInt(cs.getColumnIndex("belongs"));
		phone = cs.getString(cs.getColumnIndex("telphone"));
		mail = cs.getString(cs.getColumnIndex("mail"));
		thirdkey = cs.getString(cs.getColumnIndex("thirdkey"));
		nickname = cs.getString(cs.getColumnIndex("nickname"));
		setLatLng(cs.getDouble(cs.getColumnIndex("lat")), cs.getDouble(cs.getColumnIndex("lng")));
		location.setSitename(cs.getString(cs.getColumnIndex("sitename")));
		city = cs.getString(cs.getColumnIndex("city"));
		district = cs.getString(cs.getColumnIndex("district"));
		poi = cs.getString(cs.getColumnIndex("poi"));
		poicount = cs.getInt(cs.getColumnIndex("poicount"));
		isSended = cs.getInt(cs.getColumnIndex("issended")) == 1;
		watchType = cs.getInt(cs.getColumnIndex("watchtype"));
		battery = cs.getInt(cs.getColumnIndex("battery"));
		setSignalType(cs.getInt(cs.getColumnIndex("signaltype")));
		signalIntensity = cs.getInt(cs.getColumnIndex("signalintensity"));
		online = cs.getInt(cs.getColumnIndex("online"));
		avatarTime = cs.getLong(cs.getColumnIndex("avatartime"));
	}

	/**
	 * Same order as writeToParcel.
	 */
	public User(Parcel in) {
		isSended = in.readInt() == 1;
		type = UserType.values()[in.readInt()];
		uid = in.readLong();
		time = in.readLong();
		avatarTime = in.readLong();
		belongs = in.readInt();
		phone = in.readString();
		mail = in.readString();
		thirdkey = in.readString();
		password = in.readString();
		nickname = in.readString();
		sitetype = in.readString();
		city = in.readString();
		district = in.readString();
		poi = in.readString();
		url = in.readString();
		poicount = in.readInt();
		watchType = in.readInt();
		battery = in.readInt();
		signalType = SIGNAL_TYPE.values()[in.readInt()];
		signalIntensity = in.readInt();
		online = in.readInt();
		bearing = in.readFloat();
		readHolder(in, location);
		readHolder(in, poiLocation);
		readHolder(in, preLocation);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(isSended ? 1 : 0);
		dest.writeInt(type.ordinal());
		dest.writeLong(uid);
		dest.writeLong(time);
		dest.writeLong(avatarTime);
		dest.writeInt(belongs);
		dest.writeString(phone);
		dest.writeString(mail);
		dest.writeString(thirdkey);
		dest.writeString(password);
		dest.writeString(nickname);
		dest.writeString(sitetype);
		dest.writeString(city);
		dest.writeString(district);
		dest.writeString(poi);
		dest.writeString(url);
		dest.writeInt(poicount);
		dest.writeInt(watchType);
		dest.writeInt(battery);
		dest.writeInt(signalType.ordinal());
		dest.writeInt(signalIntensity);
		dest.writeInt(online);
		dest.writeFloat(bearing);
		writeHolder(dest, location);
		writeHolder(dest, poiLocation);
		writeHolder(dest, preLocation);
	}

	private static void writeHolder(Parcel dest, LatlonHolder holder) {
		dest.writeDouble(holder.lat());
		dest.writeDouble(holder.lng());
		dest.writeString(holder.getSitename());
	}

	private static void readHolder(Parcel in, LatlonHolder holder) {
		holder.copy(in.readDouble(), in.readDouble());
		holder.setSitename(in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

	/**
	 * Account table columns 2 to 7: uid, phone, mail, thirdkey, password, nickname; and the
	 * avatar time.
	 */
	public void copy(Cursor cs) {
		uid = cs.getLong(2);
		phone = cs.getString(3);
		mail = cs.getString(4);
		thirdkey = cs.getString(5);
		password = cs.getString(6);
		nickname = cs.getString(7);
		avatarTime = cs.getLong(cs.getColumnIndex("avatartime"));
	}

	/**
	 * Copies everything but the type.
	 */
	public void copy(User src) {
		isSended = src.isSended;
		uid = src.uid;
		time = src.time;
		avatarTime = src.avatarTime;
		belongs = src.belongs;
		phone = src.phone;
		mail = src.mail;
		thirdkey = src.thirdkey;
		password = src.password;
		nickname = src.nickname;
		sitetype = src.sitetype;
		city = src.city;
		district = src.district;
		poi = src.poi;
		url = src.url;
		poicount = src.poicount;
		watchType = src.watchType;
		battery = src.battery;
		signalType = src.signalType;
		signalIntensity = src.signalIntensity;
		online = src.online;
		bearing = src.bearing;
		location.copy(src.location);
		poiLocation.copy(src.poiLocation);
		preLocation.copy(src.preLocation);
	}

	/**
	 * The host first, then online before stealth members, then by uid.
	 */
	@Override
	public int compareTo(User another) {
		if (isHostUser() != another.isHostUser()) {
			return isHostUser() ? -1 : 1;
		}
		if (isOnline() != another.isOnline()) {
			return isOnline() ? -1 : 1;
		}
		return uid < another.uid ? -1 : (uid == another.uid ? 0 : 1);
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPhone() {
		return phone;
	}

	public String getTelphone() {
		return phone;
	}

	public void setTelphone(String phone) {
		this.phone = phone;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getThirdKey() {
		return thirdkey;
	}

	public void setThirdkey(String thirdkey) {
		this.thirdkey = thirdkey;
	}

	public double getLat() {
		return location.lat();
	}

	public double getLng() {
		return location.lng();
	}

	public long getTime() {
		return time;
	}

	public void setLastTime(long time) {
		this.time = time;
	}

	public void setCurrentTime() {
		time = System.currentTimeMillis();
	}

	public int getOnline() {
		return online;
	}

	public void setOnline(int online) {
		this.online = online;
	}

	public boolean isOnline() {
		return online == 1;
	}

	public void onlineChanged(boolean online) {
		this.online = online ? 1 : 0;
	}

	public long getAvatarTime() {
		return avatarTime;
	}

	public void setAvatarTime(long avatarTime) {
		this.avatarTime = avatarTime;
	}

	public int getBattery() {
		return battery;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getPoi() {
		return poi;
	}

	public void setPoi(String poi) {
		this.poi = poi;
	}

	public String getSitename() {
		return location.getSitename();
	}

	public void setSitename(String sitename) {
		location.setSitename(sitename);
	}

	public String getSitetype() {
		return sitetype;
	}

	/**
	 * The share url of a temporary member.
	 */
	public String getUrl() {
		return url;
	}

	public int getCityCount() {
		return poicount;
	}

	public SIGNAL_TYPE getSignalType() {
		return signalType;
	}

	private void setSignalType(int ordinal) {
		SIGNAL_TYPE[] types = SIGNAL_TYPE.values();
		signalType = ordinal >= 0 && ordinal < types.length ? types[ordinal] : SIGNAL_TYPE.SIGNAL_GPS;
	}

	public int getSignalIntensity() {
		return signalIntensity;
	}

	public int getWatchType() {
		return watchType;
	}

	/**
	 * 1 when the watch is bound by the host.
	 */
	public int belongsInt() {
		return belongs;
	}

	public boolean isBelongs() {
		return belongs == 1;
	}

	public LatlonHolder getLocation() {
		return location;
	}

	public LatLng toLatlng() {
		return location.toLatLng();
	}

	/**
	 * Where the current site name was found.
	 */
	public LatLng getPoiLatLng() {
		return poiLocation.toLatLng();
	}

	public void setPoiLatLng(LatLng latLng) {
		poiLocation.copy(latLng.latitude, latLng.longitude);
	}

	/**
	 * The position before the last move.
	 */
	public LatLng getPreLatLng() {
		return preLocation.toLatLng();
	}

	public boolean isHardware() {
		return uid > Api.USER_IS_WATCH;
	}

	public boolean isHostUser() {
		return type == UserType.UserHost;
	}

	public boolean isEditItem() {
		return type == UserType.UserEdit;
	}

	public boolean isInviteItem() {
		return type == UserType.UserInvite;
	}

	public boolean isTemp() {
		return type == UserType.UserTemp;
	}

	public boolean isRealUser() {
		return type == UserType.UserHost || type == UserType.UserMember;
	}

	/**
	 * A registered account that has not logged out: logout clears the password.
	 */
	public boolean isRegisteredUser() {
		return uid > 0 && !TextUtils.isEmpty(password);
	}

	public boolean isValidLatlng() {
		return location.lat() != 0 || location.lng() != 0;
	}

	public void setLatLng(double lat, double lng) {
		if (isValidLatlng()) {
			preLocation.copy(location.lat(), location.lng());
		} else {
			preLocation.copy(lat, lng);
		}
		location.copy(lat, lng);
	}

	public void setLatLng(LatLng latLng) {
		setLatLng(latLng.latitude, latLng.longitude);
	}

	public void setUserInfo(long uid, int accountType, String account, String pwd, String nickname) {
		this.uid = uid;
		setAccount(accountType, account);
		this.password = pwd;
		this.nickname = nickname;
	}

	public void updateInfo(long uid, int accountType, String account, String username, String password,
			long timeStamp) {
		setUserInfo(uid, accountType, account, password, username);
		this.avatarTime = timeStamp;
	}

	private void setAccount(int accountType, String account) {
		if (accountType == MsgBody.ACCOUNT_PHONE) {
			phone = account;
		} else if (accountType == MsgBody.ACCOUNT_MAIL) {
			mail = account;
		} else {
			thirdkey = account;
		}
	}

	public void updateLatLngSitename(double lat, double lng, String sitename, String sitetype) {
		setLatLng(lat, lng);
		poiLocation.copy(lat, lng);
		location.setSitename(sitename);
		this.sitetype = sitetype;
	}

	public void updateLatLngTime(double lat, double lng, long time) {
		setLatLng(lat, lng);
		this.time = time;
	}

	public void updateLocationInfo(String sitename, String poi, String sitetype, String city, String district) {
		location.setSitename(sitename);
		this.poi = poi;
		this.sitetype = sitetype;
		this.city = city;
		this.district = district;
	}
}
