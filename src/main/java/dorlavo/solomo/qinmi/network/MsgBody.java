/*
 * MsgBody collects the parameters of one client request and turns them into a serialized protobuf
 * message. Each constructor fixes a Donsonim.Cmd and fills only the fields that command needs; all
 * other fields keep their defaults. encodeMsgBody then switches on that command, copies the
 * relevant fields into the matching Donsonim request builder and returns its bytes, or null when
 * the command has no branch. The SimpleNioNetwork passed to it supplies the device id used by
 * registration, login and heartbeat. setDialVersion and setExtraDate add optional values that must
 * be set before encoding to affect the result.
 */
package dorlavo.solomo.qinmi.network;

import com.google.protobuf.ByteString;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.watch.WatchInfo;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

import java.util.ArrayList;
import java.util.List;

public final class MsgBody {

	/**
	 * These flags select which user field a CMD_SetUserInfo request changes. They are powers of
	 * two, but both the set constructor and the encoder compare type with ==, so one request
	 * carries exactly one field.
	 */
	public static int NICKNAME = 1;// set
	public static int PASSWORD = 2;// set
	public static int STEALTH = 4;//set
	public static int PHONE = 8;// set
	public static int MAIL = 16;	//set
	/**
	 * Account type codes choose which of phone, mail or thirdkey supplies the account string.
	 * ACCOUNT_UID has the same value 3 as ACCOUNT_THIRD, so every account-type branch treats it as
	 * a third-party key.
	 */
	public static int ACCOUNT_PHONE = 1;
	public static int ACCOUNT_MAIL = 2;
	public static int ACCOUNT_THIRD = 3;
	public static int ACCOUNT_UID = 3;
	private WatchInfo watchInfo;
	/**
	 * Defaults to phone; constructors that never set it still send this value in the CMD_AddFriend
	 * branch.
	 */
	private int accounttype = ACCOUNT_PHONE;
	/**
	 * String fields start as "" so that an encoder branch reading a field its constructor did not
	 * set still passes a non-null string to the protobuf setter. For example,
	 * CMD_GetWatchParamExtra without setExtraDate sends empty start and end dates.
	 */
	private String uid = "";
	private String phone = "";
	private String mail = "";
	private String thirdkey = "";
	private String password = "";
	private String nickname = "";
	private String content = "";
	private String watchvalue = "";
	private String watchtext = "";
	private String watchnumber = "";
	private String dialversion = "";
	private String startdate = "";
	private String enddate = "";
	private int timecount = 0;
	private int movegap = 0;
	private int lowtemp = 0;
	private int hightemp = 0;
	/**
	 * Read only by the CMD_WatchDebug branch and stays null unless the WatchDebugType constructor
	 * set it.
	 */
	Donsonim.WatchDebugType value=null;
	public Logcat mLog = new Logcat(this.getClass().getSimpleName());

	/**
	 * Set by every constructor, directly or through this(cmd), and it alone decides which encoder
	 * branch runs.
	 */
	final Donsonim.Cmd cmd;
	private ChatMessage chatMessage;
	private int type;
	private List<WatchRemindModel> mRemindList;
	private String[] others;
	private long oldtime;
	private int msgnum;
	private int msgtype;
	private int approve;
	private WatchSleepInfo mSleepInfo;
	private WatchSleepInfo mLaunchSleepInfo;
	private String[] chatMsgNums;
	private double lat;
	private double lng;
	private int maxid;
	private int stealth;

    /**
     * The base constructor. Every field except cmd keeps its default, which suits commands that
     * need no payload, such as heartbeat.
     */
    public MsgBody(Donsonim.Cmd cmd) {
    	this.cmd = cmd;
    }
    
    public MsgBody(Donsonim.Cmd cmd,ChatMessage chatMessage) {
    	this.cmd = cmd;
    	this.chatMessage = chatMessage;
    }
    
    /**
     * Feeds CMD_RecvChatMessage, which sends oldtime as time, msgnum as reqCount and msgtype as
     * msgType.
     */
    public MsgBody(Donsonim.Cmd cmd, String uidString, long oldtime,int msgnum,int msgtype) {
    	this.cmd = cmd;
    	this.uid = uidString;
    	this.oldtime = oldtime;
    	this.msgnum = msgnum;
    	this.msgtype = msgtype;
    }
    
