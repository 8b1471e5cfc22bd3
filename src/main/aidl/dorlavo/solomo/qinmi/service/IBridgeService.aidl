package dorlavo.solomo.qinmi.service;

import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.UidNickname;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

/**
 * What CommunicationService.onBind returns: the IBridge operations that need the service, the
 * callback registration, and the hardware and visibility calls of IBridgeActivity.
 */
interface IBridgeService {
	void registerCallback(IBridgeCallback cb);
	void unregisterCallback(IBridgeCallback cb);
	void setRunOnForground(boolean forground);
	void setHwInfoBefore(String hwphone, String nickname, boolean visible);
	void beginBindTimedout(String hwphone);
	void performAlterHwNickname(long uid, String nickname);
	void performAlterHwVisible(long uid, boolean visible);
	void unbindHardware(long uid);

	void changeService(boolean isDebug);
	void changeMap(boolean isSate);
	void requestMemberUpdateLocation(long uid);
	void requestMemberUpdateLocationForClick(long uid);
	void updateUserInfo(int type, String value);
	void pullGroupMembers();
	void updateSiteName(in User entity);
	User getUserBy(long uid);
	String getSitename();
	void updateGroupMember();
	String getNickname();
	void updateThumb();
	List<User> getMembers();
	List<UidNickname> getMembersNoWatch();
	long getHostUid();
	List<User> getBelongsHw();
	void setBbsMsgCount(int count);
	void setBbsPushAlarm();
	int getBbsMsgCount();
	String getTelphone();
	boolean isStealth();
	boolean isHomeActivityOpened();
	int getMembersCount();
	void updateUserName(long uid, String nickname);
	void updateUserThumb(long uid, long version);
	void clearMsgCount();
	int getMsgCount();
	void checkIsRegistered(int type, String username);
	User getHostUser();
	void switchStealthMode(boolean b);
	void helpAlarm();
	int performDelete(long id);
	void openGPS();
	void closeGPS();
	void checkGpsState();
	void quitGroup();
	void exitServiceByLoginedAtOtherDevice();
	String getHostCity();
	void readContacts();
	int GetAccountType();
	boolean isAccountLogined();
	boolean isAccountAvailable();
	void performModifyAccount(int type, String account);
	void performRegister(int type, String account, String password, String nickname);
	void performLogin(int type, String accountOrEmail, String password);
	void performLogout();
	int performHandleMsg(in Imsg imsg);
	int getGroupCode();
	void performSendChatMessage(in ChatMessage chatMsg);
	void performSendChatAck(long target, in String[] transIds);
	void performRecvChatMessage(long uid, long max, int count, int groupCode);
	void performGetWatchHealthRecord(long uid, String startdate, String enddate);
	void performGetWatchParam(long uid, int type);
	void performWatchUnBind(long uid);
	void performWatchBind(String imei);
	void performWatchDebug(long uid, int type);
	void performSetWatchBase(long uid, int type, String value);
	void performSetWatchShareList(long uid, in String[] uids);
	void performSetWatchTempAlarm(long uid, int low, int high);
	void performSetWatchWarmTips(long uid, int type, String text, String number);
	void performSetWatchMoveAlarm(long uid, in WatchSleepInfo sleep, in WatchSleepInfo launch, int gap);
	void performSetWatchTimerTips(long uid, in List<WatchRemindModel> items);
	void performDelWatchTimerTip(long uid, int type);
	void performWatchRestart(long uid);
	void performGetWatchParamExtra(long uid, int type, String startdate, String enddate);
	void performGetWatchDialUrl(String product_id);
	void performGetUserIntegral();
	void performUpdateLocationTimes(int minutes);
	void performAddUserIntegral(int type);
	boolean performInvite(int type, String content);
	boolean checkAccountInGroup(int type, String content);
	void reportSafety(in long[] uids, String sitename);
}
