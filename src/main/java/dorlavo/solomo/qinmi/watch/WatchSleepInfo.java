/*
 * Carries a start time and an end time as four hour and minute ints that can be passed as a
 * Parcel. Values come from ints, from decimal strings, or from a Parcel via CREATOR. writeToParcel
 * and the Parcel constructor must use the same order: start hour, start minute, end hour, end
 * minute.
 */
package dorlavo.solomo.qinmi.watch;

import android.os.Parcel;
import android.os.Parcelable;

public final class WatchSleepInfo implements Parcelable {
	
	public int mStartHour;
	public int mStartMin;
	public int mEndHour;
	public int mEndMin;
	
	public WatchSleepInfo(int startHour, int startMin, int endHour, int endMin) {
		mStartHour= startHour;
		mStartMin= startMin;
		mEndHour= endHour;
		mEndMin= endMin;
	}
	
	public WatchSleepInfo(String startHour, String startMin, String endHour, String endMin) {
		// Integer.valueOf throws NumberFormatException for null or non-numeric text; "07" gives 7.
		mStartHour= Integer.valueOf(startHour);
		mStartMin= Integer.valueOf(startMin);
		mEndHour= Integer.valueOf(endHour);
		mEndMin= Integer.valueOf(endMin);
	}

	public WatchSleepInfo(Parcel source) {
		mStartHour= source.readInt();
		mStartMin= source.readInt();
		mEndHour= source.readInt();
		mEndMin= source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mStartHour);
		dest.writeInt(mStartMin);
		dest.writeInt(mEndHour);
		dest.writeInt(mEndMin);
	}
	
	public static final Parcelable.Creator<WatchSleepInfo> CREATOR = new Parcelable.Creator<WatchSleepInfo>(){
		
		@Override
		public WatchSleepInfo createFromParcel(Parcel source) {
			return new WatchSleepInfo(source);
		}

		@Override
		public WatchSleepInfo[] newArray(int size) {
			return new WatchSleepInfo[size];
		}
	};
}
