/*
 * Turns raw server frames into SocketCallback events. A protobuf header gives the Cmd, the body is
 * parsed as a protobuf response whose apiresponse string (or notice strings) holds JSON, and the
 * JSON fields are passed to the callback of the network that received the frame. performHandle is
 * the entry point. Register and check results, and login on the verifying connection, go through
 * parseLogin on the calling thread. Workspace login and logout go through parseMsgBody on the
 * calling thread, and every other Cmd is wrapped in a Runnable passed to dispatchRunnable. A
 * workspace login success posts a notification request, and the notification reply posts back the
 * highest message id it saw.
 */
package dorlavo.solomo.qinmi.network;

import android.annotation.SuppressLint;

import com.google.protobuf.InvalidProtocolBufferException;

import dorlavo.im.Donsonim.Cmd;
import dorlavo.im.Donsonim.RspHeader;
import dorlavo.im.Donsonim.RspLogin;
import dorlavo.im.Donsonim.RspNotification;
import dorlavo.im.Donsonim.RspUserRegister;
import dorlavo.im.Donsonim.Rsponse;
import dorlavo.solomo.qinmi.account.IAccount;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.model.UserIntegralInfo.USER_TASK_TYPE;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.watch.WatchHealthStepModel;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MsgAnalyser {

	/**
	 * The tag is the runtime simple class name, so every line this class logs carries the same
	 * prefix.
	 */
	public Logcat mLog = new Logcat(getClass().getSimpleName());
	
	/**
	 * Parses only the header up front; the body is decoded later by the matching handler. Protobuf
	 * and JSON errors from the synchronous paths are caught here and printed, so handling of that
	 * frame stops wherever the failure happened, possibly after some callbacks have already fired.
	 */
	void performHandle(final SimpleNioNetwork network, final byte [] header, final byte[] body) {
		try {
			final Cmd cmd = RspHeader.parseFrom(header).getCmd();
			mLog.d("performHandle cmd = " + cmd.toString());
			// new String(body) decodes with the platform default charset and only feeds the debug
			// log.
			mLog.d("performHandle body = " + (new String(body)));
			switch(cmd) {
			case CMD_CheckRegister: 
			case CMD_UserRegister:
				// Register and check replies are only acted on when they arrive on an
				// AccVerifyNetwork; on any other network they are dropped silently.
				if(network instanceof AccVerifyNetwork) {
					parseLogin((AccVerifyNetwork)network, cmd, body);
				}
				break;
			case CMD_Login:
				// The same Cmd is shared by both connections, so isWorkspace decides whether the
				// login reply also drives the workspace session or only ends verification.
				if(network.isWorkspace()) {
					parseMsgBody((WorkspaceNetwork)network, cmd, body);
				} else {
					parseLogin((AccVerifyNetwork)network, cmd, body);
				}
				break;
			case CMD_Logout:
				// Logout is handled synchronously rather than through asyncHandle, so
				// onAccountLogouted runs before performHandle returns.
				parseMsgBody((WorkspaceNetwork)network, cmd, body);
				break;
			default:
				asyncHandle(network, cmd, body);
				break;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles replies on the verifying connection, reading its mCallback directly. Every branch
	 * that parses fully calls onVerifyEnd exactly once, reporting whether the server code was
	 * treated as success.
	 */
	private void parseLogin(final AccVerifyNetwork verifyNetwork, final Cmd cmd, final byte[] body) throws JSONException, 
	InvalidProtocolBufferException {
		mLog.d("parseLogin");
		SocketCallback socketCallback = verifyNetwork.mCallback;
		switch(cmd) {
		case CMD_CheckRegister:{
				// onVerifyEnd is called with false before the body is parsed, so verification has
				// already ended even if parsing throws afterwards.
				verifyNetwork.onVerifyEnd(cmd, false);
				Rsponse response = Rsponse.parseFrom(body);
				JSONObject jobRsp = new JSONObject(response.getApiresponse());
				// Example: z = 2001 gives true, any other value gives false, and a missing z
				// defaults to 2071, which also gives false.
				socketCallback.onAccountChecked(jobRsp.optInt("z", 2071) == 2001);
			}
			break;

		case CMD_UserRegister:{
			RspUserRegister rspUserRegister = RspUserRegister.parseFrom(body);
			long uid = rspUserRegister.getUid();
			String rsponse = rspUserRegister.getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			// The code treats z == 200 as success. The registration callback fires before
			// onVerifyEnd in both branches, and a failure reports uid -1.
			if(jobRsp.optInt("z", 0) == 200) {
				socketCallback.onRegistered(true, uid);
				verifyNetwork.onVerifyEnd(cmd, true);
			} else {
				socketCallback.onRegistered(false, -1);
				verifyNetwork.onVerifyEnd(cmd, false);
			}
		}
			break;

		case CMD_Login:{
			RspLogin rspLogin = RspLogin.parseFrom(body);
			long uid = rspLogin.getUid();
			String rsponse = rspLogin.getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("z", 0);

			// errorno is passed through unchanged, so the callback sees the server's code even on
			// failure.
			if(errorno == 200){
				JSONObject value = jobRsp.optJSONObject("i");

				if(value != null){
					String phone = value.optString("a", "");
					// Unlike the opt calls around it, getInt throws JSONException when "c" is
					// absent or not numeric. That exception ends parseLogin before onLogined or
					// onVerifyEnd and is caught in performHandle.
					int roleid = value.getInt("c");
					String nickname = value.optString("d", "");
					long avatarTimestamp= value.optLong("avatar_timestamp");
					socketCallback.onLogined(errorno, uid,roleid, phone, nickname, avatarTimestamp, false);
				}else{
					// A 200 reply without an "i" object still reports code 200, with zeroed
					// fields, and onVerifyEnd(true) follows.
					socketCallback.onLogined(errorno, 0, 0, "","",0,false);				
				}
				verifyNetwork.onVerifyEnd(cmd, true);
			}else{
				socketCallback.onLogined(errorno, 0, 0, "","",0,false);
				verifyNetwork.onVerifyEnd(cmd, false);
			}
		}
			break;

		default:
			break;
		}
	}
	
	/**
	 * The body array and Cmd are captured by the Runnable. Checked exceptions must be caught
	 * inside run because they can no longer reach performHandle's handlers once the work is
	 * dispatched.
	 */
	private void asyncHandle(final SimpleNioNetwork network, final Cmd cmd, final byte[] body){
		network.mCallback.dispatchRunnable(new Runnable() {
			
			@Override
			public void run() {
				try {
					parseMsgBody((WorkspaceNetwork)network, cmd, body);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Workspace handler. rsponse ends up holding the last JSON text parsed in whichever branch
	 * ran.
	 */
	@SuppressLint("SimpleDateFormat")
	private void parseMsgBody(final WorkspaceNetwork network, final Cmd cmd, final byte[] body) throws JSONException,
	InvalidProtocolBufferException {
		mLog.d("parseMsgBody cmd = " + cmd.toString());
		String rsponse = "";
		SocketCallback socketCallback = network.mCallback;
		// The account is only consulted by the notification branch, for the uid handed to Imsg and
		// to the id report.
		IAccount account = socketCallback.getAccount();
		
		switch (cmd) {
		// All of these Cmds share one reply shape: only the "z" code is read and forwarded with
		// the Cmd through commonrsp, defaulting to 0 when absent.
		case CMD_QuitGroup:
		case CMD_DelFriend:
		case CMD_HandleAddingFriend:
		case CMD_ReqNowLocationForClick:
		case CMD_UpdateCurrentLocation:
		case CMD_SendArriveNotification:
		case CMD_SetUserInfo:
		case CMD_TouchAlarm:
		case CMD_ReqNowLocation:
		case CMD_DeviceRestart:{
			rsponse = (Rsponse.parseFrom(body)).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			final int errorNo = jobRsp.optInt("z", 0);
			socketCallback.commonrsp(cmd, errorNo);
		}
			break;

		case CMD_Login:{
			RspLogin rspLogin = RspLogin.parseFrom(body);
			long uid = rspLogin.getUid();
			rsponse = rspLogin.getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("z", 0);

			if(errorno == 200){
				// onLoginResponse(true) is sent as soon as z is 200, before "i" is checked. If "i"
				// is then missing, onLoginResponse(false) follows, so a listener sees true and
				// then false.
				network.onLoginResponse(true);
				JSONObject value = jobRsp.optJSONObject("i");

				if(value != null){
					String phone = value.optString("a", "");
					int roleid = value.getInt("c");
					String nickname = value.optString("d", "");
					long avatarTimestamp= value.optLong("avatar_timestamp");
					socketCallback.onLogined(errorno, uid, roleid, phone, nickname, avatarTimestamp, false);
					
					// Asks the server for pending notifications keyed by the uid string; the reply
					// comes back as CMD_ReqNotification and is handled below.
					network.post(new MsgBody(Cmd.CMD_ReqNotification, String.valueOf(uid)));
				}else{
					network.onLoginResponse(false);
					socketCallback.onLogined(errorno, 0, 0, "","",0,false);				
				}
			}else{
				network.onLoginResponse(false);
				socketCallback.onLogined(errorno, 0, 0, "","",0,false);
			}
		}
			break;

		case CMD_Logout:{
			rsponse = (Rsponse.parseFrom(body)).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorNo = jobRsp.optInt("z", 0);
			
			// The network is told the account logged out before the result code is forwarded, and
			// this happens whatever the code is.
			network.onAccountLogouted();
			// 注销同样返回结果
			socketCallback.commonrsp(cmd, errorNo);
		}
			break;

		// Acknowledgements for watch setting writes; only the code is forwarded, together with the
		// Cmd that identifies which setting it was.
		case CMD_SetWatchBase:
		case CMD_SetWatchShareList:
		case CMD_SetWatchWarmTips:
		case CMD_SetWatchTempAlarm:
		case CMD_SetWatchTimerTips:
		case CMD_SetWatchMoveAlarm:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorNo = jobRsp.optInt("z", 0);
			socketCallback.onWatchParamSet(cmd, errorNo);
		}
			break;
		// Extra watch data keyed by "type": 1 carries data-usage counters and 2 carries per-day
		// hourly step records. Other types produce no callback.
		case CMD_GetWatchParamExtra:{
			rsponse = (Rsponse.parseFrom(body)).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("z", 0);
			int type = jobRsp.optInt("type", 0);
			mLog.e("CMD_GetWatchParamExtra code = " + errorno + " type = " + type);
			if(errorno == 200) {
				switch (type) {
				case 1:
					JSONObject value = jobRsp.optJSONObject("i");
					if (value != null) {
						int dayUsed = value.optInt("dayused");
						int monthUsed = value.optInt("monthused");
						int mRemain = value.optInt("remain");
						int mTotal = value.optInt("total");
						mLog.e("WATCH_PARAM_EXTRA_NETFLOW_VALUE" + " day = " + dayUsed + " total = " + mTotal
								+ "month" + monthUsed + "remain" + mRemain);
						socketCallback.onWatchNetFlowLoad(errorno, dayUsed, monthUsed, mRemain, mTotal);
					} else {
						// A 200 reply without "i" is reported as all zeros, including a code of 0
						// rather than 200.
						socketCallback.onWatchNetFlowLoad(0, 0, 0, 0, 0);
					}
					break;
				case 2:
					value = jobRsp.optJSONObject("i");
					JSONArray valueArray = value.optJSONArray("record");
					List<WatchHealthStepModel> list = new ArrayList<WatchHealthStepModel>();

					if (valueArray != null) {
						for (int i = 0; i < valueArray.length(); i++) {
							WatchHealthStepModel m = new WatchHealthStepModel();
							JSONObject object = (JSONObject) valueArray.get(i);
							m.setDate(object.optString("date"));

							JSONArray data = object.optJSONArray("hourdata");
							// Exactly 24 hourly slots. Example: 30 entries fill slots 0 to 23 and
							// the rest are ignored, while 10 entries fill slots 0 to 9 and leave
							// the others at 0. When "hourdata" is absent, setStepRecord is not
							// called at all.
							int stepRecord[] = new int[24];
							if (data != null) {
								for (int j = 0; j < data.length() && j < stepRecord.length; j++) {
									stepRecord[j] = data.getInt(j);
								}
								m.setStepRecord(stepRecord);
							}
							// The update time is the local receive time, not a value from the
							// server.
							m.setUpdateTime(System.currentTimeMillis());
							list.add(m);
						}
					}
					mLog.d("parse health size:" + list.size());
					socketCallback.onWatchHealthLoad(errorno, list);
					break;

				default:
					break;
				}
			} else {
				// On a non-200 code, types 1 and 2 report code 0 with empty data instead of the
				// server's code.
				switch (type) {
				case 1:
					socketCallback.onWatchNetFlowLoad(0, 0, 0, 0, 0);
					break;
				case 2:
					socketCallback.onWatchHealthLoad(0,null);
					break;
				default:
					break;
				}
			}
		}
			break;
		// Watch settings read back by "type". The branches map 1 to base info, 2 to card, 3 to
		// share list, 4 to move alarm, 5 to timer tips and 6 to temperature alarm.
		case CMD_GetWatchParam:{
			rsponse = (Rsponse.parseFrom(body)).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("z", 0);
			int type = jobRsp.optInt("type", 0);
			// share list (3) and timer tips (5) read their array from the top-level object
			JSONObject value = jobRsp;
			// Example: for type 3 value stays the whole reply and the friend array is its "i". For
			// type 4 value becomes the "i" object, and it is null when "i" is absent.
			if(type != 3 && type != 5){
				value = jobRsp.optJSONObject("i");
			}
			// Both a usable value and a 200 code are required; otherwise the fallback switch below
			// reports empty results.
			if(value != null && errorno == 200){
				switch (type) {

				case 1:{
					int elect = value.optInt("elect");
					String name = value.optString("name");
					String dial = value.optString("dial");
					String version = value.optString("version");
					int rate = value.optInt("rate");
					socketCallback.onWatchBaseLoad(errorno, name, elect, rate, dial, version);
				}
					break;

				case 4:{
					int mPeriod = value.optInt("stay_time");						

					String mSleepingTimeStart = value.optString("sleep_time_start");
					String mSleepingTimeEnd = value.optString("sleep_time_end");
					String mLanuchTimeStart = value.optString("launch_time_start");
					String mLanuchTimeEnd = value.optString("launch_time_end");
					
					WatchSleepInfo sleepTime = new WatchSleepInfo(mSleepingTimeStart, mSleepingTimeEnd);
					WatchSleepInfo lanuchTime = new WatchSleepInfo(mLanuchTimeStart, mLanuchTimeEnd);
					socketCallback.onWatchMoveAlarmLoad(errorno, mPeriod, sleepTime, lanuchTime);
				}
					break;

				case 3:{

					JSONArray mJSONArrays = value.optJSONArray("i");

					// An empty or missing array is reported as a null list, not an empty one.
					if (mJSONArrays != null && mJSONArrays.length() != 0) {
						
						List<String> mFrindsIdList = new ArrayList<String>();

						for (int i = 0; i < mJSONArrays.length(); i++) {
							JSONObject mJSONFriendObject = mJSONArrays.optJSONObject(i);
							String mUserUid = mJSONFriendObject.optString("uid");
							mFrindsIdList.add(mUserUid);
						}
						socketCallback.onWatchShareListLoad(errorno,mFrindsIdList);
					} else {
						socketCallback.onWatchShareListLoad(errorno,null);
					}
				}
					break;

				case 5:{
					// Unlike the share list, timer tips always report a list, which is empty when
					// "i" holds no array.
					List<WatchRemindModel> mRemindList = new ArrayList<WatchRemindModel>();
					if (errorno == 200) {

						JSONArray arrays = value.optJSONArray("i");
						if (arrays != null) {

							for (int i = 0; i < arrays.length(); i++) {
								JSONObject tempObject = arrays.getJSONObject(i);
								int type2 = tempObject.optInt("type");
								WatchRemindModel mRemind = new WatchRemindModel();
								mRemind.setType(type2);
								mRemind.setWeek(tempObject.optString("weekly_bit_set_string"));
								mRemind.setHour(Integer.valueOf(tempObject.optString("hour")));
								mRemind.setMin(Integer.valueOf(tempObject.optString("minute")));
								mRemind.setNumString(tempObject.optString("number"));
								mRemindList.add(mRemind);
							}
						}
					}
					socketCallback.onWatchTimerTipsLoad(errorno,mRemindList);
				}
					break;

				case 6:{
					int high = value.optInt("high");
					int low= value.optInt("low");
					// The callback takes low before high, the reverse of the order the fields are
					// read.
					socketCallback.onWatchTempAlarmLoad(errorno,low,high);
				}
					break;

				case 2:{
					String date = value.optString("date");
					String flag = value.optString("flag");
					String number = value.optString("number");
					socketCallback.onWatchCardLoad(errorno, number, date, flag);
				}
					break;

				default:
					break;
				}
			}else{
				// Fallback results: types 4 and 6 forward the server's code, types 1, 2 and 3
				// report 0, and type 5 gets no callback at all.
				switch (type) {
				case 1:{
					socketCallback.onWatchBaseLoad(0, "", 0, 0, "","");
				}
					break;

				case 4:{
					socketCallback.onWatchMoveAlarmLoad(errorno, 0, null, null);
				}
					break;

				case 3:{
					socketCallback.onWatchShareListLoad(0,null);
				}
					break;

				case 6:{
					socketCallback.onWatchTempAlarmLoad(errorno,0,0);
				}
					break;

				case 2:{
					socketCallback.onWatchCardLoad(0, "", "", "");
				}
					break;

				default:
					break;
				}
			}
		}
			break;

		case CMD_WatchUnBind:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jsonObject = new JSONObject(rsponse);
			int errorNo = jsonObject.optInt("z",0);
			JSONObject value = jsonObject.optJSONObject("i");
			// The device id stays 0 when the reply has no "i" object; the code is forwarded either
			// way.
			long mDUID = 0;
			if (value != null) {
				mDUID =  value.optLong("duid");
			}
			socketCallback.onWatchUnBind(errorNo, mDUID);
		}
			break;

		case CMD_WatchBind:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jsonObject = new JSONObject(rsponse);
			int errorNo = jsonObject.optInt("z", 0);
			JSONObject value = jsonObject.optJSONObject("i");
			// Without "i" the bind result is reported with zeroed ids, state 0 and an empty
			// account.
			if (value != null ) {

				long mDUID = value.optLong("duid");
				int mState = value.optInt("state");
				long mUID = value.optLong("uid");
				String mBindAccount = value.optString("account");
				int mIsMaster = value.optInt("acctype");
				socketCallback.onWatchBind(errorNo, mDUID, mState, mUID, mBindAccount, mIsMaster);
			}else{
				socketCallback.onWatchBind(errorNo, 0, 0, 0, "", 0);
			}
		}
			break;
		// Only a 200 reply produces a callback, and its data sits under "info" rather than "i";
		// any other code is dropped silently.
		case CMD_GetUserInfo:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("z",0);
			if(errorno == 200){
				JSONObject value = jobRsp.optJSONObject("info");
				String nickName = value.optString("a");
				String phone = value.optString("d");
				String email = value.optString("f");
				int sex = value.optInt("c");
				// Only c == 1 counts as male; any other value, including a missing one (0), gives
				// false.
				boolean isMale = sex == 1 ? true : false;
				socketCallback.onUserInfoLoaded(nickName, isMale, phone, email);
			}
		}
			break;

		case CMD_AddFriend:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("z",0);
			// Success carries no payload. A failure may list the identifiers from "a" with a "b"
			// string, and any missing piece collapses to nulls.
			if(errorno == 200){

				socketCallback.onInvitedResult(errorno, null, null);
			}else{

				JSONObject value = jobRsp.optJSONObject("i");
				if(value != null){
					JSONArray uids = value.optJSONArray("a");
					if(uids != null && uids.length() > 0){
						String[]mobiles = new String[uids.length()];

						for(int i=0;i<mobiles.length;i++){
							mobiles[i] = uids.getString(i);
						}
						String pg_head = value.optString("b");
						socketCallback.onInvitedResult(errorno, mobiles, pg_head);
					}else{
						socketCallback.onInvitedResult(errorno, null, null);
					}
				}else{
					socketCallback.onInvitedResult(errorno, null, null);
				}
			}
		}
			break;

		case CMD_GetGroupMember:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("z", 0);
			JSONArray listJArray = jobRsp.optJSONArray("i");
			// Each reply is written to the group-member trace through Helper.saveGroupMembers,
			// whatever its code.
			Helper.saveGroupMembers(Helper.getCurTime() + "//get groupmember success ");
			if(listJArray != null) {
				Helper.saveGroupMembers("返回的好友列表详情" + listJArray.toString());
			}else {
				Helper.saveGroupMembers("返回的好友列表详情为空，不显示好友");
			}
			if(errorno != 200) {
				Helper.saveGroupMembers("code 不为200，无法解析好友");
			}
			// The array is forwarded only when the code is 200 and "i" is an array; otherwise the
			// callback receives null with the code.
			if(errorno == 200 && listJArray != null){
				socketCallback.onPutGroupMembers(errorno, listJArray);
			}else{
				socketCallback.onPutGroupMembers(errorno, null);
			}
		}
			break;
		case CMD_GetUserIntegral:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("z", 0);
			JSONObject value = jobRsp.optJSONObject("i");
			// The info object is always passed on. For a non-200 code it keeps the defaults of a
			// new UserIntegralInfo, with no update time set.
			UserIntegralInfo mIntegralInfo = new UserIntegralInfo();
			if(errorno == 200) {
				mIntegralInfo.setLevel(value.optInt("level"));
				mIntegralInfo.setExperience(value.optInt("experience"));
				mIntegralInfo.setIntegral(value.optInt("integral"));
				mIntegralInfo.setTaskValue(USER_TASK_TYPE.TASK_SIGN_IN, value.optInt("sign_in"));
				mIntegralInfo.setTaskValue(USER_TASK_TYPE.TASK_INVITE_FRIEND, value.optInt("invite_friend"));
				mIntegralInfo.setTaskValue(USER_TASK_TYPE.TASK_BBS_PUBLISH_POST, value.optInt("post_publish"));
				mIntegralInfo.setTaskValue(USER_TASK_TYPE.TASK_BBS_REPLY, value.optInt("post_reply"));
				mIntegralInfo.setTaskValue(USER_TASK_TYPE.TASK_TRACK, value.optInt("track"));
				mIntegralInfo.setTaskValue(USER_TASK_TYPE.TASK_OPEN_FORGROUND, value.optInt("use_time"));
				mIntegralInfo.setTaskValue(USER_TASK_TYPE.TASK_SIGN_IN_SHARE, value.optInt("sign_in_share"));
				mIntegralInfo.setUpdateTime(System.currentTimeMillis());
			}
			socketCallback.onGetUserIntegrals(errorno, mIntegralInfo);
		}break;

		case CMD_AddUserIntegral:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("z", 0);
			int task_type = jobRsp.optInt("task_type", 0);
			socketCallback.onAddUserIntegral(errorno, task_type);
		}
			break;

		case CMD_ReqNotification:{
			// Each notice is its own JSON string. Each becomes an Imsg pushed in arrival order,
			// and its id is collected for the reply sent after the loop.
			RspNotification rspNoti = RspNotification.parseFrom(body);
			int count = rspNoti.getNoticesCount();
			int []msgids = new int[count];
			for(int i=0;i<count;i++){
				rsponse = rspNoti.getNotices(i);
				JSONObject jobNoti = new JSONObject(rsponse);
				// 解析消息类型
				int type = jobNoti.optInt("type");
				// 消息id
				msgids[i] = jobNoti.optInt("msgid", -1);

				Imsg msg = new Imsg(type, msgids[i]);
				msg.parsemsg(account.getUid(), jobNoti);
				// Type 22 notices keep whatever time parsemsg set; all other types take their time
				// from the "time" field.
				if(type != 22) {
					msg.setMsgTime(Helper.getTime(jobNoti.optString("time")));
				}
				socketCallback.pushmsg(msg);
			}

			// 更新消息id
			if(count == 1) {
				// With a single notice its id is reported only if positive, so an id of -1 from a
				// missing "msgid" sends nothing.
				if(msgids[0] > 0) {
					network.post(new MsgBody(String.valueOf(account.getUid()), msgids[0]));
				}
			}else if(count > 1) {
				// Sorting happens after every message has been pushed, so push order is
				// unaffected. Example: ids [7, -1, 12] sort to [-1, 7, 12], and 12 is reported.
				Arrays.sort(msgids);
				if(msgids[count - 1] > 0) {
					network.post(new MsgBody(String.valueOf(account.getUid()), msgids[count - 1]));
				}
			}
		}
		break;
		case CMD_DelWatchTimerTip:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("z", 0);
			socketCallback.onDelWatchTimerTip(errorno);
		}
			break;
		case CMD_SendChatMessage:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			// Chat replies carry their code under "code", not "z", so a "z" field here is ignored.
			int errorno = jobRsp.optInt("code", 0);
			long srcuid = jobRsp.optLong("srcuid");
			long dstuid = jobRsp.optLong("dstuid");
			String num = jobRsp.optString("num");
			socketCallback.onChatMessagetAck(errorno, srcuid, dstuid, num);
		}
			break;

		case CMD_RecvChatMessage:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("code", 0);

			int type = jobRsp.optInt("isonline", 0);
			int mAllCount = jobRsp.optInt("allcount", 0);
			int isnew = jobRsp.optInt("is_remind", 0);
			int msgtype = jobRsp.optInt("msgtype", 0);
			// Only isonline == 1 counts as online. The message array is forwarded only with a 200
			// code; otherwise the counts still go out with null.
			boolean isOnLine = type == 1 ? true : false;
			JSONArray data = jobRsp.optJSONArray("msgarray");

			if (errorno == 200 && data != null) {
				socketCallback.onRecvChatMessagesLoad(errorno, isOnLine, mAllCount, isnew, msgtype, data);
			} else {
				socketCallback.onRecvChatMessagesLoad(errorno, isOnLine, mAllCount, isnew, msgtype, null);
			}
			mLog.v("recvChatMessage");
		}
			break;
		case CMD_WatchDebug:{
			rsponse = Rsponse.parseFrom(body).getApiresponse();
			JSONObject jobRsp = new JSONObject(rsponse);
			int errorno = jobRsp.optInt("z", 0);
			JSONObject value = jobRsp.optJSONObject("i");
			// Only the code reaches the callback; the "i" object is read but not used.
			socketCallback.onPushDebugMessage(errorno);
			mLog.v("this method is called");
			
		}            
		break;

		default:
			break;
		}
		if (rsponse != null){
			rsponse.length();
		}
	}
}
