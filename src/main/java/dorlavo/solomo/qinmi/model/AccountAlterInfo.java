/*
 * Holds one pending account change, tagged type_acc_alter. The type-code constructor stores the
 * new value in the single field that matches the code. The boolean constructor records a STEALTH
 * (invisibility) change instead.
 */
package dorlavo.solomo.qinmi.model;

import dorlavo.solomo.qinmi.network.MsgBody;

public final class AccountAlterInfo implements Delayedable {

	private int modifytype;
	// MsgBody.PHONE,MsgBody.NICKNAME,MsgBody.MAIL,MsgBody.PASSWORD
	private String phone;
	private String mail;
	private String nickname;
	private String pass;
	private boolean invisiable;

	public AccountAlterInfo(boolean invisiable) {
		this.invisiable = invisiable;
		this.modifytype = MsgBody.STEALTH;
	}
	
	/**
	 * Only the field that matches type gets modify. Any other code is kept in modifytype, but
	 * every value field stays null.
	 */
	public AccountAlterInfo(int type,String modify){
		this.modifytype = type;
		if (type == MsgBody.PHONE) {
			this.phone = modify;
		} else if (type == MsgBody.MAIL) {
			this.mail = modify;
		} else if (type == MsgBody.NICKNAME) {
			this.nickname = modify;
		} else if (type == MsgBody.PASSWORD) {
			this.pass = modify;
		}
	}

	@Override
	public int type() {
		return Delayedable.type_acc_alter;
	}

	public int getModifyType() {
		return modifytype;
	}

	public String getPhone() {
		return phone;
	}

	public String getMail() {
		return mail;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public boolean isInvisiable() {
		return invisiable;
	}

	public void setInvisiable(boolean invisiable) {
		this.invisiable = invisiable;
	}

}
