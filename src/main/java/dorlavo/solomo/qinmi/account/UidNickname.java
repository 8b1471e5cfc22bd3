/*
 * Pairs a user id with a nickname so the two can be passed between components as a Parcelable. The
 * shared flag is set after construction and is not written to the parcel, so a copy read back from
 * a parcel always has shared false.
 */
package dorlavo.solomo.qinmi.account;

import android.os.Parcel;
import android.os.Parcelable;

public final class UidNickname implements Parcelable {

	public static final Parcelable.Creator<UidNickname> CREATOR = new Parcelable.Creator<UidNickname>() {

		@Override
		public UidNickname createFromParcel(Parcel source) {
			return new UidNickname(source);
		}

		@Override
		public UidNickname[] newArray(int size) {
			return new UidNickname[size];
		}

	};

	private long uid;
	private String nickname;
	private boolean shared;

	public UidNickname() {

	}

	public UidNickname(long uid, String nickname) {
		this.uid = uid;
		this.nickname = nickname;
	}

	/**
	 * Reads uid and then nickname, the same order writeToParcel writes them.
	 */
	public UidNickname(Parcel source) {
		uid = source.readLong();
		nickname = source.readString();
	}

	public void setShared(boolean t) {
		shared = t;
	}

	public long getUid() {
		return uid;
	}

	public String getNickname() {
		return nickname;
	}

	public boolean isShared() {
		return shared;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(uid);
		dest.writeString(nickname);
	}

}
