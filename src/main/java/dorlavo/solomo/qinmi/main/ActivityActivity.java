/*
 * Runs a two-page screen: page 0 is a paged list of activities fetched over HTTP, and page 1 is a
 * points centre showing the user's level, score and task list. The ViewPager and the segmented
 * radio group keep each other in step through onPageSelected and onCheckedChanged. Points data
 * comes from the service bridge: performGetUserIntegral is called on bridge creation and on every
 * resume, and ActivityBridgeCallback stores the result in mUserIntegralInfo and refreshes the
 * level view, the score and the task adapter. Activity pages are requested by offset, and
 * mActOffset grows by each page's size. An empty page sets mIsNew, after which load-more only
 * shows a toast.
 */
package dorlavo.solomo.qinmi.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.InviteFriendActivity;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.bbs.ui.BbsMainActivity;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.utils.ThumbHelper;
import dorlavo.solomo.qinmi.view.SegmentedRadioGroup;
import dorlavo.solomo.qinmi.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityActivity extends CompatActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

	public Logcat mLog = new Logcat(getClass().getSimpleName());
	private ViewPager mViewPager;
	private View mIntegralView;
	private List<View> mViewList;
	/**
	 * Starts on the activity option, matching page 0 of the pager.
	 */
	private int mCheckedId=R.id.option_activity;
	private SegmentedRadioGroup mSegmentedRadioGroup;
	
	//活动页面
	private XListView mListViewActivitys;
	private ListView mIntegralListView;
	private ActivityListAdapter mActivityListAdapter;
	private UserIntegralInfo mUserIntegralInfo;
	/**
	 * Task labels. Their count sets the rows of the task list, and row position plus one is the
	 * task number passed to hasTaskComplete.
	 */
	private String[] mTaskStringArray;
	private long mUid;
	
	/********资料库控件*********/
	private User mHostUser;
	private TextView mTxtNickName;
	private ImageView mImgUserThumb;
	private TextView mTxtScores, mTxtTitle;
	private ProgressBar mExperienceProgressBar;
	private ImageView mLevelImageView1, mLevelImageView2;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_activity;
	}
	
	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		// The avatar is rounded to 50 dp in pixels; at density 2.0 that is 100 px.
		Bitmap bitmap = Helper.readThumbsrc(getHostUser());
		if( bitmap != null ) {
			mImgUserThumb.setImageBitmap(ThumbHelper.toRegularRoundThumbEdit(bitmap, null, (int) (50*getResources().getDisplayMetrics().density)));
		}
		mTxtNickName.setText(getHostUser().getNickname());
		performGetUserIntegral();
	}
	
	@Override
	protected IBridgeCallback getBridgeCallback() {
		// Supplies the callback whose onGetUserIntegrals answers performGetUserIntegral.
		return new ActivityBridgeCallback();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		mTaskStringArray = getResources().getStringArray(R.array.user_task_array);
		mSegmentedRadioGroup = (SegmentedRadioGroup) findViewById(R.id.activity_options);
		mSegmentedRadioGroup.setOnCheckedChangeListener(this);
		
		mViewPager = (ViewPager)findViewById(R.id.user_activity_pager);
		mIntegralView = LayoutInflater.from(this).inflate(R.layout.user_integral_center, null);
		mListViewActivitys = (XListView) LayoutInflater.from(this).inflate(R.layout.user_activity_listview, null);
		mViewList = new ArrayList<View>();
		// Page order matters: index 0 is the activity list and index 1 the points centre, which
		// onPageSelected, onCheckedChanged and the "sign_in" start all assume.
		mViewList.add(mListViewActivitys);
		mViewList.add(mIntegralView);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);
		// Started with startby "sign_in", the screen opens directly on the points page.
		if("sign_in".equals(getIntent().getStringExtra("startby"))) {
			mViewPager.setCurrentItem(1,true);
		}
		startFromPush = getIntent().getBooleanExtra("start_from_push", false);
		/***************初始化积分任务界面***************/
		mIntegralListView = (ListView)mIntegralView.findViewById(R.id.user_integral_listview);
		mUserIntegralInfo = new UserIntegralInfo();
		// Each row position maps to a fixed task. A click logs an analytics event, then opens the
		// matching screen only while the task value from mUserIntegralInfo is at or below its
		// limit: 1 for invites, 0 for posts and replies.
		mIntegralListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				switch (position) {
				case 0:
					MobclickAgent.onEvent(ActivityActivity.this, "AC090201");
					intent.setClass(ActivityActivity.this, SignInActivity.class);
					startActivity(intent);
					break;
				case 1:
					MobclickAgent.onEvent(ActivityActivity.this, "AC090202");
					if(mUserIntegralInfo.getTaskValue(UserIntegralInfo.USER_TASK_TYPE.TASK_INVITE_FRIEND) <=1){
						intent.setClass(ActivityActivity.this, InviteFriendActivity.class);
						startActivity(intent);
					}					
					break;
				case 2:
					MobclickAgent.onEvent(ActivityActivity.this, "AC090203");
					if(mUserIntegralInfo.getTaskValue(UserIntegralInfo.USER_TASK_TYPE.TASK_BBS_PUBLISH_POST) <=0){
						intent.setClass(ActivityActivity.this, BbsMainActivity.class);
						intent.putExtra("startby", "integral_post");
						startActivity(intent);
					}					
					break;
				case 3:
					MobclickAgent.onEvent(ActivityActivity.this, "AC090204");
					if(mUserIntegralInfo.getTaskValue(UserIntegralInfo.USER_TASK_TYPE.TASK_BBS_REPLY) <=0){
						intent.setClass(ActivityActivity.this, BbsMainActivity.class);
						intent.putExtra("startby", "integral_comment");
						startActivity(intent);
					}					
					break;
				default:
					break;
				}
			}
		});
		
		mTxtNickName = (TextView) findViewById(R.id.activity_user_name);
		mImgUserThumb = (ImageView) findViewById(R.id.activity_user_thumb);
		mLevelImageView1 = (ImageView) findViewById(R.id.level_num1);
		mLevelImageView2 = (ImageView) findViewById(R.id.level_num2);
		mTxtScores = (TextView) findViewById(R.id.activity_user_scores);
		//level view
		mTxtTitle = (TextView)findViewById(R.id.activity_user_title);
		mExperienceProgressBar = (ProgressBar)findViewById(R.id.experience_progress);
		mTxtScores = (TextView) findViewById(R.id.activity_user_scores);
		// Must run after every view above is found, since initView wires mListViewActivitys and
		// mIntegralListView.
		initView();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Points are requested again each time the screen comes to the front, so level, score and
		// task checks follow the latest bridge data.
		performGetUserIntegral();
	}
	
	@Override
	public void finish() {
		super.finish();
		// When launched from a push, closing this screen also starts HomeActivity.
		if(startFromPush){
			Intent intent = new Intent();
			intent.setClass(ActivityActivity.this, HomeActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * The two pages are built once and kept in mViewList. instantiateItem adds the stored view,
	 * and destroyItem only detaches it, so the same objects come back. The view itself is the page
	 * key, hence the identity check in isViewFromObject.
	 */
	private PagerAdapter mPagerAdapter = new PagerAdapter() {
		
		@Override
		public boolean isViewFromObject(View v, Object o) {
			return v==o;
		}
		
		@Override
		public int getCount() {
			return mViewList.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mViewList.get(position), 0);
			return mViewList.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mViewList.get(position));
		}
	};

	/**
	 * mActOffset counts activities received so far and is the next request's offset; mActMax is
	 * the page size.
	 */
	private int mActOffset = 0;
	private int mActMax = 5;
	protected ImageLoader mBannerImageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions mBannerOptions;
	/**
	 * Becomes true once the server returns an empty page, ending further requests.
	 */
	private boolean mIsNew = false;
	private boolean startFromPush = false;
	
	/********************积分等级界面**************/
	private int[] levelImages = new int[]{R.drawable.level0, R.drawable.level1,
			R.drawable.level2,
			R.drawable.level3,
			R.drawable.level4,
			R.drawable.level5,
			R.drawable.level6,
			R.drawable.level7,
			R.drawable.level8,
			R.drawable.level9};
	
	private void initView() {
		showWaitingDialog(true, R.string.msg_loading);
		HttpNetwork network = new HttpNetwork();
		// First page: offset 0, max 5.
		network.execute(new HttpCallback[]{new ActivitysGetCallbackImpl(getApplicationContext(),mActOffset,mActMax)});
		mBannerImageLoader.init(ImageLoaderConfiguration.createDefault(this));
		mBannerOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
			.cacheOnDisk(true).considerExifParams(true).build();
		
		List<ActivityItem> list = new ArrayList<ActivityItem>();
		mActivityListAdapter = new ActivityListAdapter(this,list,mBannerImageLoader,mBannerOptions);
		mListViewActivitys.setAdapter(mActivityListAdapter);
		mListViewActivitys.setOnItemClickListener(mActivityListAdapter);
		mActivityListAdapter.clear();
		// Only load-more is used; pull-to-refresh is off, and onRefresh does nothing.
		mListViewActivitys.setPullLoadEnable(true);
		mListViewActivitys.setPullRefreshEnable(false);
		//积分任务列表
		mIntegralListView.setAdapter(new UserIntegralAdapter());
		
		mListViewActivitys.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
			}
			
			@Override
			public void onLoadMore() {
				mLog.e("onLoadMore");
				if(mIsNew) {
					// No more data: a toast appears after 500 ms and the load-more spinner stops.
					runOnUiThreadAtDelayed(new Runnable() {
						@Override
						public void run() {
							syncShowToast("没有了");
							mListViewActivitys.stopLoadMore();
						}
					}, 500);
				} else {
					// An offset of 0 means no page has arrived yet, so load-more just stops
					// instead of requesting.
					if(mActOffset != 0) {
						HttpNetwork network = new HttpNetwork();
						network.execute(new HttpCallback[]{new ActivitysGetCallbackImpl(ActivityActivity.this,mActOffset,mActMax)});
					} else {
						mListViewActivitys.stopLoadMore();
					}
				}
			}
		});
		mListViewActivitys.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	/***********设置用户的等级和经验值状况**************/
	private void setLevelView() {
		if (mUserIntegralInfo != null) {
			mLog.d("complete progress:"+mUserIntegralInfo.getCompleteProgress());
			// set the progress 
			mExperienceProgressBar.setProgress(mUserIntegralInfo
					.getCompleteProgress());
			mTxtTitle.setText(mUserIntegralInfo.getLevelTitle(this));
			// Levels below 10 use one digit image. Higher levels are split into tens and ones:
			// level 23 shows level2 then level3.
			if (mUserIntegralInfo.getLevel() < 10) {
				mLevelImageView1.setImageResource(levelImages[mUserIntegralInfo
						.getLevel()]);
				mLevelImageView2.setVisibility(View.GONE);
			} else {
				mLevelImageView1
						.setImageResource(levelImages[mUserIntegralInfo
								.getLevel() / 10]);
				mLevelImageView2.setImageResource(levelImages[mUserIntegralInfo
						.getLevel() % 10]);
				mLevelImageView2.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		mLog.d("onPageSelected:"+position);
		// Keeps the radio group in step when the user swipes.
		if(position==0) mSegmentedRadioGroup.check(R.id.option_activity);
		else mSegmentedRadioGroup.check(R.id.option_task);
	}

	@Override
	public void onCheckedChanged(RadioGroup arg0, int id) {
		mCheckedId = id;
		// Any id other than the activity option selects page 1.
		if(mCheckedId==R.id.option_activity) mViewPager.setCurrentItem(0, true);
		else mViewPager.setCurrentItem(1, true);
	}
	
	private class ActivityBridgeCallback extends SimpleBridgeCallback {

		@Override
		public void onGetUserIntegrals(final UserIntegralInfo integralInfo)
				throws RemoteException {
			super.onGetUserIntegrals(integralInfo);
			// Views may only be touched on the UI thread, so the update is posted there.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mLog.d("onGetUserIntegrals " + integralInfo);
					mUserIntegralInfo = integralInfo;
					//设置用户的等级和经验值信息
					setLevelView();
					mTxtScores.setText(integralInfo.getIntegral()+"积分");
					//integral task
					((BaseAdapter)mIntegralListView.getAdapter()).notifyDataSetChanged();
				}
			});
		}
	}
	
	/************获得Activitys信息*************/
	final class ActivitysGetCallbackImpl extends SimpleHttpCallback{
		ActivitysGetCallbackImpl(Context context,int offset,int max) {
			// For example, offset 5 and max 5 request Api.getActivitys() + "?offset=5&max=5".
			super(context,Api.getActivitys() + "?offset=" + offset +"&max="+max);
		}
		
		@Override
		public void onError(int errorno) {
			// Clears the loading dialog on every failure path, because handle routes its failures
			// here.
			hideWaitingDialog();
			mLog.v("ActivitysGetCallbackImpl onError");
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mListViewActivitys.stopLoadMore();
				}
			});
		}
		
		@Override
		public void handle(HttpResponse httpResponse) {
			hideWaitingDialog();
			JSONObject object = Helper.convertJSONObject(httpResponse);
			
			if( object == null ) {
				// An unparsable body is handled like a network error.
				onError(0);
				return ;
			}
			
			int status = object.optInt("status",0);
			
			if(status == 200) {
				if(status == 200) {
					JSONObject info = object.optJSONObject("info");
					JSONArray array = info.optJSONArray("data");
					if(array!=null&&array.length()>0) {
						//only offset plus, the load more can work
						mActOffset += array.length();
						List<ActivityItem> list = new ArrayList<ActivityItem>();
						for(int i=0;i<array.length();i++) {
							JSONObject obj = array.optJSONObject(i);
							int id = obj.optInt("id");
							String name = obj.optString("title");
							String start = obj.optString("starttime");
							String end = obj.optString("endtime");
							String bannerurl = obj.optString("imageurl");
							String acturl = obj.optString("activityurl");
							int type = obj.optInt("activitytype");
							mLog.e("ActivitysGetCallbackImpl name = "+name+" start = "+start+" bannerurl = "+bannerurl+" acturl = "+acturl);
							ActivityItem item = new ActivityItem(id,name,start,end,type);
							item.setItem(bannerurl, acturl);
							long time = Helper.getDate(end);
							mLog.e("time = "+time+" curtime = "+System.currentTimeMillis());
							// The end time is parsed by Helper.getDate. An end exactly equal to
							// now still counts as current; only an earlier end marks the item out
							// of date.
							if(time >= System.currentTimeMillis()) {
								item.setOutOfDate(false);
							} else
							{
								item.setOutOfDate(true);
							}
							
							list.add(item);
						}
						// The list is built on the callback thread and handed to the adapter on
						// the UI thread.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mActivityListAdapter.addList(list);
								mListViewActivitys.stopLoadMore();
							}
						});
					} else
					{
						// A missing or empty data array marks the list as exhausted, and onError
						// stops the spinner.
						mIsNew = true;
						onError(0);
					}
				}
			}else {
				onError(0);
			}
		}
	}
	
	/* 积分任务适配器 */
	private class UserIntegralAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTaskStringArray.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.user_integral_center_item, null);
			}
			TextView mTaskView = (TextView)convertView.findViewById(R.id.user_integral_task_name);
			String value = mTaskStringArray[position];
			mTaskView.setText(value);
			
			ImageView mCheckView = (ImageView)convertView.findViewById(R.id.user_integral_task_check);
			// Reset to visible because a recycled row may have had its icon hidden.
			mCheckView.setVisibility(View.VISIBLE);
			TextView addIntegralTextView = (TextView) convertView.findViewById(R.id.integral_add_text);
			// Row 1 shows a reward of 10; every other row shows 5.
			if(position == 1){
				addIntegralTextView.setText(getString(R.string.integral_add, 10));
			}else{
				addIntegralTextView.setText(getString(R.string.integral_add, 5));
			}
			// Task numbers are one-based: row 0 checks task 1. Before any bridge data arrives,
			// every row is drawn as incomplete.
			if(mUserIntegralInfo != null && mUserIntegralInfo.hasTaskComplete(position+1)){
				mCheckView.setImageResource(R.drawable.activity_finish);
			}else{
				// 第5、6项任务未完成时不显示箭头
				if(position == 4 || position == 5){
					mCheckView.setVisibility(View.GONE);
				}else{
					mCheckView.setImageResource(R.drawable.activity_arrow_right);
				}
			}
			return convertView;
		}
	}
	
}
