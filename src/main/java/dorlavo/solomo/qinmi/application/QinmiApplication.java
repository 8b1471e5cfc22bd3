/*
 * Holds process-wide state that activities read and write through the instance stored in onCreate
 * and returned by getInstance. The state includes references to particular activities, watch
 * settings with defaults, cached BBS post lists per user id, reminder lists per type, step models,
 * the host location and a short-lived upload token. OfflineMapManager and ImageLoader are built
 * lazily on first request and then reused. Nothing here is persisted, so all of it is lost when
 * the process ends.
 */
package dorlavo.solomo.qinmi.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager;

import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import dorlavo.solomo.qinmi.account.IAccount;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.bbs.bean.AccountBean;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsAddTagsActivity;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.main.MyOfflineMapDownloadListener;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.watch.WatchHealthStepModel;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QinmiApplication extends Application {
	/**
	 * Assigned in onCreate; getInstance hands this same object to callers that have no Context.
	 */
	private static QinmiApplication mApplication;

	private Activity mWelcomeActivity; // 保留welcome对象
	private Activity mLoginActivity; // 保留login对象
	private Activity mRegisterActivity; // 保留Register对象
	private Activity mAddMemberActivity; // 保留AddMember对象
	private int mBindFailValue = 0; // 记录绑定失败值
	private boolean isInternal = true;
	/**
	 * Default sleep windows, built with the values 23, 0, 7, 0 and 13, 0, 14, 0, until a caller
	 * replaces them through the setters.
	 */
	private WatchSleepInfo watchSleepInfo = new WatchSleepInfo(23, 0, 7, 0);
	private WatchSleepInfo watchNoonSleepInfo = new WatchSleepInfo(13, 0, 14,
			0);
	/**
	 * Defaults for the time gap and the low and high temperature limits, returned until the
	 * matching setter is called.
	 */
	private int timeGap = 60;
	private int lowTemp = 0;
	private int highTemp = 60;
	/**
	 * One shared LayoutParams instance, so a change made by one caller through getMywmParams is
	 * seen by every later caller.
	 */
	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	private AccountBean bbsAccount;

	/**
	 * 离线地图OfflineMapManager类
	 */
	private OfflineMapManager mOfflineMapManager;
	// 保持BBS各列表的数据
	private HashMap<Long, PostListBean[]> postListHashMap = new HashMap<Long, PostListBean[]>();
	private final String TAG = getClass().getSimpleName();
	private List<WatchHealthStepModel> mWatchHealthStepModels = new ArrayList<WatchHealthStepModel>();
	/**
	 * 保持提醒列表的数据
	 */
	private SparseArray<List<WatchRemindModel>> timerRemindArray = new SparseArray<List<WatchRemindModel>>();

	private HomeActivity homeActivity;
	/**
	 * 保存终端位置信息
	 */
	private Location hostLocation;
	
	private UserIntegralInfo userIntegralInfo;
	
	
	/**
	 * Pairs the upload token with the time it was stored, so getUploadToken can expire it.
	 */
	private class UploadToken {
		private String token;
		private long updateTime;
		
		public String getToken() {
			return token;
		}
		public void setToken(String token) {
			this.token = token;
		}
		public long getUpdateTime() {
			return updateTime;
		}
		public void setUpdateTime(long updateTime) {
			this.updateTime = updateTime;
		}
		
	}
	
	private UploadToken uploadToken;
	private BbsAddTagsActivity bbsAddTagsActivity;
	
	private ImageLoader imageLoader;
	

	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		super.onLowMemory();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		Log.d(TAG, "onCreate");
		// Passes the current test mode as the second argument, so the value read from SharedHelper
		// decides the test mode for the whole process from startup.
		Helper.setTestMode(SharedHelper.isTestService(this, Helper.isTestMode()));
	}

	/**
	 * Returns the instance saved in onCreate.
	 */
	public static QinmiApplication getInstance() {
		if (mApplication == null)
			mApplication = new QinmiApplication();

		return mApplication;
	}

	/**
	 * Builds a new IAccount on each call and runs its onCreate with the given context before
	 * reading the host, so no account object is cached here.
	 */
	public User getHostUser(Context context) {
		IAccount iAccount = new IAccount();
		iAccount.onCreate(context);
		return iAccount.getHost();
	}

	public boolean isInternal() {
		return isInternal;
	}

	public void setInternal(boolean isInternal) {
		this.isInternal = isInternal;
	}

	public Activity getWelcomeActivity() {
		return this.mWelcomeActivity;
	}

	public void setWelcomeActivity(Activity welcomeActivity) {
		this.mWelcomeActivity = welcomeActivity;
	}

	public Activity getLoginActivity() {
		return this.mLoginActivity;
	}

	public void setLoginActivity(Activity loginActivity) {
		this.mLoginActivity = loginActivity;
	}

	public Activity getRegisterActivity() {
		return this.mRegisterActivity;
	}

	public void setRegisterActivity(Activity registerActivity) {
		this.mRegisterActivity = registerActivity;
	}

	public Activity getAddMemberActivity() {
		return this.mAddMemberActivity;
	}

	public void setAddMemberActivity(Activity addMemberActivity) {
		this.mAddMemberActivity = addMemberActivity;
	}

	public int getWatchBindFail() {
		return this.mBindFailValue;
	}

	public void setWatchBindFail(int value) {
		this.mBindFailValue = value;
	}

	public WatchSleepInfo getWatchSleepInfo() {
		return watchSleepInfo;
	}

	public void setWatchSleepInfo(WatchSleepInfo sleepInfo) {
		this.watchSleepInfo = sleepInfo;
	}

	public WatchSleepInfo getWatchNoonSleepInfo() {
		return watchNoonSleepInfo;
	}

	public void setWatchNoonSleepInfo(WatchSleepInfo noonSleepInfo) {
		this.watchNoonSleepInfo = noonSleepInfo;
	}

	public int getTimeGap() {
		return timeGap;
	}

	public void setTimeGap(int sleepGap) {
		this.timeGap = sleepGap;
	}

	public int getLowTemp() {
		return lowTemp;
	}

	public void setLowTemp(int lowTemp) {
		this.lowTemp = lowTemp;
	}

	public int getHighTemp() {
		return highTemp;
	}

	public void setHighTemp(int highTemp) {
		this.highTemp = highTemp;
	}

	public WindowManager.LayoutParams getMywmParams() {
		return wmParams;
	}

	
	
	public AccountBean getBbsAccount() {
		return bbsAccount;
	}

	public void setBbsAccount(AccountBean bbsAccount) {
		this.bbsAccount = bbsAccount;
	}

	/**
	 * postListHashMap maps a user id to an array with one slot per PostType, indexed by the type's
	 * ordinal. Returns null when nothing is cached for that uid or that type.
	 */
	public PostListBean getPostListBeanByType(long uid, BbsConstants.PostType type) {
		PostListBean[] postListBeanArray = postListHashMap.get(uid);
		if (postListBeanArray != null && type.ordinal() < postListBeanArray.length) {
			return postListBeanArray[type.ordinal()];
		}
		return null;
	}

	/**
	 * The first store for a uid creates an array sized to every PostType value, so each type has a
	 * slot; later stores overwrite only the slot of the given type.
	 */
	public void setPostListBeanByType(long uid, BbsConstants.PostType type, PostListBean mPostListBean) {
		PostListBean[] postListBeanArray = postListHashMap.get(uid);
		if (postListBeanArray != null) {
			postListBeanArray[type.ordinal()] = mPostListBean;
			postListHashMap.put(uid, postListBeanArray);
		} else {
			postListBeanArray = new PostListBean[BbsConstants.PostType.values().length];
			postListBeanArray[type.ordinal()] = mPostListBean;
			postListHashMap.put(uid, postListBeanArray);
		}
	}

	public PostListBean[] getPostListBeanArray(long uid) {
		return postListHashMap.get(uid);
	}

	/**
	 * Walks every cached list of that uid and, in each one, updates the first item whose id
	 * matches postBean. A post that appears under several types is therefore refreshed in each
	 * list, and a uid with no cache is ignored.
	 */
	public void updatePostListBeanArray(long uid, PostBean postBean) {
		PostListBean[] postListBeanArray = postListHashMap.get(uid);
		if (postListBeanArray != null) {
			for (PostListBean postListBean : postListBeanArray) {
				if (postListBean != null && postListBean.getSize() > 0) {
					int i;
					for (i = 0; i < postListBean.getSize(); i++) {
						if (postListBean.getItem(i).getId() == postBean.getId()) {
							postListBean.getItem(i).updateLikedAndReply(postBean);
							break;
						}
					}
				}
			}
		}
	};

	/*************************************
	 * 
	 * 添加离线地图
	 * 
	 ****************************************/

	public OfflineMapManager getOfflineMapManager() {
		// Created on first use with the application context and the shared download listener, then
		// reused for every later call.
		if (mOfflineMapManager == null) {
			mOfflineMapManager = new OfflineMapManager(
					getApplicationContext(),
					MyOfflineMapDownloadListener.getInstance());
		}

		return mOfflineMapManager;
	}

	/**********************************************************
	 * 
	 * 使用存储器保存步数
	 * 
	 */
	public List<WatchHealthStepModel> getWatchHealthStepModels() {
		// Returns the stored list itself, so changes made by callers go straight into the shared
		// state.
		return mWatchHealthStepModels;
	}

	public void setWatchHealthStepModels(
			List<WatchHealthStepModel> mWatchHealthStepModels) {
		this.mWatchHealthStepModels = mWatchHealthStepModels;
	}

	/*********************************************************************
	 * 保存各类提醒列表，列表为空时移除该类型
	 */

	public SparseArray<List<WatchRemindModel>> getTimerRemindArray() {
		// Keys are reminder types; setTimerRemindByType keeps only non-empty lists here.
		return timerRemindArray;
	}

	public void setTimerRemindArray(
			SparseArray<List<WatchRemindModel>> timerRemindArray) {
		this.timerRemindArray = timerRemindArray;
	}

	public List<WatchRemindModel> getRemindByType(int type) {
		// For an absent type this returns a new empty list that is not stored, so adding to it has
		// no effect until it is passed back through setTimerRemindByType.
		if (timerRemindArray.get(type) != null)
			return timerRemindArray.get(type);
		return new ArrayList<WatchRemindModel>();
	}

	public void setTimerRemindByType(int type,
			List<WatchRemindModel> watchRemindModels) {
		// A null or empty list removes the type, so get(type) returns null for it and
		// getRemindByType falls back to a fresh empty list.
		if (watchRemindModels == null || watchRemindModels.size() == 0) {
			timerRemindArray.remove(type);
		} else {
			timerRemindArray.put(type, watchRemindModels);
		}
	}

	public HomeActivity getHomeActivity() {
		return homeActivity;
	}

	public void setHomeActivity(HomeActivity homeActivity) {
		this.homeActivity = homeActivity;
	}

	public Location getHostLocation() {
		return hostLocation;
	}

	public void setHostLocation(Location hostLocation) {
		this.hostLocation = hostLocation;
	}

	public UserIntegralInfo getUserIntegralInfo() {
		return userIntegralInfo;
	}

	public void setUserIntegralInfo(UserIntegralInfo userIntegralInfo) {
		this.userIntegralInfo = userIntegralInfo;
	}
	
	/**
	 * Stamps the token with the current time, which starts its 30 minute lifetime.
	 */
	public void setUploadToken(String token) {
		if (this.uploadToken == null) {
			this.uploadToken = new UploadToken();
		}
		this.uploadToken.setToken(token);
		this.uploadToken.setUpdateTime(System.currentTimeMillis());
	}
	
	public String getUploadToken() {
		// 1000*60*30 is 1,800,000 ms, or 30 minutes. A token stored at time t is returned up to
		// t+29:59 and from t+30:00 on the method returns "", as it also does when no token was
		// ever stored.
		if (this.uploadToken == null || (System.currentTimeMillis() - this.uploadToken.getUpdateTime()) >= 1000*60*30) {
			return "";
		} else {
			return this.uploadToken.getToken();
		}
	}

	public BbsAddTagsActivity getBbsAddTagsActivity() {
		return bbsAddTagsActivity;
	}

	public void setBbsAddTagsActivity(BbsAddTagsActivity bbsAddTagsActivity) {
		this.bbsAddTagsActivity = bbsAddTagsActivity;
	}

	public ImageLoader getImageLoader() {
		// Initialises the library's singleton loader with a default configuration only on the
		// first call; later calls reuse it, as does any loader passed to setImageLoader.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration
					.createDefault(getApplicationContext()));
		}
		return imageLoader;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}
	
	
}
