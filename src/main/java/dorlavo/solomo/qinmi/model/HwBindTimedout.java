/*
 * Delayed item carrying only a phone number, reported with type code 8.
 */
package dorlavo.solomo.qinmi.model;

public final class HwBindTimedout implements Delayedable {
	
	private String hwphone;
	
	public HwBindTimedout(String hwphone) {
		this.hwphone = hwphone;
	}

	@Override
	public int type() {
		return 8;
	}

	public String getHwphone() {
		return hwphone;
	}

	public void setHwphone(String hwphone) {
		this.hwphone = hwphone;
	}

}
