/*
 * Shows the stored SMS records of one watch, whose id comes from the "uid" intent extra, as an
 * expandable list grouped by date under a pinned header. onCreate binds the service, reads the id
 * and attaches the inner adapter. When the bridge is ready, onBridgeCreated posts getMessages,
 * which loads records through DatabaseBridge, rebuilds msgGroup, expands every group and refreshes
 * the adapter. The adapter reads msgGroup directly, so the list changes only through getMessages.
 * On finish, the home screen is reopened if it was closed when the bridge came up.
 */
package dorlavo.solomo.qinmi.watch;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.utils.ThumbHelper;
import dorlavo.solomo.qinmi.view.IphoneTreeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public final class WatchSmsMsgActivity extends CompatActivity {

	// 聊天记录展示
	private IphoneTreeView msgTreeView;
	private IphoneTreeViewAdapter mMsgAdapter;

	/**
	 * Each inner list is a non-empty run of messages sharing one date; the adapter labels groups
	 * by get(0).getDate(), so it relies on no inner list being empty.
	 */
	private List<List<Imsg>> msgGroup = new ArrayList<List<Imsg>>();

	private Logcat mLog = new Logcat(getClass());
	
	/**
	 * Zero when the "uid" extra is missing, and then onBridgeCreated loads nothing.
	 */
	private long mWatchUid;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_qinmi_msg;
	}

	/**
	 * Starts true, so finish does not open the home screen unless onBridgeCreated has found it
	 * closed.
	 */
	private boolean isHomeOpened = true;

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
				// Moves the dialog onto the UI thread, since the callback may arrive on another
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showCommonMsgDialog(msg);
					}
				});
			}

			@Override
			public void onRecvChatMessagesLoad(int code, boolean isonline, long uid, List<ChatMessage> list)
					throws RemoteException {
				// Raises a notification only while the activity is not paused, for a 200 result
				// with at least one message.
				if (!mIsPause && code == 200 && list != null && list.size() != 0) {
					showChatNotification(uid, list, true);
				}
			}

			@Override
			public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 邀请类消息
						switch (msg.type()) {
						case 1:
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
		// 首页打开状态
		isHomeOpened = isHomeActivityOpened();
		
		if (mWatchUid > 0) {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					getMessages(mWatchUid);
				}
			});
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Uses the state captured in onBridgeCreated, so closing this screen returns to home only
		// when home was not already open.
		if (!isHomeOpened) {
			openHomeActivity();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		mWatchUid= getIntent().getLongExtra("uid", 0);

		msgTreeView = (IphoneTreeView) findViewById(R.id.msg_listview);

		msgTreeView.setHeaderView(getLayoutInflater().inflate(R.layout.qinmi_msg_header, msgTreeView, false));

		mMsgAdapter = new IphoneTreeViewAdapter();
		msgTreeView.setAdapter(mMsgAdapter);
		msgTreeView.setOnChildClickListener(mMsgAdapter);
	}

	/**
	 * Groups consecutive records with equal getDate values. For dates A, A, B the loop starts [A]
	 * and appends the second A. On B it stores [A, A] and opens [B], which is stored because it is
	 * last, giving [[A, A], [B]]. Only adjacent equal dates merge, so A, B, A yields three groups.
	 * Each branch adds the open list when i reaches the last index, since nothing after the loop
	 * flushes it.
	 */
	private void getMessages(long uid) {
		// 获取聊天记录
		List<Imsg> mskList = DatabaseBridge.getSmsMsgs(getApplicationContext(), uid);
		
		mLog.d("result size:" + (mskList == null ? 0 : mskList.size()));
		
		// Cleared first so that repeated loads replace the previous groups rather than append to
		// them.
		msgGroup.clear();
		Imsg preImsg = null;
		List<Imsg> preMsglList = null;
		if (mskList != null && mskList.size() != 0) {
			for (int i = 0; i < mskList.size(); i++) {
				Imsg imsg = mskList.get(i);
				if (preImsg != null) {// 相同日期的，放到统一区域
					if (imsg.getDate().equals(preImsg.getDate())) {
						preMsglList.add(imsg);
						// 最后一条了，直接添加
						if (i == mskList.size() - 1) {
							msgGroup.add(preMsglList);
						}
					} else {// 不同日期，单独生成一个区域
						msgGroup.add(preMsglList);
						preMsglList = new ArrayList<Imsg>();
						preMsglList.add(imsg);
						// 最后一条了，直接添加
						if (i == mskList.size() - 1) {
							msgGroup.add(preMsglList);
						}
					}
				} else {// 第一条，生成第一个区域
					preMsglList = new ArrayList<Imsg>();
					preMsglList.add(imsg);
					
					// 最后一条了，直接添加
					if (i == mskList.size() - 1) {
						msgGroup.add(preMsglList);
					}
				}
				preImsg = imsg;
			}
		} else {
			// 没有记录时显示欢迎信息
			preMsglList = new ArrayList<Imsg>();
			// With no records, a single group holds one type 4 placeholder carrying the welcome
			// text and today's date, so the list is never empty.
			preImsg = new Imsg(4, 0);
			preImsg.setMsg("", getString(R.string.welcome_to_qinmi));
			preImsg.setDate(Helper.getDate(System.currentTimeMillis(), false));
			preMsglList.add(preImsg);
			msgGroup.add(preMsglList);
		}

		// 展开所有group
		for (int i = 0, count = mMsgAdapter.getGroupCount(); i < count; i++) {
			msgTreeView.expandGroup(i);
		}
		
		mMsgAdapter.notifyDataSetChanged();
		
		clearMsgCount();
	}

	/**
	 * 按日期分组显示信息
	 */
	public class IphoneTreeViewAdapter extends BaseExpandableListAdapter implements IphoneTreeView.IphoneTreeHeaderAdapter,
	ExpandableListView.OnChildClickListener {
		/**
		 * Header click status per group position, recorded by onHeadViewClick and read back as 0
		 * for groups never clicked.
		 */
		private HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();

		@Override
		public int getGroupCount() {
			return msgGroup.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return msgGroup.get(groupPosition).get(0).getDate();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Returns 0 when there are no groups at all instead of indexing an empty list.
			return msgGroup != null && msgGroup.size() > 0 ? msgGroup.get(groupPosition).size() : 0;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return msgGroup.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			
			if (convertView == null)
				convertView = LinearLayout.inflate(WatchSmsMsgActivity.this, R.layout.qinmi_msg_group_item, null);

			TextView group_text = (TextView) convertView.findViewById(R.id.qinmi_msg_title);

			if (msgGroup.size() > 0) {
				group_text.setText(msgGroup.get(groupPosition).get(0).getDate());
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			Imsg msg = msgGroup.get(groupPosition).get(childPosition);

			String content = msg.msg();
			View view = LinearLayout.inflate(WatchSmsMsgActivity.this, R.layout.qinmi_sms_msg_child_item, null);

			TextView mContentView = (TextView) view.findViewById(R.id.qinmi_msg_content);
			mContentView.setText(content);
			
			ImageView thumbView = (ImageView) view.findViewById(R.id.qinmi_msg_thumb);
			
			// Every row gets the same rounded launcher icon as its thumbnail, decoded again for
			// each row.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			Bitmap out = ThumbHelper.getXiaomiRoundThumb(WatchSmsMsgActivity.this, bitmap);
			
			thumbView.setImageBitmap(out);
			
			TextView mTimeView = (TextView) view.findViewById(R.id.qinmi_msg_time);
			
			mTimeView.setText(msg.getFormatTime());

			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public int getTreeHeaderState(int groupPosition, int childPosition) {
			// Returns 2 for the last child of a group, 0 for a group row (childPosition -1) whose
			// group is collapsed, and 1 otherwise. For a group of 3 children, childPosition 2
			// gives 2 and childPosition 0 gives 1.
			final int childCount = getChildrenCount(groupPosition);
			if (childPosition == childCount - 1) {
				return 2;
			} else if (childPosition == -1 && !msgTreeView.isGroupExpanded(groupPosition)) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha) {
			TextView titleView = (TextView) header.findViewById(R.id.qinmi_msg_title);
			titleView.setText(msgGroup.get(groupPosition).get(0).getDate());
		}

		@Override
		public void onHeadViewClick(int groupPosition, int status) {
			groupStatusMap.put(groupPosition, status);
		}

		@Override
		public int getHeadViewClickStatus(int groupPosition) {
			if (groupStatusMap.containsKey(groupPosition)) {
				return groupStatusMap.get(groupPosition);
			} else {
				return 0;
			}
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Returning false leaves the click unhandled, so the list's default handling runs.
			return false;
		}
	}
}
