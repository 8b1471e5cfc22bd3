/*
 * Shows the voice messages exchanged with one watch user and lets the user record and send new
 * ones by holding a button. onCreate binds the service, and onBridgeCreated then resolves the host
 * and watch users, wires the recorder, and loads stored voice messages filtered to that watch.
 * Each shown message gets an asynchronous reverse geocode that fills in a place name and refreshes
 * the list. The recorder and the adapter report progress through HomeHandler, and the bridge
 * callback adds incoming voice messages and applies send acknowledgements. initChatVoiceRecord
 * must run before initData, because initData uses the list view it looks up.
 */
package dorlavo.solomo.qinmi.chat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage.MessageDirect;
import dorlavo.solomo.qinmi.chat.ChatMessage.MessageStatus;
import dorlavo.solomo.qinmi.chat.ChatMessage.MessageType;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatVoiceActivity extends CompatActivity {
	/**
	 * Created once by initData and passed HomeHandler. Later initData calls clear and refill it,
	 * and addMessage and several callbacks dereference it without a check.
	 */
	ChatVoiceAdapter mChatVoiceAdapter;

	private Button mBtnChatPress;
	private ListView mListViewChat;
	private LinearLayout mChatLineLayout;
	private ImageView mImgChatVoiceRecord;
	private TextView mTxtChatVoiceRecord;
	private ChatVoiceRecord mChatVoiceRecord;
	private User mHostUser;
	/**
	 * User whose uid comes from the intent extra "uid". Its uid filters which messages are shown
	 * and is the target of each recording and sent message.
	 */
	private User mChatWatch;

	/**
	 * Created on the thread that builds the activity, so handleMessage runs there. ChatVoiceRecord
	 * posts to it through setHandler, and the adapter receives it through its constructor.
	 */
	@SuppressLint("HandlerLeak")
	public Handler HomeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ChatMessage message = null;

			switch (msg.what) {
			case Api.CHAT_VOICE_DOWN_NOTIFY: // voice download finished
				mLog.e("handleMessage CHAT_VOICE_DOWN_NOTIFY msg.arg1 = "
						+ msg.arg1);
				message = (ChatMessage) msg.obj;
				mChatVoiceAdapter.updateMessageState(message, true);
				break;
			case Api.CHAT_VOICE_UPLOAD_NOTIFY: // voice upload result, arg1 is the status code
				mLog.e("handleMessage CHAT_VOICE_UPLOAD_NOTIFY msg.arg1 = "
						+ msg.arg1);
				message = (ChatMessage) msg.obj;
				// Only status code 200 counts as an uploaded message; any other arg1 marks the
				// upload as failed before the row is redrawn.
				if (msg.arg1 == 200) {
					message
							.setMessageStatus(ChatMessage.MessageStatus.MessageUploadSuccess);
				} else {
					message
							.setMessageStatus(ChatMessage.MessageStatus.MessageUploadFailed);
				}
				mChatVoiceAdapter.updateMessageState(message, false);
				break;
			case Api.CHAT_VOICE_PLAY_END_NOTIFY: // playback ended or stopped
			case Api.CHAT_VOICE_PLAY_ERROR_NOTIFY:
				if (mChatVoiceAdapter != null) {
					// End and error are handled alike: both report play state 3, with arg2
					// forwarded, whatever arg1 holds.
					mChatVoiceAdapter.updateVoicePlayState(3,
							msg.arg2);
				}
				break;
			case Api.CHAT_VOICE_PLAYING_NOTIFY: // playback state update
				mLog.e("handleMessage CHAT_VOICE_PLAYING_NOTIFY msg.arg1 = "
						+ msg.arg1);
				if (mChatVoiceAdapter != null) {
					mChatVoiceAdapter.updateVoicePlayState(msg.arg1, msg.arg2);
				}
				break;
			case Api.CHAT_VOICE_DB_NOTIFY: // recording level update, arg1 is the level
			// Level updates and the record timeout both pass arg1 to the level image.
			case Api.CHAT_VOICE_RECORD_TIMEOUT:
				updateVoiceRecordState(msg.arg1);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Reuses the ChatVoiceRecord singleton and sets the handler again on each call, so the
	 * recorder posts to this activity's handler.
	 */
	private void initChatVoiceRecord() {
		if (mChatVoiceRecord == null) {
			mChatVoiceRecord = ChatVoiceRecord.getInstance();
		}
		mChatVoiceRecord.setHandler(HomeHandler);
		mListViewChat = (ListView) findViewById(R.id.chat_listview);
		mBtnChatPress = (Button) findViewById(R.id.chat_send);
		mChatLineLayout = (LinearLayout) findViewById(R.id.chat_voice_record_layout);
		mImgChatVoiceRecord = (ImageView) findViewById(R.id.chat_voice_record);
		mTxtChatVoiceRecord = (TextView) findViewById(R.id.chat_voice_record_tip);
		mBtnChatPress.setOnTouchListener(new PressToSpeakListen());
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.chat_voice_msg;
	}
	
	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new SimpleBridgeCallback() {
			@Override
			public boolean isMsgsCallback() throws RemoteException {
				mLog.v("IBridgeCallback isMsgsCallback");
				return true;
			}
			
			@Override
			public void onMsgReceivedNow(Imsg msg) throws RemoteException {
				mLog.v("IBridgeCallback onMsgReceivedNow");
			}
			
			@Override
			public void popupCommonMsgDialog(String msg) throws RemoteException {
				super.popupCommonMsgDialog(msg);
			}
			
			@Override
			public void onRecvChatMessagesLoad(int code, boolean isonline,
					long uid, List<ChatMessage> list) throws RemoteException {
				// Skips the batch while paused, on a non-200 code, or on an empty list. The list
				// is then walked on the UI thread, because this callback comes through the service
				// bridge.
				if (!mIsPause && code == 200 && list != null && list.size() != 0) {
					mLog.e("onRecvChatMessagesLoad list size = " + list.get(0).getLat());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (final ChatMessage message : list) {
								MessageType type = message.getMessageType();
								// Text messages only raise a notification, and each one passes the
								// whole list. Voice messages for the current watch user get a place
								// name lookup and are added to the list.
								if (type == MessageType.MessageText) {
									showChatNotification(uid, list, true);
								} else if (type == MessageType.MessageVoice) {
									// Skips voice messages when no watch user is set, or when
									// neither the other uid nor the watch uid of the message
									// matches the watch.
									if (mChatWatch == null
											|| (message.getOtherUid() != mChatWatch.getUid()
											&& message.getWatchUid() != mChatWatch.getUid())) {
										continue;
									}
									SwitchPoiName(message);
									addMessage(message);
								}
							}
						}
					});
				}
			}
			
			@Override
			public void onChatMessagetAck(int code, long hostuid, long otheruid,
					String num) throws RemoteException {
				if (!mIsPause) {
					// The acknowledgement carries only ids. The stored message is read back by
					// host uid, other uid and number, given its final status, and saved again
					// before its row is updated.
					final ChatMessage rmessage = DatabaseBridge.readChatMessage(ChatVoiceActivity.this, hostuid, otheruid, num);
					if (rmessage != null) {
						if (code == 200) {
							rmessage.setMessageStatus(MessageStatus.MessageSuccess);
						} else {
							rmessage.setMessageStatus(MessageStatus.MessageFailed);
						}
						mLog.e("onChatMessagetAck MessageStatus = " + rmessage.getMessageStatus());
						DatabaseBridge.saveChatMessage(ChatVoiceActivity.this, hostuid, rmessage);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mChatVoiceAdapter.updateMessageState(rmessage, false);
								// These two codes also hand otheruid to processIosNotSupport,
								// after the row shows the failed status.
								if (code == -8242 || code == -8243) {
									processIosNotSupport(otheruid);
								}
							}
						});
					}
				}
			}
			
			@Override
			public void onMsgNeedHandle(Imsg msg) throws RemoteException {
				super.onMsgNeedHandle(msg);
			}
		};
	}

	private void initData() {
		// Loads stored messages of the voice type for the host, passing 12, and then keeps only
		// those that belong to the watch user.
		List<ChatMessage> chatMessageList = DatabaseBridge.readChatVoiceList(this, mHostUser.getUid(), MessageType.MessageVoice.value(), 12);
		List<ChatMessage> chatVoiceList = new ArrayList<ChatMessage>();
		if (chatMessageList != null && chatMessageList.size() > 0) {
			// When stored messages exist but no watch user is set, this returns before the adapter
			// is created or the list is filled.
			if(mChatWatch == null) {
				return;
			}
			long watchuid = mChatWatch.getUid();
			for (ChatMessage message : chatMessageList) {
				if (message.getOtherUid() == watchuid
						|| message.getWatchUid() == watchuid) {
					SwitchPoiName(message);
					chatVoiceList.add(message);
				}
			}
		}
		// On a repeat call the existing adapter is cleared and refilled rather than replaced.
		if(mChatVoiceAdapter != null) {
			mChatVoiceAdapter.clear();
			mChatVoiceAdapter.addMessageList(chatVoiceList);
		} else {
			mChatVoiceAdapter = new ChatVoiceAdapter(this, mHostUser, chatVoiceList, HomeHandler);
			mListViewChat.setAdapter(mChatVoiceAdapter);
		}
		// Scrolls to the newest message, then plays an 800 ms entry animation on the list.
		mListViewChat.setSelection(mListViewChat.getCount() - 1);
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.bottom_center_enter);
		animation.setDuration(800);
		mListViewChat.setAnimation(animation);
	}
	
	@Override
	protected void onBridgeCreated() {
		mHostUser = getHostUser();
		// A missing extra yields uid 0, which is passed to getUserBy unchanged.
		long watchuid = getIntent().getLongExtra("uid", 0);
		mChatWatch = getUserBy(watchuid);
		initChatVoiceRecord();
		initData();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceStatus) {
		super.onCreate(savedInstanceStatus);
		// The views and data are set up later, in onBridgeCreated, once the service bridge is
		// ready.
		bindService();
	}
	
	@Override
	public final void onStop() {
		super.onStop();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		if(mChatVoiceAdapter != null) {
			// Stops any playback the adapter started before its rows are cleared.
			mChatVoiceAdapter.closeVoicePlay();
			mChatVoiceAdapter.clear();
		}
	}

	class PressToSpeakListen implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Logs the analytics event on every touch event, including each move.
			MobclickAgent.onEvent(getApplicationContext(), "AW03040301");
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLog.e("PressToSpeakListen onTouch ACTION_DOWN");
				// Recording starts only when Helper reports an SD card; otherwise a toast is shown
				// and the press is still consumed.
				if (Helper.isSdcardExist()) {
					v.setPressed(true);
					mBtnChatPress.setText(R.string.chat_voice_send);
					if (mChatVoiceRecord == null) {
						mChatVoiceRecord = ChatVoiceRecord.getInstance();
					}
					mChatVoiceRecord.startAudioRecord(mChatWatch.getUid());
					mChatLineLayout.setVisibility(View.VISIBLE);
				} else {
					asyncShowToast(R.string.chat_voice_sd);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				// moving above the button cancels the recording on release
				if (event.getY() < 0) {
					mTxtChatVoiceRecord.setText(R.string.chat_voice_cancel);
				} else {
					mTxtChatVoiceRecord.setText(R.string.chat_voice_send);
				}
				return true;
			case MotionEvent.ACTION_UP:
				mLog.e("PressToSpeakListen onTouch ACTION_UP");
				v.setPressed(false);
				mBtnChatPress.setText(R.string.chat_voice_press);
				mChatLineLayout.setVisibility(View.GONE);
				// A release with the finger above the button's top edge discards the recording.
				// Otherwise the recording is stopped, and its length decides whether it is sent.
				// For example, a length of 0 shows the too-short toast and sends nothing.
				if (event.getY() < 0) {
					mChatVoiceRecord.discardAudioRecord();
				} else {
					int recordLength = mChatVoiceRecord.stopAudioRecord();
					File recordFile = mChatVoiceRecord.getVoiceFile();
					String fileName = recordFile.getName();
					mLog.v(recordFile.length() + "File.length");
					mLog.e("PressToSpeakListen fileName = " + fileName + " recordLength = " + recordLength);
					if (recordLength >= 1) {
						sendChatMessageVoice(recordFile, recordLength);
					} else {
						asyncShowToast(R.string.chat_voice_time_short);
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				v.setPressed(false);
				mBtnChatPress.setText(R.string.chat_voice_press);
				mChatLineLayout.setVisibility(View.GONE);
				mChatVoiceRecord.discardAudioRecord();
				return true;
			default:
				return false;
			}
		}
	}
	
	private void sendChatMessageVoice(File file, int timelen) {
		mLog.e("sendChatMessageVoice");
		long time = System.currentTimeMillis();
		if (mHostUser == null) {
			mHostUser = getHostUser();
		}
		// Builds a message number from the host uid, watch uid, send time and type value. For
		// example, host 7, watch 9 and time 5000 give "7_9_5000_" followed by the voice type's
		// value. The same number is later used to find the message when its acknowledgement
		// arrives.
		String strNum = String.valueOf(mHostUser.getUid()) + "_"
				+ String.valueOf(mChatWatch.getUid()) + "_"
				+ String.valueOf(time) + "_"
				+ String.valueOf(MessageType.MessageVoice.value());
		String fileName = file.getName();
		// The new message starts in the Create status and holds only the file name and the
		// recorded length. It is saved to the database before it is shown.
		ChatMessage chatMessage = new ChatMessage(
				MessageType.MessageVoice, MessageDirect.MessageSend,
				MessageStatus.MessageCreate, fileName,
				timelen, time, strNum);
		chatMessage.setMessageUser(mHostUser.getUid(), mChatWatch.getUid());
		DatabaseBridge.saveChatMessage(this, mHostUser.getUid(), chatMessage);
		addMessage(chatMessage);
	}

	/**
	 * Needs the adapter from initData. The list then scrolls so the new message is visible.
	 */
	public void addMessage(ChatMessage message) {
		mChatVoiceAdapter.addMessage(message);
		mListViewChat.setSelection(mListViewChat.getCount() - 1);
	}

	/**
	 * A level of 0 or below shows the empty image. Positive levels pick a step by dividing by 4: 1
	 * to 7 give image 1, 8 to 11 give image 2, and 20 or more give image 5. For example, 13 / 4 =
	 * 3 selects chat_voice_3.
	 */
	private void updateVoiceRecordState(int db) {
		if (mImgChatVoiceRecord != null) {
			int imageId = R.drawable.chat_voice_0;
			if (db == 0) {
				imageId = R.drawable.chat_voice_0;
			} else if (db > 0) {
				switch (db / 4) {
				case 0:
					imageId = R.drawable.chat_voice_1;
					break;
				case 1:
					imageId = R.drawable.chat_voice_1;
					break;
				case 2:
					imageId = R.drawable.chat_voice_2;
					break;
				case 3:
					imageId = R.drawable.chat_voice_3;
					break;
				case 4:
					imageId = R.drawable.chat_voice_4;
					break;
				case 5:
					imageId = R.drawable.chat_voice_5;
					break;
				default:
					imageId = R.drawable.chat_voice_5;
					break;
				}
			}
			mImgChatVoiceRecord.setImageResource(imageId);
		}
	}
	
	/**
	 * Reverse-geocodes the message's coordinates within a 100 radius and, on success, stores a
	 * place name in the message and refreshes the adapter. The result arrives asynchronously, so
	 * names appear after the rows are first drawn.
	 */
	public void SwitchPoiName(final ChatMessage msg) {
		final LatLonPoint latLonPoint = new LatLonPoint(msg.getLat(),
				msg.getLon());
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100,
				"autonavi");
		// The local starts as null, so each call creates its own GeocodeSearch.
		GeocodeSearch mGeocodeSearch = null;
		if (mGeocodeSearch == null) {
			mGeocodeSearch = new GeocodeSearch(this);
		}
		// The listener is registered after the query is started.
		mGeocodeSearch.getFromLocationAsyn(query);
		mGeocodeSearch
				.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {
					@Override
					public void onRegeocodeSearched(RegeocodeResult result,
							int rCode) {
						// Only result code 0 with a formatted address and at least one POI sets a
						// name; any other outcome leaves the message unchanged.
						if (rCode == 0) {
							if (result != null
									&& result.getRegeocodeAddress() != null
									&& result.getRegeocodeAddress()
											.getFormatAddress() != null) {
								List<PoiItem> poiItems = result
										.getRegeocodeAddress().getPois();
								if(poiItems != null && poiItems.size() > 0) {
									PoiItem poiItem = poiItems.get(0);
									// Joins the district and the first POI title with no
									// separator: district "A" and title "B" give "AB".
									String sitename = result.getRegeocodeAddress().getDistrict()
											+ poiItem.getTitle();
									msg.setpoiName(sitename);
									mChatVoiceAdapter.refresh();
								}
							}
						}
					}

					@Override
					public void onGeocodeSearched(GeocodeResult geocodeResult,
							int rCode) {
					}
				});
	}
}
