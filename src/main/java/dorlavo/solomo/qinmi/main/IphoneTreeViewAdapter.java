/*
 * Adapts a list of message groups into a two-level expandable list: group rows and the pinned
 * header show the date of each group's first message, and child rows pick a layout by message
 * type. The IphoneTreeView calls getTreeHeaderState and configureTreeHeader to decide how the
 * floating header is drawn. It reports header clicks through onHeadViewClick, which are kept per
 * group position in groupStatusMap. Child rows get round user thumbnails from an LruCache keyed by
 * uid, which decodes and rounds them on a miss. onChildClick opens a detail activity for the same
 * message kinds that get the item4 layout.
 */
package dorlavo.solomo.qinmi.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.ThumbHelper;
import dorlavo.solomo.qinmi.view.IphoneTreeView;
import dorlavo.solomo.qinmi.watch.alarm.WatchAlarmHelperActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IphoneTreeViewAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, IphoneTreeView.IphoneTreeHeaderAdapter {

	/**
	 * The outer list holds the groups and each inner list holds that group's messages; every inner
	 * list needs at least one message, because group rows and the header read element 0.
	 */
	private List<List<Imsg>> msgGroup = new ArrayList<List<Imsg>>();

	private Context mContext;
	/**
	 * Capacity is in bytes (4 * 1024 * 1024 = 4194304) because sizeOf returns each bitmap's byte
	 * count; a 100x100 ARGB_8888 thumbnail has 400 row bytes times 100 rows = 40000, so about 104
	 * fit before the least recently used one is evicted.
	 */
	private LruCache<Long, Bitmap> cache = new LruCache<Long, Bitmap>(4 * 1024 * 1024) {// 4M
		@Override
		protected int sizeOf(Long key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	/**
	 * Stores a header click status per group position; positions with no entry read back as 0.
	 */
	private HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();
	private IphoneTreeView treeView;

	public IphoneTreeViewAdapter(Context context, List<List<Imsg>> msgGroup, IphoneTreeView treeView) {
		super();
		this.msgGroup = msgGroup;
		this.mContext = context;
		this.treeView = treeView;
	}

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
		// A null or empty outer list gives 0 children for any position; otherwise groupPosition
		// must be in range.
		if ((msgGroup != null) && (msgGroup.size() > 0)) {
			return msgGroup.get(groupPosition).size();
		} else {
			return 0;
		}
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
		if (convertView == null) {
			convertView = LinearLayout.inflate(mContext, R.layout.qinmi_msg_group_item, null);
		}
		TextView group_text;
		group_text = (TextView) convertView.findViewById(R.id.qinmi_msg_title);
		group_text.setText(msgGroup.get(groupPosition).get(0).getDate());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// Each call inflates a new row and ignores convertView, so a row built for one message
		// type is never reused for another type's layout.
		View view = null;

		Imsg msg = msgGroup.get(groupPosition).get(childPosition);
		String title = null;
		String content = msg.msg();
		// For every type but 4, text with a single bracketed tail is cut at its first '[':
		// "hello[x]" has index 5 and split length 2, so it becomes "hello"; "a[b[c" splits into 3
		// parts and stays whole, as does text that starts with '['.
		if (msg.type() != 4) {
			if ((msg.msg().indexOf("[") > 0) && (msg.msg().split("\\[").length < 3))
				content = content.substring(0, content.indexOf("["));
		}
		// Types 5, 6 and 11 replace the text entirely with a string resource; 5 and 6 insert the
		// message address and also set a title, and for 6 a msgid of 1 picks qinmi_efence_msg, any
		// other value qinmi_efence_leave_msg.
		if (msg.type() == 5) {
			title = mContext.getString(R.string.dialog_title_report_safety);
			content = mContext.getString(R.string.qinmi_safty_msg, msg.getAddress());
		} else if (msg.type() == 6) {
			if (msg.msgid() == 1)
				content = mContext.getString(R.string.qinmi_efence_msg, msg.getAddress());
			else
				content = mContext.getString(R.string.qinmi_efence_leave_msg, msg.getAddress());

			title = mContext.getString(R.string.title_hw_fence);
		} else if (msg.type() == 11) {
			content = mContext.getString(R.string.qinmi_danger);
		}

		// Type 4 shows the launcher icon through cache key -1; types 0, 5 and 6 share the titled
		// layout, where type 0 has a null title; 11, and 25 with secondtype 3 or 5, use item4 with
		// nickname and thumbnail; every other type gets the content-only item3.
		switch (msg.type()) {
		case 4:
			view = LinearLayout.inflate(mContext, R.layout.qinmi_msg_child_item2, null);
			TextView mContentView2 = (TextView) view.findViewById(R.id.qinmi_msg_content2);
			mContentView2.setText(content);
			ImageView thumbView = (ImageView) view.findViewById(R.id.qinmi_msg_thumb);
			getMemberFromCache(thumbView, -1);
			TextView mTimeView = (TextView) view.findViewById(R.id.qinmi_msg_time);
			mTimeView.setText(msg.getFormatTime());
			break;
		case 11:
			Log.v("weather in ", msg.type() + "");
			final String spfile = mContext.getString(R.string.action_danger_help);
			view = LinearLayout.inflate(mContext, R.layout.qinmi_msg_child_item4, null);
			TextView mContentView5 = (TextView) view.findViewById(R.id.qinmi_msg_content);
			mContentView5.setText(content);

			TextView mNicknameView5 = (TextView) view.findViewById(R.id.qinmi_nickname);
			mNicknameView5.setText(msg.usernickname());
			ImageView thumbView5 = (ImageView) view.findViewById(R.id.qinmi_msg_thumb);
			getMemberFromCache(thumbView5, msg.uid());
			TextView mTimeView5 = (TextView) view.findViewById(R.id.qinmi_msg_time);
			mTimeView5.setText(msg.getFormatTime());
			break;
		case 25:
			if ((msg.secondtype() == 3)
					|| (msg.secondtype() == 5)) {
				Log.v("weather in ", msg.type() + "");
				final String spfile2 = mContext.getString(R.string.action_danger_help);
				view = LinearLayout.inflate(mContext, R.layout.qinmi_msg_child_item4, null);
				TextView mContentView3 = (TextView) view.findViewById(R.id.qinmi_msg_content);
				mContentView3.setText(content);

				TextView mNicknameView3 = (TextView) view.findViewById(R.id.qinmi_nickname);
				mNicknameView3.setText(msg.usernickname());
				ImageView thumbView3 = (ImageView) view.findViewById(R.id.qinmi_msg_thumb);
				getMemberFromCache(thumbView3, msg.uid());
				TextView mTimeView3 = (TextView) view.findViewById(R.id.qinmi_msg_time);
				mTimeView3.setText(msg.getFormatTime());
			} else {
				view = LinearLayout.inflate(mContext, R.layout.qinmi_msg_child_item3, null);
				TextView mContentView3 = (TextView) view.findViewById(R.id.qinmi_msg_content);
				mContentView3.setText(content);
			}
			break;
		case 0:
		case 5:
		case 6:
			view = LinearLayout.inflate(mContext, R.layout.qinmi_msg_child_item1, null);
			TextView mContentView1 = (TextView) view.findViewById(R.id.qinmi_msg_content);
			mContentView1.setText(title);
			TextView mContentView4 = (TextView) view.findViewById(R.id.qinmi_msg_content2);
			mContentView4.setText(content);
			TextView mNicknameView = (TextView) view.findViewById(R.id.qinmi_nickname);
			mNicknameView.setText(msg.usernickname());
			ImageView thumbView1 = (ImageView) view.findViewById(R.id.qinmi_msg_thumb);
			getMemberFromCache(thumbView1, msg.uid());
			TextView mTimeView1 = (TextView) view.findViewById(R.id.qinmi_msg_time);
			mTimeView1.setText(msg.getFormatTime());
			break;
		default:
			view = LinearLayout.inflate(mContext, R.layout.qinmi_msg_child_item3, null);
			TextView mContentView3 = (TextView) view.findViewById(R.id.qinmi_msg_content);
			mContentView3.setText(content);
			break;
		}

		return view;
	}

	/**
	 * Lets other code seed the cache, so a later row for that uid skips Helper.readUserThumb.
	 */
	void put(long uid, Bitmap bitmap) {
		cache.put(uid, bitmap);
	}

	/**
	 * A cache hit is used only if its bitmap is not recycled. On a miss the source is the launcher
	 * icon for uid -1 or Helper.readUserThumb, rounded by ThumbHelper and stored under uid. If no
	 * bitmap is found, the view keeps its layout's image and nothing is cached, so the read is
	 * retried on the next row.
	 */
	private void getMemberFromCache(ImageView imageView, long uid) {
		Bitmap bitmap2 = cache.get(uid);
		if ((bitmap2 != null) && (!bitmap2.isRecycled())) {
			imageView.setImageBitmap(bitmap2);
		} else {
			Bitmap bitmap = null;
			if (uid == -1)
				bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
			else
				bitmap = Helper.readUserThumb(uid);

			if (bitmap == null) {
				return;
			}

			bitmap = ThumbHelper.getXiaomiRoundThumb(mContext, bitmap);

			imageView.setImageBitmap(bitmap);
			cache.put(uid, bitmap);
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getTreeHeaderState(int groupPosition, int childPosition) {
		// For a group of 3 children only childPosition 2 returns PINNED_HEADER_PUSHED_UP; -1 on a
		// collapsed group gives PINNED_HEADER_GONE, and everything else PINNED_HEADER_VISIBLE.
		final int childCount = getChildrenCount(groupPosition);
		// Checked first, so a group with no children asked about childPosition -1 also returns
		// PINNED_HEADER_PUSHED_UP.
		if (childPosition == childCount - 1) {
			return PINNED_HEADER_PUSHED_UP;
		} else if (childPosition == -1 && !treeView.isGroupExpanded(groupPosition)) {
			return PINNED_HEADER_GONE;
		} else {
			return PINNED_HEADER_VISIBLE;
		}
	}

	@Override
	public void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha) {
		// Uses the same date as getGroupView so the pinned header matches the group row; alpha is
		// not used.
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
		// Uses the same type rules as getChildView: type 11 opens HelpViewActivity, and type 25
		// with secondtype 3 or 5 opens WatchAlarmHelperActivity, each with the message under the
		// extra "msg"; other rows start nothing.
		final Imsg imsg = (Imsg) getChild(groupPosition, childPosition);

		if (imsg.type() == 11) {
			final Intent intent = new Intent(mContext, HelpViewActivity.class);
			intent.putExtra("msg", imsg);
			mContext.startActivity(intent);

		} else if (imsg.type() == 25
				&& (imsg.secondtype() == 3 || imsg.secondtype() == 5)) {
			final Intent intent = new Intent(mContext, WatchAlarmHelperActivity.class);
			intent.putExtra("msg", imsg);
			mContext.startActivity(intent);
		}
		// Returning false leaves the click unconsumed, even when an activity was started.
		return false;
	}

	public List<List<Imsg>> getMsgGroup() {
		return msgGroup;
	}

	/**
	 * Replaces the list reference without notifying the view; the caller must call
	 * notifyDataSetChanged for rows to refresh.
	 */
	public void setMsgGroup(List<List<Imsg>> msgGroup) {
		this.msgGroup = msgGroup;
	}

}