    public MsgBody(Donsonim.Cmd cmd, String uidString, Donsonim.WatchDebugType value) {
    	this.cmd = cmd;
    	this.uid = uidString;
    	this.value = value;
    }
    
    /**
     * Acknowledges notifications up to maxid. The command is fixed to CMD_NoteACK.
     */
    public MsgBody(String uidString, int maxid) {
    	this(Donsonim.Cmd.CMD_NoteACK);
    	this.uid = uidString;
    	this.maxid = maxid;
    }
    
	public MsgBody(Donsonim.Cmd cmd, String uidString) {
    	this(cmd);
    	this.uid = uidString;
    }
    
    /**
     * The encoder narrows lat and lng to float and stamps the current time in seconds when it
     * builds the request, not here.
     */
    public MsgBody(String uidString, double lat, double lng) {
    	this(Donsonim.Cmd.CMD_UpdateCurrentLocation);
    	this.uid = uidString;
    	this.lat = lat;
    	this.lng = lng;
    }
    
    /**
     * others must not be null, because the arrive-notification branch loops over it without
     * checking.
     */
    public MsgBody(String uidString, String[] others, double lat, double lng, String content) {
    	this(Donsonim.Cmd.CMD_SendArriveNotification);
    	this.uid = uidString;
    	this.others = others;
    	this.lat = lat;
    	this.lng = lng;
    	this.content = content;
    }
    
    public MsgBody(Donsonim.Cmd cmd, String uidString, int type) {
    	this(cmd);
    	this.uid = uidString;
    	this.type = type;
    }

	// Set动作的时候使用此构造函数
	public MsgBody(String uid, int type, String modify) {
		// A type outside the four handled here leaves every field at its default. Passing STEALTH
		// through this constructor therefore encodes stealth as "0". Example: type 8 (PHONE)
		// stores modify in phone, and the encoder sends it as fieldvalue.
		this(Donsonim.Cmd.CMD_SetUserInfo, uid);
		this.type = type;
		if (type == NICKNAME) {
			nickname = modify;
		} else if (type == PHONE) {
			phone = modify;
		} else if (type == MAIL) {
			mail = modify;
		} else if (type == PASSWORD) {
			password = modify;
		}
	}

	//设置隐身 stealth
	public MsgBody(String uid, boolean _stealth) {
		this(Donsonim.Cmd.CMD_SetUserInfo, uid);
		this.type = STEALTH;
		// Stored as 1 or 0 and sent as the string "1" or "0".
		this.stealth = _stealth ? 1 : 0;
	}

	public MsgBody(Donsonim.Cmd cmd,String uid, Imsg msg) {
		this(cmd, uid);
		// The boolean decision becomes 1 or 0, and the requester's uid becomes others[0], which
		// the CMD_HandleAddingFriend branch reads.
		approve = msg.approve() ? 1 : 0;
		others = new String[]{String.valueOf(msg.uid())};
	}
	
	public MsgBody(Donsonim.Cmd cmd,String uid, String[] others) {
		this(cmd, uid);
		this.others = others;
	}
	
	/**
	 * Used where the encoder sends accounttype alongside a list of other users, as CMD_AddFriend
	 * does.
	 */
	public MsgBody(Donsonim.Cmd cmd,String uidString,int accounttype,String[] others) {
		this(cmd,uidString);
		this.accounttype = accounttype;
		this.others = others;
	}

	public MsgBody(Donsonim.Cmd cmd, User user, int accounttype) {
		this(cmd);

		this.accounttype = accounttype;
		// Copies every credential field from the user, so the encoder can pick phone, mail or
		// thirdkey later by accounttype.
		this.uid = String.valueOf(user.getUid());

		this.phone = user.getTelphone();
		this.nickname = user.getNickname();
		this.password = user.getPassword();
		this.mail = user.getMail();
		this.thirdkey = user.getThirdKey();
		mLog.d("MsgBody user accounttype = "+accounttype);
	}

