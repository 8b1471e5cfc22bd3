/*
 * Holds one activity entry for the list: id, type, name, date range, banner and page addresses,
 * and an out-of-date flag. The constructor sets the basic fields, while setItem supplies the two
 * addresses later, so they stay null until it runs. The banner name starts as an empty string and
 * the flag as false.
 */
package dorlavo.solomo.qinmi.main;

public final class ActivityItem {
	private String mStrBannerAddr, mStrActivityAddr, mStrActivityName, mStrStartDate, mStrEndDate;
	private boolean mIsOutOfDate;
	private int mActivityId;
	private int mActivityType;
	private String mStrBannerName;
	
	public ActivityItem(int id, String name, String start_date, String end_date, int type) {
		super();
		this.mActivityId = id;
		this.mStrActivityName = name;
		this.mStrStartDate = start_date;
		this.mStrEndDate = end_date;
		this.mStrBannerName = "";
		this.mActivityType = type;
		mIsOutOfDate = false;
	}
	
	/**
	 * Both are relative paths: the adapter puts the forum base address in front of the banner
	 * address, and the detail screen puts the activity base address in front of the page address.
	 */
	public void setItem(String loc_addr, String act_addr) {
		mStrBannerAddr = loc_addr;
		mStrActivityAddr = act_addr;
	}
	public void setOutOfDate(boolean is_out_of_date) {
		this.mIsOutOfDate = is_out_of_date;
	}
	
	public boolean isOutOfDate() {
		return this.mIsOutOfDate;
	}
	
	public int getId() {
		return this.mActivityId;
	}
	
	public int getType() {
		return this.mActivityType;
	}
	
	public void setBannerName(String str) {
		this.mStrBannerName  = str;
	}
	
	public String getActivityName() {
		return mStrActivityName;
	}
	
	public String getActivityAddr() {
		return mStrActivityAddr;
	}
	
	public String getStartDate() {
		return mStrStartDate;
	}
	
	public String getEndDate() {
		return mStrEndDate;
	}
	
	public String getBannerAddr() {
		return mStrBannerAddr;
	}
	
	public String getBannerName() {
		return mStrBannerName;
	}
}
