package dorlavo.solomo.qinmi.service;

import android.location.Location;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.OnlineState;
import dorlavo.solomo.qinmi.account.Telphone;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.watch.WatchHealthStepModel;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

/**
 * What CommunicationService reports to a screen. The is*Callback flags tell the service which
 * events a callback takes.
 */
interface IBridgeCallback {
	void onRegistered(boolean successful, long uid);
	void onAccountChecked(boolean exist);
	void onContactLoaded(in List<Telphone> contacts);
	void onInviteRsp(long groupid, int status, in String[] faileds, String msg);
	void onLocationChanged(in Location loc);
	void onAddMember(in User member);
	void onSingleMemberChanged(in User user);
	void onMultiMembersLocationChanged(in List<User> users);
	void onMultiMembersStateChanged(in List<OnlineState> states);
	void onGroupChanged(in User gadmin, in List<User> users);
	void onMemberDeleted(long id);
	void unavailable();
	boolean isRefreshable(long uid);
	long getCheckedUid();
	void updateThumb(long uid);
	void updateSitename(long uid, String sitename);
	void onLogined(int status);
	boolean isHomeCallback();
	boolean isAccountCallback();
	boolean isInviteCallback();
	void onGroupMembersLoaded(in User gadmin, in List<User> users);
	void onMsgNeedHandle(in Imsg first);
	void onAccountLoading();
	void onGroupMembersLoading();
	void closeActivityProcess();
	void onServiceCrashed();
	boolean isMsgsCallback();
	void onMsgReceivedNow(in Imsg msg);
	void rsp(int cmd, int status);
	void requestOpenGps();
	void requestOpenWifi();
	void popupCommonMsgDialog(String msg);
	void whenLoginedAtOtherDevice();
	boolean isHardwareCallback();
	void showDownloadOfflinemap(String city, boolean isdownload);
	void updateTempLocation(long uid);
	boolean isMapCallback();
	void onChatMessagetAck(int status, long o, long s, String msgid);
	void onRecvChatMessagesLoad(int status, boolean append, long id, in List<ChatMessage> messages);
	void onShowChatMsgDialog(in List<ChatMessage> msgs);
	void onRecvChatMessageMapsLoad(int code, boolean at, in Map maps);
	void onWatchUnBind(int status, long uid);
	void onWatchBind(int status, long nodeuid, int usertype, long useruid, String phone, int type);
	void onWatchBaseLoad(int params, String imsi, int interval, int areagap, String dialnum, String ota);
	void onWatchParamSet(int reqcode, int status);
	void onWatchCardLoad(int status, String code, String digit, String mfr);
	void onWatchTimerTipsLoad(int status, in List<WatchRemindModel> models);
	void onDelWatchTimerTip(int status);
	void onWatchShareListLoad(int status, in List<String> pnums);
	void onWatchNetFlowLoad(int status, int today, int month, int leave, int total);
	void onWatchMoveAlarmLoad(int status, int range, in WatchSleepInfo startTime, in WatchSleepInfo endTime);
	void onWatchTempAlarmLoad(int status, int lowertemp, int highertemp);
	void onWatchHealthRecord(int status, in List<WatchHealthStepModel> steps);
	void popupWatchAlarmCloseDialog(in Imsg msg, boolean isfirst);
	void onGetUserIntegrals(in UserIntegralInfo info);
	void onWatchHealthRecordUpdate(int hour, int step);
	void onWatchDebugPush(int status);
}
