/*
 * Parcelable value object for a shared location: latitude and longitude plus city, district, POI
 * name and snippet, with converters to three AMap coordinate types. writeToParcel and
 * readFromParcel must keep the same order (two doubles, then four strings). CREATOR rebuilds
 * instances through the Parcel constructor.
 */
package dorlavo.solomo.qinmi.share;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.location.core.GeoPoint;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * 为用于分享的定位地址实现可序列化的类
 */
public final class ShareSite implements Parcelable {

	private double lat;
	private double lng;
	/**
	 * The strings start empty, so toString never shows "null" unless a setter or a parcel supplies
	 * null.
	 */
	private String city = "";
	private String district = "";
	private String poiname = "";
	private String poisnippet = "";

	/**
	 * City, district, POI name and snippet stay empty until a setter is called.
	 */
	public ShareSite(double lat, double lng) {
		super();
		this.lat = lat;
		this.lng = lng;
	}

	public ShareSite(Parcel source) {
		readFromParcel(source);
	}

	public void setSite(String city, String dis, String poiname, String sni) {
		this.city = city;
		this.district = dis;
		this.poiname = poiname;
		this.poisnippet = sni;
	}

	/**
	 * Leaves city and district unchanged.
	 */
	public void set(String poiname, String sni) {
		this.poiname = poiname;
		this.poisnippet = sni;
	}

	public void setLatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public void setPoiName(String poiname) {
		this.poiname = poiname;
	}

	public String getPoiName() {
		return poiname;
	}

	public void setPoiSnippet(String sni) {
		this.poisnippet = sni;
	}

	public String getPoiSnippet() {
		return this.poisnippet;
	}

	public double lat() {
		return lat;
	}

	public double lng() {
		return lng;
	}

	public String getCity() {
		return city;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match readFromParcel exactly. A mismatch would read strings at
		// the wrong offsets.
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeString(city);
		dest.writeString(district);
		dest.writeString(poiname);
		dest.writeString(poisnippet);
	}

	public void readFromParcel(Parcel source) {
		lat = source.readDouble();
		lng = source.readDouble();
		city = source.readString();
		district = source.readString();
		poiname = source.readString();
		poisnippet = source.readString();
	}

	public static final Parcelable.Creator<ShareSite> CREATOR = new Parcelable.Creator<ShareSite>() {
		@Override
		public ShareSite createFromParcel(Parcel source) {
			return new ShareSite(source);
		}

		@Override
		public ShareSite[] newArray(int size) {
			return new ShareSite[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Name and snippet on two lines, e.g. "Park" and "North gate" give "Park\nNorth gate".
		return poiname + "\n" + poisnippet;

	}

	public LatLng toLatLng() {
		return new LatLng(lat, lng);
	}

	public LatLonPoint toLatLonPoint() {
		return new LatLonPoint(lat, lng);
	}

	public GeoPoint toGeoPoint() {
		// GeoPoint takes integer microdegrees: lat 39.5 becomes 39500000. The int cast truncates
		// toward zero, dropping any fraction of a microdegree.
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

}
