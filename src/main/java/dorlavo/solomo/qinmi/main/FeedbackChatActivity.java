/*
 * Chat-style screen where the user types feedback messages and sees earlier ones grouped by date
 * in an expandable tree view. onCreate takes the user from the "HostUser" intent extra. Only when
 * it is present does it wire the header, the adapter (which shares mGroupFeedback and receives
 * HomeHandler) and the send button, then call refreshFeedback. refreshFeedback focuses the input,
 * and 200 ms later readFeedbackMessages rebuilds the groups from the database. sendFeedback builds
 * an outgoing message and hands it to the adapter, first waiting for the empty-state image to
 * animate out when it is showing.
 */
package dorlavo.solomo.qinmi.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.view.IphoneTreeView;

import java.util.ArrayList;
import java.util.List;

public class FeedbackChatActivity extends CompatActivity {

	public Logcat mLog = new Logcat(getClass().getSimpleName());
	/**
	 * One inner list per date; the same list object is passed to the adapter and refilled in place
	 * by readFeedbackMessages.
	 */
	private List<List<FeedbackMessage>> mGroupFeedback = new ArrayList<List<FeedbackMessage>>();
	private IphoneTreeView mTreeViewFeedback;

	private FeedbackMessageAdapter mAdapterFeedback;
	private User mHostUser;
	/**
	 * Copied from mHostUser in onCreate; it is the key for reading stored messages and the prefix
	 * of new message ids.
	 */
	private long mUid;

