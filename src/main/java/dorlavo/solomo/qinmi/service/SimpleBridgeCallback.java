/*
 * Supplies an IBridgeCallback binder object in which every callback does nothing, so a subclass
 * can override only the notifications it needs and inherit inert defaults for the rest. Each void
 * method has an empty body, each boolean query answers false and getCheckedUid answers 0. No state
 * is kept, so the methods can be called in any order. Because it extends IBridgeCallback.Stub, an
 * instance can be handed over as a binder to whatever side calls back through IBridgeCallback.
 */
package dorlavo.solomo.qinmi.service;

import android.location.Location;
import android.os.RemoteException;

import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.OnlineState;
import dorlavo.solomo.qinmi.account.Telphone;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.watch.WatchHealthStepModel;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

import java.util.List;
import java.util.Map;

public class SimpleBridgeCallback extends IBridgeCallback.Stub {

	/**
	 * Account, contact, location and group notifications from here down to onGroupChanged have
	 * empty bodies, so calling them on this base class changes nothing.
	 */
	@Override
	public void onRegistered(boolean successful, long uid)
			throws RemoteException {
	}

	@Override
	public void onAccountChecked(boolean exist) throws RemoteException {
	}

	@Override
	public void onContactLoaded(List<Telphone> contacts) throws RemoteException {
	}

	@Override
	public void onInviteRsp(long groupid, int status, String[] faileds,
			String msg) throws RemoteException {
	}

	@Override
	public void onLocationChanged(Location loc) throws RemoteException {
	}

	@Override
	public void onAddMember(User member) throws RemoteException {
	}

	@Override
	public void onSingleMemberChanged(User user) throws RemoteException {
	}

	@Override
	public void onMultiMembersLocationChanged(List<User> users)
			throws RemoteException {
	}

	@Override
	public void onMultiMembersStateChanged(List<OnlineState> states)
			throws RemoteException {
	}

	@Override
	public void onGroupChanged(User gadmin, List<User> users)
			throws RemoteException {
	}

	@Override
	public void onMemberDeleted(long id) throws RemoteException {
	}

	/**
	 * Ignored here; a subclass must override it to react.
	 */
	@Override
	public void unavailable() throws RemoteException {
	}

	/**
	 * Answers false for every uid without looking at the argument, so refresh decisions exist only
	 * in subclasses that override it.
	 */
	@Override
	public boolean isRefreshable(long uid) throws RemoteException {
		return false;
	}

	/**
	 * Returns 0 for every call; a caller cannot tell this default from a real uid of 0 unless a
	 * subclass overrides it.
	 */
	@Override
	public long getCheckedUid() throws RemoteException {
		return 0;
	}

	@Override
	public void updateThumb(long uid) throws RemoteException {
	}

	@Override
	public void updateSitename(long uid, String sitename) throws RemoteException {
	}

	@Override
	public void onLogined(int status) throws RemoteException {		
	}

	/**
	 * isHomeCallback, isAccountCallback, isInviteCallback, isMsgsCallback, isHardwareCallback and
	 * isMapCallback all answer false here; a subclass answers true only for the ones it overrides.
	 */
	@Override
	public boolean isHomeCallback() throws RemoteException {
		return false;
	}

	@Override
	public boolean isAccountCallback() throws RemoteException {
		return false;
	}

	@Override
	public boolean isInviteCallback() throws RemoteException {
		return false;
	}

	@Override
	public void onGroupMembersLoaded(User gadmin, List<User> users)
			throws RemoteException {
	}

	/**
	 * onMsgNeedHandle and onMsgReceivedNow drop the Imsg they receive; reading a message requires
	 * overriding them.
	 */
	@Override
	public void onMsgNeedHandle(Imsg first) throws RemoteException {
	}

	@Override
	public void onAccountLoading() throws RemoteException {
	}

	@Override
	public void onGroupMembersLoading() throws RemoteException {
	}

	/**
	 * closeActivityProcess and onServiceCrashed are no-ops by default, so nothing closes or reacts
	 * on a crash notice unless a subclass acts.
	 */
	@Override
	public void closeActivityProcess() throws RemoteException {
	}

