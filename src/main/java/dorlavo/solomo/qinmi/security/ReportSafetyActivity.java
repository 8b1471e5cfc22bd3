/*
 * Lets the user pick which family members get a safety report for a site shown on the map, then
 * sends the report and offers to share a report link. The grid's first cell is a select-all
 * toggle, so each grid position is the friend index plus one. checkArray and mCheckedCount track
 * the selection by grid position. Tapping report starts two asynchronous steps: fetching the share
 * URL over HTTP and sending the report through the bridge service. Whichever finishes second opens
 * the result dialog, and mIsShowDialog keeps it from opening twice.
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

import com.amap.api.maps.model.CameraPosition;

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

public class ReportSafetyActivity extends MapBrowerActivity {
	
	private GridView gridview;
	private View layout;
	/**
	 * One-shot flag: when set, the next finished camera move scrolls the map by the scroll_up
	 * dimension so the site is not hidden under the control panel; it is cleared as soon as it is
	 * used.
	 */
	private boolean needmoveup = true;
	
	private UserAdapter mAdapter;
	/**
	 * Number of checked grid positions, counting the select-all cell; with all three friends
	 * checked it is 4, not 3.
	 */
	private int mCheckedCount = 0;
	/**
	 * Checked state keyed by grid position, with position 0 being select-all; positions that were
	 * never put read as false.
	 */
	private SparseBooleanArray checkArray;
	
	/**
	 * Comes from the "checkedindex" extra; 0 means start with everyone checked.
	 */
	private int checkedIndex;
	private long checkeduid;
	private Site mSite;
	
	/**
	 * Report link to share; empty or null means report() must fetch it again.
	 */
	private String mStrReportUrl = "";
	private String sitename;
	/**
	 * Set once a result dialog has opened for the current tap, so the second of the two callbacks
	 * does not open another.
	 */
	private boolean mIsShowDialog = false;
	/**
	 * Result of the current report tap, valid once mHasReportResult is set. Cleared by each tap.
	 */
	private boolean mHasReportResult = false;
	/**
	 * Bridge status code for the current report, kept so the URL callback can show the dialog if
	 * the bridge answered first.
	 */
	private int mReportStatus = 0;
	
	@Override
	protected void onBridgeCreated() {
		//初始化好友列表
		UserAdapter adapter = mAdapter;
		List<UidNickname> friendList = getMembersNoWatch();
		for(UidNickname u:friendList){
			adapter.add(u);
		}
		int count = adapter.getCount();
		// A count of 2 means one friend plus the select-all cell, so that friend is checked
		// whatever checkedIndex is. In this branch mCheckedCount ends at count; for example, 3
		// friends give 4.
		if(checkedIndex == 0 || count == 2){
			for(int i = 0; i < adapter.getCount(); i++){
				checkArray.put(i, true);
				mCheckedCount++;
			}
		}else{
			// Otherwise only the friend whose uid equals the "uid" extra is checked; position 0
			// starts unchecked and the loop skips it because getItem(0) is null.
			checkArray.put(0, false);
			for(int i=1; i < count; i++){
				boolean checked = (checkeduid == adapter.getItem(i).getUid());
				checkArray.put(i, checked);
				if(checked){
					mCheckedCount++;
				}
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new IBridgeActivity.IbridgeCallbackImpl() {
			@Override
			public void rsp(final int type, final int statusCode) {
				// The wait dialog is closed on any response type, not only on the report result.
				if(isWaitDialogShowing()){
					hideWaitingDialog();
				}
				// Only the arrive-notification command counts as the report result. The status is
				// stored first so the URL callback can show the dialog later; it is shown here
				// only when the URL is already known.
				if (type == Donsonim.Cmd.CMD_SendArriveNotification_VALUE) {
					runOnUiThread(new Runnable() {
						public void run() {
							mReportStatus = statusCode;
							mHasReportResult = true;
							if(mStrReportUrl != null && !mStrReportUrl.equals("")) {
								showReportResultDialog(statusCode, mStrReportUrl, sitename);
							}
						}
					});
				}
			}
			
			@Override
			public void onRecvChatMessagesLoad(int code, boolean isonline,long uid, List<ChatMessage> list) throws RemoteException {
				if(!mIsPause){
					if (code == 200 && list != null && list.size() != 0){
						showChatNotification(uid, list, true);
					}
				}
			}
			@Override
			public void popupCommonMsgDialog(final String msg)	throws RemoteException {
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
	 * 安全报告
	 */
	private void showReportResultDialog(int statusCode,String url,String sitename){
		// Runs on the UI thread, and the first call per report tap wins. A failed URL fetch
		// (status -1) shows the failure alert and blocks a later bridge result from opening the
		// share dialog. Status 200 opens the share dialog with the link; any other code shows the
		// failure alert.
		if(!mIsShowDialog){
			mIsShowDialog = true;
			if(statusCode == 200){
			    showReportSafetyDialog(this, url, sitename);
			}else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ReportSafetyActivity.this);
				builder.setMessage(R.string.msg_send_msg_failure);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).show();
			}
		}
	}
	

	
	@Override
	protected int getLayoutId() {
		return R.layout.report_safety;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onBridgeCreated fills the grid once the service connects, so the grid is empty until
		// then.
		bindService();
		mAdapter = new UserAdapter(getApplicationContext());
		layout = findViewById(R.id.safety_ctrl_label);
		gridview = (GridView)findViewById(R.id.grid_view);
		gridview.setAdapter(mAdapter);
		checkArray = new SparseBooleanArray(0);
		mCheckedCount = 0;
		// The adapter also handles taps, so the selection rules live with the cells it draws.
		gridview.setOnItemClickListener(mAdapter);
		Intent intent = getIntent();
		checkedIndex = intent.getIntExtra("checkedindex", 0);
		checkeduid = intent.getLongExtra("uid", 0);
		mSite = intent.getParcelableExtra("site");
		if(mSite != null){
			mLog.e("onCreate");
			sitename = mSite.getSitename();
			// With a site, the map centers on it. When isInternal is false, a delayed scroll by
			// scroll_up follows after 1100 ms, on top of the one-shot scroll in
			// onCameraChangeFinish.
			locateTo(mSite.toLatLng(),sitename,true);
			if(!isInternal){
			runOnUiThreadAtDelayed(new Runnable() {
				@Override
				public void run() {
					int offset = getResources().getDimensionPixelSize(R.dimen.scroll_up);
					moveTo(0, offset);
				}
			}, 1100);
			}
		}
		
	}
	
	
	
	@Override
	public void onPause() {
		mLog.v("onPause");
		super.onPause();
		// Dropping the URL makes report() fetch a fresh one next time, and makes rsp skip the
		// dialog until a new URL arrives.
		mStrReportUrl = null;
	}

	@Override
	public void onCameraChangeFinish(CameraPosition arg0) {
		mLog.v("onCameraChangeFinish");
		if (needmoveup) {
			needmoveup = false;
			int offset = getResources().getDimensionPixelSize(R.dimen.scroll_up);
			moveTo(0, offset);
		}
	}

	public void onZoom(View view) {
		ImageView iv = (ImageView) view;
		Animation animation;
		// Toggles the control panel. Hiding plays down_out and leaves setting GONE to
		// AnimationListenerImpl, so the panel stays drawn while it slides out. Showing makes it
		// visible at once and re-arms needmoveup, so the recentered map is shifted above the panel
		// again.
		if (layout.getVisibility() == View.VISIBLE) {
			iv.setImageResource(R.drawable.zoom_in);
			animation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.down_out);
			animation.setAnimationListener(new AnimationListenerImpl());
			layout.setAnimation(animation);
			if(mSite != null){
				sitename = mSite.getSitename();
				locateTo(mSite.toLatLng(),sitename,false);
			}
		} else {
			iv.setImageResource(R.drawable.zoom_out);
			animation = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.down_in);
			layout.setAnimation(animation);
			layout.setVisibility(View.VISIBLE);
			if(mSite != null){
				sitename = mSite.getSitename();
				locateTo(mSite.toLatLng(),sitename,false);
				needmoveup = true;
			}
			
		}
	}
	
	/**
	 * Finishes the hide started in onZoom by setting the panel GONE once down_out ends.
	 */
	class AnimationListenerImpl extends SimpleAnimationListener {
		@Override
		public void onAnimationEnd(Animation animation) {
			if (layout.getVisibility() == View.VISIBLE) {
				layout.setVisibility(View.GONE);
			}
		}
	}

	public void report(View view) {
		final UserAdapter adapter = mAdapter; 
		
		// Both flags are cleared so the two callbacks for this tap decide afresh which of them
		// opens the dialog.
		mIsShowDialog = false;
		mHasReportResult = false;
		// The URL is fetched only when none is cached, and the fetch runs alongside the report
		// sent below.
		if(mStrReportUrl==null || mStrReportUrl.equals("")) {
			new HttpNetwork().execute(new HttpCallback[]{new ReportSafetyUrlImpl(this)});
		}
		
		int size;
		// Select-all is one of the counted positions, so it is subtracted to get the number of
		// friends; for example, all of 3 friends checked gives mCheckedCount 4 and size 3.
		if(checkArray.get(0)){
			size = mCheckedCount - 1;
		}else {
			size = mCheckedCount;
		}
		// No report is sent and no wait dialog shows when no position is checked.
		if(mCheckedCount > 0){
			long[] uids = new long[size];
			int i = 0;
			// Grid position j maps to friend j-1 through getItem, so starting at 1 skips the
			// select-all cell.
			for(int j = 1; j < checkArray.size(); j++){
				if(checkArray.get(j)){
					uids[i++] = adapter.getItem(j).getUid();
				}
			}
			showWaitingDialog(true, R.string.dialog_title_report_safety,
					R.string.msg_sending);
			reportSafety(uids,sitename);
		}
	}
	
	/**
	 * Fetches the shareable report link from the report API, posting the host user's id, nickname,
	 * phone and coordinates.
	 */
	final class ReportSafetyUrlImpl extends SimpleHttpPostCallback {
		public ReportSafetyUrlImpl(Context context) {
			super(context, Api.getReportUrl());
		}
		@Override
		public void handle(HttpResponse response) {
			JSONObject object = Helper.convertJSONObject(response);
			final int status;
			if (object != null){
				status = object.optInt("status");
				mLog.e("ReportSafetyUrlImpl status = "+ status);
				// Success needs status 200 and an info.data object. The link is then stored and
				// shown only if the bridge result has already arrived; otherwise rsp shows it
				// later.
				if(status == 200) {
					JSONObject obj =  object.optJSONObject("info").
							  optJSONObject("data");
					if(obj != null) {
						mStrReportUrl = obj.optString("url");
						mLog.e("ReportSafetyUrlImpl mStrShareUrl = "+ mStrReportUrl);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(mStrReportUrl != null && !mStrReportUrl.equals("") && mHasReportResult) {
									showReportResultDialog(mReportStatus, mStrReportUrl, sitename);
								}
							}
						});
						return;
					}else {
						mLog.e("ReportSafetyUrlImpl obj = null");
					}
				}
			}else{
				mLog.e("ReportSafetyUrlImpl object = null");
			}
			// Any other outcome shows the failure alert with status -1, which also sets
			// mIsShowDialog for this tap.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showReportResultDialog(-1, mStrReportUrl, sitename);
				}
			});
			mLog.e("ReportSafetyUrlImpl 获取失败");
		}

		@Override
		public void onError(int code) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showReportResultDialog(-1, mStrReportUrl, sitename);
				}
			});
			mLog.e("ReportSafetyUrlImpl onError code = " + code);
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> form) {
			User user = getHostUser();
			// Without a host user, the form is posted with no fields.
			if(user == null) {
				mLog.v("ReportSafetyUrlImpl hostUser == null");
			}else {
				form.add(new BasicNameValuePair("uid", String.valueOf(user.getUid())));
				form.add(new BasicNameValuePair("nickname", user.getNickname()));
				mLog.e("ReportSafetyUrlImpl nickname = " + user.getNickname());
				form.add(new BasicNameValuePair("tel", user.getPhone()));
				form.add(new BasicNameValuePair("lat", String.valueOf(user.getLat())));
				form.add(new BasicNameValuePair("lng", String.valueOf(user.getLng())));
			}
		}
	}
	
	/**
	 * 点击定位
	 * @param view
	 */
	public void onLocationClick(View view) {
		if(mSite != null){
			sitename = mSite.getSitename();
			locateTo(mSite.toLatLng(),sitename,false);
			if (layout.getVisibility() == View.VISIBLE) {
				needmoveup = true;
			}
		}
	}
	
	private class ViewHolder{
		CheckImageView imageView;
	}
	
	/**
	 * Puts a select-all cell before the friends: getCount adds one, and getItem shifts positions
	 * down by one and returns null for position 0.
	 */
	class UserAdapter extends ArrayAdapter<UidNickname> implements
		AdapterView.OnItemClickListener {
		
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
			if(position == 0){
				return null;
			}else {
				return super.getItem(position - 1);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if(position == 0){
				// The select-all cell is inflated fresh on every call; its icon and text color
				// follow checkArray position 0.
				RelativeLayout layout = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.report_safty_all_button, null);
				ImageView iv = (ImageView)layout.findViewById(R.id.report_safty_bg);
				TextView tv = (TextView)layout.findViewById(R.id.report_safty_all_text);
				if(checkArray.get(position)){
					iv.setImageResource(R.drawable.report_safety_icon_selected);
					tv.setTextColor(getResources().getColor(R.color.white));
				}else {
					iv.setImageResource(R.drawable.report_safety_icon_normal);
					tv.setTextColor(getResources().getColor(R.color.report_safty_gray));
				}
				view = layout;
			}else {
				ViewHolder holder = null;
				// A recycled view is reused only if it is a portrait cell, since the select-all
				// layout can come back as convertView.
				if(convertView != null && convertView instanceof CheckImageView){
					view = convertView;
					holder = (ViewHolder) view.getTag();
				}else {
					holder = new ViewHolder();
					// The root of check_portrait is itself the CheckImageView, so the holder's
					// view and the returned view are the same object. All portraits share one
					// ThumbCache.
					view = getLayoutInflater().inflate(R.layout.check_portrait, null);
					CheckImageView iv = (CheckImageView) view;
					iv.setThumbCache(cache);
					holder.imageView = iv;
					view.setTag(holder);
				}
				UidNickname user = getItem(position);
				if(user != null){
					holder.imageView.setInfo(user.getUid(), user.getNickname());
				}else {
					holder.imageView.setInfo(-1L, "");
				}
				holder.imageView.setChecked(checkArray.get(position));
				view = holder.imageView;
			}
			return view;
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			GridView gridview = ReportSafetyActivity.this.gridview;
			
			if(position == 0){  //点击选择所有
				// Select-all sets every position, itself included, to the new state, so the count
				// becomes getCount() or 0.
				boolean b = !checkArray.get(0);
					for(int j = 0; j<getCount(); j++){
						
						checkArray.put(j, b);
					}
					mCheckedCount = b ? getCount() : 0;
				
			}else {
				
				// When everything was checked, tapping a friend unchecks both that friend and
				// select-all, lowering the count by two; for example, 3 friends go from 4 to 2.
				if(checkArray.get(0)){//点击了"全选"button,要取消之前勾选的
					checkArray.put(0, false);
					mCheckedCount--;
					checkArray.put(position, false);
					mCheckedCount--;
				}else {
					boolean b = !checkArray.get(position);
					checkArray.put(position, b);
					//统计被选中了几个头像
					if(b){
						mCheckedCount++;
					}else {
						mCheckedCount--;
					}
					//判断是不是所有头像都被选中了
					if(mCheckedCount == getCount()-1){
							checkArray.put(0, true);
							mCheckedCount++;
					}
				}
			}
			notifyDataSetChanged();
		}
	}
}
