/*
 * Holds one user's reported position and device state. Uid, coordinates, place name, time and
 * online flag are package-visible fields set within this package. Battery and signal values have
 * setters and default to 0.
 */
package dorlavo.solomo.qinmi.account;

import com.amap.api.maps.model.LatLng;

public final class Notes {

	long uid;
	double lat;
	double lng;
	String poi;
	long time;
	boolean online;
	private int battery = 0;
	/**
	 * 信号网络类型
	 * */
	private int signalType = 0;
	/**
	 * 无线信号强度
	 * */
	private int signalIntensity = 0;

	public long uid() {
		return uid;
	}
	
	public boolean online() {
		return online;
	}

	public double lat() {
		return lat;
	}

	public double lng() {
		return lng;
	}

	public String poi() {
		return poi;
	}

	public LatLng toLatLng() {
		return new LatLng(lat, lng);
	}

	/**
	 * A time of 0 or less is replaced by the current clock, so callers never get a non-positive
	 * time.
	 */
	public long time() {
		return time > 0 ? time : System.currentTimeMillis();
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getSignalType() {
		return signalType;
	}

	public void setSignalType(int signalType) {
		this.signalType = signalType;
	}

	public int getSignalIntensity() {
		return signalIntensity;
	}

	public void setSignalIntensity(int signalIntensity) {
		this.signalIntensity = signalIntensity;
	}
}
