/*
 * Invite message store built on MsgHelper, using a per-uid file named invitemsg2 plus uid and
 * table invite.
 */
package dorlavo.solomo.qinmi.database;

import android.content.Context;

/**
 * 好友邀请消息记录数据库
 * 
 */
final class InviteMsgHelper extends MsgHelper {

	/**
	 * @param context
	 * @param uid 数据库文件名带uid
	 */
	InviteMsgHelper(Context context, long uid) {
		super(context, "invitemsg2" + uid + ".db", 1);
	}

	@Override
	String tablename() {
		return "invite";
	}
}
