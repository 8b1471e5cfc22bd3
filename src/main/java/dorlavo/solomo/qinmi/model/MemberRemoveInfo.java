/*
 * Carries the uid of a member to delete, tagged type_delete_member, so it can travel as a
 * Delayedable.
 */
package dorlavo.solomo.qinmi.model;

public final class MemberRemoveInfo implements Delayedable {
	
	private long uid;
	
	public MemberRemoveInfo(long uid){
		this.uid = uid;
	}
	
	@Override
	public int type() {
		return Delayedable.type_delete_member;
	}

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

}
