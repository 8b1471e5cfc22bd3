/*
 * Holds a rate, an elect value, a time string and a dial number, all set once in the constructor;
 * there are no setters, only one getter per field.
 */
package dorlavo.solomo.qinmi.watch;

public final class WatchExtraInfo {
	private int mWatchRate;
	private int mWatchElect;
	private String mWatchTime;
	private String mWatchDialNum;
	
	public WatchExtraInfo(int rate, int elect, String time, String msisdn) {
		mWatchRate= rate;
		mWatchElect= elect;
		mWatchTime= time;
		mWatchDialNum= msisdn;
	}
	
	public int GetRate() {
		return mWatchRate;
	}
	
	public int GetElect() {
		return mWatchElect;
	}
	
	public String GetTime() {
		return mWatchTime;
	}
	
	public String GetDial() {
		return mWatchDialNum;
	}
}
