/*
 * Runs the forum home screen: a pager with the new and hot post lists, a banner gallery that
 * rotates on its own, a floating post button that opens camera and album choices, and the
 * registration and profile flow. onCreate resolves the account, builds the pager and then shows
 * cached banner posts while asking the server for fresh ones. Network callbacks report to
 * MyHandler, which replaces the account or the banner. A picked or captured picture is cropped
 * into a temp file and then passed to BbsAddTagsActivity; thumbnail requests crop into the upload
 * helper's file instead. Finishing saves the cached post lists and, unless started from integral,
 * opens HomeActivity.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.adapter.MyFragmentPagerAdapter;
import dorlavo.solomo.qinmi.bbs.bean.AccountBean;
import dorlavo.solomo.qinmi.bbs.bean.BbsActivityPostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.database.BbsAccountHelper;
import dorlavo.solomo.qinmi.bbs.database.PostHelper;
import dorlavo.solomo.qinmi.bbs.network.GetBannerPostHttpCallback;
import dorlavo.solomo.qinmi.bbs.network.GetUserInfoCallback;
import dorlavo.solomo.qinmi.bbs.ui.view.GuideGallery;
import dorlavo.solomo.qinmi.bbs.ui.view.ModifyUserDialog;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleImageCallback;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.UploadThumbHelper;
import dorlavo.solomo.qinmi.view.CenteredRadioImageButton;
import dorlavo.solomo.qinmi.view.SegmentedRadioGroup;
import dorlavo.solomo.qinmi.view.xlistview.XListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BbsMainActivity extends BbsBaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener,
		android.widget.AbsListView.OnScrollListener {

	/**
	 * Request codes for the post-picture flow. KitKat and later album results get their own code
	 * because onActivityResult must turn the returned Uri into a file path with getPath before
	 * cropping.
	 */
	public static final int CODE_FROM_ALBUM_KITKAT = 0x190;
	public static final int CODE_FROM_ALBUM = 0x100;
	public static final int CODE_FROM_CAMERA = 0x200;
	public static final int CODE_FROM_CROP = 0x300;

	private ViewPager viewPager;
	private List<Fragment> fragmentList;
	private SegmentedRadioGroup postGroup;
	private CenteredRadioImageButton mNewButton;
	private CenteredRadioImageButton mHotButton;

	private ImageView mUserCenterImageView;

	private ImageView mPostButton;

	private AbstractPostFragment currentFragment;
	private ModifyUserDialog modifyUserDialog;

	/**
	 * True while the account fetch started by initAccount is pending. checkRegister then only
	 * shows a waiting dialog, and MSG_GET_BBS_ACCOUNT clears the flag.
	 */
	private boolean isGettingUser;

	/**
	 * Crop output for a new post. tempFilePath is also saved in the instance state, so the
	 * CODE_FROM_CROP branch can rebuild the file if the activity was recreated while the crop
	 * screen was in front.
	 */
	private File tempImageFile;
	private String tempFilePath;

	private WindowManager wm = null;
	private WindowManager.LayoutParams wmParams = null;
	private View mFloatView;
	private RelativeLayout mMainLayout;

	/**
	 * Set when a layout transition of the main layout starts. Cleared only when an appearing or
	 * disappearing transition ends.
	 */
	private boolean isAnim;

	private Animation mHideAnimation;
	private Animation mShowAnimation;

	private RelativeLayout mBannerLayout;
	private TextView mBannerTextView;
	private GuideGallery mBannerGallery;
	private GalleryAdapter mGalleryAdapter;
	/**
	 * Banner posts currently shown. GalleryAdapter and the gallery listeners read from it, and
	 * showBanner replaces its contents.
	 */
	private PostListBean mBannerListBean = new PostListBean(
			BbsConstants.PostType.BANNERPOST);
	protected DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private Timer mTimer;
	private TimerTask mGalleryTimerTask;

	/**
	 * Set once the pager sits between two pages (offset above 0). Cleared only when the pager
	 * returns to idle.
	 */
	private boolean isPageScrolling = false;

	private Button mBackButton;

	private LinearLayout mGalleryDotLayout;

	private List<ImageView> mGalleryDotView = new ArrayList<ImageView>();
	/**
	 * True when the intent's startby is integral_post or integral_comment. savePostList then skips
	 * opening HomeActivity.
	 */
	private boolean isFromIntegral = false;
	private AbstractPostFragment mHotPostFragment;
	private AbstractPostFragment mNewPostFragment;
	/**
	 * Keeps the post button's hide animation from restarting on every onScroll call. Cleared in
	 * that animation's end callback.
	 */
	private boolean isPostButtonAnimation = false;

	private LinearLayout mPostMeshLayout;
	private Button mPostCameraButton;
	private Button mPostPhotoButton;

	/**
	 * Busy flag for the camera and photo buttons. It is true while their show or hide animation
	 * runs, and taps during that time are ignored.
	 */
	private boolean showCamera = false;

	/**
	 * Set by onNewIntent when the intent carries reget=true. onResume consumes it once to reload
	 * the new-post list.
	 */
	private boolean needRefresh = false;

	@Override
	protected int getLayoutId() {
		return R.layout.bbs_main;
	}

	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		mLog.d("onBridgeCreated");
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return super.getBridgeCallback();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mLog.d("onSaveInstanceState");
		// Keeps the crop target path across process death, because the crop result can arrive in a
		// fresh instance.
		outState.putString("temppath", tempFilePath);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mLog.d("onRestoreInstanceState");
		// A path already set in this instance takes priority over the saved one.
		if (tempFilePath == null) {
			tempFilePath = savedInstanceState.getString("temppath");
			mLog.d("restore temppath:" + tempFilePath);
		}
	}

	@Override
	public void onBackPressed(){
		mLog.d("onBackPressed");
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Saving happens before super.finish, while mAccount and the application's lists are still
		// reachable.
		savePostList();
		super.finish();
	}


	@Override
	public void onFinish() {
		mLog.d("onFinish");
		super.onFinish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mLog.d("onNewIntent");
		if (intent.getBooleanExtra("reget", false)) {
			needRefresh = true;
		}
	}

	/**
	 * The database write is posted to mHandler, so it runs after finish returns, on the main
	 * thread where the handler was created. It stores every post list the application holds for
	 * the account's uid.
	 */
	private void savePostList() {
		//save bbs acitivity list ,hot post, new post
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				PostHelper helper = new PostHelper(getApplicationContext());
				helper.savePostList(mAccount.getUid(), 
						((QinmiApplication)getApplication()).getPostListBeanArray(mAccount.getUid()));
			}
		});
		// The same intent is passed to setResult and to startActivity. The post_request_by extra
		// is set on that object, so it travels with both.
		if (!isFromIntegral) {
			Intent intent = new Intent(this,HomeActivity.class);
			this.setResult(Activity.RESULT_OK, intent);
			intent.putExtra("post_request_by", BbsConstants.REQUEST_BY_MAIN);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bindService();
		
		
		if (savedInstanceState != null) {
			mLog.d("savedInstanceState" + savedInstanceState.getString("temppath"));
		}
		// The handler must exist before audioPlay, initAccount and initBanner use it, because
		// their asynchronous results are reported through it.
		mHandler = new MyHandler(this);

		String startby = getIntent().getStringExtra("startby");
		if ("integral_post".equals(startby) || "integral_comment".equals(startby)) {
			isFromIntegral  = true;
		}

		audioPlay = BbsAudioPlay.getInstance();
		audioPlay.setHandler(mHandler);
		
		// Order matters: initView reads mAccount.getUid() for UploadThumbHelper, and showBanner in
		// initBanner needs the views that initView finds.
		initAccount();
		initView();
		initBanner();
	}
	
	/**
	 * Shows cached banner posts at once, then always fetches the current list. The result arrives
	 * as MSG_BBS_GET_BANNER and replaces the cached list through showBanner.
	 */
	private void initBanner() {
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		PostListBean listBean = ((QinmiApplication) getApplication())
				.getPostListBeanByType(getHostUid(),
						BbsConstants.PostType.BANNERPOST);
		// An empty list in memory counts as missing, so the database copy is tried next.
		if (listBean == null || listBean.getSize() <= 0) {
			PostHelper helper = new PostHelper(this);
			listBean = helper.getPostListByType(getHostUid(),
					BbsConstants.PostType.BANNERPOST);
		}
		if (listBean != null) {
			int size = listBean.getSize();
			if (size > 0) {
				ArrayList<PostBean> cachedList = new ArrayList<PostBean>();
				for (int i = 0; i < size; i++) {
					cachedList.add(listBean.getItem(i));
				}
				showBanner(cachedList);
			}
		}

		// check banner is need update
		HttpNetwork httpNetwork = new HttpNetwork();
		// The fetch runs whether or not a cached banner was shown.
		httpNetwork.execute(new GetBannerPostHttpCallback(this, Api
				.bbsGetBannerList(getHostUid()), mHandler));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mLog.e("onActivityResult:" + resultCode + " request:" + requestCode);
		// RESULT_CODE_REFRESH and RESULT_CODE_REGET are checked before RESULT_OK, so they trigger
		// a list refresh whatever the request code was. The 500 ms delay lets this activity
		// resume before the fragments reload.
		if (resultCode == BbsConstants.RESULT_CODE_REFRESH) {

			runOnUiThreadAtDelayed(new Runnable() {

				@Override
				public void run() {
					if (mHotPostFragment != null) {
						mHotPostFragment.refresh(getHostUid());
					}

					if (mNewPostFragment != null) {
						mNewPostFragment.refresh(getHostUid());
					}
				}
			}, 500);
		} else if (resultCode == BbsConstants.RESULT_CODE_REGET) {
			if (mNewPostFragment != null) {
				runOnUiThreadAtDelayed(new Runnable() {

					@Override
					public void run() {
						((NewPostFragment) mNewPostFragment).onRefresh();
					}
				}, 500);
				mLog.d("result refresh new post");
			}
		} else if (resultCode != RESULT_OK) {
			// Cancelled or failed: a thumbnail crop leaves tempthumb.jpg in external storage, so
			// that file is deleted. Every other non-OK result goes to the base class.
			mLog.e("onActivityResult RESULT_OK no");
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CROP) {
				new File(Environment.getExternalStorageDirectory(),
						"tempthumb.jpg").delete();
			}
		} else {
			// The KitKat picker returns a content Uri, so getPath resolves it to a file before
			// cropping. Thumbnail requests crop into uploadThumbHelper.check() and return as
			// REQUEST_CODE_THUMB_FROM_CROP. Post requests crop into a fresh temp image and return
			// as CODE_FROM_CROP.
			if (requestCode == CODE_FROM_ALBUM_KITKAT
					|| requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS_19) {
				int code = CODE_FROM_CROP;
				Uri uri = data.getData();
				mLog.e("onActivityResult code_from_albums_19 " + uri);

				String thePath = getPath(this, uri);
				if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS_19) {
					code = CommonConstants.REQUEST_CODE_THUMB_FROM_CROP;
					cropPicture(this, Uri.fromFile(new File(thePath)), code,
							uploadThumbHelper.check());
				} else {
					tempImageFile = Helper.getTempImageFile();
					tempFilePath = tempImageFile.getPath();
					cropPicture(this, Uri.fromFile(new File(thePath)), code,
							tempImageFile);
				}
			} else if (requestCode == CODE_FROM_ALBUM
					|| requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS) {

				// The pre-KitKat picker Uri is passed to the crop action as it is. The thumbnail
				// and post split follows the same rule as the KitKat branch.
				mLog.e("onActivityResult code_from_albums");
				int code = CODE_FROM_CROP;
				Uri uri = data.getData();
				if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS) {
					code = CommonConstants.REQUEST_CODE_THUMB_FROM_CROP;
					cropPicture(this, uri, code, uploadThumbHelper.check());
				} else {
					tempImageFile = Helper.getTempImageFile();
					tempFilePath = tempImageFile.getPath();
					cropPicture(this, uri, code, tempImageFile);
				}
			} else if (requestCode == CODE_FROM_CAMERA
					|| requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CAMERA) {

				// The camera wrote to tempphoto.jpg in Helper.getQinmiDir(), the EXTRA_OUTPUT set
				// by fromCameraPhoto, so the crop reads that same file.
				mLog.d("code from camera");
				int code = CODE_FROM_CROP;
				File tar = new File(Helper.getQinmiDir(), "tempphoto.jpg");
				if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CAMERA) {
					code = CommonConstants.REQUEST_CODE_THUMB_FROM_CROP;
					cropPicture(this, Uri.fromFile(tar), code,
							uploadThumbHelper.check());
				} else {
					tempImageFile = Helper.getTempImageFile();
					tempFilePath = tempImageFile.getPath();
					cropPicture(this, Uri.fromFile(tar), code, tempImageFile);
				}
			} else if (requestCode == CODE_FROM_CROP) {
				// Closes the camera and album choices. Then it opens tag editing with the cropped
				// file's path as the "image" extra, only if the file exists.
				mLog.d("code from crop");
				hidePhotoMesh();
				// After recreation only the saved path survives, so the File object is rebuilt
				// from it.
				if (tempImageFile == null && tempFilePath != null) {
					tempImageFile = new File(tempFilePath);
				}
				if (tempImageFile != null && tempImageFile.exists()) {
					Intent intent = new Intent();
					intent.putExtra("image", tempImageFile.getPath());
					intent.setClass(this, BbsAddTagsActivity.class);
					startActivity(intent);
				} else {
					mLog.e("crop return null");
				}
			} else if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CROP){
				mLog.d("requestCode upload thumb crop");
				// The crop wrote into the helper's file. modifyUserDialog here is the dialog
				// created in checkRegister, where the thumbnail tap starts this flow.
				File tempFile = uploadThumbHelper.check();
				if (tempFile != null && tempFile.exists()) {
					modifyUserDialog.updateThumb(tempFile);
				}
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	private void hidePhotoMesh() {
		mPostMeshLayout.setVisibility(View.GONE);
	}

	/**
	 * If the application already holds the account for the host uid, it is used as it is.
	 * Otherwise the local database copy becomes a placeholder and the server copy is requested,
	 * which MSG_GET_BBS_ACCOUNT handles later.
	 */
	private void initAccount() {
		long uid = ((QinmiApplication)getApplication()).getHostUser(this).getUid();
		mLog.d("initAccount:" + uid);
		mAccount = ((QinmiApplication) getApplication()).getBbsAccount();
		if (mAccount != null && mAccount.getUid() == uid) {
			isGettingUser = false;
		} else {
			isGettingUser = true;
			BbsAccountHelper helper = new BbsAccountHelper(this);
			mAccount = helper.getByUid(uid);
			HttpNetwork httpNetwork = new HttpNetwork();
			httpNetwork.execute(new GetUserInfoCallback(this, Api
					.getBbsUserInfo(uid), mHandler));
		}

	}

	/**
	 * Page order is fixed: index 0 is the new-post list and index 1 is the hot list.
	 * onPageSelected, onClick and onScroll all rely on this mapping.
	 */
	private void initView() {

		mLog.d("initView");

		mBackButton = (Button) findViewById(R.id.bbs_back);
		mBackButton.setOnClickListener(this);

		viewPager = (ViewPager) findViewById(R.id.post_pager);
		fragmentList = new ArrayList<Fragment>();

		mHotPostFragment = new HotPostFragment();
		mNewPostFragment = new NewPostFragment();
		
		
		// PauseOnScrollListener pauses image loading while a list scrolls or flings and forwards
		// each scroll event to this activity's onScroll.
		mHotPostFragment.setOnScrollListener(new PauseOnScrollListener(
						imageLoader, true, true, this));
		
		mNewPostFragment.setOnScrollListener(new PauseOnScrollListener(
				imageLoader, true, true, this));

		fragmentList.add(mNewPostFragment);
		fragmentList.add(mHotPostFragment);
		currentFragment = mNewPostFragment;

		viewPager.setAdapter(new MyFragmentPagerAdapter(
				getSupportFragmentManager(), fragmentList));

		viewPager.setOnPageChangeListener(this);

		postGroup = (SegmentedRadioGroup) findViewById(R.id.posts_options);
		mNewButton = (CenteredRadioImageButton) findViewById(R.id.option_new);
		mHotButton = (CenteredRadioImageButton) findViewById(R.id.option_hot);
		mNewButton.setOnClickListener(this);
		mHotButton.setOnClickListener(this);

		mUserCenterImageView = (ImageView) findViewById(R.id.bbs_user_button);
		mUserCenterImageView.setOnClickListener(this);

		mBannerLayout = (RelativeLayout) findViewById(R.id.banner_layout);
		mBannerTextView = (TextView) findViewById(R.id.banner_title);

		mMainLayout = (RelativeLayout) findViewById(R.id.bbs_main_layout);

		setTransition();

		mBannerGallery = (GuideGallery) findViewById(R.id.banner_gallery);

		mGalleryDotLayout = (LinearLayout) findViewById(R.id.gallery_select_dot);

		mPostButton = (ImageView) findViewById(R.id.post_button);
		mPostButton.setOnClickListener(this);

		mPostMeshLayout = (LinearLayout) findViewById(R.id.post_mesh);
		mPostMeshLayout.setOnClickListener(this);
		mPostCameraButton = (Button) findViewById(R.id.post_camera);
		mPostPhotoButton = (Button) findViewById(R.id.post_photo);
		mPostCameraButton.setOnClickListener(this);
		mPostPhotoButton.setOnClickListener(this);

		// Requires mAccount to be set, which initAccount does first.
		uploadThumbHelper = new UploadThumbHelper(this, mAccount.getUid());
	}

	/**
	 * With more than one banner the count is Integer.MAX_VALUE, so the gallery scrolls without
	 * end. Each position maps to an item by position % size. With three items, position 300001
	 * gives item 1. With one item the count is 1 and there is no wrapping.
	 */
	private class GalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mBannerListBean.getSize() > 1 ? Integer.MAX_VALUE
					: mBannerListBean.getSize();
		}

		@Override
		public Object getItem(int position) {
			return mBannerListBean.getItem(position % mBannerListBean.getSize());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(BbsMainActivity.this)
						.inflate(R.layout.bbs_banner_gallery_item, null);
			}
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.gallery_image);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// The image URL is the banner image base from Api followed by the item's own image
			// path. Images are cached in memory and on disk through options.
			imageLoader.displayImage(Api.bbsBannerPostImage() +
					((BbsActivityPostBean)mBannerListBean.getItem(
							position % mBannerListBean.getSize())).getImageUrl(), 
							imageView, options, null);
			return convertView;
		}

	}

	/**
	 * Sets up 400 ms transitions for the main layout. Disappearing views move their top to -180dp
	 * (at density 2 that is -360 px) after a 400 ms delay. Appearing views fade alpha from 0.9 to
	 * 1.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setTransition() {
		// view layout transfer
		LayoutTransition mTransitioner = new LayoutTransition();
		mTransitioner.setDuration(400);

		mTransitioner.setStartDelay(LayoutTransition.DISAPPEARING, 400);

		mTransitioner.setStartDelay(LayoutTransition.APPEARING, 400);

		float density = getResources().getDisplayMetrics().density;
		int deltaDistance = (int) (density * 180);
		ObjectAnimator defaultChangeOut = ObjectAnimator.ofInt(null, "top",
				new int[] { -deltaDistance });
		mTransitioner.setAnimator(LayoutTransition.CHANGE_DISAPPEARING,
				defaultChangeOut);
		mTransitioner.setAnimator(LayoutTransition.DISAPPEARING,
				defaultChangeOut);

		ObjectAnimator defaultChangeIn = ObjectAnimator.ofFloat(null, "alpha",
				new float[] { 0.9f, 1f });
		mTransitioner.setAnimator(LayoutTransition.APPEARING, defaultChangeIn);

		mMainLayout.setLayoutTransition(mTransitioner);

		mTransitioner.addTransitionListener(new LayoutTransition.TransitionListener() {

			@Override
			public void startTransition(LayoutTransition transition,
					ViewGroup container, View view, int transitionType) {
				mLog.d("startTransition " + transitionType);
				isAnim = true;
			}

			@Override
			public void endTransition(LayoutTransition transition,
					ViewGroup container, View view, int transitionType) {
				mLog.d("endTransition " + transitionType);
				// Change transitions also fire this callback, but only appearing or disappearing
				// ones clear isAnim.
				if (transitionType == LayoutTransition.APPEARING
						|| transitionType == LayoutTransition.DISAPPEARING) {
					isAnim = false;
				}
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onresume");
		isShow = true;
		MobclickAgent.onResume(this);
		
		// needRefresh is cleared only when the new-post fragment exists, so the reload is not lost
		// if it runs before the pager is built. The reload is delayed 500 ms after resume.
		if (needRefresh) {
			mLog.d("result refresh new post111");
			if (mNewPostFragment != null) {
				
				mLog.d("result refresh new post");
				needRefresh = false;
				runOnUiThreadAtDelayed(new Runnable() {

					@Override
					public void run() {
						((NewPostFragment) mNewPostFragment).onRefresh();
					}
				}, 500);
			}
		}
		Log.d(TAG, "onresume end");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		isShow = false;
		MobclickAgent.onPause(this);
		// The float view is removed on every pause, so it is never left attached while the
		// activity is in the background.
		removeView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLog.d("onDestroy");
		// Stops the banner auto-advance so no scheduled task runs after destroy.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	/**
	 * Removal errors are swallowed. mFloatView is cleared only when removal succeeds.
	 */
	private void removeView() {
		if (mFloatView != null) {
			try {
				wm.removeView(mFloatView);
				mFloatView = null;
			} catch (Exception e) {

			}
		}
	}

	@Override
	protected View getCustomView() {
		TextView view = (TextView) getLayoutInflater().inflate(
				R.layout.top_bar_image_single, null);
		view.setText(R.string.bbs_post);
		return view;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		mLog.d("onPageScrollStateChanged:" + state);
		// Pairs with onPageScrolled: the flag goes up on any offset above 0 and comes down only in
		// the idle state.
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			isPageScrolling = false;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		mLog.e("onPageScrolled " + positionOffset + "  " + positionOffsetPixels);
		if (positionOffset > 0) {
			isPageScrolling = true;
		}
	}

	@Override
	public void onPageSelected(int position) {
		mLog.d("onPageSelected:" + position);
		// Keeps the segmented buttons and currentFragment in step with swipes: 0 means new, and
		// any other position means hot.
		if (position == 0) {
			postGroup.check(R.id.option_new);
			currentFragment = mNewPostFragment;
		} else {
			postGroup.check(R.id.option_hot);
			currentFragment = mHotPostFragment;
		}
	}

	/**
	 * Builds an unregistered local account from the host user's uid and nickname, with
	 * Gender.FEMALE, USER_UNACTIVED and an empty last field. It stores the account in the
	 * application so later reads of getBbsAccount see it.
	 */
	private void setDefaultAccount() {

		User user = ((QinmiApplication) getApplication()).getHostUser(this);
		AccountBean account = new AccountBean(false);

		UserBean userBean = new UserBean(user.getUid(), user.getNickname(),
				UserBean.Gender.FEMALE, UserBean.UserType.USER_UNACTIVED, "");

		account.setUserBean(userBean);
		mAccount = account;
		((QinmiApplication) getApplication()).setBbsAccount(mAccount);
	}

	/**
	 * Replaces the banner contents and stores them in the application cache, even when the list is
	 * empty. It rebuilds the adapter, dots and listeners and restarts the auto-advance timer. An
	 * empty list only hides the banner layout.
	 */
	private void showBanner(ArrayList<PostBean> beanList) {
		mBannerListBean.removeAll();
		mBannerListBean.addList(beanList);
		((QinmiApplication) getApplication()).setPostListBeanByType(
				getHostUid(), BbsConstants.PostType.BANNERPOST, mBannerListBean);

		if (beanList != null && beanList.size() > 0) {
			mLog.d("show banner:" + beanList.size());
			mBannerLayout.setVisibility(View.VISIBLE);

			// Whether a title is shown is decided once, from the first item. After that,
			// onItemSelected only changes the text.
			if (((BbsActivityPostBean) beanList.get(0)).isShowTitle()) {
				mBannerTextView.setVisibility(View.VISIBLE);
				mBannerTextView
						.setText(mBannerListBean.getItem(0).getTitle());
			} else {
				mBannerTextView.setVisibility(View.INVISIBLE);
			}

			mGalleryAdapter = new GalleryAdapter();
			mBannerGallery.setAdapter(mGalleryAdapter);

			mGalleryDotLayout.removeAllViews();
			mGalleryDotView.clear();
			//from center
			if (mBannerListBean.getSize() > 1) {
				// Starting at size * 100000 (300000 for three items) lands on item 0, far from
				// both ends of the huge range, so the user can swipe either way.
				mBannerGallery.setSelection(mBannerListBean.getSize() * 100000);

				mGalleryDotLayout.setVisibility(View.VISIBLE);
				// set gallery dot
				for (int i = 0; i < mBannerListBean.getSize(); i++) {
					ImageView dotImageView = new ImageView(this);
					if (i == 0) {
						dotImageView.setImageResource(R.drawable.bbs_dot_selected);
					} else {
						dotImageView.setImageResource(R.drawable.bbs_dot);
					}
					
					float density = getResources().getDisplayMetrics().density;
					int padding = (int) (5 * density);
					dotImageView.setPadding(padding, 0, padding, 0);
					mGalleryDotLayout.addView(dotImageView);
					mGalleryDotView.add(dotImageView);
				}

			}

			mBannerGallery
					.setOnTouchListener(new android.view.View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							mLog.d("mBannerGallery onTouch " + event);
							// A cancelled Timer cannot be scheduled again, so a new one is made.
							// Each touch therefore pushes the next auto-advance back to 5 s later.
							if (mTimer != null && mBannerListBean.getSize() > 1) {
								mTimer.cancel();
								mTimer = new Timer();
								mGalleryTimerTask = new GalleryTimerTask();
								mTimer.scheduleAtFixedRate(mGalleryTimerTask,
										5000, 5000);
							}
							// Returning false lets the gallery still handle the touch for swiping
							// and clicks.
							return false;
						}

					});
			mBannerGallery
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {

							mBannerTextView.setText(mBannerListBean
									.getItem(
											position
													% mBannerListBean
															.getSize())
									.getTitle());
							// Dots exist only when there is more than one banner, so with a single
							// item this part is skipped.
							if (mBannerListBean.getSize() > 1) {
								for (ImageView view1 : mGalleryDotView) {
									view1.setImageResource(R.drawable.bbs_dot);
								}
								mGalleryDotView
										.get(position
												% mBannerListBean.getSize())
										.setImageResource(
												R.drawable.bbs_dot_selected);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});

			// showBanner can run twice, once from the cache and once from the network. Cancelling
			// here keeps two timers from both advancing the gallery.
			if (mTimer != null) {
				mTimer.cancel();
			}

			mTimer = new Timer();
			mGalleryTimerTask = new GalleryTimerTask();

			mBannerGallery
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							Intent intent = new Intent();
							intent.setClass(BbsMainActivity.this,
									BbsPostDetailActivity.class);

							// The detail screen receives the real item index, not the virtual
							// gallery position.
							intent.putExtra("post_index", position
									% mBannerListBean.getSize());
							intent.putExtra("post_request_by", BbsConstants.REQUEST_BY_BANNER);
							MobclickAgent.onEvent(getApplicationContext(), "AC0705");
							startActivity(intent);
						}
					});

			// A single banner never auto-advances.
			if (mBannerListBean.getSize() > 1) {
				mTimer.scheduleAtFixedRate(mGalleryTimerTask, 5000, 5000);
			}
		} else {
			mBannerLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	private boolean hasBanner(){
	    return mBannerListBean != null && mBannerListBean.getSize() > 0;
	}

	/**
	 * Runs on the Timer thread, so the selection change is sent to the UI thread. Moving to
	 * position + 1 shows the next item through the modulo mapping.
	 */
	private class GalleryTimerTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mBannerGallery.setSelection(mBannerGallery
							.getSelectedItemPosition() + 1);
				}
			});
		}
	}

	/**
	 * Returns true only when the account has loaded and is registered. While loading it shows a
	 * waiting dialog. For an unregistered account it opens the profile dialog, creating it once
	 * and reusing it. Callers act only on true.
	 */
	public boolean checkRegister() {
		boolean isRegister = false;
		if (isGettingUser) {
			showWaitingDialog(true, R.string.msg_loading);
		} else if (mAccount.isRegister()) {
			isRegister = true;
		} else {

			uploadThumbHelper = new UploadThumbHelper(this, mAccount.getUid());

			if (modifyUserDialog == null) {
				modifyUserDialog = new ModifyUserDialog(this,
						R.style.MyDialogStyle, mAccount, uploadThumbHelper);
			}

			modifyUserDialog.show();

			ImageView mThumbView = (ImageView) modifyUserDialog.getWindow()
					.findViewById(R.id.user_thumb);
			// Thumbnail taps in the dialog go to this activity's onClick (user_thumb), which
			// starts modifyThumb.
			mThumbView.setOnClickListener(this);
			modifyUserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(android.content.DialogInterface dialog) {
					// mAccount is re-read from the application when the dialog closes, so
					// registration done there takes effect here.
					mAccount = ((QinmiApplication) getApplication())
							.getBbsAccount();
				}
			});
		}
		return isRegister;
	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first, then this switch handles the views set up in
		// initView and checkRegister.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.user_thumb:
			modifyThumb(mAccount.getUid());
			break;
		case R.id.bbs_back:
			onBackPressed();
			break;
		case R.id.bbs_user_button:
			if (checkRegister()) {
				Intent intent = new Intent();
				intent.setClass(getBaseContext(), BbsUserCenterActivity.class);
				// After opening the user center, the message count is reset through
				// setBbsMsgCount(0).
				startActivityForResult(intent, 6);
				MobclickAgent.onEvent(getApplicationContext(), "AC0703");
				setBbsMsgCount(0);
			}
			break;
		case R.id.option_new:
			viewPager.setCurrentItem(0, true);
			break;
		case R.id.option_hot:
			viewPager.setCurrentItem(1, true);
			break;
		case R.id.post_mesh:
			hidePostButtons();
			break;
		case R.id.post_camera:
			fromCameraPhoto();
			break;
		case R.id.post_photo:
			fromAlbums();
			break;
		case R.id.post_button:
			if (checkRegister()) {
				
				// A second tap on the post button while the choices are visible closes them.
				if (mPostMeshLayout.isShown()) {
					hidePostButtons();
				} else {
					// The mesh becomes visible at once while both buttons animate in with an
					// overshoot. showCamera stays true until the camera animation ends.
					if (!showCamera) {
						showCamera = true;
						Animation anim = AnimationUtils.loadAnimation(this,
								R.anim.bbs_camera_show_anim);
						mPostCameraButton.startAnimation(anim);
						anim.setInterpolator(new OvershootInterpolator());
						Animation anim2 = AnimationUtils.loadAnimation(this,
								R.anim.bbs_photo_show_anim);

						anim2.setInterpolator(new OvershootInterpolator());
						mPostPhotoButton.startAnimation(anim2);
						
						anim.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
								
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								showCamera = false;
							}
						});
						mPostMeshLayout.setVisibility(View.VISIBLE);
					}
				}
			}

			break;
		default:
			break;

		}

	}

	/**
	 * The mesh is hidden only when the camera button's hide animation ends, so the buttons can
	 * animate out first. Calls made while an animation runs do nothing.
	 */
	private void hidePostButtons() {
		if (!showCamera) {
			showCamera = true;
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.bbs_camera_hide_anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mPostMeshLayout.setVisibility(View.GONE);
					showCamera = false;
				}
			});
			mPostCameraButton.startAnimation(anim);
			Animation anim2 = AnimationUtils.loadAnimation(this,
					R.anim.bbs_photo_hide_anim);

			mPostPhotoButton.startAnimation(anim2);
		}
	}

	/**
	 * Starts the system crop action with a 1:1 ratio and 480x480 output. The result is written to
	 * outFile, not returned in the intent, and comes back to onActivityResult under requestCode.
	 */
	public void cropPicture(Activity activity, Uri data, int requestCode,
			File outFile) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("return-data", false);
		intent.putExtra("scale", true);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Stores the post where the base class's showShareDialog reads it, then opens the dialog.
	 */
	public void showShareDialog(PostBean postBean) {
		mPostBean = postBean;
		showShareDialog();
	}

	/**
	 * Both branches use GET_CONTENT. On KitKat and later, CATEGORY_OPENABLE is added and
	 * CODE_FROM_ALBUM_KITKAT is used, so the result's Uri is resolved to a path before cropping.
	 * If no picker exists, the exception is only printed.
	 */
	@SuppressLint("InlinedApi")
	public void fromAlbums() {
		MobclickAgent.onEvent(getApplicationContext(), "AC070202");

		int code = CODE_FROM_ALBUM;
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			code = CODE_FROM_ALBUM_KITKAT;
		}
		intent.setType("image/*");
		try {
			startActivityForResult(intent, code);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The photo goes to tempphoto.jpg in the app directory, the same file the CODE_FROM_CAMERA
	 * branch crops. If no camera app exists, nothing happens beyond the printed trace.
	 */
	public void fromCameraPhoto() {
		MobclickAgent.onEvent(getApplicationContext(), "AC070201");
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
					Helper.getQinmiDir(), "tempphoto.jpg")));
			startActivityForResult(intent, CODE_FROM_CAMERA);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True during a touch scroll or fling and false once idle. The hide animation's end callback
	 * reads it to decide whether the button really disappears.
	 */
	private boolean isScroll;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mLog.d("onScrollStateChanged " + scrollState);
		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			isScroll = true;
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			isScroll = false;
			mLog.d("SCROLL_STATE_IDLE");
			// Once scrolling stops, a hidden post button comes back with an overshoot animation.
			// The animation is loaded once and reused.
			if (!mPostButton.isShown() && mPostButton.getVisibility() != View.VISIBLE) {
				mLog.d("show post button");

				if (mShowAnimation == null) {
					mShowAnimation = AnimationUtils.loadAnimation(
							BbsMainActivity.this, R.anim.bbs_post_show_anim);
					mShowAnimation
							.setInterpolator(new OvershootInterpolator());
				}
				mPostButton.startAnimation(mShowAnimation);
				mPostButton.setVisibility(View.VISIBLE);
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			isScroll = true;

			break;
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Both page lists report here through PauseOnScrollListener. Events from the list that is
		// not on the current page are ignored.
		if (viewPager.getCurrentItem() == 0
				&& !mNewPostFragment.getListView().equals(view)) {
			mLog.d("not current scroll");
		} else if (viewPager.getCurrentItem() == 1
				&& !mHotPostFragment.getListView().equals(view)) {
			// scroll event from a list that is not on the current page
		} else if (isScroll) {
			// Only scrolling up while the user is scrolling hides the button. The hide animation
			// is built once and started only if it is not already running.
			if (((XListView) view).isScrollUp()) {
				if (mPostButton.isShown()) {
					if (mHideAnimation == null) {
						mHideAnimation = AnimationUtils.loadAnimation(
								BbsMainActivity.this,
								R.anim.bbs_post_hide_anim);
						mHideAnimation.setFillBefore(true);
						mHideAnimation
								.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(
											Animation animation) {

									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationEnd(
											Animation animation) {
										// If scrolling already stopped, the button stays visible,
										// since the idle branch has already shown it.
										if (isScroll) {
											mPostButton
													.setVisibility(View.INVISIBLE);
										}
										isPostButtonAnimation = false;
									}
								});
					}
					if (!isPostButtonAnimation) {
						isPostButtonAnimation = true;
						mPostButton.startAnimation(mHideAnimation);
					}
				}
			}
		}

	}

	/**
	 * Holds the activity weakly, so queued network or audio messages do not keep a finished
	 * activity alive. Messages that arrive after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		
		WeakReference<BbsMainActivity> mainActivity;
		
		public MyHandler(BbsMainActivity activity) {
			mainActivity = new WeakReference<BbsMainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			BbsMainActivity activity = mainActivity.get();
			if (activity == null) {
				return;
			}
			
			switch (msg.what) {
			case BbsConstants.MSG_GET_BBS_ACCOUNT:
				// bbs user info loaded
				activity.mLog.d("get bbs account:" + msg.arg1);
				
				activity.isGettingUser = false;
				// On 200 the server account replaces the local one. The thumbnail is downloaded
				// again if the file for uid + stamp is missing or the stamp has changed. Any other
				// code keeps the current account, and BBS_ACCOUNT_UNREGISTER replaces it with the
				// default unregistered one.
				if (msg.arg1 == 200) {
					AccountBean accountBean = (AccountBean) msg.obj;
					
					String mNewThumbStamp = accountBean.getUserBean().getThumbStamp();
					String thumbStamp = "";
					if (activity.mAccount != null) {
						thumbStamp = activity.mAccount.getUserBean().getThumbStamp();
					}
					activity.mAccount = accountBean;
					// The thumbnail file name is the uid followed by the stamp. The old stamp is
					// "" when there was no account before, which forces a download.
					if (!Helper.getThumbsrcFile(accountBean.getUid()+mNewThumbStamp).exists()
							|| !thumbStamp.equals(mNewThumbStamp)) {
						activity.mLog.d("get download thumb");
						HttpNetwork httpNetwork = new HttpNetwork();

						// ThumbDownCallback is an inner class, so it is created through the
						// activity instance.
						httpNetwork.execute(activity.new ThumbDownCallback(activity, Api.bbsGetThumb(false,
								accountBean.getUid(),mNewThumbStamp),mNewThumbStamp));
					}
				} else if (msg.arg1 == BbsConstants.BBS_ACCOUNT_UNREGISTER) {
					// set default account
					activity.setDefaultAccount();
				}
				// Runs for every account result code, not only 200 or unregistered.
				activity.saveAccount();
				break;
			case BbsConstants.MSG_GET_BBS_ACCOUNT_ERROR:
				activity.mLog.d("get bbs account error:" + msg.arg1);
				break;
			case BbsConstants.MSG_BBS_GET_BANNER:
				// banner posts loaded
				ArrayList<PostBean> beanArray = (ArrayList<PostBean>) msg.obj;
				activity.showBanner(beanArray);
				break;
			case BbsConstants.MSG_VOICE_PLAY_END_NOTIFY:
				// Both the end and the error notification set play state 3. The playing
				// notification passes its state in arg1.
				activity.tagDisplayView.updateVoicePlayState(3);
				break;
			case BbsConstants.MSG_VOICE_PLAYING_NOTIFY:
				int state = msg.arg1;
				activity.tagDisplayView.updateVoicePlayState(state);
				break;
			case BbsConstants.MSG_VOICE_PLAY_ERROR_NOTIFY:
				activity.tagDisplayView.updateVoicePlayState(3);
				break;
			case BbsConstants.MSG_VOICE_DOWN_NOTIFY:
				Tag tag = (Tag) msg.obj;
				// Once the voice file has downloaded, the tag click runs again so playback can
				// start.
				activity.onVoiceTagClick(activity.tagDisplayView, tag);
				break;
			default:
				break;
			}			
		}
		
	}
	
	/**
	 * Saves the downloaded thumbnail under the current account's uid and the requested stamp, then
	 * records that stamp in the database. If the database update fails, the error is only logged.
	 */
	private class ThumbDownCallback extends SimpleImageCallback {

		private String thumbStamp;

		public ThumbDownCallback(Context context, String url,String thumbStamp) {
			super(context, url);
			this.thumbStamp = thumbStamp;
		}

		@Override
		public void onImageDownloaded(Bitmap bitmap) {
			mLog.d("onImageDownloaded");
			// The uid is read from mAccount when the download finishes, not from the request.
			long uid = mAccount.getUserBean().getUid();
			Helper.saveBbsThumb(bitmap, uid, thumbStamp);
			BbsAccountHelper helper = new BbsAccountHelper(BbsMainActivity.this);
			if (!helper.updateThumb(uid, thumbStamp)) {
				mLog.e("save thumb stamp error:" + thumbStamp);
			}
		}

		@Override
		public void onError(int code) {
			super.onError(code);
			mLog.e("download thumb error:" + code);
		}

	}

}
