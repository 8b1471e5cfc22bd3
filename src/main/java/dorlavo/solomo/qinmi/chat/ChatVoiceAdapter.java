/*
 * Adapter that feeds a chat list of voice messages, rendering each row from a shared,
 * caller-supplied message list and driving each message's transfer state as rows are drawn.
 * getView inflates a send or receive layout, then fills in the avatar, date header, name, time and
 * a bubble whose width scales with clip length, and wires play and retry clicks. Rendering has
 * side effects: a message in MessageCreate starts an upload or download through HttpNetwork
 * callbacks, and MessageUploadSuccess hands the message to the activity for sending, each moving
 * the status on so a redraw does not repeat the work. Outside code reports progress through
 * updateMessageState, and a 20-second timer set by addMessage turns a message still in
 * MessageSending into MessageFailed. Playback goes through the ChatVoicePlay instance, with
 * mViewHolder tracking the row last started so updateVoicePlayState can animate its icon.
 */
package dorlavo.solomo.qinmi.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage.MessageDirect;
import dorlavo.solomo.qinmi.chat.ChatMessage.MessageStatus;
import dorlavo.solomo.qinmi.chat.ChatMessage.MessageType;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.utils.ThumbHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class ChatVoiceAdapter extends BaseAdapter {

	/**
	 * Public so callers can log under this adapter's class name.
	 */
	public Logcat mLog = new Logcat(getClass().getSimpleName());
	private Context mContext = null;
	private User mHostUser = null;
	private Handler mHandler = null;
	/**
	 * Day-only format; chatInfoShow compares these strings between neighbouring messages to decide
	 * where a date header goes.
	 */
	private final DateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final DateFormat mTimeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Holder of the row whose clip was last started; updateVoicePlayState, handleVoicePlay and
	 * getViewHolder all read it, and it stays set after playback stops.
	 */
	ViewHolder mViewHolder = null;

	/**
	 * View type codes returned by getItemViewType, one per direction and content type.
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_TXT = 2;
	private static final int MESSAGE_TYPE_SENT_VOICE = 3;
	private static final int MESSAGE_TYPE_RECV_VOICE = 4;

	/**
	 * Shared with the caller and used as the lock for every list mutation in this adapter.
	 */
	private List<ChatMessage> mListChatMessages = null;
	private ImageCache mThumbCache = null;
	/**
	 * Direction of the clip last started, used to pick the idle frame (_333 for sent, _33
	 * otherwise) when it is stopped.
	 */
	private ChatMessage.MessageDirect mLastPlayMessageDirect = null;
	private ChatVoicePlay mChatVoicePlay = null;
	private IBridgeActivity mHomeActivity = null;
	/**
	 * Both defaults are overwritten in the constructor; together they set the bubble width in
	 * updateVoiceViewLength.
	 */
	private int mBaseWidth = 120;
	private float mDensity = 3;

	public static class ViewHolder {
		ImageView imgThumb; // user thumb
		TextView txtTime;
		TextView txtDate;
		ImageView imgStatus; // message status

		ProgressBar pBarProcessing; // processing

		TextView txtUserSite; // site name
		TextView txtUserName; // user name

		ImageView imgVoice; // voice img
		TextView txtVoiceLen; // voice len
		RelativeLayout playLayout;
		RelativeLayout dateLayout;

	}

	/**
	 * The context must also implement IBridgeActivity, or the cast below throws
	 * ClassCastException. The bubble base width is a ninth of the display width, so a
	 * 1080-pixel-wide display gives 120 pixels.
	 */
	public ChatVoiceAdapter(Context context, User host, List<ChatMessage> listChatMessages, Handler handler) {
		mHostUser = host;
		mContext = context;
		mListChatMessages = listChatMessages;
		mHandler = handler;
		mHomeActivity = (IBridgeActivity) context;
		Display display = mHomeActivity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metric = new DisplayMetrics();
		display.getMetrics(metric);
		mDensity = metric.density;
		mBaseWidth = display.getWidth() / 9;
	}

	@Override
	public int getCount() {
		return mListChatMessages.size();
	}

	/**
	 * Replaces the whole list content with the given messages under the list lock, then redraws.
	 */
	public void addMessageList(List<ChatMessage> listChatMessages) {
		synchronized (mListChatMessages) {
			mListChatMessages.clear();
			mListChatMessages.addAll(listChatMessages);
		}
		notifyDataSetChanged();
	}

	/**
	 * Appends the given messages as they are, with no duplicate check, then redraws.
	 */
	public void addMessageListAndSave(List<ChatMessage> listChatMessages) {

		synchronized (mListChatMessages) {
			mListChatMessages.addAll(listChatMessages);
		}

		notifyDataSetChanged();
	}

	/**
	 * Adds a message unless one with the same message number is already present; a null number
	 * matches another null. A duplicate returns early, so it starts no timeout and no redraw.
	 */
	public void addMessage(final ChatMessage message) {

		synchronized (mListChatMessages) {
			if (mListChatMessages.size() == 0) {
				mListChatMessages.clear();
				mListChatMessages.add(message);
			} else {
				for (ChatMessage msg : mListChatMessages) {
					if (msg.getMessageNum() == null ? message.getMessageNum() == null
							: msg.getMessageNum().equals(message.getMessageNum())) {
						return;
					}
				}
				mListChatMessages.add(message);
			}
			mLog.e("AddMessage hostuid = " + mHostUser.getUid());

		}
		// mark the message as failed if it is still sending after the delay
		mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
			@Override
			public void run() {
				mLog.e("AddMessage message.getMessageStatus() = " + message.getMessageStatus());
				if (message.getMessageStatus() == MessageStatus.MessageSending) {
					message.setMessageStatus(MessageStatus.MessageFailed);
					DatabaseBridge.updateMessageState(mHomeActivity, mHostUser.getUid(), message);
					notifyDataSetChanged();
				}
			}
		}, 20000);

		notifyDataSetChanged();
	}

	/**
	 * Empties the list and the thumb cache; either may still be null, since the cache is only
	 * created by the first row drawn.
	 */
	public void clear() {
		if (mListChatMessages != null) {
			mListChatMessages.clear();
		}
		if (mThumbCache != null) {
			mThumbCache.clear();
		}
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public ChatMessage getItem(int position) {
		ChatMessage item = mListChatMessages.get(position);
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}



	/**
	 * Maps direction and content type to the codes 1 to 4, for example a received voice message
	 * gives MESSAGE_TYPE_RECV_VOICE (4); any other combination gives -1.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMessage item = getItem(position);
		MessageDirect msgDirection = item.getMessageDirect();
		MessageType msgType = null;
		if (msgDirection == MessageDirect.MessageSend) {
			msgType = item.getMessageType();
			if (msgType == MessageType.MessageText) {
				return MESSAGE_TYPE_SENT_TXT;
			} else if(msgType == MessageType.MessageVoice){
				return MESSAGE_TYPE_SENT_VOICE;
			}
		} else if(msgDirection ==MessageDirect.MessageReceive){
			msgType = item.getMessageType();
			if (msgType == MessageType.MessageText) {
				return MESSAGE_TYPE_RECV_TXT;
			} else if(msgType == MessageType.MessageVoice){
				return MESSAGE_TYPE_RECV_VOICE;
			}
		}
		return -1;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			
		ChatMessage chatMessage = getItem(position);
		mLog.v(chatMessage.toString() + "********");
		MessageType type = chatMessage.getMessageType();
		MessageStatus status = chatMessage.getMessageStatus();
		MessageDirect direct = chatMessage.getMessageDirect();
		mLog.e("getView **********"+chatMessage.getLat());
		mLog.e("getView position = " + position + " message = " + chatMessage.getMessage() + " len = "
				+ chatMessage.getMessageLen());
		mLog.e("getView messageDirect = " + direct + " messageStatus = " + status);

		ViewHolder holder = null;
		// The layout resource id is also the tag key for the holder, so a recycled row inflated
		// for the other direction has no holder under this key.
		int layoutid = R.layout.chat_voice_send;
		
		if(direct == MessageDirect.MessageReceive){
			layoutid = R.layout.chat_voice_recv;
		}
		
		// holders are tagged per layout, so a recycled view of the other direction is inflated anew
		boolean isneed = true;
		if ( convertView != null) {
			holder = (ViewHolder) convertView.getTag(layoutid);
			if(holder != null){
				isneed = false;
			}
		}

		if (isneed) {
			holder = new ViewHolder();
			if (type != MessageType.MessageVoice) {
				return null;
			}
			convertView = LayoutInflater.from(mContext).inflate(layoutid, null);
			holder.txtDate = (TextView) convertView.findViewById(R.id.msg_date);
			holder.txtTime = (TextView) convertView.findViewById(R.id.chat_voice_time);
			holder.imgThumb = (ImageView) convertView.findViewById(R.id.msg_thumb);
			holder.imgStatus = (ImageView) convertView.findViewById(R.id.msg_status);
			holder.pBarProcessing = (ProgressBar) convertView.findViewById(R.id.msg_progress);
			holder.txtUserName = (TextView) convertView.findViewById(R.id.chat_voice_user_name);
			holder.txtUserSite = (TextView) convertView.findViewById(R.id.chat_voice_user_site);
			holder.imgVoice = (ImageView) convertView.findViewById(R.id.chat_voice_play);
			holder.txtVoiceLen = (TextView) convertView.findViewById(R.id.chat_voice_play_length);
			holder.playLayout = (RelativeLayout) convertView.findViewById(R.id.chat_voice_play_layout);
			holder.dateLayout = (RelativeLayout) convertView.findViewById(R.id.chat_voice_date_layout);

			convertView.setTag(layoutid, holder);
		}
		
		

		// Only the newest row fades in, and only while its clip is still in transfer (downloading
		// when received, uploading when sent).
		if (position == getCount() - 1) {
			boolean needanim = false;
			if (direct == MessageDirect.MessageReceive && status == MessageStatus.MessageDownloading) {
				needanim = true;
			}
			if (direct == MessageDirect.MessageSend && status == MessageStatus.MessageUploading) {
				needanim = true;
			}
			if (needanim) {
				Animation animation = AnimationUtils.loadAnimation(mHomeActivity, R.anim.fade_in);
				animation.setDuration(800);
				convertView.setAnimation(animation);
			}
		}

		// Order matters: updateVoiceViewLength and handleVoiceMessage read holder fields that are
		// filled by the inflate step above.
		chatThumbInit(chatMessage, holder);
		chatInfoShow(position, chatMessage, holder);
		updateVoiceViewLength(chatMessage, holder);

		if (type == MessageType.MessageVoice) {
			handleVoiceMessage(chatMessage, holder);
		}

		return convertView;

	}
	    
	    /**
	     * Loads the avatar of the sender, which is the host for sent messages and the other uid
	     * for received ones. A thumb read from storage is cached by uid. The default drawable is
	     * not cached, so the next draw tries readUserThumb again.
	     */
	    private void chatThumbInit(ChatMessage message, ViewHolder holder){
	    	long useruid = mHostUser.getUid();
			MessageDirect direct = message.getMessageDirect();
			if (direct== MessageDirect.MessageReceive) {
				useruid = message.getOtherUid();
			}
			if (mThumbCache == null) {
				mThumbCache = ImageCache.getInstance();
			}
			Bitmap bitmap = mThumbCache.get(useruid);
			if (bitmap == null) {
				bitmap = Helper.readUserThumb(useruid);
				if (bitmap == null) {
					Resources res = mContext.getResources();
					// Without resources no bitmap can be made, so the row keeps whatever image its
					// recycled view last showed.
					if (res == null) {
						return;
					}
					bitmap = BitmapFactory.decodeResource(res, R.drawable.thumb_icon_small);
				} else {
					mThumbCache.put(useruid, bitmap);
				}
			}
			Bitmap thumbBitmap = ThumbHelper.getXiaomiRoundThumb(mContext, bitmap);
			holder.imgThumb.setImageBitmap(thumbBitmap);
	    }
	    
	    /**
	     * Shows a date header on the first row and wherever the calendar day differs from the
	     * previous message, for example 2 messages on the same day show a single header above the
	     * first.
	     */
	    private void chatInfoShow(int position, ChatMessage message, ViewHolder holder){
	    	
	    	// date
			String msgDate = null;
			mLog.d("chat time:"+message.getTime());
			msgDate = mDateFormat.format(new Date(message.getTime()));
			mLog.d("strDate:"+msgDate);	
			if (position == 0) {
				holder.txtDate.setText(msgDate);
				holder.dateLayout.setVisibility(View.VISIBLE);
			} else {
				ChatMessage lastMsg = mListChatMessages.get(position - 1);
				// A null previous entry returns here and also skips the name, site and time
				// updates below.
				if (lastMsg == null) {
					return;
				}
				String lastMsgDate = mDateFormat.format(new Date(lastMsg.getTime()));
				if (lastMsgDate.equals(msgDate)) {
					holder.dateLayout.setVisibility(View.GONE);
				} else {
					holder.txtDate.setText(msgDate);
					holder.dateLayout.setVisibility(View.VISIBLE);
				}
			}
			
			// user info and time
			User user = mHostUser;
			MessageDirect direct = message.getMessageDirect();
			if(direct == MessageDirect.MessageReceive){
				user = mHomeActivity.getUserBy(message.getOtherUid());
			}
			if (user != null) {
				holder.txtUserSite.setText(message.getpoiName());
				holder.txtUserName.setText(user.getNickname());
				String strTime = mTimeFormat.format(new Date(message.getTime()));
				holder.txtTime.setText(strTime);
				
			}
	    }
	    
	    /**
	     * Asks the user to confirm a resend or re-receive. Confirming puts the message back to
	     * MessageCreate and redraws, which makes handleVoiceMessage start the upload or download
	     * again.
	     */
	    private void resendOrRecvMessage(final ChatMessage message, final ViewHolder holder){
			
	    	 int msgid = R.string.is_resend;
			 int titleid = R.string.resend;
			 MessageDirect direct = message.getMessageDirect();
			 if(direct == MessageDirect.MessageReceive){
				  msgid = R.string.is_receive;
				  titleid = R.string.receive;
			 }
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.dialog_title_common).setMessage(msgid).setPositiveButton(titleid, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					message.setMessageStatus(MessageStatus.MessageCreate);
					refresh();
					dialog.dismiss();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			
			builder.show();

		}

	  
	    /**
	     * Widens the bubble by 5 dp for each second after the first, capped at 20 seconds. With
	     * base 120 and density 3, a 5-second clip gives 120 + 5*3*4 = 180 pixels, and a 30-second
	     * clip is capped to 20 and gives 120 + 5*3*19 = 405, while its label still reads 30".
	     */
	    private void updateVoiceViewLength(final ChatMessage message, ViewHolder holder){
	    	ViewGroup.LayoutParams param = holder.playLayout.getLayoutParams();
			int len = message.getMessageLen();
			if(len > 20)
				len = 20;
			param.width = mBaseWidth + (int)(5*mDensity* (len-1));
			holder.playLayout.setLayoutParams(param);
			holder.txtVoiceLen.setText("" + message.getMessageLen() + "\"");
	    }
	    
	    // state 1..3 picks the animation frame; recvsend == 1 uses the sent-voice frames
	    public void updateVoicePlayState(int state, int recvsend){
	    	if(mViewHolder != null){
				int img = R.drawable.chat_voice_play_33;
				if(recvsend == 1){
					if(state == 1){
						img = R.drawable.chat_voice_play_111;
					} else if(state == 2){
						img = R.drawable.chat_voice_play_222;
					} else if(state == 3){
						img = R.drawable.chat_voice_play_333;
					}
				} else {
					if(state == 1){
						img = R.drawable.chat_voice_play_11;
					} else if(state == 2){
						img = R.drawable.chat_voice_play_22;
					} else if(state == 3){
						img = R.drawable.chat_voice_play_33;
					}
				}
				mViewHolder.imgVoice.setImageResource(img);
			}
	    }
	    
	    
	    /**
	     * Dropping the reference makes the next play click fetch the ChatVoicePlay instance again.
	     */
	    public void closeVoicePlay(){
	    	if(mChatVoicePlay != null){
	    		mChatVoicePlay.stopAudioPlay();
	    	}
	    	mChatVoicePlay = null;
	    }
	    
	    /**
	     * Finds the listed message with the same other uid and message number, copies over the
	     * status and the message text (such as a file name set after a transfer), optionally
	     * writes the state to the database, and redraws. Only the first match is updated, and
	     * nothing happens when there is no match.
	     */
	    public void updateMessageState(ChatMessage message, boolean isneedsave){
	    	synchronized (mListChatMessages) {
				if (mListChatMessages.size() == 0) {
					return;
				}
				mLog.e("updateVoiceMessageState");
				for (ChatMessage msg : mListChatMessages) {
					if (msg.getOtherUid() == message.getOtherUid() && (msg.getMessageNum() == null ? message.getMessageNum() == null
							: msg.getMessageNum().equals(message.getMessageNum())) ) {
						msg.setMessageStatus(message.getMessageStatus());
						if(isneedsave){
							DatabaseBridge.updateMessageState(mHomeActivity, mHostUser.getUid(), msg);
						}
						msg.setMessage(message.getMessage());
						refresh();
						break;
					}
				}
			}
	    }

		/**
		 * A click on the bubble toggles playback. If a clip is playing it is stopped and the
		 * previous row's icon is reset to its idle frame. Clicking the same row ends there;
		 * clicking another row goes on to start the new clip after a 300 ms pause.
		 */
		private void handleVoicePlay(final ChatMessage message, final ViewHolder holder) {
			final MessageDirect direction = message.getMessageDirect();
			holder.playLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mLog.e("imgVoice onClick");
					if (mChatVoicePlay == null) {
						mChatVoicePlay = ChatVoicePlay.getInstance();
					}
					if (mChatVoicePlay.isPlaying()) {
						mLog.e("imgVoice isPlaying");
						mChatVoicePlay.stopAudioPlay();
						int img = R.drawable.chat_voice_play_33;
						if (mLastPlayMessageDirect == MessageDirect.MessageSend) {
							img = R.drawable.chat_voice_play_333;
						}
						if(mViewHolder != null && mViewHolder.equals(holder)){
							holder.imgVoice.setImageResource(img);
							return;
						}
						if (mViewHolder != null) {
							mViewHolder.imgVoice.setImageResource(img);
						}
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Recorded before the file lookup, so the clicked row becomes the animated row
					// even when no file is found.
					mViewHolder = holder;
					mChatVoicePlay.setHandler(mHandler);
					boolean issend = false;
					if (direction == MessageDirect.MessageSend) {
						issend = true;
					}
					mLog.e("startAudioPlay issend = " + issend + " message = " + message.getMessage());
					long watchuid = message.getOtherUid();
					// smaller uids fall back to the watch uid
					if (watchuid < Api.USER_IS_WATCH) {
						watchuid = message.getWatchUid();
					}

					// The text of a voice message is taken as the file name for the read.
					File file = Helper.readVoiceFile(issend, watchuid, message.getMessage());
					if (file == null) {
						mLog.e("startAudioPlay file == null ");
						mHomeActivity.asyncShowToast(R.string.chat_voice_play_no_file);
					} else {
						mLog.e("startAudioPlay filelength " + file.length());
						mLog.e("startAudioPlay getPath " + file.getPath());
						mChatVoicePlay.startAudioPlay(file.getPath(), issend);
						// Set only once playback has actually started, so a missing file leaves
						// the previous direction in place for the next stop.
						mLastPlayMessageDirect = direction;
					}

				}
			});
		}

		/**
		 * Wires the click listeners, then shows the spinner and status icon for the current state.
		 * For MessageCreate and MessageUploadSuccess it also starts the next step of the transfer.
		 */
		private void handleVoiceMessage(ChatMessage message, final ViewHolder holder) {

			MessageDirect messageDirect = message.getMessageDirect();
			MessageStatus messageStatus = message.getMessageStatus();

			handleVoicePlay(message, holder);
			final ChatMessage chatMessage = message;
			holder.imgStatus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					resendOrRecvMessage(chatMessage, holder);
				}
			});
			
			if (messageDirect == MessageDirect.MessageSend) {
				switch (messageStatus) {
				// A sent clip in MessageCreate is uploaded from its local file. Both the possibly
				// reloaded message and the listed object move to MessageUploading, so a later
				// redraw shows progress instead of uploading again.
				case MessageCreate: {
					holder.pBarProcessing.setVisibility(View.VISIBLE);
					holder.imgStatus.setVisibility(View.GONE);
					long watchuid = message.getOtherUid();
					// smaller uids fall back to the watch uid
					if (watchuid < Api.USER_IS_WATCH) {
						watchuid = message.getWatchUid();
					}
					String filename = message.getMessage();
					mLog.e("handleVoiceMessage MessageCreate msg = " + filename);
					// A text without ".amr" is not yet a local file name, so the stored copy is
					// read back by message number to get the file name.
					if(filename.contains(".amr")){
					} else {
						message = DatabaseBridge.readChatMessage(mHomeActivity, mHostUser.getUid(),watchuid, message.getMessageNum());
						filename = message.getMessage();
					}
					File file = Helper.readVoiceFile(true, watchuid, filename );
					if (file == null) {
						mHomeActivity.asyncShowToast(R.string.chat_voice_upload_no_file);
						return;
					}
					HttpNetwork httpConn = new HttpNetwork();
					VoiceUploadCallback uplaodCallback = new VoiceUploadCallback(mHomeActivity, mHandler, watchuid, message, file);
					httpConn.execute(uplaodCallback);
					message.setMessageStatus(MessageStatus.MessageUploading);
					chatMessage.setMessageStatus(MessageStatus.MessageUploading);
				}
					break;
				case MessageSuccess:
					// send success
					holder.pBarProcessing.setVisibility(View.GONE);
					holder.imgStatus.setVisibility(View.GONE);
					break;
				case MessageFailed:
					// send failed
					holder.pBarProcessing.setVisibility(View.GONE);
					holder.imgStatus.setVisibility(View.VISIBLE);
					mLog.e("handleVoiceMessage MessageFailed");
					break;
				case MessageSending:
					// sending
					holder.pBarProcessing.setVisibility(View.VISIBLE);
					holder.imgStatus.setVisibility(View.GONE);
					break;
				case MessageUploading:
					// uploading
					holder.pBarProcessing.setVisibility(View.VISIBLE);
					holder.imgStatus.setVisibility(View.GONE);
					mLog.e("handleVoiceMessage MessageUploading");
					break;
				// Upload done: the activity sends the chat message, and the status moves to
				// MessageSending so the next redraw does not send it again.
				case MessageUploadSuccess:
					// upload success
					holder.pBarProcessing.setVisibility(View.VISIBLE);
					holder.imgStatus.setVisibility(View.GONE);
					mHomeActivity.performSendChatMessage(message);
					mLog.e("handleVoiceMessage MessageUploadSuccess");
					mLog.e("handleVoiceMessage send message = " + message.getMessage());
					message.setMessageStatus(MessageStatus.MessageSending);
					break;
				case MessageUploadFailed:
					// upload failed
					holder.pBarProcessing.setVisibility(View.GONE);
					holder.imgStatus.setVisibility(View.VISIBLE);
					mLog.e("handleVoiceMessage MessageUploadFailed");
					break;
				default:
					break;
				}
			} else if (messageDirect == MessageDirect.MessageReceive) {
				switch (messageStatus) {
				case MessageSuccess:
					holder.pBarProcessing.setVisibility(View.GONE);
					holder.imgStatus.setVisibility(View.GONE);
					break;
				// A received clip in MessageCreate is marked MessageDownloading before the
				// transfer starts, so redraws in the meantime do not start a second download.
				case MessageCreate: {
					holder.pBarProcessing.setVisibility(View.VISIBLE);
					holder.imgStatus.setVisibility(View.GONE);
					message.setMessageStatus(MessageStatus.MessageDownloading);
					long watchuid = message.getOtherUid();

					// smaller uids fall back to the watch uid
					if (watchuid < Api.USER_IS_WATCH) {
						watchuid = message.getWatchUid();
					}

					// Target file for the downloaded clip; the remote reference is the message
					// text, which is passed to VoiceDownloadCallback.
					File file = Helper.getVoiceFile(false, watchuid);
					mLog.v("watchuid" + watchuid);
					mLog.v("message.getMessage:" + message.getMessage() + "  File:" + file + "  message:" + message);
					// only download when the message does not already hold a local file name
					if (!message.getMessage().contains(".amr")) {
						HttpNetwork httpConn = new HttpNetwork();
						VoiceDownloadCallback callback = new VoiceDownloadCallback(mHomeActivity, message.getMessage(), file, message, mHandler, false);
						httpConn.execute(callback);
					} else {
						message.setMessageStatus(MessageStatus.MessageSuccess);
						holder.pBarProcessing.setVisibility(View.GONE);
					}
				}
					break;
				case MessageFailed: {
					holder.pBarProcessing.setVisibility(View.GONE);
					holder.imgStatus.setVisibility(View.VISIBLE);
				}
					break;
				case MessageDownloading: {
					holder.pBarProcessing.setVisibility(View.VISIBLE);
					holder.imgStatus.setVisibility(View.GONE);
				}
					break;
				default:
					break;
				}
			}
		}
		
		/**
		 * Gives callers the holder of the row last started for playback, or null before any clip
		 * has been played.
		 */
		public ViewHolder getViewHolder(){
			return mViewHolder;
		}

		
}