	public MsgBody(int accounttype,String account){
		this(Donsonim.Cmd.CMD_CheckRegister);
		mLog.d("MsgBody accounttype = "+accounttype+", account = "+account);
		this.accounttype = accounttype;
		// An account type other than 1, 2 or 3 stores the account nowhere and leaves all three
		// fields empty.
		if (accounttype == ACCOUNT_PHONE) {
			this.phone = account;
		} else if (accounttype == ACCOUNT_MAIL) {
			this.mail = account;
		} else if (accounttype == ACCOUNT_THIRD) {
			this.thirdkey = account;
		}
	}
	//登陆
	public MsgBody(int accounttype, String account, String _password) {
		this(Donsonim.Cmd.CMD_Login);
		this.accounttype = accounttype;
		this.password = _password;
		// Unlike registration and check, any type other than phone or mail stores the account in
		// thirdkey.
		if (accounttype == ACCOUNT_PHONE) {
			this.phone = account;
		} else if (accounttype == ACCOUNT_MAIL) {
			this.mail = account;
		} else {
			this.thirdkey = account;
		}
	}

	//注册
	public MsgBody(int accounttype, String account, String password, String nickname) {
		this(Donsonim.Cmd.CMD_UserRegister);
	
		this.nickname = nickname;
		this.password = password;
		this.accounttype = accounttype;
		if (accounttype == ACCOUNT_PHONE) {
			this.phone = account;
		} else if (accounttype == ACCOUNT_MAIL) {
			this.mail = account;
		} else if (accounttype == ACCOUNT_THIRD) {
			this.thirdkey = account;
		}
	}

	/**
	 * watchvalue is sent as the value of CMD_SetWatchBase.
	 */
	public MsgBody(Donsonim.Cmd cmd, String uidString, int type, String tips) {
		this(cmd);
		this.uid = uidString;
		this.type = type;
		this.watchvalue = tips;
	}
	/**
	 * The list must be non-empty, because CMD_SetWatchTimerTips reads element 0.
	 */
	public MsgBody(Donsonim.Cmd cmd, String uidString, int type, List<WatchRemindModel> list) {
		this(cmd);
		this.uid = uidString;
		this.type = type;
		this.mRemindList = list;
	}
	
	public MsgBody(Donsonim.Cmd cmd, String uidString, int lowtemp, int hightemp) {
		this(cmd);
		this.uid = uidString;
		this.lowtemp = lowtemp;
		this.hightemp = hightemp;
	}
	
	/**
	 * Supplies the two time windows and the stay gap for CMD_SetWatchMoveAlarm. Both infos must be
	 * non-null when encoding.
	 */
	public MsgBody(Donsonim.Cmd cmd,String uidString,WatchSleepInfo sleepInfo,WatchSleepInfo launchInfo,int gap) {
		this(cmd);
		this.uid = uidString;
		this.mSleepInfo = sleepInfo;
		this.mLaunchSleepInfo = launchInfo;
		this.movegap = gap;
	}
	
	public MsgBody(Donsonim.Cmd cmd,String uidString,int type,String watchtext,String watchnumber) {
		this(cmd);
		this.uid = uidString;
		this.type = type;
		this.watchtext = watchtext;
		this.watchnumber = watchnumber;
	}
	
	/**
	 * Each message number in chatMsgNums becomes one msgnum entry of CMD_SendChatMessageAck. The
	 * array must not be null.
	 */
	public MsgBody(Donsonim.Cmd cmd,String uidString,String[] chatMsgNums,int msgtype) {
		this(cmd,uidString);
		this.chatMsgNums = chatMsgNums;
		this.msgtype = msgtype;
	}
	
	/**
	 * Read only by the CMD_GetWatchDialUrl branch. Without this call, the version is sent as "".
	 */
	public void setDialVersion(String version) {
		this.dialversion = version;
	}
	/**
	 * Read only by CMD_GetWatchParamExtra, so call this before encodeMsgBody.
	 */
	public void setExtraDate(String start,String end)
	{
		this.startdate = start;
		this.enddate = end;
	}

