/*
 * Fragment form of the feedback chat, hosted by HomeActivity and relying on it for the user and
 * for keyboard, toast and delayed-run helpers. onCreateView finds the views and, when the host has
 * a user, builds the header and the adapter that shares mGroupFeedback and HomeHandler. With no
 * user it returns null and no view is shown. onActivityCreated then calls refreshFeedback, which
 * rebuilds the date groups from the database after 200 ms, and attaches the send listener.
 * sendFeedback turns the typed text into an outgoing message and adds it to the adapter, delayed
 * while the empty-state image animates away.
 */
package dorlavo.solomo.qinmi.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FeedbackFragment extends Fragment {

	public Logcat mLog = new Logcat(getClass().getSimpleName());
	/**
	 * One inner list per date, shared with the adapter by reference and refilled in place on each
	 * read.
	 */
	private List<List<FeedbackMessage>> mGroupFeedback = new ArrayList<List<FeedbackMessage>>();
	private IphoneTreeView mTreeViewFeedback;

	/**
	 * Set in onCreateView by casting getActivity(), so this fragment must be hosted by
	 * HomeActivity or the cast throws ClassCastException.
	 */
	private HomeActivity mHomeActivity;
	private FeedbackMessageAdapter mAdapterFeedback;
	private User mHostUser;
	private long mUid;

	Button mBtnSend;
	EditText mEdtFeedback;
	ImageView mImgFeedback;
	private View mRootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.v("onCreate");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLog.v("onCreateView");
		mHomeActivity = (HomeActivity) getActivity();
		mRootView = inflater.inflate(R.layout.fragment_feedback, container, false);
		mBtnSend = (Button) mRootView.findViewById(R.id.feedback_send);
		mEdtFeedback = (EditText) mRootView.findViewById(R.id.feedback_edit);
		mTreeViewFeedback = (IphoneTreeView) mRootView.findViewById(R.id.feedback_listview);
		mImgFeedback = (ImageView) mRootView.findViewById(R.id.feedback_no_content);
		View headerView;

		mHostUser = mHomeActivity.getHostUser();
		// Returning null leaves the fragment without a view; the views found above stay assigned.
		if(mHostUser == null) return null;
		mUid = mHostUser.getUid();
		// The header is inflated with the host's inflater and parented to the tree view for layout
		// params, but not attached.
		headerView = mHomeActivity.getLayoutInflater().inflate(
				R.layout.qinmi_msg_header, mTreeViewFeedback,
				false);
		mTreeViewFeedback.setHeaderView(headerView);
		mAdapterFeedback = new FeedbackMessageAdapter(mHomeActivity,mHostUser,
				mTreeViewFeedback,mGroupFeedback, HomeHandler);
		mTreeViewFeedback.setAdapter(mAdapterFeedback);
		// The adapter doubles as the touch listener of the tree view.
		mTreeViewFeedback.setOnTouchListener(mAdapterFeedback);

		return mRootView;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mLog.v("onActivityCreated");
		// Runs after onCreateView, so the views and adapter wired there are already in place.
		refreshFeedback();
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendFeedback();
				// Cleared after sendFeedback has read the field.
				mEdtFeedback.setText("");
			}
		});
	}

	@Override
	public void onPause() {
		mLog.v("onPause");
		super.onPause();
		// Hides the keyboard that refreshFeedback opened when the fragment leaves the foreground.
		mHomeActivity.hideInputMethod(mEdtFeedback);
	}
	@Override
	public void onResume() {
		mLog.v("onResume");
		super.onResume();
	}
	@Override
	public final void onStop() {
		super.onStop();
		mLog.v("onStop");
	}
	@Override
	public void onDestroyView() {
		mLog.v("onDestroyView");
		super.onDestroyView();
	}
	@Override
	public void onDetach() {
		mLog.v("onDetach");
		super.onDetach();
	}
	@Override
	public void onAttach(Activity activity) {
		mLog.v("onAttach");
		super.onAttach(activity);
	}
	public void refreshFeedback() {
		mEdtFeedback.requestFocus();
		mHomeActivity.showInputMethod(mEdtFeedback);
		// Delays the database read by 200 ms through the host, after focusing the field and asking
		// for the keyboard.
		mHomeActivity.runOnUiThreadAtDelayed(new Runnable() {
			@Override
			public void run() {
				readFeedbackMessages();
			}
		}, 200);
	}

	@SuppressLint("HandlerLeak")
	public Handler HomeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Api.CHAT_MESSAGE_VIEW_CLICK: // chat message view clicked
				/* 隐藏键盘 */
				mHomeActivity.hideInputMethod(mEdtFeedback);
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
		List<FeedbackMessage> list = DatabaseBridge.readFeedbackMessageList(mHomeActivity,mUid);
		// With no stored messages, the empty-state image is shown and the existing groups are left
		// as they are.
		if (list == null || list.size() == 0) {
			mImgFeedback.setVisibility(View.VISIBLE);
			return;
		}
		mGroupFeedback.clear();
		FeedbackMessage message = null;
		List<FeedbackMessage> messageList = null;
		// Builds groups of consecutive messages whose getDate equals that of the first message in
		// the current group; a new date starts a group. Dates A, A, B give [[A, A], [B]], and A,
		// B, A give three groups since only neighbours merge. The last-index checks close the open
		// group, so a single message gives [[A]].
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
		for (int i = 0; i < mGroupFeedback.size(); i++) {
			// Expanding every group shows each message as a row.
			mTreeViewFeedback.expandGroup(i);
		}
		int count = mTreeViewFeedback.getCount();
		mLog.v("readFeedbackMessages list size = " + list.size() + " count = "
				+ count);
		mAdapterFeedback.setGroup(mGroupFeedback);
		mAdapterFeedback.notifyDataSetChanged();
		// Selects the last row so the newest message is on screen.
		mTreeViewFeedback.setSelection(count - 1);
	}

	private void sendFeedback() {
		String textMessage = mEdtFeedback.getText().toString();
		// Empty text only shows a toast; no message is created.
		if (textMessage == null || textMessage.length() == 0) {
			mHomeActivity.syncShowToast(R.string.msg_notext_by_feedback);
			return;
		}
		if (mHostUser != null) {
			long addDelay = 0;
			// If the empty-state image is up, it plays an 800 ms exit animation and the new
			// message is added 1000 ms later, once the image has gone.
			if (mImgFeedback.getVisibility() == View.VISIBLE) {
				Animation headOutAnim = AnimationUtils.loadAnimation(
						mHomeActivity, R.anim.head_out);
				headOutAnim.setDuration(800);
				mImgFeedback.setAnimation(headOutAnim);
				mImgFeedback.setVisibility(View.GONE);
				addDelay = 1000;
			}
			final FeedbackMessage message = new FeedbackMessage();
			// Concatenates uid, current milliseconds and a random double in [1, 11) into a string;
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
					// Expands all groups again and scrolls to the last row so the sent message
					// shows.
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
}
