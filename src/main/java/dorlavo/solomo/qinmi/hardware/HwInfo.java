/*
 * Holds a hardware change request keyed by the hardware's phone number: a type built from flag
 * bits, plus the values that go with it.
 */
package dorlavo.solomo.qinmi.hardware;

public final class HwInfo {

	/**
	 * 硬件昵称
	 */
	static int NICKNAME = 1;

	/**
	 * 硬件可见
	 */
	static int VISIBLE = 2;

	/**
	 * 解绑硬件
	 */
	public static int UNBIND = 3;

	private final int type;

	private final String hwphone;

	private String[] typevalue;

	private String newvalue;

	private HwInfo(int type, String hwphone) {
		this.type = type;
		this.hwphone = hwphone;
	}

	public HwInfo(String hwphone) {
		// The flags combine with OR, so NICKNAME | VISIBLE gives 3.
		this(NICKNAME | VISIBLE, hwphone);
	}

	public HwInfo(int type, String hwphone, String newnickname) {
		this(type, hwphone);
		// Only this constructor sets newvalue, and it leaves typevalue null.
		this.newvalue = newnickname;
	}

	public HwInfo(String hwphone, boolean visible) {
		this(VISIBLE, hwphone);
		// Visibility is stored as the string "1" or "0".
		this.typevalue = new String[] { String.valueOf(visible ? 1 : 0) };
	}

	public HwInfo(String hwphone, String nickname) {
		this(NICKNAME, hwphone);
		this.typevalue = new String[] { nickname };
	}

	public HwInfo(String hwphone, String nickname, boolean visible) {
		this(NICKNAME | VISIBLE, hwphone);
		// Values follow the flag order: the nickname first, then the visibility as "1" or "0".
		this.typevalue = new String[] { nickname, String.valueOf(visible ? 1 : 0) };
	}

	public int getType() {
		return type;
	}

	public String[] getTypeValue() {
		return typevalue;
	}

	public String getHwphone() {
		return hwphone;
	}

	public String getOldValue() {
		return hwphone;
	}

	public String getNewValue() {
		return newvalue;
	}

}
