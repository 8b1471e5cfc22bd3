/*
 * Carries a user's online flag as a Parcelable so it can travel in intents or across processes,
 * storing the flag as the int 1 or 0.
 */
package dorlavo.solomo.qinmi.account;

import android.os.Parcel;
import android.os.Parcelable;

public final class OnlineState implements Parcelable{
	private long uid;
	private int online;

	public OnlineState() {
		
	}

	public OnlineState(long uid, boolean online) {
		this.uid = uid;
		this.online = (online == true) ? 1 : 0;
	}

	public OnlineState(long uid, int online) {
		this.uid = uid;
		this.online = online;
	}

	public long getUid() { 
		return uid;
	}

	/**
	 * Only exactly 1 counts as online, so an int constructor value such as 2 reads as offline.
	 */
	public boolean isOnline() {
		return (online == 1) ? true : false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the long, then the int, in the same order writeToParcel writes them. Changing one
	 * order without the other corrupts both fields.
	 */
	public OnlineState(Parcel source) {
		this.uid = source.readLong();
		this.online = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.uid);
		dest.writeInt(this.online);
	}

	public static final Parcelable.Creator<OnlineState> CREATOR = new Parcelable.Creator<OnlineState>() {
		@Override
		public OnlineState createFromParcel(Parcel source) {
			return new OnlineState(source);
		}

		public OnlineState[] newArray(int size) {
			return new OnlineState[size];
		}
	};
}
