package dorlavo.solomo.qinmi.service;

import android.database.Cursor;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * 经纬度及地点名称。keyid 为本地缓存表的记录id，-1 表示尚无本地记录。
 */
public class LatlonHolder implements Cloneable {

	protected int keyid = -1;
	private double lat;
	private double lng;
	private String sitename = "";

	public LatlonHolder() {
	}

	public LatlonHolder(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public LatlonHolder(LatlonHolder src) {
		copy(src);
	}

	/**
	 * A row of "select * from locache": 0 _id, 1 lat, 2 lng, 3 sitename.
	 */
	public LatlonHolder(Cursor cursor) {
		keyid = cursor.getInt(0);
		lat = cursor.getDouble(1);
		lng = cursor.getDouble(2);
		sitename = cursor.getString(3);
	}

	public double lat() {
		return lat;
	}

	public double lng() {
		return lng;
	}

	public int getKeyid() {
		return keyid;
	}

	public void copy(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * Copies the coordinates and the site name; keyid stays.
	 */
	public void copy(LatlonHolder src) {
		lat = src.lat;
		lng = src.lng;
		sitename = src.sitename;
	}

	public String getSitename() {
		return sitename;
	}

	public void setSitename(String sitename) {
		this.sitename = sitename;
	}

	public LatLng toLatLng() {
		return new LatLng(lat, lng);
	}

	public LatLonPoint toLatLonPoint() {
		return new LatLonPoint(lat, lng);
	}

	@Override
	public LatlonHolder clone() {
		try {
			return (LatlonHolder) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
