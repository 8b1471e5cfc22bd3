/*
 * Screen for a watch's timed reminders, which shows either a grid of saved reminders grouped by
 * type or, when there are none or the user taps add, a cover-flow picker of reminder types.
 * onCreate reads the watch uid and binds the service. onBridgeCreated then fills the grid from the
 * local database and asks the watch service for fresh data. TimedRemindCallback receives the
 * service results on a binder thread and moves all UI work onto the UI thread. Both load and
 * delete results rebuild mTimedRemindMap and copy it into the application object, which
 * onActivityResult reads back after the time-setting screen returns.
 */
package dorlavo.solomo.qinmi.watch.remind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.database.WatchRemindHelper;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.watch.CoverFlow;
import dorlavo.solomo.qinmi.watch.GetWatchRemindRunnable;
import dorlavo.solomo.qinmi.watch.ImageAdapter;

import java.util.ArrayList;
import java.util.List;

public class WatchTimedRemindActivity extends CompatActivity {
	private boolean hasRecord = false;		//是否已经有记录
	private CoverFlow mCoverFlow;			//CoverFlow
	private GridView mRecordGridView;		//删除设置记录GridView
	private LinearLayout mCoverLayout;		//默认选择界面
	private TextView mRemindTextView;		//当前提示类型
	private long dUid;						//连接手表uid
	private MyTimerTipAdapter mAdapter;
	/**
	 * Reminder types keyed by type id, so get(type) finds the model for a saved reminder's type.
	 */
	private SparseArray<WatchRemindTypeModel> mRemindTypeList;
	private boolean needReset = false;		//返回时是否需要重新选择提醒类型
	private boolean isEdit = false;			//编辑状态
	/**
	 * Set when a delete is confirmed and read in onDelWatchTimerTip, so it is the key removed from
	 * mTimedRemindMap when the service reports success.
	 */
	private int mDeleteType = 0;			//要删除的类型
	private WatchRemindHelper helper;		//数据库helper
	/**
	 * Saved reminders grouped by type: key is the type, value holds every reminder of that type.
	 * SparseArray keeps keys sorted, so grid positions follow ascending type order.
	 */
	private SparseArray<List<WatchRemindModel>> mTimedRemindMap;
	
	
	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		// Needs the host uid, so it is created here rather than in onCreate.
		helper = new WatchRemindHelper(this, getHostUid());
		mTimedRemindMap = helper.getRecordMap(dUid);
		if(mTimedRemindMap.size() > 0){
			hasRecord = true;
		}
		// Shows cached records at once; the service reply later replaces them through
		// onWatchTimerTipsLoad.
		performGetWatchParam(dUid, 5);
		initView();
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new TimedRemindCallback();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.hardware_timed_remind;
	}

	@Override
	protected View getCustomView() {
		TextView editText = (TextView)getLayoutInflater().inflate(R.layout.top_bar_image_single, null);
		editText.setText(R.string.edit);
		return editText;
	}
	
	@Override
	public void onTopBtnClick(View v) {
		super.onTopBtnClick(v);
		if(isEdit){
			isEdit = false;
		}else {
			isEdit = true;
		}
		MobclickAgent.onEvent(getApplicationContext(), "AW03010204");
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		// needReset is true only after "add" switched from the grid to the picker; back then
		// returns to the grid instead of leaving the screen.
		if(needReset){
			mCoverLayout.setVisibility(View.GONE);
			initGridView();
			needReset = false;
		}else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideCustomView();
		showWaitingDialog(true, R.string.msg_loading);
		// Falls back to uid 10001 when the caller passes no "uid" extra.
		dUid = getIntent().getLongExtra("uid", 10001L);
		initData();
		mCoverLayout = (LinearLayout)findViewById(R.id.timed_remind_flow_layout);
		mRecordGridView = (GridView)findViewById(R.id.timed_remind_gridview);
		bindService();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mLog.d("onActivityResult " + resultCode);
		// Only a successful result reloads, taking the map from the application object rather than
		// the database.
		if(resultCode == Activity.RESULT_OK){
			mTimedRemindMap = ((QinmiApplication)getApplication()).getTimerRemindArray();
			mLog.d("onActivityResult  remind size:" + mTimedRemindMap.size());
			if(mTimedRemindMap.size() > 0){
				hasRecord = true;
			}else {
				hasRecord = false;
			}
			needReset = false;
			initView();
		}
		
	}
	
	private void initData(){
		mRemindTypeList = Helper.getDefaultReminds(this);
		// the server's further types, shown from the next visit
		new Thread(new GetWatchRemindRunnable(0, mRemindTypeList.size())).start();
	}
	
	/**
	 * Chooses one of the two views: the reminder grid with the edit button when records exist,
	 * otherwise the type picker without it.
	 */
	private void initView(){
		if(hasRecord){
			mCoverLayout.setVisibility(View.GONE);
			showCustomView();
			initGridView();
		}else {
			mRecordGridView.setVisibility(View.GONE);
			hideCustomView();
			initCoverflow();
		}
	}
	
	private void initCoverflow(){
		mCoverFlow = (CoverFlow)findViewById(R.id.warm_remind_listview);
		mCoverLayout.setVisibility(View.VISIBLE);
		hideCustomView();
		mRemindTextView = (TextView)findViewById(R.id.hardware_remind_type);
		mCoverFlow.setAdapter(new ImageAdapter(this,mRemindTypeList));
		mCoverFlow.setAnimationDuration(1500);
		mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Uses valueAt(position), so picker positions follow the ascending key order of
				// mRemindTypeList.
				mRemindTextView.setText(mRemindTypeList.valueAt(position).getDescription());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(WatchTimedRemindActivity.this,WatchRemindTimeSettingActivity.class);
				// The selected type model is passed as a Parcelable extra; request code 0 brings
				// the result back to onActivityResult.
				intent.putExtra("remindtype", mRemindTypeList.valueAt(position));
				intent.putExtra("uid", dUid);
				startActivityForResult(intent, 0);
			}
		});
	}
	
	 private void initGridView(){
		 mRecordGridView.setVisibility(View.VISIBLE);
		 showCustomView();
		 // The adapter is created once and reused, because it reads mTimedRemindMap live on every
		 // redraw.
		 if(mAdapter == null){
			 mAdapter = new MyTimerTipAdapter();
		 }
		 mRecordGridView.setAdapter(mAdapter);
		 mRecordGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			 @Override
			 public void onItemClick(AdapterView<?> parent, View view,
				 final int position, long id) {
				// The last cell, at index size, is the add cell. With 6 types already saved it
				// only shows a limit dialog whose buttons both just dismiss it.
				if(position == mTimedRemindMap.size()){
					if(mTimedRemindMap.size() == 6){
						new AlertDialog.Builder(WatchTimedRemindActivity.this)
						.setTitle(R.string.dialog_title_common)
						.setMessage(getString(R.string.msg_watch_time_remind_upper))
						.setPositiveButton(R.string.do_delete, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
					}else {
						// Clears edit mode before switching to the picker, so the grid shows no
						// delete icons when it is brought back.
						mRecordGridView.setVisibility(View.GONE);
						isEdit = false;
						mAdapter.notifyDataSetChanged();
						needReset = true;
						initCoverflow();
					}
				}else if(isEdit){
					MobclickAgent.onEvent(getApplicationContext(), "AW0301020401");
					new AlertDialog.Builder(WatchTimedRemindActivity.this)
					.setTitle(R.string.delete)
					.setMessage(getString(R.string.delete_watch_timer_tip))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The type of the first reminder in that group is the group's key, so
							// deleting uses and removes the whole type.
							mDeleteType = mTimedRemindMap.valueAt(position).get(0).getType();
							showWaitingDialog(true, R.string.msg_loading);
							performDelWatchTimerTip(dUid, mTimedRemindMap.valueAt(position).get(0).getType());
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
					mLog.v(dUid+"//"+mTimedRemindMap.valueAt(position).get(0).getType()+"watchTimeRemind");
				}else { 
					Intent it = new Intent(WatchTimedRemindActivity.this,WatchRemindTimeSettingActivity.class);
					// Looks up the type model by key, not position: a group of type 5 at grid
					// position 0 still opens type 5.
					it.putExtra("remindtype", mRemindTypeList.get(mTimedRemindMap.valueAt(position).get(0).getType()));
					it.putExtra("uid", dUid);
					startActivityForResult(it, 0);
				}
			 }
		 });
	 } 
	
	
	private class TimedRemindCallback extends IBridgeActivity.IbridgeCallbackImpl{
		
		@Override
		public void onWatchTimerTipsLoad(final int code, final List<WatchRemindModel> remindList) throws RemoteException {
			mLog.d("onWatchTimerTipsLoad code:" + code);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					hideWaitingDialog();
					if(code == 200){
						// Groups reminders by type: types [2, 2, 5] give {2: [a, b], 5: [c]},
						// which is two grid cells plus add.
						SparseArray<List<WatchRemindModel>> array = new SparseArray<List<WatchRemindModel>>();
						// The service list is saved to the database before grouping, so the next
						// onBridgeCreated starts from it.
						helper.saveRemindFromService(dUid, remindList);
						if(remindList != null &&  remindList.size() > 0){	//有
							mLog.d("onWatchTimerTipsLoad size:" + remindList.size());
							for(WatchRemindModel model : remindList){
								List<WatchRemindModel> modelList = null;
								if(array.get(model.getType()) != null){
									modelList = array.get(model.getType());
								}else {
									modelList = new ArrayList<WatchRemindModel>();
								}
								modelList.add(model);
								array.put(model.getType(), modelList);
							}
							mTimedRemindMap = array;
							// If the grid is already shown, a data refresh is enough; otherwise
							// initView swaps from the picker to the grid.
							if(hasRecord){
								((BaseAdapter)mRecordGridView.getAdapter()).notifyDataSetChanged();
							}else {
								hasRecord = true;
								initView();
							}
						}else {
							// An empty or null list switches to the picker with an empty map.
							hasRecord = false;
							mTimedRemindMap = array;
							initView();
						}
						((QinmiApplication)getApplication()).setTimerRemindArray(mTimedRemindMap);
					}
					
				}
			});
		}
		
		@Override
		public void onDelWatchTimerTip(final int code) throws RemoteException {
			mLog.d("onDelWatchTimerTip:" + code + " type:" + mDeleteType);
			
			super.onDelWatchTimerTip(code);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					hideWaitingDialog();
					if(code == 200){
						// Removes the whole type group saved in mDeleteType when the delete was
						// confirmed.
						mTimedRemindMap.remove(mDeleteType);
						((QinmiApplication)getApplication()).setTimerRemindArray(mTimedRemindMap);
						mLog.d("time remind map size:" + mTimedRemindMap.size());
						// When the last group is gone, hasRecord is cleared and the screen returns
						// to the picker.
						if(mTimedRemindMap.size() > 0){
							((BaseAdapter)mRecordGridView.getAdapter()).notifyDataSetChanged();
						}else {
							hasRecord = false;
							initView();
						}
					}
					
				}
			});
			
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
		public void onRecvChatMessagesLoad(int code, boolean isonline,
				long uid, List<ChatMessage> list) throws RemoteException {
			// While the activity is paused, incoming chat messages are ignored here.
			if(mIsPause)
				return;
			if(code == 200 && list != null && list.size() != 0){

				showChatNotification(uid, list, true);
			}
			
		}
		
		@Override
		public void rsp(int iCmd, int result) throws RemoteException {
			
		}
		
		@Override
		public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					switch (msg.type()) {
					
					// Message types 1 and 9 both go to handleInvited; the other types are ignored.
					case 1:
					case 9:{
						handleInvited(msg);
					}break;
					
					default:
						
						break;
					}
				}
			});
			
		}
	}
	
	private class MyTimerTipAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// One extra cell for the add button after all type groups.
			return mTimedRemindMap.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh view on every call and ignores convertView.
			View itemView = getLayoutInflater().inflate(R.layout.hardware_remind_item, null);
			ImageView itemImage = (ImageView)itemView.findViewById(R.id.hw_remind_item_image);
			ImageView deleteImageView = (ImageView)itemView.findViewById(R.id.timer_tip_delete);
			TextView itemTextView = (TextView)itemView.findViewById(R.id.hardware_remind_text);
			if(position == mTimedRemindMap.size()){
				itemImage.setImageResource(R.drawable.hw_remind_add);
				itemTextView.setText(R.string.add);
				deleteImageView.setVisibility(View.GONE);
			}else {
				if(isEdit){
					deleteImageView.setVisibility(View.VISIBLE);
				}
				// Each cell shows one type group, using the first reminder's type to find its
				// image and description.
				int type = mTimedRemindMap.valueAt(position).get(0).getType();
				// Types 1 to 7 use a bundled drawable id. Type 0 and any type above 7 decode the
				// local image file, and the image stays unset when the path is empty.
				if(type == 0 || type > 7){
					if(!TextUtils.isEmpty(mRemindTypeList.get(type).getImagePath())){
						itemImage.setImageBitmap(BitmapFactory.decodeFile(mRemindTypeList.get(type).getImagePath()));
					}
					 
				}else {
					itemImage.setImageResource(mRemindTypeList.get(type).getImageId());
				}
				itemTextView.setText(mRemindTypeList.get(type).getDescription());
			}
			
			return itemView;
		}
	
	}

}
