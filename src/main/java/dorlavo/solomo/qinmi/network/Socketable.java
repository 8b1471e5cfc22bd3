/*
 * Connection contract for the messaging socket: open and close per account, send through verify or
 * post, and react to network and foreground changes. Creator.newWorkspace returns a
 * WorkspaceNetwork bound to the callback.
 */
package dorlavo.solomo.qinmi.network;

import dorlavo.solomo.qinmi.account.IAccount;

public interface Socketable {
	void open(IAccount account);
	void verify(MsgBody msgBody);
	void post(MsgBody msgBody);
	void close();
	void onNetworkConnected();
	void onNetworkDisconnected();
	void onRunOnBackgroud(IAccount account);
	void onRunOnForgroud(IAccount account);
	void rebootAccount();
	void checkConnecteState();
	boolean isAccountLogined();
	boolean isAccountLogining();
	void performLogout(final String sessionid);
	void pullGroupMembers(IAccount account);
	
	public static class Creator {
		public static Socketable newWorkspace(final SocketCallback callback){
			return new WorkspaceNetwork(callback);
		}
	}
}
