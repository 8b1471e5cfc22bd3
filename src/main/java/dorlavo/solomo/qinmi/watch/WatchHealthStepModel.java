/*
 * Holds one day's steps as 24 hourly counts, with their daily total, a date string and an update
 * timestamp, and moves them through a Parcel. The constructor that reads a Parcel takes fields in
 * the same order writeToParcel writes them: date, hourly array, total, time. setStepRecord and
 * setHourStepRecord both recompute the total from the array; setDayRecord sets it directly, so it
 * can then differ from the sum.
 */
package dorlavo.solomo.qinmi.watch;

import android.os.Parcel;
import android.os.Parcelable;

public class WatchHealthStepModel implements Parcelable{
	private String date = "";
	private int[] stepRecord = new int[24];
	private int dayRecord = 0;
	private long updateTime = 0;
	
	public WatchHealthStepModel() {
	}
	
	public WatchHealthStepModel(Parcel source) {
		date = source.readString();
		// readIntArray fills the existing 24-slot array, so the parcel must hold an array of that
		// same length or the read throws.
		source.readIntArray(stepRecord);
		dayRecord = source.readInt();
		updateTime = source.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(date);
		dest.writeIntArray(stepRecord);
		dest.writeInt(dayRecord);
		dest.writeLong(updateTime);
	}
	
	public static final Creator<WatchHealthStepModel> CREATOR = new Creator<WatchHealthStepModel>() {
		@Override
		public WatchHealthStepModel createFromParcel(Parcel source) {
			return new WatchHealthStepModel(source);
		}
		
		@Override
		public WatchHealthStepModel[] newArray(int size) {
			return new WatchHealthStepModel[size];
		}
	};

	public String getDate() {
		return date;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	/**
	 * Returns the internal array itself, so writes through it change this model without updating
	 * dayRecord.
	 */
	public int[] getStepRecord() {
		return stepRecord;
	}
	
	/**
	 * dayRecord is recomputed from zero as the array's sum, as setHourStepRecord also does.
	 */
	public void setStepRecord(int[] stepRecord) {
		this.stepRecord = stepRecord;
		dayRecord = 0;
		for(int i = 0; i < stepRecord.length; i++) {
			dayRecord += stepRecord[i];
		}
	}
	
	public void setHourStepRecord(int hour, int step) {
		// An hour at or past the array length is ignored, but the total is still recomputed.
		if(stepRecord.length > hour) {
			stepRecord[hour] = step;
		}
		dayRecord = 0;
		for(int i = 0; i < stepRecord.length; i++) {
			dayRecord += stepRecord[i];
		}
	}
	
	public int getDayRecord() {
		return dayRecord;
	}
	
	public void setDayRecord(int dayRecord) {
		this.dayRecord = dayRecord;
	}

	public long getUpdateTime() {
		return updateTime;
	}
	
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	
	@Override
	public String toString() {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("day steps:" + dayRecord + " hour data:");
		for(int i = 0; i < stepRecord.length; i++) {
			sBuilder.append(" " + stepRecord[i]);
		}
		return sBuilder.toString();
	}
}
