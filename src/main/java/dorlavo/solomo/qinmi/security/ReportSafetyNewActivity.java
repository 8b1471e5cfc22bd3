/*
 * Shows a map centred on the site passed in the intent, with a grid of group members to pick, and
 * sends a safety report for the picked members. Grid slot 0 is an extra "all" toggle, so
 * mCheckArray and mCheckedCount cover the members plus that slot. onBridgeCreated, the adapter's
 * click handler and report must keep the two in step. report starts two separate requests: the
 * bridge call reportSafety, whose status comes back through rsp, and an HTTP fetch of the report
 * URL through ReportSafetyUrlImpl. On success the result dialog is shown by whichever of the two
 * finishes second, and mIsShowDialog limits it to once per report.
 */
package dorlavo.solomo.qinmi.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.account.UidNickname;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.main.MapBrowerActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.SimpleAnimationListener;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.view.CheckImageView;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ReportSafetyNewActivity extends MapBrowerActivity {
	
	private UserAdapter mAdapter;
	private GridView mSelectGridView;
	private SparseBooleanArray mCheckArray;
	/**
	 * Counts checked slots including slot 0 when "all" is on, so with three members all checked it
	 * is 4.
	 */
	private int mCheckedCount = 0;
	/**
	 * Comes from the intent extra "checkedindex"; 0 pre-checks everyone, any other value
	 * pre-checks only the member whose uid equals mCheckedUid.
	 */
	private int mCheckedIndex;
	private View mLayoutGridView;
	private View mLayoutSendView;
	/**
	 * Report URL from the HTTP fetch; null or empty means report must fetch it again, which is why
	 * onPause nulls it.
	 */
	private String mStrReportUrl = "";
	
	private boolean mIsZoonIn;
	/**
	 * Set when the result dialog is shown and reset by report, so the rsp path and the URL path
	 * together show it at most once per report.
	 */
	private boolean mIsShowDialog = false;
	/**
	 * Bridge status of the last report, null until rsp arrives; the URL callback only shows the
	 * dialog once this is set.
	 */
	private Integer mReportStatus = null;
	
	private Site mSite;
	private String mSiteName;
	private long mCheckedUid;
	
	@Override
	protected void onBridgeCreated() {
		UserAdapter adapter = mAdapter;
		List<UidNickname> uids = getMembersNoWatch();
		for (UidNickname uid : uids) {
			adapter.add(uid);
		}
		int len = adapter.getCount();
		// len == 2 means one member plus the "all" slot, so that member is picked whatever
		// mCheckedIndex says; this branch checks every slot including 0 and counts each one.
		if (mCheckedIndex == 0 || len == 2) {
			// 全部
			for (int i = 0; i < adapter.getCount(); i++) {
				mCheckArray.put(i, true);
				mCheckedCount++;
			}

		} else {
			mCheckArray.put(0, false);
			for (int i = 1; i < len; i++) {
				boolean checked = false;
				// getItem(i) maps grid slot i to member i-1, which is why this loop starts at 1
				// and skips the "all" slot.
				if (mCheckedUid==adapter.getItem(i).getUid()) {
					checked = true;
				}
				mCheckArray.put(i, checked);
				if ( checked ) {
					mCheckedCount++;
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.report_safety_new;
	}
	
	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new IBridgeActivity.IbridgeCallbackImpl(){
			@Override
			public void rsp(int cmd, final int status) {
				if (isWaitDialogShowing()) {
					hideWaitingDialog();
				}
				if (cmd == Donsonim.Cmd.CMD_SendArriveNotification_VALUE) {
					// The status is stored and the dialog shown through runOnUiThread, the same
					// thread the URL callback uses to read mReportStatus.
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mReportStatus = status;
							// If the URL has not arrived yet, ReportSafetyUrlImpl shows the dialog
							// when it does.
							if ((mStrReportUrl != null) && !(mStrReportUrl.equals(""))) {
								showReportResultDialog(status, mStrReportUrl, mSiteName);
							}
						}
					});
				}
			}
			
			@Override
			public void onRecvChatMessagesLoad(int aid, boolean loadall, long uid,
					List<ChatMessage> list) throws RemoteException {
				if (mIsPause) {
					return;
				}
				// Only loads with aid 200 and a non-empty list raise a notification, and none
				// while the activity is paused.
				if ((aid == 200) && !(list == null) && !(list.size() == 0)) {
					showChatNotification(uid, list, true);
				}
			}

			@Override
			public void popupCommonMsgDialog(final String msg)
					throws RemoteException {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showCommonMsgDialog(msg);
					}
				});
			}
		};
	}
	
	/**
	 * Shows the success dialog with the URL and site name for status 200, and a plain failure
	 * message for anything else, including the -1 passed when the URL fetch fails; does nothing if
	 * already shown or finishing.
	 */
	private void showReportResultDialog(int networkResult, String strUrl, String strTitle) {
		if (!(mIsShowDialog) && !isFinishing() ) {
			mIsShowDialog = true;
			if (networkResult == 200) {
				showReportSafetyDialog(this, strUrl, strTitle);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.msg_send_msg_failure);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onBridgeCreated relies on mAdapter and mCheckArray, which are both set up further down
		// in this method.
		bindService();
		mAdapter = new UserAdapter(getApplicationContext());
		mLayoutGridView = findViewById(R.id.layout_grid);
		mLayoutSendView = findViewById(R.id.layout_send);
		mSelectGridView = (GridView)findViewById(R.id.grid_view);
		mIsZoonIn = false;
		mSelectGridView.setAdapter(mAdapter);
		mCheckArray = new SparseBooleanArray(0);
		mCheckedCount = 0;
		mSelectGridView.setOnItemClickListener(mAdapter);
		Intent intent = getIntent();
		// When the extras are absent, checkedindex defaults to 0 (all members) and uid to 0.
		mCheckedIndex = intent.getIntExtra("checkedindex", 0);
		mCheckedUid = intent.getLongExtra("uid", 0);
		mSite = (Site)intent.getParcelableExtra("site");
		if (mSite != null) {
			mLog.e("onCreate");
			mSiteName = mSite.getSitename();
			locateTo(mSite.toLatLng(), mSiteName, true);
		}
	}
	
	@Override
	public void onPause() {
		mLog.v("onPause");
		super.onPause();
		// 置空，重新获取
		mStrReportUrl = null;
	}
	
	/**
	 * Toggles the grid and send panels: showing slides them in at once, while hiding is finished
	 * by AnimationListenerImpl, which sets them GONE when the down_out animation ends.
	 */
	public void onZoom(View v) {
		ImageView zoonView = (ImageView)v;
		if (mIsZoonIn) {
			zoonView.setImageResource(R.drawable.zoom_out);
			mLayoutGridView.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.down_in));
			mLayoutSendView.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.down_in));
			mLayoutGridView.setVisibility(View.VISIBLE);
			mLayoutSendView.setVisibility(View.VISIBLE);
		} else {
			zoonView.setImageResource(R.drawable.zoom_in);
			// Both panels share one animation instance and listener, so a single end event hides
			// both.
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.down_out);
			animation.setAnimationListener(new AnimationListenerImpl());
			mLayoutGridView.setAnimation(animation);
			mLayoutSendView.setAnimation(animation);
		}
		mIsZoonIn = !mIsZoonIn ? true : false;
	}
	
	class AnimationListenerImpl extends SimpleAnimationListener {
		
		@Override
		public void onAnimationEnd(Animation ani) {
			if (mLayoutGridView.getVisibility() == View.VISIBLE) {
				mLayoutGridView.setVisibility(View.GONE);
			}
			if (mLayoutSendView.getVisibility() == View.VISIBLE) {
				mLayoutSendView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Resets the one-shot dialog state, fetches the URL if it is missing, then sends the checked
	 * members' uids through reportSafety behind a waiting dialog.
	 */
	public void report(View view) {
		UserAdapter adapter = mAdapter;
		mIsShowDialog = false;
		mReportStatus = null;
		// 安全提示URL为空时，向服务端重新获取
		if ( (mCheckedCount > 0) && ((mStrReportUrl==null) || mStrReportUrl.equals(""))) {
			new HttpNetwork().execute(new HttpCallback[]{new ReportSafetyUrlImpl(this)});
		}
		
		int total;
		
		if ( mCheckArray.get(0) ) {
			// Slot 0 is counted in mCheckedCount but has no uid: with 3 members all checked the
			// count is 4 and total is 3.
			total = mCheckedCount - 1;
		} else {
			total = mCheckedCount;
		}

		// With nothing checked nothing is sent and the URL fetch above is skipped.
		if ( mCheckedCount > 0 ) {
			long[] uids = new long[total];
			int n = 0;
			// Starts at 1 to skip the "all" slot and fills uids in grid order; n ends equal to
			// total while the count and the array agree.
			for (int i = 1; i < mCheckArray.size(); i++) {
				if ( mCheckArray.get(i)) {
					uids[n++] = adapter.getItem(i).getUid();
				}
			}
			showWaitingDialog(true, R.string.dialog_title_report_safety, R.string.msg_sending);
			reportSafety(uids, mSiteName);
			return;
		}
	}
	
	public void onLocationClick(View view) {
		if (mSite != null) {
			mSiteName = mSite.getSitename();
			locateTo(mSite.toLatLng(), mSiteName, false);
		}
	}
	
	/**
	 * Posts the host user's details to the report URL endpoint and keeps the returned url for the
	 * result dialog.
	 */
	final class ReportSafetyUrlImpl extends SimpleHttpPostCallback {

		public ReportSafetyUrlImpl(Context context) {
			super(context, Api.getReportUrl());
		}

		@Override
		public void handle(HttpResponse resp) {
			JSONObject object = Helper.convertJSONObject(resp);
			if (object != null) {
				final int status = object.optInt("status");
				mLog.e("ReportSafetyUrlImpl status = " + status);
				// This status belongs to the URL request; the result shown is the report's own status.
				if (status == 200) {
	
					JSONObject obj = object.optJSONObject("info")
							.optJSONObject("data");
					if (obj != null) {
						// Read from info.data.url; the dialog is shown here only if rsp has
						// already set mReportStatus, otherwise rsp shows it later.
						mStrReportUrl = obj.optString("url");
						mLog.e("ReportSafetyUrlImpl mStrShareUrl = " + mStrReportUrl);
						// 获取到地址后显示结果对话框
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if ((mStrReportUrl != null) && !(mStrReportUrl.equals("")) && (mReportStatus != null)) {
									showReportResultDialog(mReportStatus, mStrReportUrl, mSiteName);
								}
							}
						});
						return;
					} else {
						mLog.e("ReportSafetyUrlImpl obj = null");
					}
				}
			} else {
				mLog.e("ReportSafetyUrlImpl object = null");
			}
			// Any failure to get a url (no JSON, a status other than 200 or no data object) shows
			// the failure dialog by passing -1.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showReportResultDialog(-1, mStrReportUrl, mSiteName);
				}
			});
			mLog.e("ReportSafetyUrlImpl 获取失败");
		}

		@Override
		public void onError(int errorCode) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					showReportResultDialog(-1, mStrReportUrl, mSiteName);
				}
			});
			mLog.e("ReportSafetyUrlImpl onError code = " + errorCode);
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> postBody) {
			User user = getHostUser();
			// With no host user the form is left with no fields.
			if (user == null) {
				mLog.v("ReportSafetyUrlImpl hostUser == null");
				return;
			}
			postBody.add(new BasicNameValuePair("uid", String
					.valueOf(user.getUid())));
			postBody.add(new BasicNameValuePair("nickname", user
					.getNickname()));
			mLog.e("ReportSafetyUrlImpl nickname = " + user.getNickname());
			postBody.add(new BasicNameValuePair("tel",
					user.getPhone()));
			postBody.add(new BasicNameValuePair("lat",
					String.valueOf(user.getLat())));
			postBody.add(new BasicNameValuePair("lng",
					String.valueOf(user.getLng())));
		}

	}
	
	/**
	 * Grid adapter that shifts the members one slot to make room for the "all" button at position
	 * 0, and handles its own item clicks.
	 */
	class UserAdapter extends ArrayAdapter<UidNickname> implements
			AdapterView.OnItemClickListener {

		private class ViewHolder {
			CheckImageView imageView;
		}

		ThumbCache cache = new ThumbCache();

		UserAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public int getCount() {
			return super.getCount() + 1;
		}

		@Override
		public UidNickname getItem(int position) {
			return position == 0 ? null : super
					.getItem(position - 1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			View view;
			// 全部
			if (position == 0) {
				// The "all" button is inflated fresh on each call and never recycled, styled as
				// selected or normal from slot 0 of mCheckArray.
				RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(
						R.layout.report_safty_all_button, null);
				view = layout;
				ImageView backImageView = (ImageView) layout.findViewById(R.id.report_safty_bg);
				TextView backTextView = (TextView) layout.findViewById(R.id.report_safty_all_text);
				if (mCheckArray.get(position)) {
					backImageView.setImageResource(R.drawable.report_safety_icon_selected);
					backTextView.setTextColor(getResources().getColor(R.color.white));
				} else {
					backImageView.setImageResource(R.drawable.report_safety_icon_normal);
					backTextView.setTextColor(getResources().getColor(R.color.report_safty_gray));
				}
			}
			// 头像
			else {
				ViewHolder holder;
				// Only a CheckImageView is recycled for a portrait, so an "all" button layout
				// passed back in is not reused.
				if (convertView != null
						&& convertView instanceof CheckImageView) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					holder = new ViewHolder();
					convertView = getLayoutInflater().inflate(
							R.layout.check_portrait, null);
					CheckImageView ci = (CheckImageView) convertView;
					ci.setThumbCache(cache);
					holder.imageView = ci;
					convertView.setTag(holder);
				}
				UidNickname ui = getItem(position);
				if (ui != null) {
					holder.imageView.setInfo(ui.getUid(), ui.getNickname());
				} else {
					holder.imageView.setInfo(-1L, "");
				}
				holder.imageView.setChecked(mCheckArray.get(position));
				view = holder.imageView;
			}
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position == 0) {
				// Clicking "all" flips every slot to the opposite of slot 0; when turned on, the
				// count includes slot 0, so 3 members give getCount() = 4.
				boolean visible = !(mCheckArray.get(0));
				int len = getCount();
				for (int i = 0; i < len; i++) {
					mCheckArray.put(i, visible);
				}
				mCheckedCount = visible ? getCount() : 0;// 全部选中则是Count加上全部
			} else if (mCheckArray.get(0)) {
				mCheckArray.put(0, false);
				mCheckedCount--;
				mCheckArray.put(position, false);
				mCheckedCount--;
			} else {
				boolean checked = !(mCheckArray.get(position));
				mCheckArray.put(position, checked);
				if (checked) {
					mCheckedCount++;
				} else {
					mCheckedCount--;
				}
				// When every member has been checked by hand, slot 0 turns on too: with 3 members,
				// checking the third makes the count 3 = 4 - 1, then 4.
				if (mCheckedCount == getCount() - 1) {
					mCheckArray.put(0, true);
					mCheckedCount++;
				}
			}
			notifyDataSetChanged();
		}
	}

}