	Button mBtnSend;
	EditText mEdtFeedback;
	ImageView mImgFeedback;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_feedback;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBtnSend = (Button) findViewById(R.id.feedback_send);
		mEdtFeedback = (EditText) findViewById(R.id.feedback_edit);
		mTreeViewFeedback = (IphoneTreeView) findViewById(R.id.feedback_listview);
		mImgFeedback = (ImageView) findViewById(R.id.feedback_no_content);
		View headerView;
		Bundle extras = getIntent().getExtras();
		// The starting intent must carry extras; without a HostUser parcel nothing below is wired
		// and the screen stays inert.
		mHostUser = extras.getParcelable("HostUser");
		if(mHostUser != null){
			mUid = mHostUser.getUid();
			headerView = getLayoutInflater().inflate(
					R.layout.qinmi_msg_header, mTreeViewFeedback,
					false);
			mTreeViewFeedback.setHeaderView(headerView);
			mAdapterFeedback = new FeedbackMessageAdapter(this,mHostUser,
					mTreeViewFeedback,mGroupFeedback, HomeHandler);
			mTreeViewFeedback.setAdapter(mAdapterFeedback);
			// The adapter also serves as the tree view's touch listener.
			mTreeViewFeedback.setOnTouchListener(mAdapterFeedback);
			refreshFeedback();
			mBtnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendFeedback();
					// Cleared only after sendFeedback has read the text; an empty field yields
					// just the toast.
					mEdtFeedback.setText("");
				}
			});
		}
	}

	public void refreshFeedback() {
		mEdtFeedback.requestFocus();
		showInputMethod(mEdtFeedback);
		// The database read is delayed 200 ms, after the focus and keyboard request.
		runOnUiThreadAtDelayed(new Runnable() {
			@Override
			public void run() {
				readFeedbackMessages();
			}
		}, 200);
		mLog.v("refreshFeedback");
	}

	@SuppressLint("HandlerLeak")
	public Handler HomeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Api.CHAT_MESSAGE_VIEW_CLICK: // chat message view clicked
				/* 隐藏键盘 */
				hideInputMethod(mEdtFeedback);
				mLog.e("HomeHandler CHAT_MESSAGE_VIEW_CLICK");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void readFeedbackMessages() {
		mLog.e("readFeedbackMessages");
		// A null or empty result shows the empty-state image and leaves the current groups
		// untouched.
		List<FeedbackMessage> list = DatabaseBridge.readFeedbackMessageList(this,mUid);
		if (list == null || list.size() == 0) {
			mImgFeedback.setVisibility(View.VISIBLE);
			mLog.v("list == null");
			return;
		}
		mGroupFeedback.clear();
		FeedbackMessage message = null;
		List<FeedbackMessage> messageList = null;
		// Consecutive messages whose getDate equals that of the first message in the current group
		// share a group, and a new date closes it. Dates A, A, B give [[A, A], [B]], while A, B, A
		// give three groups because only neighbours merge. The last-index checks add the final
		// open group, so one message yields [[A]].
		for (int i = 0; i < list.size(); i++) {
			message = list.get(i);
			if (messageList == null) {
				messageList = new ArrayList<FeedbackMessage>();
				messageList.add(message);
				if (i == list.size() - 1)
					mGroupFeedback.add(messageList);
				continue;
			}
			if (message.getDate().equals(messageList.get(0).getDate())) {
				messageList.add(message);
				if (i == list.size() - 1)
					mGroupFeedback.add(messageList);
			} else {
				mGroupFeedback.add(messageList);
				messageList = new ArrayList<FeedbackMessage>();
				messageList.add(message);
				if (i == list.size() - 1)
					mGroupFeedback.add(messageList);
			}
		}
		// Every group is expanded so all messages show as rows.
		for (int i = 0; i < mGroupFeedback.size(); i++) {
			mTreeViewFeedback.expandGroup(i);
		}
		int count = mTreeViewFeedback.getCount();
		mLog.v("readFeedbackMessages list size = " + list.size() + " count = "
				+ count);
		mAdapterFeedback.setGroup(mGroupFeedback);
		mAdapterFeedback.notifyDataSetChanged();
		// Scrolls to the last row so the newest message is visible.
		mTreeViewFeedback.setSelection(count - 1);
	}

	private void sendFeedback() {
		String textMessage = mEdtFeedback.getText().toString();
		if (textMessage == null || textMessage.length() == 0) {
			syncShowToast(R.string.msg_notext_by_feedback);
			return;
		}
		if (mHostUser != null) {
			long addDelay = 0;
			// When the empty-state image is showing, it slides out over 800 ms and the message is
			// added 1000 ms later, after the animation ends.
			if (mImgFeedback.getVisibility() == View.VISIBLE) {
				Animation headOutAnim = AnimationUtils.loadAnimation(this,
						R.anim.head_out);
				headOutAnim.setDuration(800);
				mImgFeedback.setAnimation(headOutAnim);
				mImgFeedback.setVisibility(View.GONE);
				addDelay = 1000;
			}
			final FeedbackMessage message = new FeedbackMessage();
			// String concatenation of uid, current milliseconds and a random double in [1, 11);
			// uid 42, millis 1000 and random 3.5 give "4210003.5".
			String msgId = mUid + "" + System.currentTimeMillis()
					+ (Math.random() * 10 + 1);
			message.setChatMessage(mUid, mHostUser.getPhone(),
					mHostUser.getMail(), mHostUser.getNickname(),
					FeedbackMessage.MessageStatus.MessageCreate, FeedbackMessage.MessageDirect.MessageSend,
					textMessage, msgId, Helper.getCurTime());
			Runnable addSent = new Runnable() {
				@Override
				public void run() {
					mAdapterFeedback.addMessage(message);
					for (int i = 0; i < mGroupFeedback.size(); i++) {
						mTreeViewFeedback.expandGroup(i);
					}
					// Re-expands every group and scrolls to the last row so the added message is
					// shown.
					mTreeViewFeedback.setSelection(mTreeViewFeedback.getCount() - 1);
				}
			};
			if (addDelay > 0) {
				HomeHandler.postDelayed(addSent, addDelay);
			} else {
				addSent.run();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter exists only when a HostUser was supplied.
		if (mAdapterFeedback != null)
			mAdapterFeedback.clear();

	}
}
