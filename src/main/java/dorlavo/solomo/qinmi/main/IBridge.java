/*
 * Declares in one contract the calls screens make into the app's core: service and map switches,
 * group member lookups and updates, location requests and GPS control, account login, registration
 * and logout, chat send, receive and acknowledgement, watch binding and settings, points, and
 * group invitations. The interface fixes only names, parameters and return types; it sets no call
 * order and no shared state.
 */
package dorlavo.solomo.qinmi.main;

import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.UidNickname;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.service.LatlonHolder;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

import java.util.List;

public interface IBridge
{
	void changeService(boolean isDebug);

	void changeMap(boolean isSate);

	void requestMemberUpdateLocation(long uid);

	void requestMemberUpdateLocationForClick(long uid);

	void updateUserInfo(int type, String value);

	void pullGroupMembers();

	void updateSiteName(User entity);

	User getUserBy(long uid);

	String getSitename();

	void updateGroupMember();

	String getNickname();

	/**
	 * HostFragment has a public no-argument updateThumb of its own; it shares the name only and
	 * does not implement this interface.
	 */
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

	boolean isBridgeNonnull();

	LatlonHolder getCurrLatlon();

	void switchStealthMode(boolean b);

	void helpAlarm();

	int performDelete(long id);

	/**
	 * 开启GPS
	 */
	void openGPS();

	/**
	 * 关闭GPS
	 */
	void closeGPS();

	/**
	 * 检测开启GPS
	 */
	void checkGpsState();

	void quitGroup();

	void exitServiceByLoginedAtOtherDevice();

	String getHostCity();

	void readContacts();

	//--------------------------------------账户
	int GetAccountType();

	/**
	 * Account methods below take an int type next to a string account. Type is a plain int, so
	 * nothing here limits which values callers pass.
	 */
	boolean isAccountLogined();
	
	boolean isAccountAvailable();
	
	void performModifyAccount(int type, String account); 
	
	void performRegister(int type, String account,String password, String nickname);
	
	void performLogin(int type, String accountOrEmail, String password) ;
	
	void performLogout();
	
	//----------------------------聊天---------------------------
	int performHandleMsg(Imsg imsg);
	
	int getGroupCode();
	
	void performSendChatMessage(ChatMessage chatMsg);
	
	void performSendChatAck(long target, String[] transIds);
	
	void performRecvChatMessage(long uid, long max, int count,
			int groupCode) ;
	
	//----------------------------手表---------------------------
	void performGetWatchHealthRecord(long uid,String startdate,String enddate);
	
	void performGetWatchParam(long uid,int type);
	
	void performWatchUnBind(long uid);
	
	void performWatchBind(String imei);
	
	void performWatchDebug(long uid,int type);
	
	void performSetWatchBase(long uid,int type,String value);
	
	void performSetWatchShareList(long uid,String[] uids);
	
	void performSetWatchTempAlarm(long uid,int low,int high);
	
	void performSetWatchWarmTips(long uid,int type ,String text,String number);
	
	void performSetWatchMoveAlarm(long uid,WatchSleepInfo sleep,WatchSleepInfo launch,int gap);
	
	void performSetWatchTimerTips(long uid,List<WatchRemindModel> items);
	
	void performDelWatchTimerTip(long uid, int type);
	
	void performWatchRestart(long uid);
	
	void performGetWatchParamExtra(long uid,int type,String startdate,String enddate);

	void performGetWatchDialUrl(String product_id);
	
	void performGetUserIntegral();
	
	void performUpdateLocationTimes(int minutes) ;
	
	void performAddUserIntegral(int type) ;
	
	//----------------------------组队---------------------------
	public boolean performInvite(int type, String content);
	
	/**
	 * Unlike most calls here, this and performInvite return a boolean rather than void.
	 */
	public boolean checkAccountInGroup(int type, String content);

	void reportSafety(long[] uids,String sitename); 
}
