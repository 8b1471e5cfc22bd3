/*
 * Common tag for deferred operations; type() returns one of the five codes below to identify the
 * concrete class.
 */
package dorlavo.solomo.qinmi.model;

public interface Delayedable {

	public static final int type_acc_reg = 1;
	public static final int type_acc_login = 2;
	public static final int type_acc_alter = 3;
	public static final int type_delete_member = 4;
	public static final int type_friend_invite = 5;
	int type();
}
