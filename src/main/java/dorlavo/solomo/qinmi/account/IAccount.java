/*
 * Keeps the signed-in host user and the list of other group members in one place, loading and
 * storing them through DatabaseBridge and rebuilding the member list from server JSON. onCreate or
 * check is meant to run first: it reads the stored account and, when no positive uid came back,
 * resets the host to an unregistered placeholder and writes that back. Login, registration and
 * logout change the host and member list in memory. Of these, only onLogout also saves. Group
 * state is groupcode together with groupmembers, and the value 2081 marks a missing group that
 * hasGroup rejects.
 */
package dorlavo.solomo.qinmi.account;

import android.content.Context;
import android.database.Cursor;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.LatlonHolder;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IAccount {

	private final User host = new User(User.UserType.UserHost); 
	/**
	 * Filled from the database or server replies. onAddGroupMembers swaps in a new list object, so
	 * a reference taken earlier can end up pointing at the old, cleared list.
	 */
	private List<User> groupmembers = new ArrayList<User>(5);
	/**
	 * Stays -1 until initUser or saveAccount assigns the database row key.
	 */
	private int keyid = -1;
	/**
	 * 0 means no group, 200 is set when the server returned members, and 2081 is set when the
	 * group turned out empty.
	 */
	private int groupcode = 0;
	private int accounttype = MsgBody.ACCOUNT_PHONE;
	private long firstTimeStamp;
	private long usingTimeCount;
	private long currentOpenTimeStamp;

	private Logcat mLog = new Logcat(getClass().getSimpleName());

	private boolean isInternal = true;
	/**
	 * Cached integral info; getUserIntegralInfo discards it once its update date is no longer
	 * today.
	 */
	private UserIntegralInfo userIntegralInfo;

	public void onCreate(Context context) {
		DatabaseBridge.readAccountInfo(context, this);
		// A uid of zero or below means nothing valid was loaded, so a placeholder account is built
		// and stored.
		if (host.getUid() <= 0) {
			toInvalidUser(context);
			saveAccountNew(context);
		} else {
			mLog.d("onCreate mail = " + host.getMail());
		}
	}

	//初始化账户
	public void InitAccount(Context context){
		// Unlike onCreate, this reset and save happen whatever uid is currently loaded.
		toInvalidUser(context);
		saveAccountNew(context);
	}
	
	public void saveAccount(Context context) {
		mLog.d("saveAccount mail = " + host.getMail());
		// Only this save path updates keyid; saveAccountNew leaves it as it was.
		keyid = DatabaseBridge.saveAccount(context, this);
	}

	public void saveAccountNew(Context context) {
		mLog.d("saveAccountNew mail = " + host.getMail());
		DatabaseBridge.saveAccountNew(context, this);
	}
	
	public void deleteAccount(Context context) {
		DatabaseBridge.deleteAccount(context);
	}

	public void check(Context context) {
		// Lets callers lazily repeat onCreate whenever the host still has no positive uid.
		if (host.getUid() <= 0) {
			onCreate(context);
		}
	}

	//判断是否为账户为有效的注册用户
	public boolean isAvailableAccount() {   
		return host.isRegisteredUser();
	}

	public boolean isStealth(){
		return !host.isOnline();
	}
	
	private void toInvalidUser(Context context) {
		// A uid of -1 is what onCreate and check test for, so the next check reloads from the
		// database.
		host.setUid(-1);
		host.setPassword("");
		host.setTelphone("");
		host.setMail("");
		host.setThirdkey("");
		host.setCurrentTime();
		host.setNickname(context.getString(R.string.nickname_me));
		groupcode = 0;
		groupmembers.clear();
	}

	//读取本地账户信息
	public void initUser(Cursor cursor) {
		mLog.d("initUser");
		// Column layout: 0 row key, 1 group code, 8 account type, 9 and 10 latitude and longitude,
		// 11 online flag; host.copy reads its own columns. The cursor must already be on a row.
		keyid = cursor.getInt(0);
		groupcode = cursor.getInt(1);
		host.copy(cursor);
		accounttype = cursor.getInt(8);
		host.setLatLng(cursor.getDouble(9), cursor.getDouble(10));
		host.setOnline(cursor.getInt(11));
	}

	/**
	 * Sets fields in memory only; nothing is written to the database.
	 */
	public void initUser(int infoId, long uid, int groupcode) {
		this.keyid = infoId;
		host.setUid(uid);
		this.groupcode = groupcode;
		host.setCurrentTime();
	}

	public void initUserLocation(LatlonHolder history) {
		this.host.setLatLng(history.lat(), history.lng());
	}

	public int getKeyId() {
		return keyid;
	}

	public int getGroupCode() {
		return groupcode;
	}

	public List<User> loadLocalGroupMembers(Context context) {
		mLog.v("loadLocalGroupMembers");
		// Clears and refills the same list object, so the returned list is the live member list.
		groupmembers.clear();
		long uid = getUid();
		DatabaseBridge.readGroupMembers(context, uid, this.groupmembers);
		return groupmembers;
	}

	public void onLogout(Context context) {
		// Only a registered account is logged out. Uid, phone and mail are kept, while the
		// password, group code and members are cleared, and the result is saved.
		if(isAvailableAccount()) {
			toLogoutAccount(context);
			saveAccountNew(context);
			mLog.v("onLogout");
		}
	}

	private void toLogoutAccount(Context context) {
		host.setPassword("");
		host.setCurrentTime();
		groupcode = 0;
		groupmembers.clear();
	}

	/**
	 * Changes memory only; the caller must save afterwards to persist the new user.
	 */
	public void onUserRegistered(long uid, int accountType, String account, String pwd, String nickname) {		//注册用户
		host.setUserInfo(uid, accountType, account, pwd, nickname);
		setAccountType(accountType);
		groupmembers.clear();
		host.setCurrentTime();
	}

	public void onUserLogined(long uid, int accountType, String account, String username, long timeStamp, String password) {	//登录用户
		// Members are kept only when the same uid logs in again.
		if(this.host.getUid() != uid) {
			groupmembers.clear();
		}
		host.updateInfo(uid, accountType, account, username, password, timeStamp);
		setAccountType(accountType);
		host.setCurrentTime();
		mLog.v("onUserLogined username = " + username);
	}

	/**
	 * Keeps only hardware members that belong to the user. For example, with members [person A,
	 * owned device B, unowned device C], only B stays and is returned in the live list. If none
	 * stay, the group code becomes 2081 and null is returned.
	 */
	public List<User> onQuiteGroup(){   //退群
		mLog.e("onQuiteGroup");
		List<User> list = new ArrayList<User>(3);
		synchronized(groupmembers) {
			for(User user : groupmembers) {
				if(user.isHardware() && user.isBelongs()) {
					list.add(user);
				}
			}
			groupmembers.clear();
			if(list.size() > 0) {
				mLog.e("onQuiteGroup list size = " + list.size());
				groupmembers.addAll(list);
			} else {
				groupcode = 2081;
			}
		}
		return list.size() > 0 ? groupmembers : null;
	}

	public void clear() {		//清除组成员
		groupmembers.clear();
	}

	public void setLastLocation(double lat, double lng) {		//更新位置
		host.setLatLng(lat, lng);
	}

	//更新账号类型
	public void setAccountType(int accounttype) {
		this.accounttype = accounttype;
	}

	//得到账户类型
	public int getAccountType() {
		return accounttype;
	}

	//设置手机号码
	public void setPhone(String phone) {
		host.setTelphone(phone);
	}

	//设置邮箱地址
	public void setMail(String mail) {
		host.setMail(mail);
	}

	//设置用户的姓名
	public void setNickname(String nikename) {
		host.setNickname(nikename);
	}
	
	//设置隐身状态
	public void setStealth(boolean isStealth){  	
		// Stealth is stored as online 0, which isStealth reads back through isOnline.
		host.setOnline(isStealth ? 0 : 1 );
	}
	
	//设置用户密码
	public void setUserPass(String encryptedPwd){   
		host.setPassword(encryptedPwd);
	}

	public List<User> onAddGroupMembers(int code, JSONArray ja) {
		List<User> list; 
		// A null or empty array marks the group empty (2081) and returns the current list
		// unchanged.
		if(ja == null || ja.length() == 0) {
			groupcode = 2081;
			list = groupmembers;
		} else {
			list = new ArrayList<User>();
			mLog.e("onPutGroupMembers groupmembers size = "
					+ groupmembers.size());
			this.groupcode = 200;
			synchronized (groupmembers) {
				int len = ja.length();
				JSONObject jo;
				for (int i = 0; i < len; ++i) {
					jo = ja.optJSONObject(i);
					User user = new User(jo);
					// The host's own entry is not added to the list; only its nickname (key "c")
					// and avatar timestamp are taken from it.
					if (user.getUid() != host.getUid()) {
						if (!user.isHardware()) { // 用户位置
							// A latitude under 0.5 counts as "no position". The member's last
							// known position and time are therefore copied from the old list,
							// which is still in place at this point. For example, an incoming lat
							// of 0 with an old lat of 31.2 keeps 31.2.
							if (user.getLat() < 0.5) {
								mLog.e("onPutGroupMembers lat = " + user.getLat()
										+ " lng = " + user.getLng());
								mLog.e("onPutGroupMembers time = " + user.getTime());
								User temp = findOther(user.getUid());
								if (temp != null) {
									mLog.e("onPutGroupMembers temp lat = " + temp.getLat()
											+ " lng = " + temp.getLng());
									user.setLatLng(temp.getLat(), temp.getLng());
									user.setLastTime(temp.getTime());
								} else {
									mLog.e("onPutGroupMembers temp = null");
								}
							}

						} else {
							// A hardware entry with both coordinates under 0.5 is shown at the
							// host's position instead.
							if (user.getLat() < 0.5 && user.getLng() < 0.5) { // 硬件终端
								user.setLatLng(host.toLatlng());
							}
						}
						mLog.e("onPutGroupMembers nickname = " + user.getNickname()
								+ " lat = " + user.getLat());
						mLog.e("onPutGroupMembers time = " + user.getTime());
						list.add(user);
					} else {
						this.host.setNickname(jo.optString("c", ""));
						mLog.v("onPutGroupMembers host.nickname = " + this.host.getNickname());
						this.host.setAvatarTime(jo.optLong("avatar_timestamp"));
					}
				}
				// The old list is emptied before being replaced, so anyone still holding it sees
				// no members.
				groupmembers.clear();
				groupmembers = list;
			}
		}
		return list;
	}

	//把新成员加入群组
	public void addMember(User user) {
		groupmembers.add(user);
	}
    
	//更新群组成员的名字
	public void updateMemberName(long uid, String name) {
		// Renames every entry with that uid, not just the first one.
		for(User user : groupmembers) {
			if(user.getUid() == uid) {
				user.setNickname(name);
			}
		}
	}

	//更新群组成员的位置
	public void updateMember(User user) {
		for (User _backused : groupmembers) {
			// Only hardware entries take location updates here; person entries with the same uid
			// are left alone.
			if (_backused.isHardware() && _backused.getUid() == user.getUid()) {
				_backused.updateLatLngTime(user.getLat(), user.getLng(),
						user.getTime());
				_backused.setOnline(user.getOnline());
			}
		}
	}

	public boolean isGroupEmpty() {
		return groupmembers.size() == 0;
	}
	
	//账户为有效注册用户，且有正常的群组码
	public boolean hasGroup() {    
		// For example, code 200 on a registered account gives true, while 0 or 2081 gives false.
		return isAvailableAccount() && groupcode > 0 && groupcode != 2081;
	}

	//得到当前群组成员的人数
	public int getMembersCount() {   
		return groupmembers.size();
	}
    
	//得到当前群的成员列表
	public List<User> getGroupMembers() {  
		// Returns the live list, not a copy.
		return groupmembers;
	}

	//获得群组中非硬件成员的列表
	public List<UidNickname> getMembersNoWatch() {   
		// Builds a snapshot of uid and nickname pairs for the non-hardware members.
		List<UidNickname> list = new ArrayList<UidNickname>(groupmembers.size());
		synchronized (groupmembers) {
			for (User user : groupmembers) {
				if (!user.isHardware()) // 用户位置
					list.add(new UidNickname(user.getUid(), user.getNickname()));
			}
		}
		return list;
	}

	public LatlonHolder toLocation() {
		return host.getLocation();
	}

	public long getUid() {
		return host.getUid();
	}

	public String getTelphone() {
		return host.getPhone();
	}

	public String getMail() {
		return this.host.getMail();
	}

	public String getNickname() {
		return host.getNickname();
	}

	public String getSitename() {
		return host.getSitename();
	}

	public String getCity() {
		return host.getCity();
	}    
	
	public double getLat() {
		return host.getLat();
	}

	public double getLng() {
		return host.getLng();
	}

	public String getDistrict() {
		return host.getDistrict();
	}
    
	
	public String getPoi(){
		return host.getPoi();
	}

	public String getSiteType(){
		return host.getSitetype();
	}
	
	public String getPassword() {
		return host.getPassword();
	}

	public User getHost() {
		return host;
	}

	public void updateLocationInfo(String sitename, String poi, String sitetype, String city, String district){
		host.updateLocationInfo(sitename, poi, sitetype, city, district);
	}
	
	public void updateLatLngTime(double lat, double lng, long time) {
		host.updateLatLngTime(lat, lng, time);
	}

	public void updateLatLngSitename(double lat, double lng, String sitename, String sitetype) {
		host.updateLatLngSitename(lat, lng, sitename, sitetype);
	}
    
	public void remove(long uid){
		// Removes the first member with that uid; does nothing when none matches.
		User user = findOther(uid);
		if(user != null) {
			this.groupmembers.remove(user);
		}
	}
	
	public void remove(User user) {
		if(user != null) {
			this.groupmembers.remove(user);
		}
	}
	
	public User find(long uid) {
		// The host is checked first, so a uid matching the host never searches the member list.
		return uid == host.getUid() ? this.host : findOther(uid);
	}
	
	public User findOtherByAccount(int accountType, String account) {
		synchronized (groupmembers) {
			for (int i = 0, len = groupmembers.size(); i < len; ++i) {
				User user = groupmembers.get(i);
				// Phone accounts compare against the phone and mail accounts against the mail; any
				// other type finds nothing. The account argument must not be null.
				if (accountType == MsgBody.ACCOUNT_PHONE) {
					if (account.equals(user.getPhone())) {
						return user;
					}
				} else if (accountType == MsgBody.ACCOUNT_MAIL) {
					if (account.equals(user.getMail())) {
						return user;
					}
				}
			}
			return null;
		}
	}

	public User findOther(long uid) {
		synchronized (groupmembers) {
			for (int i = 0, len = groupmembers.size(); i < len; ++i) {
				User user = groupmembers.get(i);
				if (uid == user.getUid()) {
					return user;
				}
			}
			return null;
		}
	}

	public User findOther(String phone) {
		synchronized (groupmembers) {
			for (int i = 0, len = groupmembers.size(); i < len; ++i) {
				User user = groupmembers.get(i);
				// The phone argument must not be null, since equals is called on it.
				if (phone.equals(user.getTelphone())) {
					return user;
				}
			}
			return null;
		}
	}

	public boolean isInternal() {
		return isInternal;
	}

	public void setInternal(boolean internal) {
		isInternal = internal;
	}

	public UserIntegralInfo getUserIntegralInfo() {
		// Compares today's date string with the date of the cached update time; on a mismatch the
		// cache is dropped and null is returned until it is set again.
		if (userIntegralInfo != null
				&& !Helper.getCurDate().equals(
				Helper.getDate(userIntegralInfo.getUpdateTime()))) {
			userIntegralInfo = null;
		}
		return userIntegralInfo;
	}

	public void setUserIntegralInfo(UserIntegralInfo userIntegralInfo) {
		this.userIntegralInfo = userIntegralInfo;
	}

	public long getFirstTimeStamp() {
		return firstTimeStamp;
	}

	public void setFirstTimeStamp(long firstTimeStamp) {
		this.firstTimeStamp = firstTimeStamp;
	}
	
	
	public long getUsingTimeCount() {
		return usingTimeCount;
	}

	public void setUsingTimeCount(long usingTimeCount) {
		this.usingTimeCount = usingTimeCount;
	}

	public long getCurrentOpenTimeStamp() {
		return currentOpenTimeStamp;
	}

	public void setCurrentOpenTimeStamp(long currentOpenTimeStamp) {
		this.currentOpenTimeStamp = currentOpenTimeStamp;
	}


	/**
	 * 是否完成App有效使用任务
	 */
	public boolean isCompleteAppUsingTask() {
		// Calling getUserIntegralInfo first clears stale data, so the field read that follows is
		// either current or never reached.
		return getUserIntegralInfo()!= null && userIntegralInfo.getTaskValue(UserIntegralInfo.USER_TASK_TYPE.TASK_OPEN_FORGROUND)  > 0;
	}
}
