/*
 * Shows one forum post with its replies, and lets the user like, share, report, delete or reply to
 * it and edit their forum profile. The post is taken from a list cached in the application, picked
 * by launch source and index. When the screen is opened from a notification, the post is fetched
 * by id instead. Replies are shown from the local comment store first, then replaced by the
 * network's first page and paged in ten at a time. Every network call is handed mHandler, and
 * MyHandler turns each result message back into state and view changes here. On leaving, the
 * replies are written back to the local store and a result code tells the caller whether anything
 * changed.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.BbsMsg;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.adapter.PostReplyAdapter;
import dorlavo.solomo.qinmi.bbs.bean.AccountBean;
import dorlavo.solomo.qinmi.bbs.bean.BaseBean;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.bean.PostReplyBean;
import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.database.BbsAccountHelper;
import dorlavo.solomo.qinmi.bbs.database.CommentHelper;
import dorlavo.solomo.qinmi.bbs.network.DeleteMyPostCallback;
import dorlavo.solomo.qinmi.bbs.network.GetPostDetailHttpCallback;
import dorlavo.solomo.qinmi.bbs.network.GetPostReplyHttpCallback;
import dorlavo.solomo.qinmi.bbs.network.GetUserInfoCallback;
import dorlavo.solomo.qinmi.bbs.network.LikeHttpCallback;
import dorlavo.solomo.qinmi.bbs.network.PublishReplyHttpCallback;
import dorlavo.solomo.qinmi.bbs.network.ReportHttpCallback;
import dorlavo.solomo.qinmi.bbs.ui.view.ModifyUserDialog;
import dorlavo.solomo.qinmi.bbs.ui.view.TagDisplayView;
import dorlavo.solomo.qinmi.chat.ChatEmotionAdapter;
import dorlavo.solomo.qinmi.chat.ChatEmotionUtils;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.share.SocialShare;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.UploadThumbHelper;
import dorlavo.solomo.qinmi.view.xlistview.XListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for the header, top bar, reply bar and the profile dialog's
 * thumbnail, dispatching on view id. It is also the item listener that maps list rows to replies.
 */
