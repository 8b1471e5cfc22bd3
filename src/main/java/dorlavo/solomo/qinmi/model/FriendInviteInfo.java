/*
 * Wraps an invitation message as a Delayedable of type type_friend_invite, so consumers can tell
 * it apart.
 */
package dorlavo.solomo.qinmi.model;

import dorlavo.solomo.qinmi.account.Imsg;

public final class FriendInviteInfo implements Delayedable {
	
	private Imsg msg;
	
	public FriendInviteInfo(Imsg e){
		msg = e;
	}
	@Override
	public int type() {
		return Delayedable.type_friend_invite;
	}
	
	public Imsg getMsg() {
		return msg;
	}
	
	public void setMsg(Imsg msg) {
		this.msg = msg;
	}

}
