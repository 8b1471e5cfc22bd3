/*
 * A single stretch of a user's track, either movement or a stay, with place details and start and
 * end times. It can be built from start and end timestamps, from a TrackHolder stay, from a server
 * JSON object, or from a Parcel. The local constructors store times in seconds by dividing
 * milliseconds by 1000, while JSON times are stored as received. remarkId starts equal to begin in
 * the TrackHolder and JSON constructors.
 */
package dorlavo.solomo.qinmi.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.maps.model.LatLng;

import dorlavo.solomo.qinmi.service.TrackHolder;

import org.json.JSONObject;

public final class Track implements Parcelable {
	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator() {
		public Track createFromParcel(Parcel in) {
			return new Track(in);
		}

		public Track[] newArray(int size) {
			return new Track[size];
		}
	};
	private long remarkId;

	private double lat, lng;
	private String poi = "";
	private String poiType = "";
	private String city = "";
	private String district = "";
	private String sitename = "";
	/**
	 * Start and end times; the locally built constructors store them in seconds.
	 */
	private long begin, end;
	private long uid;
	private int type;
	private boolean remarked = false;

	/** 本地生成的运动轨迹点 */
	public Track(long uid, long start, long end) {
		this.uid = uid;
		// Integer division truncates; for example, 1500 ms becomes 1 second.
		this.begin = start / 1000;
		this.end = end / 1000;
	}

	/** 本地生成的停留轨迹点 */
	public Track(long uid, TrackHolder history) {
		lat = history.lat();
		lng = history.lng();
		sitename = history.getSitename();
		this.uid = uid;
		this.begin = history.getBegintime() / 1000;
		this.end = history.getEndtime() / 1000;
		poiType = history.getType();
		poi=history.getPoi();
		city=history.getCity();
		district=history.getDistrict();
		// remarkId starts equal to the begin time in seconds.
		remarkId=begin;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	public Track(Parcel src) {
		lat = src.readDouble();
		lng = src.readDouble();
		sitename = src.readString();
		uid = src.readLong();
		type = src.readInt();
		begin = src.readLong();
		end = src.readLong();
		poi = src.readString();
		district = src.readString();
		city = src.readString();
		poiType = src.readString();
		remarked = src.readInt() == 1;
		remarkId = src.readLong();
	}

	/**
	 * Missing keys fall back to "track" for poi, to empty strings for city and district, and to 0
	 * for the coordinates. sitename stays empty.
	 */
	public Track(JSONObject jsonObject, int trackType) {
		type = trackType;
		uid = jsonObject.optLong("uid");
		begin = jsonObject.optLong("startTime");
		end = jsonObject.optLong("endTime");
		poi = jsonObject.optString("name", "track");
		city = jsonObject.optString("city", "");
		// Server tracks carry no point-of-interest type.
		poiType = "";
		district = jsonObject.optString("distract", "");
		lat = jsonObject.optDouble("centroidLat", 0);
		lng = jsonObject.optDouble("centroidLng", 0);
		remarkId=begin;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(lat);
		dest.writeDouble(lng);
		dest.writeString(sitename); // 名字
		dest.writeLong(uid);
		dest.writeInt(type);
		dest.writeLong(begin);
		dest.writeLong(end);
		dest.writeString(poi);
		dest.writeString(district);
		dest.writeString(city);
		dest.writeString(poiType);
		dest.writeInt(remarked ? 1 : 0);
		dest.writeLong(remarkId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public double lat() {
		return lat;
	}

	public double lng() {
		return lng;
	}

	public String getSitename() {
		return sitename;
	}

	/**
	 * Null or empty input is ignored, so an existing site name is kept. setpoi behaves the same
	 * way, while setPoi accepts any value.
	 */
	public void setSitename(String location) {
		if (location != null && location.length() > 0) {
			this.sitename = location;
		}
	}
	
	public void setpoi(String poi) {
		if (poi != null && poi.length() > 0) {
			this.poi = poi;
		}
	}

	public LatLng toLatLng() {
		return new LatLng(lat, lng);
	}

	/**
	 * True only when end is strictly after begin, so a zero-length track is not cached.
	 */
	public boolean isCacheable() {
		return end > begin;
	}

	public long getUid() {
		return uid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getPoi() {
		return poi;
	}

	public void setPoi(String name) {
		poi = name;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	/**
	 * For a locally built track, 1000 ms to 61000 ms gives 1 and 61, so the duration is 60
	 * seconds.
	 */
	public long duration() {
		return end - begin;
	}

	public long time() {
		return end;
	}

	public long begin() {
		return begin;
	}

	public long end() {
		return end;
	}

	public String getPoiType() {
		return poiType;
	}

	public void setPoiType(String name) {
		poiType = name;
	}

	public boolean isRemarked() {
		return remarked;
	}
	public void setRemarked(boolean remarked) {
		this.remarked = remarked;
	}

	public long getRemarkId() {
		return remarkId;
	}

	public void setRemarkId(long remarkId) {
		this.remarkId = remarkId;
	}
}