public class BbsPostDetailActivity extends BbsBaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private XListView mReplyListView;
	private TextView mBackView;
	private TextView mReplyView;

	private PostReplyAdapter mAdapter;
	/**
	 * SparseArray keeps its keys in ascending order, so valueAt(0) is the entry with the smallest
	 * key. A locally posted reply is keyed MAX_VALUE minus its id, so a newer reply gets a smaller
	 * key and comes first. The field is set to null in onBack, and from then on the handler's
	 * reply messages leave it alone.
	 */
	private SparseArray<PostReplyBean> mReplyBeans=new SparseArray<PostReplyBean>();

	/**
	 * Page size for each reply request. The next page's offset is the number of replies already
	 * held, so holding 10 requests 10 more starting at offset 10.
	 */
	private static final int REPLY_COUNT = 10;

	private LinearLayout mReportButton;
	private TextView mDeleteButton;
	private ImageView mEmojiView;

	private LinearLayout mShareView;
	private ImageView mThumbView;

	private LinearLayout mReplyTipLayout;

	private Button mSendButton;

	private TextView mUserNameView;
	private TextView mTimeView;
	private TextView mContenView;
	private ImageView mPostDetailThumbnail;
	private EditText mReplyEditText;

	private View mReplyLayout;
	
	private LinearLayout mLikeButton;
	private TextView mLikeCounTextView;
	private ImageView mLikeImageView;

	private RelativeLayout mPostImageLayout;
	protected DisplayImageOptions mThumbptions;
	protected DisplayImageOptions mImageOptions;

	/**
	 * Read by the global layout listener: while this is false, each layout pass with the keyboard
	 * open resizes the emoji grid to the keyboard's height.
	 */
	private boolean hasMeasureInput = false;

	private AlertDialog mShareDialog;
	private SocialShare mSocialShare;

	private BbsConstants.PostType type;
	/**
	 * Together with replyIndex this picks the reply target. True targets the post itself; false
	 * targets mReplyBeans.valueAt(replyIndex), whose id and nickname go into the sent reply.
	 */
	private boolean replyToLz = true;
	private int replyIndex = 0;
	private int postIndex = 0;
	private ModifyUserDialog modifyUserDialog;

	/**
	 * Launch source read from the post_request_by extra. It chooses which cached post list the
	 * post comes from. The push value also skips write-backs to the application's lists and starts
	 * the main forum screen on exit.
	 */
	private int REQUEST_FROM = 0;
	private List<String> mEmojiList;
	private GridView mEmojiGridView;
	private InputMethodManager imm;
	private boolean mDataChanged = false;
	private TagDisplayView tagDisplayView;
	/**
	 * True while mReplyBeans holds replies read from the local store. The first non-empty network
	 * page then clears them instead of merging into them, and resets this flag.
	 */
	private boolean isDirtyData = false;
	private Spinner mMajiaSpinner;
	/**
	 * Blocks the like button while a like or unlike animation runs. It is cleared only in the
	 * animation's end callback, together with the state change.
	 */
	private boolean isAnim = false;
	private Animation mLikeAnimation;
	private Animation mNarrowAnimation;
	private Animation mEnLargeAnimation;
	private Animation mUnlikeLeftAnimation;
	private Animation mUnlikeRightAnimation;
	/**
	 * Filled for admin accounts from the assets file, in the same order as the spinner's labels.
	 * This lets the spinner's selected position index this list when a reply is sent.
	 */
	private ArrayList<UserBean> majiArrayList = new ArrayList<UserBean>();

	@Override
	protected int getLayoutId() {
		return R.layout.bbs_posts_detail;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return super.getBridgeCallback();
	}

	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		// 客户端通知进来的
		if (REQUEST_FROM == BbsConstants.REQUEST_BY_PUSH) {
			setBbsMsgCount(0);
		}
	}

	/**
	 * True while the host user's forum account is being fetched. MSG_GET_BBS_ACCOUNT clears it
	 * whether or not the fetch succeeded.
	 */
	private boolean isGettingUser = false;

	/**
	 * The cached BBS account is used only when it belongs to the current host uid. Otherwise the
	 * locally stored record is used until the server reply arrives as MSG_GET_BBS_ACCOUNT.
	 */
	private void initAccount() {
		long uid = ((QinmiApplication) getApplication()).getHostUser(this)
				.getUid();
		mLog.d("uid:" + uid);
		AccountBean account = ((QinmiApplication) getApplication())
				.getBbsAccount();
		if (account != null) {
			if (account.getUid() == uid) {
				isGettingUser = false;
				mAccount = account;
			} else {
				isGettingUser = true;
				BbsAccountHelper helper = new BbsAccountHelper(this);
				// The stored record can be null for a uid never saved. mAccount then stays null
				// until the reply arrives, and meanwhile the like, send, report and reply actions
				// only show a waiting dialog.
				mAccount = helper.getByUid(uid);
				new HttpNetwork()
						.execute(new HttpCallback[] { new GetUserInfoCallback(
                                BbsPostDetailActivity.this, Api
								.getBbsUserInfo(uid), mHandler) });
			}

		} else {// 获取会再保存
			isGettingUser = true;
			BbsAccountHelper helper = new BbsAccountHelper(this);
			mAccount = helper.getByUid(uid);
			new HttpNetwork()
					.execute(new HttpCallback[] { new GetUserInfoCallback(
                            BbsPostDetailActivity.this, Api.getBbsUserInfo(uid),
                            mHandler) });
		}

	}

	/**
	 * Order matters here. mHandler must exist before initAccount, because the network callbacks
	 * capture it. initView must run before initPostData and initReplyData, because those fill its
	 * views and build the adapter with the image options it creates. When the activity is
	 * recreated from a bundle, the post and replies are set up in onRestoreInstanceState instead.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		mHandler = new MyHandler(this);
		audioPlay = BbsAudioPlay.getInstance();
		audioPlay.setHandler(mHandler);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		initAccount();
		initView();
		//show input
		boolean isShowInput=getIntent().getBooleanExtra("post_show_input", false);
		if(isShowInput){
			mLog.d("show input");
			// The reply box takes focus and forces the keyboard open 500 ms later, after the views
			// built above have been laid out.
			runOnUiThreadAtDelayed(new Runnable() {
				@Override
				public void run() {
					mReplyEditText.requestFocus();
					showInputMethod(mReplyEditText);
				}
			}, 500);
			
		}
		

		if (savedInstanceState == null) {
			REQUEST_FROM = getIntent().getIntExtra("post_request_by", 0);
			postIndex = getIntent().getIntExtra("post_index", 0);
			switch (REQUEST_FROM) {
			case BbsConstants.REQUEST_BY_PUSH:// from notification
				showWaitingDialog(true, R.string.msg_loading);
				BbsMsg bbsMsg = getIntent().getParcelableExtra(
						"bbs_notif_content");
				// On this path type stays unset and the post is fetched by id for the host uid.
				// The waiting dialog stays up until MSG_GET_POST_DETAIL hides it.
				mPostBean = new PostBean();
				mPostBean.setId(bbsMsg.getPid());
				mPostBean.setRid(bbsMsg.getRid());
				mPostBean.setTitle(bbsMsg.getTitle());
				// A deleted-post notification marks the partial post as owner-deleted, so
				// initPostData shows the deleted tip before any detail arrives.
				if (bbsMsg.getType() == BbsMsg.BbsMsgType.POSTDELETED) {
					mPostBean.setStatus(BaseBean.Status.OWNER_DELETED);
				}
				new HttpNetwork()
						.execute(new HttpCallback[] { new GetPostDetailHttpCallback(
                                BbsPostDetailActivity.this, Api
								.bbsGetPostDetail(mPostBean.getId(),
										((QinmiApplication) getApplication()).getHostUser(BbsPostDetailActivity.this).getUid())
								, mHandler) });
				break;
			case BbsConstants.REQUEST_BY_MY_POST:// from mypost
				type = BbsConstants.PostType.MYPOST;
				break;
			case 3:// from postlist
				type = BbsConstants.PostType.MYACTIVITIES;
                break;
			case BbsConstants.REQUEST_BY_HOT_POST:// from postlist
				type = BbsConstants.PostType.HOTTEST;
                break;
			case BbsConstants.REQUEST_BY_NEW_POST:// from postlist
				type = BbsConstants.PostType.NEWEST;
                break;
			case BbsConstants.REQUEST_BY_BANNER:
				type = BbsConstants.PostType.BANNERPOST;
				break;
			default:
				break;
			}

			// Other launches take the post at postIndex from the list the application holds for
			// the host uid and the type chosen above. Without that list there is nothing to show,
			// so the activity closes before any reply loading.
			if (REQUEST_FROM != BbsConstants.REQUEST_BY_PUSH) {
				PostListBean listBean = ((QinmiApplication) getApplication())
						.getPostListBeanByType(getHostUid(), type);
				if (listBean == null) {
					mLog.e("get postlist null finish!!!!");
					finish();
					return;
				}
				mPostBean = listBean.getItem(postIndex);
			}
			// initReplyData runs on the notification path too, because loading replies needs only
			// the post id.
			initPostData();
			initReplyData();
		}
	}

	/**
	 * Shows the locally stored comments for this post at once and marks them dirty. It then
	 * requests the first page, offset 0 with REPLY_COUNT items, and MSG_GET_REPLYS swaps the
	 * stored comments for that page.
	 */
	private void initReplyData() {
		mLog.d("initReplyData:" + mPostBean.getId());
		isDirtyData = true;
		CommentHelper helper = new CommentHelper(this);
		mReplyBeans = helper.getPostCommentsByPid(mPostBean.getId());
		mLog.d("data saved reply size:" + mReplyBeans.size());
		mAdapter = new PostReplyAdapter(this, mAccount, mReplyBeans,
				imageLoader, mThumbptions, mHandler);

		mReplyListView.setAdapter(mAdapter);
		new HttpNetwork()
				.execute(new HttpCallback[] { new GetPostReplyHttpCallback(
                        BbsPostDetailActivity.this,
						Api.getBbsReplys(getHostUid(), mPostBean.getId(), 0,
								REPLY_COUNT), mHandler) });
	}

	/**
	 * The tip is shown whenever there is no reply to list, including when mReplyBeans is null.
	 */
	private void setReplyTip() {
		if (mReplyBeans != null && mReplyBeans.size() > 0) {
			mLog.d("dismiss ReplyTip ");
			mReplyTipLayout.setVisibility(View.GONE);
		} else {
			mLog.d("show ReplyTip ");
			mReplyTipLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// Records an extra analytics event when the caller marked the post as a recommended one.
		if (getIntent().getBooleanExtra("bbs_post_recommend", false)) {
			MobclickAgent.onEvent(this, "AP0801");
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}

	/**
	 * onCreate skipped its setup because a bundle existed, so the account and post come from the
	 * bundle here. The replies start from the empty array the field is initialised with and refill
	 * from offset 0. isDirtyData stays false on this path, so that page is merged rather than
	 * cleared.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mLog.d("onRestoreInstanceState");
		mAccount = savedInstanceState.getParcelable("account");
		mPostBean = savedInstanceState.getParcelable("postbean");
		initPostData();

		mAdapter = new PostReplyAdapter(this, mAccount, mReplyBeans,
				imageLoader, mThumbptions, mHandler);

		mReplyListView.setAdapter(mAdapter);
		mHandler = new MyHandler(this);
		new HttpNetwork()
				.execute(new HttpCallback[] { new GetPostReplyHttpCallback(
                        BbsPostDetailActivity.this,
						Api.getBbsReplys(getHostUid(), mPostBean.getId(), 0,
								REPLY_COUNT), mHandler) });
	}

	/**
	 * Only the account and the post are saved; replies are fetched again on restore.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("account", mAccount);
		outState.putParcelable("postbean", mPostBean);
		mLog.d("onSaveInstanceState");
	}

	/**
	 * onBack runs before the default handling so the result code and saved comments are in place
	 * before the activity finishes.
	 */
	public void onBackPressed() {
		onBack();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onFinish() {
		onBack();
		super.onFinish();
	}

	/**
	 * Called from both the back key and onFinish. It writes the current replies to the local
	 * comment store so the next visit can show them at once. It then nulls mReplyBeans, so reply
	 * results from requests still pending are not merged.
	 */
	public void onBack() {
		if (mReplyBeans != null && mReplyBeans.size() > 0) {
			CommentHelper helper = new CommentHelper(this);
            ArrayList<PostReplyBean>postReplyBeans=new ArrayList<PostReplyBean>();
            for (int i = 0; i < mReplyBeans.size(); i++) {
                postReplyBeans.add(mReplyBeans.valueAt(i));
            }
			helper.saveCommentList(postReplyBeans);
		}
		mReplyBeans = null;
		// RESULT_CODE_REFRESH tells the caller that likes or replies changed. A deletion returns
		// RESULT_CODE_REGET instead.
		if (mDataChanged) {// finish back
			setResult(BbsConstants.RESULT_CODE_REFRESH);
		}

		// For a notification launch, the main forum screen is started as this one closes.
		if (REQUEST_FROM == BbsConstants.REQUEST_BY_PUSH) {
			Intent intent = new Intent(this, BbsMainActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Handles the profile-thumbnail flow started from the modify-user dialog. An album or camera
	 * pick is sent to cropping together with the file from uploadThumbHelper.check(). The crop
	 * result hands that same file to the dialog. uploadThumbHelper and modifyUserDialog are both
	 * set in showModifyUserDialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mLog.e("onActivityResult");
		Uri uri;
		if (resultCode != RESULT_OK) {
			mLog.e("onActivityResult RESULT_OK no");
			super.onActivityResult(requestCode, resultCode, data);
			// A cancelled or failed crop leaves the temporary thumbnail file on external storage,
			// so it is deleted here.
			if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CROP) {
				File temp = new File(Environment.getExternalStorageDirectory(),
						"tempthumb.jpg");
				temp.delete();
			}
			return;
		}
		// For this album request code the returned uri is turned into a file path by getPath and
		// cropped as a file uri. The other album code crops the returned uri directly.
		if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS_19) {
			mLog.e("onActivityResult code_from_albums_19");
			uri = data.getData();
			Log.d("tag", "uri=" + uri);
			String thePath = getPath(this, uri);
			cropPicture(this, Uri.fromFile(new File(thePath)),
					uploadThumbHelper.check());
		} else if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS) {
			mLog.e("onActivityResult code_from_albums");
			uri = data.getData();
			cropPicture(this, uri, uploadThumbHelper.check());
		} else if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CROP) {
			Bitmap bitmap = data.getParcelableExtra("data");
			File file = uploadThumbHelper.check();
			if (file != null && file.exists()) {
				modifyUserDialog.updateThumb(file);
			}
		} else if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CAMERA) {
			mLog.d("code from camera");
			// The camera writes to a fixed file in the app's directory; cropping starts only if
			// that file exists.
			File tar = new File(Helper.getQinmiDir(),
					"tempphoto.jpg");
			if (tar.exists() && tar.isFile()) {
				cropPicture(this, Uri.fromFile(tar), uploadThumbHelper.check());
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		imm.hideSoftInputFromWindow(mReplyEditText.getWindowToken(), 0); // 强制隐藏键盘
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Fills the header from mPostBean. It is called from onCreate, after a restore and when
	 * MSG_GET_POST_DETAIL arrives, so it reads the current bean each time.
	 */
	private void initPostData() {
		if (mPostBean.getStatus() == BaseBean.Status.DELETED
				|| mPostBean.getStatus() == BaseBean.Status.OWNER_DELETED) {
			// delete screen
            TextView mStatusTextView = (TextView) findViewById(R.id.post_detail_status_text);
			mStatusTextView.setVisibility(View.VISIBLE);
			if (mPostBean.getStatus() == BaseBean.Status.OWNER_DELETED) {
				mStatusTextView.setText(getString(
						R.string.bbs_post_owner_deleted_tip,
						mPostBean.getTitle()));
			} else {
				mStatusTextView.setText(R.string.bbs_post_deleted_tip);
			}
			mReplyView.setVisibility(View.GONE);
			mReplyListView.setVisibility(View.GONE);
			return;
		}
		// A post built from a notification has only its id, rid, title and status until
		// MSG_GET_POST_DETAIL delivers the full detail, which calls this method again.
		if (mPostBean.getContent() == null) {
			return;
		}

		// For the post's author and for admins, the delete button replaces the report button. With
		// no account loaded yet, neither button changes.
		if (mAccount != null && (mPostBean.getUser().getUid() == mAccount.getUid()
				|| mAccount.isAdmin())) {
			mReportButton.setVisibility(View.GONE);
			mDeleteButton.setVisibility(View.VISIBLE);

		}

		Spannable contentSpannable = ChatEmotionUtils.getSmiledText(
				BbsPostDetailActivity.this, mPostBean.getContent());
		mContenView.setText(contentSpannable);

		// The post time is stored in seconds and multiplied by 1000 to get milliseconds for
		// formatting.
		mTimeView.setText(AppUtils.getFormatTimeFromStamp(
				BbsPostDetailActivity.this, mPostBean.getTime() * 1000L));
		mUserNameView.setText(mPostBean.getUser().getNickName());

		mLikeCounTextView.setText(String.valueOf(mPostBean.getLike()));
		if (mPostBean.isLiked()) {
			mLikeImageView.setImageResource(R.drawable.bbs_liked);

		} else {
			mLikeImageView.setImageResource(R.drawable.bbs_unlike);
		}

		String thumbUrl = Api.bbsGetThumb(true, mPostBean.getUser().getUid(),
				mPostBean.getUser().getThumbStamp());

		imageLoader.displayImage(thumbUrl, mThumbView, mThumbptions, null);

		if (!TextUtils.isEmpty(mPostBean.getImageName())) {

			mPostDetailThumbnail.setVisibility(View.VISIBLE);

			// The image is a square of screen width minus 26 dp of margin. For example, a 1080 px
			// wide screen at density 3 gives 1080 - 78 = 1002 px, which matches the size initView
			// reserves for the image area.
			int thumbSize = (int) (getResources().getDisplayMetrics().widthPixels - 26 * density);
			String url = Api.getQiniuImage(mPostBean.getImageName(),
					thumbSize, thumbSize);

			imageLoader.displayImage(url, mPostDetailThumbnail, mImageOptions,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								((ImageView) view).setBackgroundColor(Color.TRANSPARENT);
								mLog.d("loaded image width:"
										+ loadedImage.getWidth() + " "
										+ loadedImage);
								// The tags are set only after a non-null image has loaded, 300 ms
								// later.
								runOnUiThreadAtDelayed(new Runnable() {

									@Override
									public void run() {
										tagDisplayView.setTags(mPostBean
												.getTags());

									}
								}, 300);
							}
						}

					});
		} else {
			// With no image name, the whole image area is hidden.
			mPostImageLayout.setVisibility(View.GONE);

		}

	}

	/**
	 * Builds the image options, the reply list with the post header, the reply bar and the emoji
	 * grid, plus, for admin accounts, the spinner of alternate posters. It must run before the
	 * first adapter is built, because the adapter is given mThumbptions.
	 */
	private void initView() {

		mThumbptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.bbs_thumb_small)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer((int) (20 * getResources().getDisplayMetrics().density)))
				.build();

		mImageOptions = new DisplayImageOptions.Builder().
		cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();

		View header = getLayoutInflater().inflate(
				R.layout.bbs_post_detail_header, null);

		mReplyListView = (XListView) findViewById(R.id.post_reply_list);
		// Only pull-up loading is enabled, which is why onRefresh below does nothing.
		mReplyListView.setPullLoadEnable(true);
		mReplyListView.setPullRefreshEnable(false);
		mReplyListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				mLog.d("onLoadMore");
				if (mReplyBeans.size() > 0) {
					mLog.d("onLoadMore no more");
					// When the last held reply has index 1, loading stops without a request.
					// Otherwise the next page starts at the number held, so holding 20 requests 10
					// from offset 20.
					if (mReplyBeans.valueAt(mReplyBeans.size() - 1).getIndex() == 1) {// no next page
						mReplyListView.stopLoadMore();
						return;
					}
				}
				mLog.d("onLoadMore get from network");
				new HttpNetwork()
						.execute(new HttpCallback[] { new GetPostReplyHttpCallback(
								BbsPostDetailActivity.this, Api.getBbsReplys(
										getHostUid(), mPostBean.getId(),
										mReplyBeans.size(), REPLY_COUNT),
								mHandler) });
			}
		});
		mReplyListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Dragging the list closes the keyboard and turns the reply box back to replying
				// to the post.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					hideInputMethod(mReplyEditText);
					replyToLz = true;
					mReplyEditText.setHint(getString(R.string.add_comment));
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		mReplyListView.setOnItemClickListener(this);
		// The post header sits above the reply rows. onItemClick treats positions 0 and 1 as the
		// post and maps position 2 to the first reply.
		mReplyListView.addHeaderView(header);
		tagDisplayView = (TagDisplayView) header
				.findViewById(R.id.post_tag_display);
		tagDisplayView.setVoiceTagClickListener(this);
		// top bar
		mBackView = (TextView) findViewById(R.id.bbs_back);
		mBackView.setOnClickListener(this);
		mReplyView = (TextView) findViewById(R.id.post_reply_button);
		mReplyView.setOnClickListener(this);

		// header

		mReportButton = (LinearLayout) header.findViewById(R.id.post_report);
		mReportButton.setOnClickListener(this);

		mDeleteButton = (TextView) header.findViewById(R.id.post_delete);
		mDeleteButton.setOnClickListener(this);

		mShareView = (LinearLayout) header.findViewById(R.id.post_share_layout);
		mThumbView = (ImageView) header.findViewById(R.id.post_user_thumb);

		mShareView.setOnClickListener(this);

		mLikeButton = (LinearLayout) header.findViewById(R.id.post_like_layout);
		mLikeCounTextView = (TextView) header.findViewById(R.id.post_like_count);
		mLikeImageView = (ImageView) header.findViewById(R.id.post_like_img);
		mLikeButton.setOnClickListener(this);

		mReplyLayout = findViewById(R.id.bbs_reply_layout);
		mEmojiView = (ImageView) mReplyLayout.findViewById(R.id.emoji_button);
		mReplyEditText = (EditText) mReplyLayout
				.findViewById(R.id.bbs_reply_edit);
		mSendButton = (Button) mReplyLayout.findViewById(R.id.bbs_reply_send);
		mEmojiGridView = (GridView) mReplyLayout
				.findViewById(R.id.emoji_gridview);

		mEmojiView.setOnClickListener(this);
		mSendButton.setOnClickListener(this);

		mUserNameView = (TextView) header.findViewById(R.id.post_username);
		mTimeView = (TextView) header.findViewById(R.id.post_time);
		mContenView = (TextView) header.findViewById(R.id.bbs_post_descri);
		mPostDetailThumbnail = (ImageView) header
				.findViewById(R.id.post_thumbnail);
		// Uses the same square size as initPostData, so the image area is reserved before the
		// image loads.
		int thumbSize = (int) (getResources().getDisplayMetrics().widthPixels - 26 * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, thumbSize);
		mPostImageLayout = (RelativeLayout) header
				.findViewById(R.id.post_img_main);
		mPostImageLayout.setLayoutParams(params);
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, thumbSize);
		mPostDetailThumbnail.setLayoutParams(params1);

		final View activityRootView = findViewById(R.id.activityRoot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// a large height difference means the soft keyboard is shown
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						// A height gap of more than 100 px between the root and this view is taken
						// as the keyboard being open. While hasMeasureInput is false, the emoji
						// grid is sized to that gap minus 25 dp; an 800 px gap at density 3 gives
						// 725 px, so the grid takes roughly the keyboard's space.
						if (heightDiff > 100) {
							if (!hasMeasureInput) {
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, heightDiff
												- (int) (25 * getResources()
														.getDisplayMetrics().density));
								mEmojiGridView.setLayoutParams(layoutParams);
							} else {
								mEmojiGridView.setVisibility(View.GONE);
							}

						}
					}
				});
		mReplyEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the text box swaps the emoji grid for the keyboard. Returning false
				// lets the EditText still handle the touch itself, for example to place the
				// cursor.
				mEmojiGridView.setVisibility(View.GONE);
				imm.showSoftInput(mReplyEditText, InputMethodManager.SHOW_FORCED);
				return false;
			}

		});

		// getGridChildView then appends a delete cell after these emoji names.
		mEmojiList = AppUtils.getExpressionRes(29);
		getGridChildView();

		mReplyTipLayout = (LinearLayout) header
				.findViewById(R.id.bbs_no_reply_tip);
		// Admin accounts get a spinner of alternate users read from an assets file of
		// space-separated fields. Field 1 is parsed as an int, field 3 becomes the label and field
		// 5 is the last constructor argument. Each user gets the female gender and the fake user
		// type. On a read error the lists stay as far as they got.
		if (mAccount != null && mAccount.isAdmin()) {
			mMajiaSpinner = (Spinner) findViewById(R.id.majia_spinner);
			ArrayList<String> accountArrayList = new ArrayList<String>();
			BufferedReader bufReader = null;
			try {
				InputStream inputStream = getAssets().open("account.txt");
				InputStreamReader inputReader = new InputStreamReader(
						inputStream);
				bufReader = new BufferedReader(inputReader);
				String line = "";
				while ((line = bufReader.readLine()) != null) {
					String[] linesStrings = line.split(" ");
					if (linesStrings.length > 2) {
						UserBean userBean = new UserBean(Integer
								.valueOf(linesStrings[1]), linesStrings[3],
								UserBean.Gender.FEMALE, UserBean.UserType.USER_FAKE,
								linesStrings[5]);
						majiArrayList.add(userBean);
						accountArrayList.add(linesStrings[3]);
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} finally {
				if (bufReader != null) {
					try {
						bufReader.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}

			mMajiaSpinner.setVisibility(View.VISIBLE);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, accountArrayList);
			mMajiaSpinner.setAdapter(arrayAdapter);
			arrayAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}

	/**
	 * 读取Gridview表情显示
	 */
	private View getGridChildView() {
		// The delete key becomes the grid's last cell, after all the emojis. The method always
		// returns null, and its caller ignores the result.
		mEmojiList.add("delete_expression");
		mLog.e("getGridChildView list size = " + mEmojiList.size());
		final ChatEmotionAdapter emitionAdapter = new ChatEmotionAdapter(
				BbsPostDetailActivity.this, mEmojiList);
		mEmojiGridView.setAdapter(emitionAdapter);
		mEmojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				String filename = emitionAdapter.getItem(position);
				mLog.e("getGridChildView onItemClick filename = " + filename);
				if (filename != "delete_expression") { // 不是删除键，显示表情

					try {
						// Looks up a public static String field on ChatEmotionUtils named after
						// the tapped file name. Its text is rendered as an emotion span and
						// appended to the reply box; a missing field is only logged.
						Class<?> clz = Class
								.forName("dorlavo.solomo.qinmi.chat.ChatEmotionUtils");
						Field field = clz.getField(filename);
						mLog.e("getGridChildView 显示 field = " + field.toString());

						String strField = (String) field.get(null);
						Spannable smiledSpannable = ChatEmotionUtils
								.getSmiledText(BbsPostDetailActivity.this,
										strField);
						mLog.e("getGridChildView 显示 strField = " + strField);
						mLog.e("getGridChildView 显示 smiledSpannable = "
								+ smiledSpannable.toString());
						mReplyEditText.append(smiledSpannable);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				} else { // 删除文字或者表情
					mLog.e("getGridChildView 删除文字或者表情 ");
					if (!TextUtils.isEmpty(mReplyEditText.getText())) {
						// Deletes backwards from the cursor. If the text from the last '[' before
						// the cursor up to the cursor is a known emotion key, the whole token is
						// removed; otherwise one character is. For 'ab[x]' with the cursor at 5, i
						// is 2 and '[x]' is removed if it is a key, else only ']' goes. Nothing
						// happens with the cursor at 0.
						int selectionStart = mReplyEditText
								.getSelectionStart();// 获取光标的位置
						if (selectionStart > 0) {
							String body = mReplyEditText.getText().toString();
							mLog.e("getGridChildView 删除 body = " + body);
							String tempStr = body.substring(0, selectionStart);
							int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
							if (i != -1) {
								CharSequence cs = tempStr.substring(i,
										selectionStart);
								if (ChatEmotionUtils.containsKey(cs.toString()))
									mReplyEditText.getEditableText().delete(i,
											selectionStart);
								else
									mReplyEditText
											.getEditableText()
											.delete(selectionStart - 1,
													selectionStart);
							} else {
								mReplyEditText.getEditableText().delete(
										selectionStart - 1, selectionStart);
							}
						}
					}
				}
			}
		});
		return null;
	}

	/**
	 * A new UploadThumbHelper for the account's uid is made on every call, but the dialog is
	 * created only on the first call and reused after. Its thumbnail view is wired to this
	 * activity's onClick, which starts the thumbnail pick. When the dialog is dismissed, the
	 * account is reread from the application and passed to the adapter, so replies show the edited
	 * profile.
	 */
	private void showModifyUserDialog() {
		uploadThumbHelper = new UploadThumbHelper(
                BbsPostDetailActivity.this, mAccount.getUid());
		if (modifyUserDialog == null) {
            modifyUserDialog = new ModifyUserDialog(
                    BbsPostDetailActivity.this, R.style.MyDialogStyle,
                    mAccount, uploadThumbHelper);
		}

		modifyUserDialog.show();
		ImageView mThumbView = (ImageView) modifyUserDialog.getWindow()
				.findViewById(R.id.user_thumb);
		mThumbView.setOnClickListener(this);
		modifyUserDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mAccount = ((QinmiApplication) getApplication())
						.getBbsAccount();
				if (mAdapter != null) {
					mAdapter.setAccount(mAccount);
				}

			}
		});
	}

	@Override
	protected View getCustomView() {
		// Supplies the top bar view, titled with the reply label.
		TextView view = (TextView) getLayoutInflater().inflate(
				R.layout.top_bar_image_single, null);
		view.setText(R.string.bbs_post_reply);
		return view;
	}

	/**
	 * Toggles the liked flag and the count locally. An unlike never takes the count below 0, so 0
	 * stays 0. The post is then written back and marked changed.
	 */
	private void setLike() {
		hideWaitingDialog();
		if (mPostBean.isLiked()) {
			mLikeImageView.setImageResource(R.drawable.bbs_unlike);
			mPostBean.setLiked(false);
			mPostBean
					.setLike(mPostBean.getLike() > 0 ? mPostBean.getLike() - 1
							: 0);

		} else {
			mPostBean.setLiked(true);
			mPostBean.setLike(mPostBean.getLike() + 1);
			mLikeImageView.setImageResource(R.drawable.bbs_liked);
		}
		mLikeCounTextView.setText(String.valueOf(mPostBean.getLike()));
		savePostBeanToApplication();
		mDataChanged = true;

	}

	/**
	 * Pushes the changed post into the application's cached list so list screens see it. A post
	 * opened from a notification was not taken from such a list, so nothing is written then.
	 */
	private void savePostBeanToApplication() {
		if (REQUEST_FROM != BbsConstants.REQUEST_BY_PUSH) {
			QinmiApplication application = (QinmiApplication) getApplication();
			application.updatePostListBeanArray(getHostUid(), mPostBean);
		}

	}

	/**
	 * Holds the activity through a WeakReference so queued network results do not keep a closed
	 * activity alive. Messages that arrive after it has been collected are dropped.
	 */
	private static class MyHandler extends Handler {

		WeakReference<BbsPostDetailActivity> mActivity;

		public MyHandler(BbsPostDetailActivity activity) {
			mActivity = new WeakReference<BbsPostDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			BbsPostDetailActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			activity.mLog.d("handleMessage:" + msg.what);
			SparseArray<PostReplyBean> replyBeanArray;
			int code;
			switch (msg.what) {
			case BbsConstants.MSG_GET_BBS_ACCOUNT:// bbs user info received
				activity.mLog.d("get bbs account:" + msg.arg1);
				activity.hideWaitingDialog();
				activity.isGettingUser = false;
				// Only a 200 result replaces mAccount and saves it. On failure the locally stored
				// record, possibly null, stays in use.
				if (msg.arg1 == 200) {
					AccountBean accountBean = (AccountBean) msg.obj;
					activity.mAccount = accountBean;
					activity.saveAccount();
				}
				break;

			case BbsConstants.MSG_GET_POST_DETAIL:// post detail received
				// The fetched detail replaces the partial post built from the notification, so
				// initPostData can now fill the header.
				activity.mPostBean = (PostBean) msg.obj;
				activity.hideWaitingDialog();
				activity.initPostData();
				break;
			case BbsConstants.MSG_GET_REPLYS:// replies received
				replyBeanArray = (SparseArray<PostReplyBean>) msg.obj;
				activity.mLog.d("get replys " + replyBeanArray.size());
				// Replies are merged by key, so a reply already held is overwritten rather than
				// duplicated. An empty page changes nothing but still updates the tip and stops
				// the load-more indicator. Nothing is merged once onBack has nulled mReplyBeans.
				if (replyBeanArray.size() > 0 && activity.mReplyBeans != null) {
					if (activity.isDirtyData) {// 要保存的脏数据, 先清空
						activity.isDirtyData = false;
						activity.mReplyBeans.clear();
					}
					for (int i = 0; i < replyBeanArray.size(); i++) {
						PostReplyBean replyBean = replyBeanArray.valueAt(i);
						activity.mReplyBeans.put(replyBeanArray.keyAt(i),
								replyBean);
					}
					activity.mAdapter.setReplyBeans(activity.mReplyBeans);
					activity.mAdapter.notifyDataSetChanged();
				}
				activity.setReplyTip();
				activity.mReplyListView.stopLoadMore();
				break;
			case BbsConstants.MSG_GET_REPLYS_ERROR:// getting replies failed
				code = msg.arg1;
				Toast.makeText(activity, "获取评论失败:" + code, Toast.LENGTH_LONG)
						.show();
				break;
			case BbsConstants.MSG_REPORT_POST:// report ok
				Toast.makeText(activity, "举报成功!", Toast.LENGTH_LONG).show();
				break;
			case BbsConstants.MSG_REPORT_POST_ERROR:// report failed
				Toast.makeText(activity, "举报失败", Toast.LENGTH_LONG).show();
				break;
			case BbsConstants.MSG_REPLY_POST:// 回复成功

				// The reply task is reported for integral first, even when the returned bean is
				// null.
				activity.performAddUserIntegral(UserIntegralInfo.USER_TASK_TYPE.TASK_BBS_REPLY
						.ordinal());
				PostReplyBean newBean = (PostReplyBean) msg.obj;
				activity.hideWaitingDialog();
				if (newBean != null && activity.mReplyBeans != null) {
					// Keying by MAX_VALUE minus the id puts newer replies first. Ids 51 and 50
					// give keys MAX_VALUE-51 < MAX_VALUE-50, so reply 51 becomes valueAt(0), and
					// the next reply's index is derived from it.
					activity.mReplyBeans.put(
							BbsConstants.MAX_VALUE
									- (int) newBean.getId(), newBean);
					activity.mAdapter.setReplyBeans(activity.mReplyBeans);
					activity.mReplyEditText.setText("");
					activity.mAdapter.notifyDataSetChanged();
					// The post's comment count goes up by one and is written back to the cached
					// list.
					activity.mPostBean.setComments(activity.mPostBean
							.getComments() + 1);
					activity.savePostBeanToApplication();
				}
				activity.setReplyTip();
				activity.mDataChanged = true;
				break;
			case BbsConstants.MSG_REPLY_POST_ERROR:// reply failed
				activity.hideWaitingDialog();
				Toast.makeText(activity, "发表评论失败" + msg.arg1, Toast.LENGTH_LONG)
						.show();
				break;
			// Sent with arg1 as the reply's position in mReplyBeans, which opens the box to answer
			// that comment.
			case BbsConstants.MSG_SHOW_REPLYEDIT:// reply to a comment
				MobclickAgent.onEvent(activity.getApplicationContext(),
						"AC070403");
				activity.showReplyEdit(false, msg.arg1);
				break;
			case BbsConstants.MSG_VOICE_PLAY_END_NOTIFY:
                if (activity.tagDisplayView != null) {
                    activity.tagDisplayView.updateVoicePlayState(3);
                }
				break;
			case BbsConstants.MSG_VOICE_PLAYING_NOTIFY:
				code = msg.arg1;
				if (activity.tagDisplayView != null) {
					activity.tagDisplayView.updateVoicePlayState(code);
				}
				break;
			case BbsConstants.MSG_VOICE_PLAY_ERROR_NOTIFY:
				if (activity.tagDisplayView != null) {
					activity.tagDisplayView.updateVoicePlayState(3);
				}
				break;
			case BbsConstants.MSG_VOICE_DOWN_NOTIFY:
				Tag tag = (Tag) msg.obj;
				activity.onVoiceTagClick(activity.tagDisplayView, tag);
				break;
			case BbsConstants.MSG_DELETE_POST_SUCCESS:
				activity.asyncShowToast("删除帖子成功");
				activity.setResult(BbsConstants.RESULT_CODE_REGET);
				activity.finish();
				break;
			case BbsConstants.MSG_DELETE_POST_ERROR:
				activity.asyncShowToast("删除帖子失败");
				break;
			case BbsConstants.MSG_SHOW_USER_DIALOG:
				activity.showModifyUserDialog();
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Calls the base handler first, then dispatches by view id. Send, like, report and the reply
	 * button all need an account: they show a waiting dialog while it is still null, and the
	 * profile dialog when it is not available.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		case R.id.user_thumb:
			modifyThumb(mAccount.getUid());
			break;
		case R.id.bbs_back:
			onBackPressed();
			break;
		case R.id.emoji_button:
			// When the grid is open, it becomes invisible, keeping its space while the keyboard
			// opens, and gone 200 ms later. When it is closed, the keyboard is hidden first and
			// the grid appears 100 ms later.
			if (mEmojiGridView.isShown()) {
				mEmojiView.setImageResource(R.drawable.chat_emotion_off);
				mEmojiGridView.setVisibility(View.INVISIBLE);
                imm.showSoftInput(mReplyEditText,
                        InputMethodManager.SHOW_FORCED);

                runOnUiThreadAtDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mEmojiGridView.setVisibility(View.GONE);
                    }
                }, 200);

			} else {
				mEmojiView.setImageResource(R.drawable.chat_emotion);
                imm.hideSoftInputFromWindow(mReplyEditText.getWindowToken(), 0);
				runOnUiThreadAtDelayed(new Runnable() {

					@Override
					public void run() {
						mEmojiGridView.setVisibility(View.VISIBLE);
					}
				}, 100);

			}
			break;
		case R.id.bbs_reply_send:
			if (!TextUtils.isEmpty(mReplyEditText.getText())) {
				MobclickAgent.onEvent(getApplicationContext(), "AC070403");
				if (mAccount == null) {
					showWaitingDialog(true, R.string.msg_sending);
					return;
				}
				if (!mAccount.isAvailableAccount()) {
					showModifyUserDialog();
					return;
				}
				hideInputMethod(mReplyEditText);
				mEmojiGridView.setVisibility(View.GONE);
				showWaitingDialog(true, R.string.msg_sending);
				UserBean userBean = mAccount.getUserBean();
				int index;
				// A new reply's index is one above that of the reply at valueAt(0), or 1 when none
				// is held. If valueAt(0) has index 7, the new reply gets 8.
				if (mReplyBeans.size() > 0) {
					index = mReplyBeans.valueAt(0).getIndex() + 1;
				} else {
					index = 1;
				}
				// Admins post as the user chosen in the spinner, whose position lines up with
				// majiArrayList.
				if (mAccount.isAdmin()) {
					userBean = majiArrayList.get(mMajiaSpinner
							.getSelectedItemPosition());
				}

				// A reply to the post sends target id 0 and an empty nickname; otherwise both come
				// from the reply at replyIndex. The new reply is added to the list only when
				// MSG_REPLY_POST returns it.
				PostReplyBean bean = new PostReplyBean(0, mPostBean.getId(),
						replyToLz ? 0 : mReplyBeans.valueAt(replyIndex).getId(),
						0, index, userBean, mReplyEditText.getText()
								.toString(), 0, false, replyToLz, replyToLz ? ""
								: mReplyBeans.valueAt(replyIndex).getUser()
										.getNickName(), mAccount.getUid()); // reply

				new HttpNetwork()
						.execute(new HttpCallback[] { new PublishReplyHttpCallback(
                                BbsPostDetailActivity.this, Api.bbsReplyPost(),
                                bean, mHandler) });
			}
			break;

		case R.id.post_like_layout:
			if (mAccount == null) {
				showWaitingDialog(true, R.string.msg_sending);
				return;
			}
			MobclickAgent.onEvent(getApplicationContext(), "AC0706");
			if (!mAccount.isAvailableAccount()) {
				showModifyUserDialog();
				return;
			}
			// Taps during a running like or unlike animation are ignored.
			if (isAnim) {
				return;
			}
			isAnim = true;
			// An admin's tap is always handled as a like, whatever the post's liked flag was.
			if (mAccount.isAdmin()) {
				mPostBean.setLiked(false);
			}
			if (!mPostBean.isLiked()) {

				if (mLikeAnimation == null) {
					mLikeAnimation = AnimationUtils.loadAnimation(this,
							R.anim.bbs_like);
				}
				findViewById(R.id.image_like).startAnimation(mLikeAnimation);
				// The liked flag, count, like list and cached copy change only when the animation
				// ends, and isAnim blocks further taps until then.
				mLikeAnimation
						.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mLog.d("onAnimationEnd like "
										+ mPostBean.getLike());
								mPostBean.setLiked(true);
								mPostBean.setLike(mPostBean.getLike() + 1);
								mLikeImageView
										.setImageResource(R.drawable.bbs_liked);
								mLikeCounTextView.setText(""
										+ mPostBean.getLike());
								mPostBean.getLikeList().add(
										mAccount.getUserBean());
								savePostBeanToApplication();
								mDataChanged = true;
								isAnim = false;
							}
						});
			} else {// like cancel
				if (mUnlikeLeftAnimation == null) {
					mUnlikeLeftAnimation = AnimationUtils.loadAnimation(this,
							R.anim.bbs_unlike_left);
					mUnlikeRightAnimation = AnimationUtils.loadAnimation(this,
							R.anim.bbs_unlike_right);
				}
				// Both halves animate, but only the left animation's end listener updates the
				// state.
				findViewById(R.id.image_unlike_left).startAnimation(
						mUnlikeLeftAnimation);
				findViewById(R.id.image_unlike_right).startAnimation(
						mUnlikeRightAnimation);
				mUnlikeLeftAnimation
						.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								mLikeImageView
										.setImageResource(R.drawable.bbs_unlike);
								mPostBean.setLike(mPostBean.getLike() - 1);
								mLikeCounTextView.setText(""
										+ mPostBean.getLike());
								mPostBean.getLikeList().remove(
										mAccount.getUserBean());
								mPostBean.setLiked(false);
								savePostBeanToApplication();
								mDataChanged = true;
								isAnim = false;
							}
						});
			}

			// The request goes out right away with the liked flag as it was before this tap,
			// because the flag flips only at the animation's end. Tapping an unliked post
			// therefore sends false.
			new HttpNetwork().execute(new HttpCallback[] { new LikeHttpCallback(
                    BbsPostDetailActivity.this, Api.likePost(mAccount
							.getUserBean().getUid(), mPostBean.getId(), 0,
							mPostBean.isLiked()), mHandler) });
			break;

		case R.id.post_share_layout:
			MobclickAgent.onEvent(getApplicationContext(), "AC070401");
			showShareDialog();
			break;

		case R.id.post_report:
			MobclickAgent.onEvent(getApplicationContext(), "AC070402");
			if (mAccount == null) {
				showWaitingDialog(true, R.string.msg_sending);
				return;
			}
			if (!mAccount.isAvailableAccount()) {
				showModifyUserDialog();
				return;
			}
			// The report is sent only after the user confirms it in this dialog; the result comes
			// back as MSG_REPORT_POST or its error.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_common)
					.setMessage(getString(R.string.bbs_report_tip))
					.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new HttpNetwork()
                                            .execute(new HttpCallback[]{new ReportHttpCallback(
                                                    BbsPostDetailActivity.this, Api
                                                    .reportPost(mAccount.getUid(),
                                                            mPostBean.getId()),
                                                    mHandler)});

                                }

                            })
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			break;
		case R.id.post_delete:
			// The delete request carries the post author's uid, also when an admin deletes someone
			// else's post; success arrives as MSG_DELETE_POST_SUCCESS.
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this);
			deleteDialog
					.setTitle(R.string.dialog_title_common)
					.setMessage(getString(R.string.msg_delete_post))
					.setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    new HttpNetwork()
                                            .execute(new HttpCallback[]{new DeleteMyPostCallback(
                                                    BbsPostDetailActivity.this, Api
                                                    .bbsDeletePost(mPostBean.getUser()
                                                                    .getUid(),
                                                            mPostBean.getId(), 0),
                                                    mHandler)});
                                }

                            })
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			break;

		case R.id.post_reply_button:
			MobclickAgent.onEvent(getApplicationContext(), "AC070403");
			if (mAccount == null) {
				showWaitingDialog(true, R.string.msg_sending);
				return;
			}
			if (!mAccount.isAvailableAccount()) {
				showModifyUserDialog();
				return;
			}
			// The top-bar reply button always targets the post itself.
			replyToLz = true;
			showReplyEdit(true, 0);
			break;

		default:
			break;
		}
	}

    /**
     * Shows the reply bar aimed at the post or at the reply at position, with a hint naming that
     * reply's author. The emoji grid is hidden at once and again 50 ms later, when the keyboard is
     * forced open after focus.
     */
    private void showReplyEdit(boolean toLz,int position){
        mEmojiView.setImageResource(R.drawable.chat_emotion_off);
        mReplyLayout.setVisibility(View.VISIBLE);
        replyToLz = toLz;
        replyIndex = position;
        if(replyToLz){
            mReplyEditText.setHint("");
        }else{
            mReplyEditText.setHint(getString(R.string.bbs_reply_hint,mReplyBeans.valueAt(position).getUser().getNickName()));
        }

        mReplyEditText.requestFocus();
        mEmojiGridView.setVisibility(View.GONE);
        runOnUiThreadAtDelayed(new Runnable() {

            @Override
            public void run() {
                mEmojiGridView.setVisibility(View.GONE);
                imm.showSoftInput(mReplyEditText,
                        InputMethodManager.SHOW_FORCED);
            }
        }, 50);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mLog.d("onItemClick position:" + position);
		// Positions up to 1 count as the post and reset the box to reply to it. From 2 on,
		// position minus 2 is the index in mReplyBeans, so position 2 answers valueAt(0).
		if (position <= 1) {// zhu lou
			hideInputMethod(mReplyEditText);
			replyToLz = true;
			mReplyEditText.setHint(getString(R.string.add_comment));
		} else {
			// Replying to a comment also needs an available account; otherwise the profile dialog
			// is shown instead of the reply box.
			if (mAccount.isAvailableAccount()) {
				MobclickAgent.onEvent(getApplicationContext(), "AC070403");
				showReplyEdit(false,position - 2);
			} else {
				showModifyUserDialog();
			}

		}
	}

}