	/**
	 * Builds the request bytes for cmd from the current fields. It returns null for commands that
	 * reach default. _n is used only by the branches that need the device id.
	 */
	byte[] encodeMsgBody(SimpleNioNetwork _n) {
		byte[] ret = null;
		mLog.d("encodeMsgBody cmd = "+cmd.toString());
		switch (cmd) {
			case CMD_UserRegister:
				// A fixed device type sent with every registration, whatever the account type.
				int devicetype = 4;
				mLog.d("CMD_UserRegister accounttype = "+accounttype+", mail = "+mail+", phone = "+phone);
				// an unknown account type falls through to the following cases
				if (accounttype == ACCOUNT_PHONE) {
					// The three branches differ only in which field supplies the account string.
					ret = Donsonim.ReqUserRegister.newBuilder().setAccount(phone).setNickname(nickname).setPassword(password).setDevicetoken(_n.getDeviceId()).setDevicetype(devicetype).setAloharId("1").setAccounttype(accounttype).setVersion(1).build().toByteArray();
					break;
				} else if (accounttype == ACCOUNT_MAIL) {
					ret = Donsonim.ReqUserRegister.newBuilder().setAccount(mail).setNickname(nickname).setPassword(password).setDevicetoken(_n.getDeviceId()).setDevicetype(devicetype).setAloharId("1").setAccounttype(accounttype).setVersion(1).build().toByteArray();
					break;
				} else if (accounttype == ACCOUNT_THIRD) {
					ret = Donsonim.ReqUserRegister.newBuilder().setAccount(thirdkey).setNickname(nickname).setPassword(password).setDevicetoken(_n.getDeviceId()).setDevicetype(devicetype).setAloharId("1").setAccounttype(accounttype).setVersion(1).build().toByteArray();
					break;
				}
			case CMD_CheckRegister:
				mLog.d("CMD_CheckRegister accounttype = "+accounttype+", mail = "+mail+", phone = "+phone);
				if (accounttype == ACCOUNT_PHONE) {
					ret = Donsonim.ReqCheckRegister.newBuilder().setAccount(phone).setAccounttype(accounttype).setVersion(1).build().toByteArray();
					break;
				} else if (accounttype == ACCOUNT_MAIL) {
					ret = Donsonim.ReqCheckRegister.newBuilder().setAccount(mail).setAccounttype(accounttype).setVersion(1).build().toByteArray();
					break;
				} else if (accounttype == ACCOUNT_THIRD) {
					ret = Donsonim.ReqCheckRegister.newBuilder().setAccount(thirdkey).setAccounttype(accounttype).setVersion(1).build().toByteArray();
					break;
				}
			case CMD_GetGroupMember:
				// Records the request through Helper.saveGroupMembers before encoding it. The
				// member type is always 1.
				Helper.saveGroupMembers(Helper.getCurTime() + "//request GroupMembers from MsgBody, uid =" +uid);
				ret = Donsonim.ReqGetGroupMember.newBuilder().setUid(uid).setType(1).setVersion(1).build().toByteArray();
				break;
			case CMD_Login:
				int devicetype2 = 4;
				mLog.e("encodeMsgBody CMD_Login accounttype= "+accounttype);

				// an unknown account type falls through to CMD_Logout
				if (accounttype == ACCOUNT_PHONE) {
					ret = Donsonim.ReqLogin.newBuilder().setAccounttype(accounttype).setAccount(phone).setPassword(password).setDevicetype(devicetype2).setDevicetoken(_n.getDeviceId()).setVersion(1).build().toByteArray();
					break;
				} else if (accounttype == ACCOUNT_MAIL) {
					mLog.d("encodeMsgBody CMD_Login mail= "+mail);
					ret = Donsonim.ReqLogin.newBuilder().setAccounttype(accounttype).setAccount(mail).setPassword(password).setDevicetype(devicetype2).setDevicetoken(_n.getDeviceId()).setVersion(1).build().toByteArray();
					break;
				} else if (accounttype == ACCOUNT_THIRD) {
					ret = Donsonim.ReqLogin.newBuilder().setAccounttype(accounttype).setAccount(thirdkey).setPassword(password).setDevicetype(devicetype2).setDevicetoken(_n.getDeviceId()).setVersion(1).build().toByteArray();
					break;
				}
			case CMD_Logout:
				ret = Donsonim.ReqLogout.newBuilder().setUid(uid).setVersion(1).build().toByteArray();
				break;
			case CMD_HeartBeat:
				// A heartbeat carries only the device id as its token, with no uid.
				ret = Donsonim.ReqHeartBeat.newBuilder().setToken(_n.getDeviceId()).build().toByteArray();
				break;
			case CMD_AddFriend:
				Donsonim.ReqAddFriend.Builder build = Donsonim.ReqAddFriend.newBuilder().setUid(uid);
				// A null or empty others array sends the request with no other users.
				if(others != null && others.length > 0){
					for(String other:others){
						build.addOthers(other);
					}
				}
				ret = build.setAccounttype(this.accounttype).setVersion(1).build().toByteArray();
				break;
			case CMD_HandleAddingFriend:
				// others[0] is required here, as set by the Imsg constructor. approve is sent as
				// the decision.
				ret = Donsonim.ReqHandleAddingFriend.newBuilder().setUid(uid).setOther(this.others[0]).setDecision(this.approve).setVersion(1).build().toByteArray();
				break;
			case CMD_DelFriend:
				Donsonim.ReqDelFriend.Builder builderDelFriend = Donsonim.ReqDelFriend.newBuilder().setUid(uid);
				// others must be non-null here; this branch has no null check.
				for (String other : others) {
					builderDelFriend.addOthers(other);
				}
				ret = builderDelFriend.setVersion(1).build().toByteArray();
				break;
			case CMD_QuitGroup:
				ret = Donsonim.ReqQuitGroup.newBuilder().setUid(uid).setVersion(1).build().toByteArray();
				break;
			case CMD_ReqNowLocationForClick:
				// This branch encodes the same ReqNowLocation message as CMD_ReqNowLocation. Only
				// the command differs.
				ret = Donsonim.ReqNowLocation.newBuilder().setUid(uid).setOtheruser(this.others[0]).setVersion(1).build().toByteArray();
				break;
			case CMD_SendArriveNotification:
				Donsonim.ReqSendArriveNotificate.Builder builderSendArriveNotification = Donsonim.ReqSendArriveNotificate.newBuilder();
				builderSendArriveNotification.setLat(lat).setLng(lng).setContent(content).setUid(uid);
				for (String other : others) {
					builderSendArriveNotification.addOtherusers(other);
				}
				ret = builderSendArriveNotification.setVersion(1).build().toByteArray();
				break;
			case CMD_UpdateCurrentLocation:
				// lat and lng lose precision in the float cast. The timestamp is seconds:
				// 1,234,567,890,123 ms / 1000 gives 1,234,567,890, which fits in an int.
				ret = Donsonim.ReqUpdateLocation.newBuilder().setLat((float) lat).setLng((float) lng).setUid(uid).setTimestamp((int) (System.currentTimeMillis()/1000)).setVersion(1).build().toByteArray();
				break;
			case CMD_SetUserInfo:
				mLog.v("encodeMsgBody CMD_SetUserInfo type = " + type);
				// The same type value is sent to the server and used to choose which stored field
				// becomes fieldvalue.
				Donsonim.ReqSetUserInfo.Builder builder = Donsonim.ReqSetUserInfo.newBuilder().setUid(uid).setType(type);
				if (type == NICKNAME) {
					builder.setFieldvalue(nickname);
				}else if(type == STEALTH){
					builder.setFieldvalue(String.valueOf(stealth));
				} else if(type == PASSWORD) {
					builder.setFieldvalue(password);
				} else if(type == MAIL) {
					builder.setFieldvalue(mail);
				} else if(type == PHONE) {
					builder.setFieldvalue(phone);
				} else {
					// Any other type, including a combination such as 3 (NICKNAME plus PASSWORD),
					// throws before any bytes are returned.
					throw new IllegalArgumentException("illegal request type: " + type);
				}
				ret = builder.setVersion(1).build().toByteArray();
				break;
			case CMD_GetUserInfo:
				ret = Donsonim.ReqGetUserInfo.newBuilder().setUid(uid).setType(type).setVersion(1).build().toByteArray();
				break;
			case CMD_TouchAlarm:
				ret = Donsonim.ReqTouchAlarm.newBuilder().setUid(uid).setVersion(1).build().toByteArray();
				break;
			case CMD_ReqNotification:
				ret = Donsonim.ReqNotification.newBuilder().setUid(uid).setVersion(1).build().toByteArray();
				break;
			case CMD_ReqNowLocation:
				ret = Donsonim.ReqNowLocation.newBuilder().setUid(uid).setOtheruser(this.others[0]).setVersion(1).build().toByteArray();
				break;
			case CMD_NoteACK:
				mLog.v("encodeMsgBody CMD_NoteACK uid = " + uid + " maxid = " + maxid);
				ret = Donsonim.ReqNotificationACK.newBuilder().setUid(uid).setMaxid(maxid).setVersion(1).build().toByteArray();
				break;
			case CMD_IsBack:
				mLog.v("CMD_IsBack uid = " + uid + " type:" + type);
				ret = Donsonim.ReqIsBack.newBuilder().setUid(uid).setType(type).setVersion(1).build().toByteArray();
				break;
			case CMD_WatchBind:
				// Here uid holds the watch IMEI.
				ret = Donsonim.ReqWatchBind.newBuilder().setImei(uid).build().toByteArray();
				break;
			case CMD_WatchUnBind:
				// The factory-test flag is read from Helper.isTestMode when encoding, not when
				// constructing.
				ret = Donsonim.ReqWatchUnBind.newBuilder().setDuid(uid).setIsFactoryTest(Helper.isTestMode()? Donsonim.IsFactoryTest.FACTORY_TEST_TRUE : Donsonim.IsFactoryTest.FACTORY_TEST_FALSE).build().toByteArray();
				break;
			case CMD_SetWatchMoveAlarm:
				// Sleep and launch windows come from the two WatchSleepInfo objects; movegap is
				// sent as stayTime.
				ret = Donsonim.ReqSetWatchMoveAlarm.newBuilder().setDuid(uid)
				.setSleepTimeStart(mSleepInfo.getStartTime()).setSleepTimeEnd(mSleepInfo.getEndTime())
				.setLaunchTimeStart(mLaunchSleepInfo.getStartTime()).setLaunchTimeEnd(mLaunchSleepInfo.getEndTime())
				.setStayTime(movegap).build().toByteArray();
				break;
			case CMD_SetWatchTimerTips:
					Donsonim.ReqSetWatchTimerTips.Builder twbuilder = Donsonim.ReqSetWatchTimerTips.newBuilder().setDuid(uid)
						.setType(type).setText("").setNumber(mRemindList.get(0).getNumString());
						mLog.d("time remind list size:" + mRemindList.size() + " type:" + type +" num:"+mRemindList.get(0).getNumString());
						Donsonim.ReqSetWatchTimerTips.WeekSet weekSet;
						Donsonim.ReqSetWatchTimerTips.TimeSet.Builder timeSet;
						List<Donsonim.ReqSetWatchTimerTips.TimeSet> tiList=new ArrayList<Donsonim.ReqSetWatchTimerTips.TimeSet>();

						// Each reminder becomes one TimeSet. isDaySet takes 0 for Sunday and 1 to
						// 6 for Monday to Saturday.
						for(WatchRemindModel m:mRemindList){
							weekSet = Donsonim.ReqSetWatchTimerTips.WeekSet.newBuilder()
							.setIsMondaySet(m.isDaySet(1)).setIsTuesdaySet(m.isDaySet(2))
							.setIsWednesdaySet(m.isDaySet(3)).setIsThursdaySet(m.isDaySet(4))
							.setIsFridaySet(m.isDaySet(5)).setIsSaturdaySet(m.isDaySet(6))
							.setIsSundaySet(m.isDaySet(0)).build();
							
							timeSet = Donsonim.ReqSetWatchTimerTips.TimeSet.newBuilder().setHour(m.getFormatHour())
							.setMinute(m.getFormatMin()).setWeekset(weekSet);
							timeSet.build();
							tiList.add(timeSet.build());
						}

						twbuilder.addAllTimelist(tiList);
				ret = twbuilder.build().toByteArray();
				break;
			case CMD_SetWatchWarmTips:
				ret = Donsonim.ReqSetWatchWarmTips.newBuilder().setDuid(uid).setType(type).setText(watchtext).setNumber(watchnumber).build().toByteArray();
				break;
			case CMD_SetWatchTempAlarm:
				// Temperatures are sent as decimal strings, for example lowtemp -5 becomes "-5".
				ret = Donsonim.ReqSetWatchTempAlarm.newBuilder().setDuid(uid).setLow(String.valueOf(lowtemp)).setHigh(String.valueOf(hightemp)).build().toByteArray();
				break;
			case CMD_SendChatMessage: {
				// Every value comes from chatMessage; the uid field is not used. The local type
				// shadows the field and holds the message type's value.
				String strUid = String.valueOf(chatMessage.getHostUid());
				String strOtherUid = String.valueOf(chatMessage.getOtherUid());
				int type = chatMessage.getMessageType().value();
				mLog.e("CMD_SendChatMessage 发送消息为："+chatMessage.getMessage());
				// The text is sent as UTF-8 bytes, while msglen is taken from chatMessage rather
				// than from these bytes. isshare is always 1.
				ByteString msg = ByteString.copyFromUtf8(chatMessage.getMessage());
				int msglen = chatMessage.getMessageLen();
				String msgnum = chatMessage.getMessageNum();
				long timestamp = chatMessage.getTime();

				ret = Donsonim.ReqSendChatMessage.newBuilder().setUid(strUid)
						.setOtheruid(strOtherUid).setMsgtype(type)
						.setMsg(msg).setMsglen(msglen).setMsgnum(msgnum)
						.setIsshare(1).setTimestamp(timestamp).build().toByteArray();
				break;
			}
			case CMD_RecvChatMessage:
				ret = Donsonim.ReqRecvChatMessage.newBuilder().setUid(uid)
						.setTime(oldtime).setReqCount(msgnum)
						.setMsgType(msgtype).build().toByteArray();
				break;
			case CMD_SendChatMessageAck:
				// time here is in milliseconds, unlike the seconds used for location updates.
				Donsonim.ReqSendChatMessageAck.Builder chatAckBuilder = Donsonim.ReqSendChatMessageAck.newBuilder().setUid(uid).setTime(System.currentTimeMillis()).setMsgtype(msgtype);
				for (String num : chatMsgNums) {
					chatAckBuilder.addMsgnum(num);
				}
				ret = chatAckBuilder.build().toByteArray();
				break;
			case CMD_GetWatchParam:
				ret = Donsonim.ReqGetWatchParam.newBuilder().setDuid(uid).setType(type).build().toByteArray();
				break;
			case CMD_SetWatchBase:
				ret = Donsonim.ReqSetWatchBase.newBuilder().setDuid(uid).setType(type).setValue(watchvalue).build().toByteArray();
				break;
			case CMD_SetWatchShareList:
				Donsonim.ReqSetWatchShareList.Builder sharebuilder = Donsonim.ReqSetWatchShareList.newBuilder().setDuid(uid);
				// Each uid in others is added to the share list. A null or empty array sends the
				// request with no uids.
				if(others != null && others.length > 0){
					for(String uidString : others){
						mLog.e("CMD_SetWatchShareList uidString = " + uidString);
						sharebuilder.addUids(uidString);
					}
				}
				ret = sharebuilder.build().toByteArray();
				break;
			case CMD_GetWatchParamExtra:
				ret = Donsonim.ReqGetWatchParamExtra.newBuilder().setDuid(uid).setType(type).setStartdate(startdate).setEnddate(enddate).build().toByteArray();
				break;
			case CMD_DelWatchTimerTip:
				// type is sent as its decimal string, for example 2 becomes "2".
				ret = Donsonim.ReqDelWatchTimerTip.newBuilder().setDuid(uid).setType(String.valueOf(type)).build().toByteArray();
				break;
			case CMD_GetWatchDialUrl:
				ret = Donsonim.ReqGetWatchDialUrl.newBuilder().setVersion(dialversion).build().toByteArray();
				break;
			case CMD_GetUserIntegral:
				// Carries no uid, only version 0.
				ret = Donsonim.ReqGetUserIntegral.newBuilder().setVersion(0).build().toByteArray();
				break;
			case CMD_AddUserIntegral:
				mLog.d("CMD_AddUserIntegral type:" + type);
				// type must be the number of a USER_TASK_TYPE constant, because it is mapped to
				// that enum by number.
				ret = Donsonim.ReqAddUserIntegral.newBuilder().setTaskType(Donsonim.USER_TASK_TYPE.valueOf(type)).build().toByteArray();
				break;
			case CMD_ActiveDeviceUploadLocation:
				// The single device id in uid is sent as a one-element list.
				ret = Donsonim.ReqActiveDeviceUploadLocation.newBuilder().addDevIds(uid).build().toByteArray();
				break;
			case CMD_DeviceRestart:
				ret = Donsonim.ReqDeviceRestart.newBuilder().setDuid(uid).build().toByteArray();
				break;
			case CMD_WatchDebug:
				// value comes only from the WatchDebugType constructor.
				ret = Donsonim.ReqWatchDebug.newBuilder().setDuid(uid).setDebugType(value).build().toByteArray();
				break;
			// Commands without a branch leave ret null, so callers must handle a null result.
			default:
				break;
		}
		return ret;
	}
    
}
