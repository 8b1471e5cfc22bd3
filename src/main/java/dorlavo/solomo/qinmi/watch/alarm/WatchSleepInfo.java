/*
 * Holds one sleep window as start and end hour and minute. It can be built from ints, from numeric
 * strings or from "HH:mm" strings, and is formatted back as zero-padded "HH:mm". It travels
 * through Parcels as four ints whose write and read order must match.
 */
package dorlavo.solomo.qinmi.watch.alarm;

import android.os.Parcel;
import android.os.Parcelable;

public final class WatchSleepInfo implements Parcelable
{
	public int mStartHour;
	public int mStartMin;
	public int mEndHour;
	public int mEndMin;
	
	public WatchSleepInfo(int mStartHour, int mStartMin, int mEndHour,
			int mEndMin) 
	{
		this.mStartHour = mStartHour;
		this.mStartMin = mStartMin;
		this.mEndHour = mEndHour;
		this.mEndMin = mEndMin;
	}
	
	public WatchSleepInfo(String mStartHour, String mStartMin, String mEndHour,
			String mEndMin) 
	{
		// Each string must be a plain integer, or Integer.valueOf throws NumberFormatException.
		this.mStartHour = Integer.valueOf(mStartHour);
		this.mStartMin = Integer.valueOf(mStartMin);
		this.mEndHour = Integer.valueOf(mEndHour);
		this.mEndMin = Integer.valueOf(mEndMin);
	}
	
	public WatchSleepInfo(String startTime, String endTime)
	{
		// Splits on the colon, so "22:30" gives 22 and 30; a time with no colon throws
		// ArrayIndexOutOfBoundsException.
		this.mStartHour = Integer.valueOf(startTime.split(":")[0]);
		this.mStartMin = Integer.valueOf(startTime.split(":")[1]);
		this.mEndHour = Integer.valueOf(endTime.split(":")[0]);
		this.mEndMin = Integer.valueOf(endTime.split(":")[1]);
	}
	
	public String getStartTime()
	{
		StringBuilder builder = new StringBuilder();
		// Values up to 9 get a leading zero, so hour 7 and minute 5 give "07:05".
		builder.append(mStartHour>9?"":"0").append(mStartHour).append(":")
				.append(mStartMin>9?"":"0").append(mStartMin);
		
		return builder.toString();
	}
	
	public String getEndTime()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(mEndHour>9?"":"0").append(mEndHour).append(":")
				.append(mEndMin>9?"":"0").append(mEndMin);
		
		
		return builder.toString();
	}
	
	/**
	 * Reads the four ints in the order writeToParcel writes them; changing one order without the
	 * other would swap fields.
	 */
	public WatchSleepInfo(Parcel source) 
	{
		this.mStartHour = source.readInt();
		this.mStartMin = source.readInt();
		this.mEndHour = source.readInt();
		this.mEndMin = source.readInt();
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(mStartHour);
		dest.writeInt(mStartMin);
		dest.writeInt(mEndHour);
		dest.writeInt(mEndMin);
	}
	
	/**
	 * Used by Parcel to rebuild instances written by writeToParcel, including arrays of them.
	 */
	public static final Parcelable.Creator<WatchSleepInfo> CREATOR = new Creator<WatchSleepInfo>() 
	{
		@Override
		public WatchSleepInfo createFromParcel(Parcel source) 
		{
			WatchSleepInfo info = new WatchSleepInfo(source);
			return info;
		}
		
		@Override
		public WatchSleepInfo[] newArray(int size) 
		{
			return new WatchSleepInfo[size];
		}
	};


}
