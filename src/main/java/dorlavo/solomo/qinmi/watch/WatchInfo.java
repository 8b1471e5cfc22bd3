/*
 * Holds one watch's identity (device uid, IMEI, nickname, type), set in the constructor, and its
 * status values (battery level, dial, rate, version), set later through setWatchInfo or single
 * setters.
 */
package dorlavo.solomo.qinmi.watch;

public final class WatchInfo
{
	private long mDUid;
	
	private String mImei = "";
	private String mNickName,mWatchType;
	private String mDial, mVersion;
	private int mElect, mRate;
	
	public WatchInfo(long dUid, String imei, String nickName, String watchtype)
	{
		mDUid = dUid;
		mImei = imei;
		mNickName = nickName;
		mWatchType = watchtype;
	}
	
	/**
	 * The battery value is stored as given here, without the percentage scaling that setElect
	 * applies.
	 */
	public void setWatchInfo(int elect, String dial, int rate, String version)
	{
		mElect = elect;
		mDial = dial;
		mRate = rate;
		mVersion = version;
	}
	
	public void setElect(int elect)
	{
		// maps the raw value 3160..4150 to a 0..100 percentage
		mElect = (elect - 3160) * 100 / 990;
		
		if(mElect > 100)
			mElect = 100;
		
		if(mElect < 0)
			mElect = 0;
	}
	
	public String getImei()
	{
		return mImei;
	}
	
	public long getDeviceUid()
	{
		return mDUid;
	}
	
	public String getNickName()
	{
		return mNickName;
	}
	
	public String getWatchType()
	{
		return mWatchType;
	}
	
	public void setNickname(String name)
	{
		mNickName = name;
	}
	
	public void setDeviceUid(long did)
	{
		mDUid = did;
	}
	
	public void setDial(String dial)
	{
		mDial = dial;
	}
	
	public void setRate(int rate)
	{
		mRate = rate;
	}
	
	public String getDial()
	{
		return mDial;
	}
	
	public String getVersion()
	{
		return mVersion;
	}
	
	public int getElect()
	{
		return mElect;
	}
	
	public int getRate()
	{
		return mRate;
	}
}