	@Override
	public void onServiceCrashed() throws RemoteException {
	}

	@Override
	public boolean isMsgsCallback() throws RemoteException {
	    return false;
	}

	@Override
	public void onMsgReceivedNow(Imsg msg) throws RemoteException {
	}

	/**
	 * The command and status pair is discarded here.
	 */
	@Override
	public void rsp(int cmd, int status) throws RemoteException {
	}

	/**
	 * GPS, Wi-Fi and dialog requests below have empty bodies; any prompt to the user has to come
	 * from an override.
	 */
	@Override
	public void requestOpenGps() throws RemoteException {
	}

	@Override
	public void requestOpenWifi() throws RemoteException {
	}

	@Override
	public void popupCommonMsgDialog(String msg) throws RemoteException {
	}

	@Override
	public void whenLoginedAtOtherDevice() throws RemoteException {
	}

	@Override
	public boolean isHardwareCallback() throws RemoteException {
		return false;
	}

	@Override
	public void showDownloadOfflinemap(String city, boolean isdownload)
			throws RemoteException {
	}

	@Override
	public void updateTempLocation(long uid) throws RemoteException {
	}

	@Override
	public boolean isMapCallback() throws RemoteException {
		return false;
	}

	/**
	 * Chat acknowledgements and message loads, including the raw Map in onRecvChatMessageMapsLoad,
	 * are not inspected by this base class.
	 */
	@Override
	public void onChatMessagetAck(int status, long o, long s, String msgid)
			throws RemoteException {
	}

	@Override
	public void onRecvChatMessagesLoad(int status, boolean append, long id,
			List<ChatMessage> messages) throws RemoteException {
	}

	@Override
	public void onShowChatMsgDialog(List<ChatMessage> msgs)
			throws RemoteException {
	}

	@Override
	public void onRecvChatMessageMapsLoad(int code, boolean at, Map maps)
			throws RemoteException {
	}

	/**
	 * Watch callbacks from here to onWatchDebugPush carry a status or request code with their
	 * data, and none of it is read here; overriding is the only way to act on a bind, parameter,
	 * card, reminder, flow, alarm or health result.
	 */
	@Override
	public void onWatchUnBind(int status, long uid) throws RemoteException {
	}

	@Override
	public void onWatchBind(int status, long nodeuid, int usertype,
			long useruid, String phone, int type) throws RemoteException {
	}

	@Override
	public void onWatchBaseLoad(int params, String imsi, int interval, int areagap, String dialnum, String ota) throws RemoteException {
	}

	@Override
	public void onWatchParamSet(int reqcode, int status) throws RemoteException {
	}
	
	@Override
	public void onWatchCardLoad(int status,String code, String digit, String mfr) throws RemoteException {		
	}

	@Override
	public void onWatchTimerTipsLoad(int status, List<WatchRemindModel> models)
			throws RemoteException {
	}

	@Override
	public void onDelWatchTimerTip(int status) throws RemoteException {		
	}
	
	@Override
	public void onWatchShareListLoad(int status, List<String> pnums) throws RemoteException {
	}

	@Override
	public void onWatchNetFlowLoad(int status, int today, int month, int leave, int total)
			throws RemoteException {
	}

	@Override
	public void onWatchMoveAlarmLoad(int status, int range, WatchSleepInfo startTime, WatchSleepInfo endTime) throws RemoteException {
	}
	
	@Override
	public void onWatchTempAlarmLoad(int status, int lowertemp, int highertemp) throws RemoteException {		
	}

	@Override
	public void onWatchHealthRecord(int status, List<WatchHealthStepModel> steps) throws RemoteException {
	}

	@Override
	public void popupWatchAlarmCloseDialog(Imsg msg, boolean isfirst) throws RemoteException {
	}

	@Override
	public void onGetUserIntegrals(UserIntegralInfo info) throws RemoteException {
		
	}

	@Override
	public void onWatchHealthRecordUpdate(int hour, int step) throws RemoteException {
		
	}

	@Override
	public void onWatchDebugPush(int status) throws RemoteException {
	}
}
