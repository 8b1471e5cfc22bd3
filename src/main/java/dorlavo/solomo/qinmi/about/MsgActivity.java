/*
 * Shows the host user's stored messages in an expandable tree, grouped by date. onCreate builds
 * the tree with a header, wraps the shared msgGroup list in an IphoneTreeViewAdapter and binds the
 * service. Once the bridge exists, onBridgeCreated records whether the home screen was open and,
 * for a positive uid, posts getMessages. getMessages rebuilds msgGroup from the database, expands
 * every group and clears the message count. The bridge callback shows common dialogs and friend
 * invites on the UI thread and posts chat notifications while the screen is not paused.
 */
package dorlavo.solomo.qinmi.about;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IphoneTreeViewAdapter;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.view.IphoneTreeView;
import dorlavo.solomo.qinmi.view.RoundLayoutHelper;

import java.util.ArrayList;
import java.util.List;

public final class MsgActivity extends CompatActivity {

	/**
	 * Defaults to true, so finishing before the bridge exists never opens the home screen.
	 */
	private boolean isHomeOpened = true;
	/**
	 * The same list instance is given to the adapter in onCreate and later refilled in place by
	 * getMessages.
	 */
	private List<List<Imsg>> msgGroup = new ArrayList<List<Imsg>>();
	private IphoneTreeViewAdapter mMsgAdapter;
	private IphoneTreeView msgTreeView;

	private Logcat mLog = new Logcat(getClass());

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_qinmi_msg;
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
			public void popupCommonMsgDialog(final String msg) throws RemoteException {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showCommonMsgDialog(msg);
					}
				});
			}
			
			@Override
			public void onRecvChatMessagesLoad(int code, boolean isonline, long uid,
					List<ChatMessage> chatMessages) throws RemoteException {
				// mIsPause comes from the superclass; while paused, loaded chat messages produce
				// no notification.
				if (mIsPause) {
					return;
				}
				// A notification is posted only for code 200 with a non-empty list; every other
				// case is dropped silently.
				if (code == 200) {
					if (chatMessages == null || chatMessages.size() == 0) {
						return;
					}

					showChatNotification(uid, chatMessages, true);
				}
			}
			
			@Override
			public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Types 1 and 9 both go to handleInvited; any other type does nothing.
						switch (msg.type()) {
						case 1:// 邀请加好友
						case 9:
							handleInvited(msg);
							break;
						}
					}
				});
			}
		
		};
	}


	@Override
	protected void onBridgeCreated() {
		final long uid = getHostUid();
		isHomeOpened = isHomeActivityOpened();
		if (uid > 0) {
			// A no-argument Handler posts to the looper of the current thread, so the database
			// load runs after this callback has returned.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					getMessages(uid);
				}
			});
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The home screen is reopened only if it was not open when the bridge was created.
		if(!isHomeOpened)
			openHomeActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadExtras();
		
		msgTreeView = (IphoneTreeView) findViewById(R.id.msg_listview);
		msgTreeView.setHeaderView(getLayoutInflater().inflate(
				R.layout.qinmi_msg_header, msgTreeView, false));
		mMsgAdapter = new IphoneTreeViewAdapter(this, msgGroup, msgTreeView);
		msgTreeView.setAdapter(mMsgAdapter);
		msgTreeView.setOnChildClickListener(mMsgAdapter);
		bindService();
	}
	
	private void loadExtras() {
		int items = items();
		if (items > 0) {
			ViewGroup itemGroup = (ViewGroup) findViewById(R.id.anchor_item_group);
			itemGroup.setVisibility(View.VISIBLE);
			RoundLayoutHelper layoutHelper = new RoundLayoutHelper(itemGroup);
			LayoutInflater inflater = getLayoutInflater();
			View[] children = new View[3];
			int[] strids = new int[] { R.string.msg_hardware,
					R.string.msg_appraisal, R.string.msg_update };
			// children and strids are paired by index, so both arrays must keep the same length.
			for (int index = 0; index < children.length; index++) {
				children[index] = inflater.inflate(R.layout.msg_anchor_item,
						null);
				TextView text = (TextView) children[index];
				text.setText(strids[index]);
			}
			layoutHelper.putAll(children);
		}
	}

	private int items() {
		return 0;
	}
	
	/**
	 * Consecutive messages with equal getDate() share one group. A group is added when the date
	 * changes or at the last index, so equal dates that are not adjacent form separate groups. For
	 * dates A, A, B: i=0 starts [m0]; i=1 gives [m0,m1]; i=2 adds that group and starts [m2],
	 * which is added as the last message, giving two groups.
	 */
	private void getMessages(final long uid) {
		List<Imsg> msgs = DatabaseBridge.getMsgs(getApplicationContext(), uid);
		mLog.d("result size:" + (msgs == null ? 0 : msgs.size()));
		msgGroup.clear();
		Imsg preImsg = null;
		List<Imsg> preMsglList = null;
		if (msgs != null && msgs.size() != 0) {

			for (int i = 0; i < msgs.size(); i++) {
				Imsg imsg = msgs.get(i);
				// The first message starts the first group; if it is also the only message, it is
				// added at once.
				if (preImsg != null) {
					if (imsg.getDate().equals(preImsg.getDate())) {
						preMsglList.add(imsg);
						if (i == msgs.size() - 1) {
							msgGroup.add(preMsglList);
						}
					} else {
						msgGroup.add(preMsglList);
						preMsglList = new ArrayList<Imsg>();
						preMsglList.add(imsg);
						if (i == msgs.size() - 1) {
							msgGroup.add(preMsglList);
						}
					}
				} else {
					preMsglList = new ArrayList<Imsg>();
					preMsglList.add(imsg);

					if (i == msgs.size() - 1) {
						msgGroup.add(preMsglList);
					}
				}
				preImsg = imsg;
			}
		} else {
			// With no stored messages, one group holding a single welcome message dated now is
			// shown instead.
			preMsglList = new ArrayList<Imsg>();
			preImsg = new Imsg(4, 0);
			preImsg.setMsg("", getString(R.string.welcome_to_qinmi));
			preImsg.setDate(Helper.getDate(System.currentTimeMillis(), false));
			preMsglList.add(preImsg);
			msgGroup.add(preMsglList);
		}

		// Each group is expanded so that all its messages are visible without tapping its header.
		for (int i = 0; i < msgGroup.size(); i++) {
			msgTreeView.expandGroup(i);
		}

		mMsgAdapter.setMsgGroup(msgGroup);
		mMsgAdapter.notifyDataSetChanged();

		// The count is reset only after the rebuilt list has been handed to the adapter.
		clearMsgCount();
	}
}
