/*
 * Binds a shared, in-place list of ChatMessages to a chat ListView, showing each row with the
 * sender's thumbnail and, for text, emoticon-rendered content plus a send-status indicator.
 * Binding a sent text message in MessageCreate status starts the send through the hosting activity
 * and moves the message to MessageSending. addMessage schedules a 15-second check that turns a
 * message still sending into MessageFailed and saves that state. updateMessageState applies status
 * results matched by message number. User thumbnails sit in a size-bounded LRU cache keyed by uid,
 * and touches on the list are forwarded to the supplied Handler as click and scroll-down messages.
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
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage.MessageDirect;
import dorlavo.solomo.qinmi.chat.ChatMessage.MessageStatus;
import dorlavo.solomo.qinmi.chat.ChatMessage.MessageType;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.utils.ThumbHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "SimpleDateFormat" })
public class ChatMessageAdapter extends BaseAdapter implements
		OnTouchListener, OnItemClickListener {
	
	public Logcat mLog = new Logcat(getClass().getSimpleName());
	private IBridgeActivity mHomeActivity;
	private Context mContext;
	private List<ChatMessage> mListChatMessages;
	private User mHostUser;
	private User mOtherUser;
	// Receives CHAT_MESSAGE_VIEW_CLICK and CHAT_MESSAGE_VIEW_SCROLL_DOWN from onTouch.
	private Handler mHandler;
	// Y position of the last ACTION_DOWN, compared against the ACTION_UP position.
	private float mEventY;
	// Capacity is 2*1024*1024 = 2,097,152 bytes, counted as bitmap bytes by sizeOf. For example, a
	// 96x96 ARGB_8888 thumbnail costs 384 row bytes * 96 = 36,864 bytes.
	private LruCache<Long, Bitmap> mThumbCache = new LruCache<Long, Bitmap>(2*1024*1024) {
		@Override
		protected int sizeOf(Long key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	// Every uid that chatThumbInit has looked up, kept so clearThumbCache can evict exactly those
	// keys; access is synchronized on this list.
	private ArrayList<Long> mUserUids = new ArrayList<Long>();
	// Set by addMessage and cleared by getView, so the fade-in plays at most once per added
	// message.
	private boolean mIsShowAnmiForNewMessage;

	// Row kinds returned by getItemViewType.
	private static final int MESSAGE_TYPE_RECV_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_TXT = 2;
	private static final int MESSAGE_TYPE_SENT_VOICE = 3;
	private static final int MESSAGE_TYPE_RECV_VOICE = 4;

	public ChatMessageAdapter(Context context, User hostUser, User otherUser,
			List<ChatMessage> list_chatmessage, Handler handler) {
		this.mHostUser = hostUser;
		this.mOtherUser = otherUser;
		this.mContext = context;
		this.mListChatMessages = list_chatmessage;
		this.mHandler = handler;
		// The context must implement IBridgeActivity, otherwise this cast throws
		// ClassCastException.
		this.mHomeActivity = (IBridgeActivity)context;
		mIsShowAnmiForNewMessage = false;
	}
	
	public void setUser(User hostuser,User otheruser){
		mHostUser = hostuser;
		mOtherUser = otheruser;
	}

	@Override
	public int getCount() {
		return mListChatMessages.size();
	}

	public static class ViewHolder {
		ImageView imgStatus;
		ImageView imgThumb;
		TextView txtContent;
		ImageView imgVoice;
		TextView txtVoiceLen;
		ProgressBar pBarProcessing;
	}

	// Appends without the duplicate check that addMessage performs.
	public void addMessageList(List<ChatMessage> messagelist) {
		synchronized (mListChatMessages) {
			mListChatMessages.addAll(messagelist);
		}
		notifyDataSetChanged();
	}

	// Drops a message whose messageNum equals one already listed, so a redelivered message is not
	// shown twice. TextUtils.equals treats two null numbers as equal.
	public void addMessage(final ChatMessage message) {
		synchronized (mListChatMessages) {
			if (mListChatMessages.size() != 0) {
				for (ChatMessage msg : mListChatMessages) {
					if (TextUtils.equals(msg.getMessageNum(), message.getMessageNum())) {
						return;
					}
				}
				mListChatMessages.add(message);
			} else {
				mListChatMessages.clear();
				mListChatMessages.add(message);
			}
			// mHostUser must be non-null by the time a message is added.
			mLog.e("AddMessage hostuid = "+mHostUser.getUid());
			mIsShowAnmiForNewMessage = true;
		}
		// mark the message as failed if it is still sending after the timeout
		mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
			
			@Override
			public void run() {
				mLog.e("AddMessage message.getMessageStatus() = "+message.getMessageStatus());
				// The check runs 15*1000L = 15,000 ms after adding, for any message. Only a status
				// still equal to MessageSending is changed; it is then marked failed, saved, and
				// the list redrawn.
				if (message.getMessageStatus() == MessageStatus.MessageSending) {
					message.setMessageStatus(MessageStatus.MessageFailed);
					DatabaseBridge.updateMessageState(mHomeActivity, mHostUser.getUid(), message);
					notifyDataSetChanged();
				}
			}
		}, 15*1000L);
		// Redrawing calls getView, which is what sends a new MessageCreate text message.
		notifyDataSetChanged();
	}

	// Matches by other uid and message number and copies only the status onto the listed instance.
	// It saves when isneedsave is true and stops at the first match; if nothing matches, the list
	// is left unchanged.
	public void updateMessageState(ChatMessage message, boolean isneedsave) {
		synchronized (mListChatMessages) {
			if (mListChatMessages.size() != 0) {
				mLog.e("updateMessageState");
				for (ChatMessage msg : mListChatMessages) {
					if (msg.getOtherUid() == message.getOtherUid()
							&& TextUtils.equals(msg.getMessageNum(),
									message.getMessageNum())) {
						msg.setMessageStatus(message.getMessageStatus());
						if (isneedsave)
							DatabaseBridge.updateMessageState(mHomeActivity, mHostUser.getUid(), msg);
						refresh();
						return;
					}
				}
			}
		}
	}
	
	public void clear() {
		mListChatMessages.clear();
		notifyDataSetChanged();
	}
	
	public void clearThumbCache(){
		
		// Evicts only uids recorded by chatThumbInit and then forgets them; the per-entry try lets
		// one failed removal not stop the rest.
		synchronized (mUserUids) {
			int count = mUserUids.size();
			for (int i = 0; i < count; i++) {
				try{
					long uid = mUserUids.get(i);
					mThumbCache.remove(uid);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			mUserUids.clear();
		}
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public ChatMessage getItem(int position) {
		return mListChatMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		ChatMessage message = getItem(position);
		if (message.getMessageDirect() == MessageDirect.MessageSend) {
			if (message.getMessageType() == MessageType.MessageText) {
				return MESSAGE_TYPE_SENT_TXT;
			} else if (message.getMessageType() == MessageType.MessageVoice) {
				return MESSAGE_TYPE_SENT_VOICE;
			}
		} else if (message.getMessageDirect() == MessageDirect.MessageReceive) {
			if (message.getMessageType() == MessageType.MessageText) {
				return MESSAGE_TYPE_RECV_TXT;
			} else if (message.getMessageType() == MessageType.MessageVoice) {
				return MESSAGE_TYPE_RECV_VOICE;
			}
		}
		return -1;
	}

	private void chatThumbInit(ChatMessage chatMessage, ViewHolder holder){
		Resources res = mContext.getResources();
		if (res == null)
			return;
		// Sent rows show the host's thumbnail and received rows show the other user's.
		long useruid = mHostUser.getUid();
		MessageDirect messageDirect = chatMessage.getMessageDirect();
		
		if (messageDirect == MessageDirect.MessageReceive) {
			useruid = mOtherUser.getUid();
		}
		
		synchronized (mUserUids) {
			if (!mUserUids.contains(useruid)) {
				mUserUids.add(useruid);
			}
		}
		
		// On a cache miss the thumbnail is read through Helper.readUserThumb and cached. When none
		// exists, the default icon is decoded from resources on every call and is not cached.
		Bitmap bitmap = mThumbCache.get(useruid);
		if (bitmap == null) {
			bitmap = Helper.readUserThumb(useruid);
			if (bitmap == null) {
				res = mContext.getResources();
				if (res == null) {
					return;
				}
				bitmap = BitmapFactory.decodeResource(res, R.drawable.thumb_icon_small);
			} else {
				mThumbCache.put(useruid, bitmap);
			}
		}
		// Makes the thumbnail square, with each side equal to the height of the chat_content
		// drawable, which is decoded on each call.
		Bitmap backBitmap = BitmapFactory.decodeResource(res,
				R.drawable.chat_content);
		Bitmap thumbBitmap = ThumbHelper.toChatThumbBitmap(bitmap);
		LayoutParams params = holder.imgThumb
				.getLayoutParams();
		params.width = backBitmap.getHeight();
		params.height = backBitmap.getHeight();
		holder.imgThumb.setLayoutParams(params);
		holder.imgThumb.setImageBitmap(thumbBitmap);
	}

	private void handleTxtMessage(final ChatMessage message, final ViewHolder holder) {
		if (message == null)
			return;

		MessageDirect messageDirect = message.getMessageDirect();
		MessageStatus messageStatus = message.getMessageStatus();
		mLog.e("handleTxtMessage messageDirect = " + messageDirect
				+ " messageStatus = " + messageStatus);
		// Emoticon codes in the text become spans through ChatEmotionUtils.getSmiledText.
		Spannable span = ChatEmotionUtils.getSmiledText(mContext, message.getMessage());
		holder.txtContent.setText(span, BufferType.SPANNABLE);
		if (messageDirect == MessageDirect.MessageSend) {
			if (messageStatus != null)
				switch (messageStatus) {
				// Binding a MessageCreate row is what sends it. The status switches to
				// MessageSending right away so a later rebind does not send again, and
				// addMessage's 15-second check can then mark it failed.
				case MessageCreate: {
						holder.pBarProcessing.setVisibility(View.VISIBLE);
						holder.imgStatus.setVisibility(View.GONE);
						mHomeActivity.performSendChatMessage(message);
						message.setMessageStatus(MessageStatus.MessageSending);
				}
					break;
				case MessageSuccess: {
					holder.pBarProcessing.setVisibility(View.INVISIBLE);
					holder.imgStatus.setVisibility(View.GONE);
				}
					break;
				// A failed row shows a status icon that opens the resend dialog when tapped.
				case MessageFailed: {
					holder.pBarProcessing.setVisibility(View.GONE);
					holder.imgStatus.setVisibility(View.VISIBLE);
					holder.imgStatus.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							processReSendMessage(message, holder);
						}
					});
				}
					break;
				case MessageSending:
					holder.pBarProcessing.setVisibility(View.VISIBLE);
					holder.imgStatus.setVisibility(View.GONE);
					break;
				}
		} else if (messageDirect == MessageDirect.MessageReceive) {
			holder.pBarProcessing.setVisibility(View.INVISIBLE);
			holder.imgStatus.setVisibility(View.GONE);
		}
	};

	// Confirming shows the progress bar and resends through performSendChatMessage; this method
	// does not change the message status itself.
	private void processReSendMessage(final ChatMessage message,
			final ViewHolder holder) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_title_common)
				.setMessage(R.string.is_resend)
				.setPositiveButton(R.string.resend,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								holder.pBarProcessing.setVisibility(View.VISIBLE);
								holder.imgStatus.setVisibility(View.GONE);
								mHomeActivity.performSendChatMessage(message);
								dialog.dismiss();
							}
						}
				)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.show();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final ChatMessage message = getItem(position);
		MessageType messageType = message.getMessageType();
		MessageStatus messageStatus = message.getMessageStatus();
		MessageDirect messageDirect = message.getMessageDirect();
		mLog.e("getView position = " + position + " message = "+message.getMessage());
		// New rows inflate chat_message for text and chat_voice_recv for voice. A recycled view is
		// reused together with the holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			if (messageType == MessageType.MessageText) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.chat_message, null);
			} else if (messageType == MessageType.MessageVoice) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.chat_voice_recv, null);
			} else {
				mLog.e("getView messageType = null");
			}
			holder.imgThumb = (ImageView) convertView
					.findViewById(R.id.msg_thumb);
			holder.imgStatus = (ImageView) convertView
					.findViewById(R.id.msg_status);
			holder.pBarProcessing = (ProgressBar) convertView
					.findViewById(R.id.msg_progress);

			if (messageType == MessageType.MessageText) {
				holder.txtContent = (TextView) convertView
						.findViewById(R.id.msg_content);
			} else if (messageType == MessageType.MessageVoice) {

			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//show new message animation
		if (position == getCount() - 1) {
			// Only the last row can fade in, and only if it is a successful received message or a
			// just-created sent message.
			boolean needanim = false;
			if (messageDirect == MessageDirect.MessageReceive
					&& messageStatus == MessageStatus.MessageSuccess) {
				needanim = true;
			}
			if (messageDirect == MessageDirect.MessageSend
					&& messageStatus == MessageStatus.MessageCreate) {
				needanim = true;
			}
			// Clearing the flag here keeps later redraws of the same row from replaying the 800 ms
			// fade.
			if (needanim && mIsShowAnmiForNewMessage) {
				mIsShowAnmiForNewMessage = false;
				Animation animation = AnimationUtils.loadAnimation(mHomeActivity,R.anim.fade_in);
				animation.setDuration(800);
				convertView.setAnimation(animation);
			}
		}
		
		// The thumbnail is set for every row, but content binding happens only for text messages.
		chatThumbInit(message, holder);
		if (messageType == MessageType.MessageText) {
			handleTxtMessage(message, holder);
		} else if (messageType == MessageType.MessageVoice) {

		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mLog.e("onItemClick position = " + position);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returns false in every case, so the ListView still handles scrolling and item clicks
		// itself.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLog.e("onTouch ACTION_DOWN event.getY() " + event.getY());
			// CHAT_MESSAGE_VIEW_CLICK is posted on every touch-down.
			Message msg = new Message();
			msg.what = Api.CHAT_MESSAGE_VIEW_CLICK;
			mHandler.sendMessage(msg);
			mEventY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mLog.e("onTouch ACTION_MOVE");
			break;
		case MotionEvent.ACTION_UP:
			mLog.e("onTouch ACTION_UP event.getY() = " + event.getY());
			mLog.e("onTouch ACTION_UP mEventY = " + mEventY);
			// Sends CHAT_MESSAGE_VIEW_SCROLL_DOWN only when the finger was lifted lower than where it
			// went down, meaning a downward drag.
			if (mEventY < event.getY()) {
				mLog.e("onTouch ACTION_UP mHandler.sendMessage(msg)");
				// Example: touching down at y=100 and lifting at y=180 sends the scroll-down
				// message, while lifting at y=60 sends nothing.
				msg = new Message();
				msg.what = Api.CHAT_MESSAGE_VIEW_SCROLL_DOWN;
				mHandler.sendMessage(msg);
			}
			break;
		}
		return false;
	}

}
