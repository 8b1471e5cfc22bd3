/*
 * Holds a uid with its last known coordinates and a counter of how many times it was counted since
 * its position was last updated.
 */
package dorlavo.solomo.qinmi.service;

import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.User;

public final class TimesUid {
	long uid;
	int times;
	private double lat;
	private double lng;

	TimesUid(User user) {
		uid = user.getUid();
		lat = user.getLat();
		lng = user.getLng();
	}

	TimesUid(Imsg message) {
		uid = message.uid();
		lat = message.lat();
		lng = message.lng();
	}

	void update(double lat, double lng) {
		times = 0;
		this.lat = lat;
		this.lng = lng;
	}

	void plus() {
		times = times + 1;
	}

	boolean isvalid() {
		// True for counts 0 through 3; the fourth plus() without an update makes it false.
		return times < 4;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

}
