/*
 * Holds a delayed item pairing a phone number with a nickname and a visibility flag, all set
 * together by the constructor and exposed through plain getters and setters; type() reports 6.
 */
package dorlavo.solomo.qinmi.model;

public final class HwBeforeInfo implements Delayedable {
	@Override
	public int type() {
		return 6;
	}

	public HwBeforeInfo(String telphone, String nickname, boolean isVisible) {
		this.hwphone = telphone;
		this.nickname = nickname;
		this.visiable = isVisible;
	}

	private String hwphone;
	private String nickname;

	private boolean visiable;

	public boolean isVisiable() {
		return visiable;
	}

	public void setVisiable(boolean visiable) {
		this.visiable = visiable;
	}

	public String getHwphone() {
		return hwphone;
	}

	public void setHwphone(String hwphone) {
		this.hwphone = hwphone;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

}
