/*
 * Parcelable location record: a uid plus coordinates held by LatlonHolder, together with a site
 * name, nickname and date. Each of the two value constructors fills either the uid or the site
 * name and leaves the other at its default. The Parcel constructor rebuilds every field through
 * readFromParcel, in the order writeToParcel wrote them.
 */
package dorlavo.solomo.qinmi.account;

import android.os.Parcel;
import android.os.Parcelable;

import dorlavo.solomo.qinmi.service.LatlonHolder;

public class Site extends LatlonHolder implements Parcelable {

	private long uid = 0;
	private String date = "";
	private String sitename = "";
	private String nickname = "";

	public Site(long uid, double lat, double lng) {
		super(lat, lng);
		this.uid = uid;
	}

	public Site(double lat, double lng, String sitename) {
		super(lat, lng);
		this.sitename = sitename;
	}

	/**
	 * The field initializers run first and are then overwritten by readFromParcel; since the
	 * superclass's no-argument constructor is used here, the coordinates are applied through copy.
	 */
	public Site(Parcel src) {
		readFromParcel(src);
	}

	public long getUid() {
		return uid;
	}

	@Override
	public String getSitename() {
		return sitename;
	}

	public String getDate() {
		return date;
	}

	public String getNickname() {
		return nickname;
	}

	/**
	 * The parameter order is nickname, sitename, date, which differs from the order the fields are
	 * assigned.
	 */
	public void set(String nickname, String sitename, String date) {
		this.date = date;
		this.sitename = sitename;
		this.nickname = nickname;
	}

	@Override
	public void setSitename(String sitename) {
		this.sitename = sitename;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * The order is uid, lat, lng, sitename, nickname, date; readFromParcel must read in exactly
	 * this order or values shift into the wrong fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(uid);
		dest.writeDouble(lat());
		dest.writeDouble(lng());
		dest.writeString(sitename);
		dest.writeString(nickname);
		dest.writeString(date);
	}

	public void readFromParcel(Parcel src) {
		uid = src.readLong();
		double lat = src.readDouble();
		double lng = src.readDouble();
		copy(lat, lng);
		sitename = src.readString();
		nickname = src.readString();
		date = src.readString();
	}

	public static final Parcelable.Creator<Site> CREATOR = new Parcelable.Creator<Site>() {

		public Site createFromParcel(Parcel source) {
			return new Site(source);
		}

		public Site[] newArray(int size) {
			return new Site[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Gives the nickname and site name on two lines, so nickname "a" and site name "b" yield
	 * "a\nb".
	 */
	@Override
	public String toString() {
		return new StringBuilder().append(nickname).append("\n")
				.append(sitename).toString();
	}

}
