/*
 * Represents one cached location track: a coordinate from LatlonHolder plus begin and end times, a
 * database key, a processing state and POI details. It can be built fresh, read from a cursor or
 * copied from another holder, and save writes it through DatabaseBridge.saveTrackCache and keeps
 * the key returned. isValidTrack, isPoiSearched and needToUpload classify it by length and state.
 */
package dorlavo.solomo.qinmi.service;

import android.content.Context;
import android.database.Cursor;

import dorlavo.solomo.qinmi.database.DatabaseBridge;

public final class TrackHolder extends LatlonHolder implements Cloneable {

	private long begintime;
	private long endtime;

	// 状态标识
	private TRACK_STATE state = TRACK_STATE.TRACK_START;

	private String poi;
	private String type;
	private String city;
	private String district;

	public TrackHolder() {
		// keyid stays -1 until save stores the returned key; begin and end start equal, so a new
		// track has zero length.
		keyid = -1;
		endtime = System.currentTimeMillis();
		begintime = endtime;
	}

	/**
	 * Columns must come in this order: key, begin, end, state ordinal, latitude, longitude, poi,
	 * type, city, district. The state is looked up by ordinal, so a number outside the enum throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public TrackHolder(Cursor cursor) {
		keyid = cursor.getInt(0);
		begintime = cursor.getLong(1);
		endtime = cursor.getLong(2);
		state = TRACK_STATE.values()[cursor.getInt(3)];
		double lat = cursor.getDouble(4);
		double lng = cursor.getDouble(5);
		poi = cursor.getString(6);
		type = cursor.getString(7);
		city = cursor.getString(8);
		district = cursor.getString(9);
		copy(lat, lng);
	}

	public TrackHolder(TrackHolder dst) {
		super(dst);
		wrap(dst);
	}

	@Override
	public void copy(LatlonHolder dst) {
		super.copy(dst);
		// Only a TrackHolder source also brings its keyid; times, state and POI fields stay as
		// they were, unlike wrap, which copies them all.
		if (dst instanceof TrackHolder) {
			TrackHolder trackHolder = (TrackHolder) dst;
			keyid = trackHolder.keyid;
		}
	}

	@Override
	public TrackHolder clone() {
		TrackHolder holder = (TrackHolder) super.clone();
		return holder;
	}

	public void updateKeyid(TrackHolder dst) {
		keyid = dst.keyid;
	}

	public void wrap(TrackHolder dst) {
		keyid = dst.keyid;
		endtime = dst.endtime;
		begintime = dst.begintime;
		state = dst.state;
		poi = dst.poi;
		type = dst.type;
		city = dst.city;
		district = dst.district;
		copy(dst.lat(), dst.lng());
	}

	public void resetBegintime(long begintime) {
		this.begintime = begintime;
	}

	public void resetEndtime(long endtime) {
		this.endtime = endtime;
	}

	public void resetTime(long begintime, long endtime) {
		this.endtime = endtime;
		this.begintime = begintime;
	}

	public void save(Context context, long myuid) {
		keyid = DatabaseBridge.saveTrackCache(context, myuid, this);
	}

	public long getEndtime() {
		return endtime;
	}

	public long getBegintime() {
		return begintime;
	}

	public String getPoi() {
		return poi;
	}

	public void setPoi(String poi) {
		this.poi = poi;
	}

	public String getType() {
		return type;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPoiInfo(String poi, String type, String city, String district) {
		this.poi = poi;
		this.type = type;
		this.city = city;
		this.district = district;
	}

	public TRACK_STATE getState() {
		return state;
	}

	public void setState(TRACK_STATE state) {
		this.state = state;
	}

	public boolean isValidTrack() {
		// Length must exceed 600000 ms, ten minutes; exactly ten minutes gives false, while begin
		// 0 and end 600001 gives true.
		return endtime - begintime > 600000L;
	}

	public boolean isPoiSearched() {
		return state == TRACK_STATE.TRACK_WITH_POI
				|| state == TRACK_STATE.TRACK_UPLOADED;
	}

	/**
	 * True only for TRACK_VALID, TRACK_WITHOUT_POI and TRACK_WITH_POI; TRACK_START and
	 * TRACK_UPLOADED give false.
	 */
	public boolean needToUpload() {
		return state == TRACK_STATE.TRACK_VALID
				|| state == TRACK_STATE.TRACK_WITH_POI
				|| state == TRACK_STATE.TRACK_WITHOUT_POI;
	}

	/**
	 * Stored and reloaded by ordinal, so reordering or inserting values changes what saved numbers
	 * mean.
	 */
	public enum TRACK_STATE{
		
		/**
		 * 初建
		 */
		TRACK_START,
		
		/**
		 * 超过10分钟
		 */
		TRACK_VALID,
		
		/**
		 * 未匹配POI
		 */		
		TRACK_WITHOUT_POI,
		
		/**
		 * 匹配POI
		 */
		TRACK_WITH_POI,
		
		/**
		 * TrackUploadImpl sets this after a reply with status 200.
		 */
		TRACK_UPLOADED
	}

}
