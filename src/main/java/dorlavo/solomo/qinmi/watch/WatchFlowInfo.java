/*
 * Mutable holder for one watch's four data-usage figures and the date they belong to;
 * WatchFlowActivity builds it from a bridge reply, and DatabaseBridge saves and reads it.
 */
package dorlavo.solomo.qinmi.watch;

public final class WatchFlowInfo{
	private int mDayUsed;
	private int mMonthUsed;
	private int mRemain;
	private int mTotal;
	private String mDate;
	public WatchFlowInfo(int dayused,int monthused,int remain,int total,String date){
		this.mDayUsed = dayused;
		this.mMonthUsed = monthused;
		this.mRemain = remain;
		this.mTotal = total;
		this.mDate = date;
	}
	/**
	 * Overwrites every field at once, so one instance can be reused for a newer reply.
	 */
	public void setFlowInfo(int dayused,int monthused,int remain,int total,String date){
		this.mDayUsed = dayused;
		this.mMonthUsed = monthused;
		this.mRemain = remain;
		this.mTotal = total;
		this.mDate = date;
	}
	public int getDayUsed(){
		return mDayUsed;
	}
	public int getMonthUsed(){
		return mMonthUsed;
	}
	public int getRemain(){
		return mRemain;
	}
	public int getTotal(){
		return mTotal;
	}
	public String getDate(){
		return mDate;
	}
}
