/*
 * Receiver that the socket layer reports to. It supplies the context and the current account, and
 * has one method per server reply or state change, most taking a result code first. In
 * SimpleNioNetwork, getContext is read once at construction and getAccount supplies the uid for
 * every request header. onPerformLogout is called while a logout command is being written.
 */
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

public interface SocketCallback extends NetworkCallback {

	void onPushDebugMessage(int code);

	void pushmsg(Imsg msg);

	/**
	 * Read on every header encode, which calls getUid on the result, so it must return an account
	 * whenever a write happens.
	 */
	IAccount getAccount();

	boolean isRunOnForground();

	void dispatchRunnable(Runnable runnable);

	void onRegistered(boolean success, long uid);

	void onAccountChecked(boolean bSuccess);

	void onLogined(int errcode, long uid, int roleId, String phone, final String nickname, long avatarTime,
			boolean skipTest);

	void commonrsp(Donsonim.Cmd cmd, int code);

	void onChatMessagetAck(int code, long srcUid, long dstUid, String msgNum);

	void onWorkspaceReconnectByException(int reconnectCount);

	void onRecvChatMessagesLoad(int code, boolean isOnline, int allCount, int isNew, int msgType, JSONArray array);

	void onUserInfoLoaded(String nickname, boolean isMale, String phone, String email);

	void onInvitedResult(int rescode, String[] users, String tid);

	void onPutGroupMembers(int rescode, JSONArray membersdes);

	/**
	 * Runs on the writing thread inside performWrite, before the logout frame is sent; an
	 * exception thrown here stops that frame from being written.
	 */
	void onPerformLogout();

	void onStartRequestGroupMembers();

	void onWatchBaseLoad(int result, String nick, int elect, int rate, String dial, String version);

	void onWatchHealthLoad(int result, List<WatchHealthStepModel> records);

	void onWatchCardLoad(int result, String cardNum, String cardTime, String cardFlag);

	void onWatchNetFlowLoad(int result, int dayUsed, int monthUsed, int remain, int total);

	void onWatchMoveAlarmLoad(int result, int moveGap, WatchSleepInfo sleepTime, WatchSleepInfo launchTime);

	void onWatchTimerTipsLoad(int resultCode, List<WatchRemindModel> record);

	void onWatchTempAlarmLoad(int errorcode, int lower, int upper);

	void onWatchParamSet(Donsonim.Cmd cmd, int resultCode);

	void onWatchBind(int result, long dUid, int status, long userUid, String account, int accType);

	void onWatchUnBind(int result, long uid);

	void onWatchShareListLoad(int result, List<String> sharedlist);
	
	void onWatchHealthRecordUpdate(int result, int phonehealthmode);

	void onDelWatchTimerTip(int resultCode);
	
	void onGetUserIntegrals(int result, UserIntegralInfo integrals);

	void onAddUserIntegral(int result, int taskType);
}
