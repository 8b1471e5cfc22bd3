/*
 * Backs a pinned-header expandable list of feedback messages stored as a list of groups. New
 * messages go into group 0, are persisted through DatabaseBridge, and get a 20-second timer that
 * marks them failed if they are still sending. Rendering drives sending: getChildView turns a
 * MessageCreate send into MessageSending and posts it through FeedbackCallbackImpl. That
 * callback's result is applied on the UI thread by updateMessageState, which matches rows by uid
 * and num. A failed send shows a status icon that opens a resend dialog, which repeats the send
 * and the timer.
 */
package dorlavo.solomo.qinmi.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.FeedbackMessage.MessageDirect;
import dorlavo.solomo.qinmi.main.FeedbackMessage.MessageStatus;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.utils.ThumbHelper;
import dorlavo.solomo.qinmi.view.IphoneTreeView;
import dorlavo.solomo.qinmi.view.IphoneTreeView.IphoneTreeHeaderAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class FeedbackMessageAdapter extends BaseExpandableListAdapter implements
		OnTouchListener, IphoneTreeHeaderAdapter{
	
	/**
	 * Logger tagged with the runtime class name.
	 */
	public Logcat mLog = new Logcat(this.getClass().getSimpleName());
	private Context mContext;
	private List<List<FeedbackMessage>> mListGroupFeedback;
	private IphoneTreeView mTreeView;
	/**
	 * Round thumbnail shown beside received messages. It stays null if resources are unavailable.
	 */
	private Bitmap mBmpQinxiaomi;
	/**
	 * Round thumbnail of the current user, shown beside sent messages. It falls back to the
	 * default icon when no user thumb can be read.
	 */
	private Bitmap mBmpHost;
	private Handler mHandler;
	private User mHostUser;
	private IBridgeActivity mHomeActivity;
	/**
	 * Set by addMessage and cleared by getChildView once the fade-in is attached, so each added
	 * message animates at most once.
	 */
	private boolean mIsShowAnmiForNewMessage;
	private long mHostUid;
	
	/**
	 * The context is cast to IBridgeActivity, so passing a context that does not implement it
	 * throws ClassCastException here. The thumbnails are built eagerly.
	 */
	public FeedbackMessageAdapter(Context context, User currentUser, IphoneTreeView treeview, List<List<FeedbackMessage>> listGroupFeedback
			, Handler handler) {
		mHostUser = currentUser;
		mContext = context;
		mTreeView = treeview;
		mListGroupFeedback = listGroupFeedback;
		mHandler = handler;
		mHomeActivity = (IBridgeActivity)context; 
		mIsShowAnmiForNewMessage = false;
		mHostUid = mHostUser.getUid();
		initBitmap();
	}

	/**
	 * If getResources() returns null, no rounding happens: mBmpHost keeps the raw user thumb
	 * (possibly null) and mBmpQinxiaomi stays null.
	 */
	private void initBitmap(){
		mBmpHost = Helper.readUserThumb(mHostUser);
		Resources res = mContext.getResources();
		if (res != null) {
			if (mBmpHost == null) {
				mBmpHost= BitmapFactory.decodeResource(res, R.drawable.thumb_icon_small);
			}
			mBmpQinxiaomi = BitmapFactory.decodeResource(res, R.drawable.thumb_icon_small);
			
			mBmpHost =  ThumbHelper.getXiaomiRoundThumb(mContext, mBmpHost);
			mBmpQinxiaomi =  ThumbHelper.getXiaomiRoundThumb(mContext, mBmpQinxiaomi);
		}
	}
	
	/**
	 * All messages collapse into one group. When groups exist, the message is appended to the
	 * first list and the outer list is reduced to just that list, so any other groups are dropped.
	 * Persistence and the timeout timer follow outside the lock.
	 */
	public void addMessage(final FeedbackMessage message){
		synchronized (mListGroupFeedback) {
			if (mListGroupFeedback.size() == 0) {
				List<FeedbackMessage> list = new ArrayList<FeedbackMessage>();
				list.add(message);
				mListGroupFeedback.add(list);
			}else{
				List<FeedbackMessage> list= mListGroupFeedback.get(0);
				list.add(message);
				mListGroupFeedback.clear();
				mListGroupFeedback.add(list);
			}
			mLog.e("AddMessage message = "+ message.getMessage());
			mIsShowAnmiForNewMessage = true;
		}
		DatabaseBridge.saveFeedbackMessage(mHomeActivity, mHostUser.getUid(), message);
		// If the message is still MessageSending 20 s later, it is marked MessageFailed and
		// persisted. A server response arriving after that still overwrites the status through
		// updateMessageState.
		mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
			@Override
			public void run() {
				mLog.e("AddMessage message.getMessageStatus() = "+ message.getMessageStatus());
				if (message.getMessageStatus() == MessageStatus.MessageSending) {
					message.setMessageStatus(MessageStatus.MessageFailed);
					DatabaseBridge.updateFeedbackState(mHomeActivity, mHostUser.getUid(), message);
					notifyDataSetChanged();
				}
			}
		}, 20 * 1000);
		notifyDataSetChanged();
	}
	
	/**
	 * Matches rows by uid and num. The break leaves only the inner loop, so a match in each group
	 * is updated. Pass isneedsave false for transient states such as MessageSending that should
	 * not be stored.
	 */
	public void updateMessageState(FeedbackMessage newmessage, boolean isneedsave){
		synchronized (mListGroupFeedback) {
			if (mListGroupFeedback.size() == 0) {
				return;
			}
			mLog.e("updateMessageState");
			for(List<FeedbackMessage> list: mListGroupFeedback){
				for(FeedbackMessage message: list){
					if (message.getUid() == newmessage.getUid()
							&& message.getNum().equals(newmessage.getNum())) {
						message.setMessageStatus(newmessage.getMessageStatus());
						if (isneedsave) {
							DatabaseBridge.updateFeedbackState(mHomeActivity, mHostUid, message);
						}
						notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Clears the list object shared with the caller, so the caller's reference also becomes empty.
	 */
	public void clear(){
		mListGroupFeedback.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Swaps the backing list without notifying, so the caller must call notifyDataSetChanged
	 * afterwards.
	 */
	public void setGroup(List<List<FeedbackMessage>> listGroupFeedback){
		mListGroupFeedback = listGroupFeedback;
	}
	
	/**
	 * On confirm, the row switches to the spinner at once, the message becomes MessageSending in
	 * memory only, it is posted again, and the same 20-second failure timer as addMessage is
	 * armed.
	 */
	private void processReSendMessage(final FeedbackMessage message, final ViewHolder holder){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_title_common)
				.setMessage(R.string.is_resend)
				.setPositiveButton(R.string.resend, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int arg1) {
						holder.mProcessBar.setVisibility(View.VISIBLE);
						holder.mImgStatus.setVisibility(View.GONE);
						message.setMessageStatus(MessageStatus.MessageSending);
						updateMessageState(message, false);
						sendFeedback(message);
						mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
							@Override
							public void run() {
								mLog.e("processReSendMessage message.getMessageStatus() = "+ message.getMessageStatus());
								if (message.getMessageStatus() == MessageStatus.MessageSending) {
									message.setMessageStatus(MessageStatus.MessageFailed);
									DatabaseBridge.updateFeedbackState(mHomeActivity, mHostUser.getUid(), message);
									notifyDataSetChanged();
								}
							}
						}, 20 * 1000);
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
	
	@Override
	public int getGroupCount() {
		return mListGroupFeedback.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Guards against a null or empty outer list, but an out-of-range groupPosition still
		// throws from get().
		return (mListGroupFeedback != null && mListGroupFeedback.size() > 0) 
				?mListGroupFeedback.get(groupPosition).size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// A group is represented by the date of its first message.
		return mListGroupFeedback.get(groupPosition).get(0).getDate();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mListGroupFeedback.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// IDs are positions, so they stay stable only while rows are appended rather than inserted
		// or removed.
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
            convertView = LinearLayout.inflate(mContext, R.layout.qinmi_msg_group_item, null);
        }
        TextView group_text = (TextView)convertView.findViewById(R.id.qinmi_msg_title);
        // The heading uses the date of the group's last message. An empty group gives index -1 and
        // get() throws.
        int index = getChildrenCount(groupPosition)-1;
        String date = mListGroupFeedback.get(groupPosition).get(index).getDate();
        mLog.e("getGroupView index = "+ index+" date = "+ date);
        group_text.setText(date);
        return convertView;
	}

	static public class ViewHolder{
		ImageView mImgThumb;
		TextView mTxtContent;
		ImageView mImgStatus;
		ProgressBar mProcessBar;
		TextView mTxtTime;
	}
	
	/**
	 * Inflates a fresh layout on every call and ignores any recycled view, because send and
	 * receive rows use different layouts.
	 */
	@Override
	public View getChildView(final int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final FeedbackMessage message = mListGroupFeedback.get(groupPosition).get(childPosition);
		final String content = message.getMessage();
		final MessageStatus status = message.getMessageStatus();
		final MessageDirect direct = message.getMessageDirect();
		final ViewHolder holder = new ViewHolder();
		if (direct == MessageDirect.MessageSend) {
			convertView = LinearLayout.inflate(mContext, R.layout.feedback_send, null);
		}else if (direct == MessageDirect.MessageReceive) {
			convertView = LinearLayout.inflate(mContext, R.layout.feedback_recv, null);
		}
		
		holder.mImgThumb = (ImageView)convertView.findViewById(R.id.feedback_thumb);
		holder.mTxtContent = (TextView)convertView.findViewById(R.id.feedback_content);
		holder.mTxtTime = (TextView)convertView.findViewById(R.id.feedback_time);		
		holder.mImgStatus = (ImageView)convertView.findViewById(R.id.msg_status);
		holder.mProcessBar = (ProgressBar)convertView.findViewById(R.id.msg_progress);
		convertView.setTag(holder);
		holder.mTxtContent.setText(content);
		holder.mTxtTime.setText(message.getTime());
		if (direct == MessageDirect.MessageSend) {
			holder.mImgThumb.setImageBitmap(mBmpHost);
			if (status != null) {
				switch (status) {
				// Rendering a new send starts the network call. The status moves to MessageSending
				// before sending, so later re-renders of this row do not post it again.
				case MessageCreate:
					holder.mImgStatus.setVisibility(View.GONE);
					holder.mProcessBar.setVisibility(View.VISIBLE);
					message.setMessageStatus(MessageStatus.MessageSending);
					updateMessageState(message, false);
					sendFeedback(message);
					break;
				case MessageSuccess:
					holder.mImgStatus.setVisibility(View.GONE);
					holder.mProcessBar.setVisibility(View.GONE);
					break;
				case MessageFailed:
					// Only failed sends expose the status icon, and it is clickable so the user
					// can resend.
					holder.mImgStatus.setVisibility(View.VISIBLE);
					holder.mProcessBar.setVisibility(View.GONE);
					holder.mImgStatus.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							processReSendMessage(message,holder);
						}
					});
					break;
				case MessageSending:
					holder.mImgStatus.setVisibility(View.GONE);
					holder.mProcessBar.setVisibility(View.VISIBLE);
					break;
				default:
					holder.mImgStatus.setVisibility(View.GONE);
					holder.mProcessBar.setVisibility(View.GONE);
					break;
				}
			}else{
				holder.mImgStatus.setVisibility(View.GONE);
				holder.mProcessBar.setVisibility(View.GONE);
			}
		}
		else if (direct == MessageDirect.MessageReceive) {
			holder.mImgThumb.setImageBitmap(mBmpQinxiaomi);
			holder.mImgStatus.setVisibility(View.GONE);
			holder.mProcessBar.setVisibility(View.GONE);
		}
		
		// The fade-in plays only for the last row of the last group, for a received success or a
		// just-created send, and only once per addMessage since the flag is cleared here.
		if (groupPosition == getGroupCount() -1) {
			boolean needanim = false;
			if (direct == MessageDirect.MessageReceive && status == MessageStatus.MessageSuccess) {
				needanim = true;
			}
			if (direct == MessageDirect.MessageSend && status == MessageStatus.MessageCreate) {
				needanim = true;
			}
			if (needanim && isLastChild && mIsShowAnmiForNewMessage) {
				mIsShowAnmiForNewMessage = false;
				Animation animation = AnimationUtils.loadAnimation(mHomeActivity, R.anim.fade_in);
				// An explicit 800 ms duration overrides whatever duration the fade_in resource
				// defines.
				animation.setDuration(800);
				convertView.setAnimation(animation);
			}
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	@Override
	public int getTreeHeaderState(int groupPosition, int childPosition) {
		final int childCount = getChildrenCount(groupPosition);
		final boolean isexpand = mTreeView.isGroupExpanded(groupPosition);
		if (childPosition == childCount - 1) {
			return PINNED_HEADER_PUSHED_UP;
		}else if (childPosition == -1 && !isexpand) {
            return PINNED_HEADER_GONE;
        } else {
        	return PINNED_HEADER_VISIBLE;
        }
	}

	@Override
	public void configureTreeHeader(View header, int groupPosition,
			int childPosition, int alpha) {
		TextView titleView = (TextView)header.findViewById(R.id.qinmi_msg_title);
		// For a group row (-1) the header shows the first message's date. getGroupView uses the
		// last message's date, so the two can differ when a group spans several days.
		int position = (childPosition==-1) ? 0 : childPosition;
		String date = mListGroupFeedback.get(groupPosition).get(position).getDate();
		titleView.setText(date);
	}

	@Override
	public void onHeadViewClick(int groupPosition, int status) {
		
	}

	@Override
	public int getHeadViewClickStatus(int groupPosition) {
		return 0;
	}
	
	/**
	 * Each send uses its own HttpNetwork instance, and the callback carries the message whose
	 * status it will update.
	 */
	private void sendFeedback(FeedbackMessage feedback){
		HttpNetwork network = new HttpNetwork();
		network.execute(new FeedbackCallbackImpl(mHomeActivity, feedback));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Message msg = new Message();
			// chat message view clicked
			msg.what = Api.CHAT_MESSAGE_VIEW_CLICK;
			mHandler.sendMessage(msg);
			mLog.e("onTouch ACTION_DOWN CHAT_MESSAGE_VIEW_CLICK");
			break;
		default:
			break;
		}
		
		return false;
	}
	

	/**
	 * Posts one message to Api.sendFeedback() and writes the outcome back into that message's
	 * status.
	 */
	final class FeedbackCallbackImpl extends SimpleHttpPostCallback{
		private FeedbackMessage mFeedbackMessage;
		FeedbackCallbackImpl(Context context, FeedbackMessage feedback) {
			super(context, Api.sendFeedback());
			mFeedbackMessage = feedback;
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> postparams) {
			String remark = Helper.getVersionAndDeviceInfo(mHomeActivity);
			String content = mFeedbackMessage.getMessage();
			postparams.add(new BasicNameValuePair("uid", String.valueOf(mHostUid)));
			postparams.add(new BasicNameValuePair("tel", mHostUser.getPhone()));
			postparams.add(new BasicNameValuePair("email", mHostUser.getMail()));
			postparams.add(new BasicNameValuePair("nickname", mHostUser.getNickname()));
			postparams.add(new BasicNameValuePair("content", content));
			postparams.add(new BasicNameValuePair("is_android", String.valueOf(1)));
			postparams.add(new BasicNameValuePair("remark", remark));
		}

		@Override
		public void handle(HttpResponse response) {
			JSONObject jsobj = Helper.convertJSONObject(response);
			if (jsobj == null) {
				onError(0);
			}else{
				int state = jsobj.optInt("status", 0);
				if (state == 200) {
					String time = jsobj.optString("time");
					mFeedbackMessage.setTime(time);
					mFeedbackMessage.setMessageStatus(MessageStatus.MessageSuccess);
					mHomeActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateMessageState(mFeedbackMessage, true);
						}
					});
				}else{
					onError(0);
				}
			}
		}

		@Override
		public void onError(int state) {
			mFeedbackMessage.setMessageStatus(MessageStatus.MessageFailed);
			mHomeActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateMessageState(mFeedbackMessage, true);
				}
			});
		}
	}
	
}
