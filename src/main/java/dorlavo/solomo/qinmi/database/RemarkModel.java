package dorlavo.solomo.qinmi.database;

/**
 * A remarked place of the footprints: position, remark id and remark name.
 */
public class RemarkModel {
	private double lat;
	private double lng;
	private long remarkId;
	private String remarkName;

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public long getRemarkId() {
		return remarkId;
	}

	public void setRemarkId(long remarkId) {
		this.remarkId = remarkId;
	}

	public String getRemarkName() {
		return remarkName;
	}

	public void setRemarkName(String remarkName) {
		this.remarkName = remarkName;
	}
}
