package dorlavo.solomo.qinmi.network;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.account.IAccount;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.watch.WatchHealthStepModel;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

import java.util.List;

import org.json.JSONArray;

/**
 * Receives socket-layer events such as login, chat, group and watch results.
 */
public interface SocketCallback extends NetworkCallback {

	void onPushDebugMessage(int reconnect);

	void pushmsg(Imsg msg);

	/**
	 * Read when every request header is built, and its uid is sent as an int.
	 */
	IAccount getAccount();

	boolean isRunOnForground();

	void dispatchRunnable(Runnable runnable);

	void onRegistered(boolean success, long uid);

	void onAccountChecked(boolean bSuccess);

	void onLogined(int errcode, long uid, int rescode, String announcement, final String sid, long uid2,
			boolean skipTest);

	void commonrsp(Donsonim.Cmd cmd, int code);

	void onChatMessagetAck(int code, long seq, long uid, String version);

	void onWorkspaceReconnectByException(int errcode);

	void onRecvChatMessagesLoad(int code, boolean isFirstLoad, int pos, int extra, int count, JSONArray array);

	void onUserInfoLoaded(String name, boolean group, String head, String secret);

	void onInvitedResult(int rescode, String[] users, String tid);

	void onPutGroupMembers(int rescode, JSONArray membersdes);

	/**
	 * Called by performWrite just before a CMD_Logout packet is sent, even if that send then
	 * fails.
	 */
	void onPerformLogout();

	void onStartRequestGroupMembers();

	void onWatchBaseLoad(int result, String imei, int power, int battery, String capacity, String prodCode);

	void onWatchHealthLoad(int result, List<WatchHealthStepModel> records);

	void onWatchCardLoad(int result, String phone, String balance, String usetime);

	void onWatchNetFlowLoad(int result, int balance, int maxUsage, int beforeTotal, int orderDate);

	void onWatchMoveAlarmLoad(int result, int sharetype, WatchSleepInfo beforeSleepInfo, WatchSleepInfo nowSleepInfo);

	void onWatchTimerTipsLoad(int resultCode, List<WatchRemindModel> record);

	void onWatchTempAlarmLoad(int errorcode, int lower, int upper);

	void onWatchParamSet(Donsonim.Cmd cmd, int resultCode);

	void onWatchBind(int result, long sn, int status, long relation, String name, int dataRight);

	void onWatchUnBind(int result, long uid);

	void onWatchShareListLoad(int result, List<String> sharedlist);
	
	void onWatchHealthRecordUpdate(int result, int phonehealthmode);

	void onDelWatchTimerTip(int resultCode);
	
	void onGetUserIntegrals(int result, UserIntegralInfo integrals);

	void onAddUserIntegral(int result, int level);
}
