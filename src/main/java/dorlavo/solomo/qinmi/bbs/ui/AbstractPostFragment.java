/*
 * Drives a pull-to-refresh list of forum posts of one PostType, for subclasses to finish.
 * onCreateView inflates the layout, wires the XListView and builds the image display options.
 * onActivityCreated stores the host activity, screen density and image width that every row needs,
 * so rows built earlier would get a zero width and a null activity. initPostList shows a cached
 * list through mHandler, taken from application memory and then the database, and schedules an
 * auto refresh when that list is stale; otherwise it fetches from the network through getPostList.
 * PostsAdapter renders each row, and a like tap plays an animation, then onLikeClick sends the
 * request and updates the post locally.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.adapter.SimplePostAdapter;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.database.PostHelper;
import dorlavo.solomo.qinmi.bbs.network.LikeHttpCallback;
import dorlavo.solomo.qinmi.bbs.ui.view.MyProgressBar;
import dorlavo.solomo.qinmi.bbs.ui.view.TagDisplayView;
import dorlavo.solomo.qinmi.chat.ChatEmotionUtils;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.view.xlistview.XListView;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses must implement getPostList and startDetailActivity, plus the item-click and XListView
 * refresh/load callbacks, which this abstract class declares through its interfaces but does not
 * define.
 */
public abstract class AbstractPostFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener{
	protected View mRootView;
	/**
	 * Receives MSG_GET_POST_LIST and is handed to LikeHttpCallback; when it is null, initPostList
	 * sends neither the cached list nor the auto refresh.
	 */
	protected Handler mHandler;
	protected SimplePostAdapter mAdapter;
	protected ViewHolder viewHolder;
	/**
	 * Starts as an empty list for this type; refresh replaces it and also gives the same bean to
	 * the adapter, so the click handlers and onLikeClick, which read positions from this field,
	 * see the same posts the rows were drawn from.
	 */
	protected PostListBean mPostListBean;
	protected XListView xListView;
	protected BbsBaseActivity mainActivity;
	/**
	 * options shows avatars with rounded corners and a placeholder; bigThumbOptions shows
	 * full-size post images already found in the disk cache, cached in memory too.
	 */
	protected DisplayImageOptions options,bigThumbOptions;
	/**
	 * Disk-only caching, used both for the tiny preview and for the full-size load that follows
	 * it.
	 */
	protected DisplayImageOptions thumbnailOption;
	/**
	 * Replaced in onCreateView by the application's loader.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Kept here so a listener set before the list view exists is applied in onCreateView.
	 */
	protected AbsListView.OnScrollListener mOnScrollListener;
	protected BbsConstants.PostType type;
	protected boolean isUpRefresh = false;
	protected Logcat mLog = new Logcat(getClass().getSimpleName());
	/**
	 * Synchronized list of image URIs whose full-size image finished loading from the disk-cache
	 * path.
	 */
	private List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Side length in pixels of the square post image, copied from the activity's IMAGE_MAX_WIDTH
	 * in onActivityCreated.
	 */
	private int mImageWidth;
	private float density;
	
	
	/**
	 * Cached on each row view through setTag so recycled rows skip findViewById.
	 */
	public class ViewHolder{
		TextView mNameView;
		TextView mTimeView;
		TextView mDescriView;
		TextView mReplyView;
		TextView mLikeTextView,mLikeCountView;
		ImageView thumbImageView,mLikeImageView,mLikeAnimView,mUnlikeAnimLeftView,mUnlikeAnimRightView;
		ImageView mThumbnail;
		RelativeLayout mPostImageLayout;
		LinearLayout likeLayout,replyLayout,shareLayout;
		TagDisplayView tagDisplayView;
		LinearLayout likeThumbLayout;
		MyProgressBar progressBar;
	}

	/**
	 * The type fixes which post list this fragment loads and stores.
	 */
	public AbstractPostFragment(BbsConstants.PostType type) {
		super();
		this.type = type;
		mPostListBean = new PostListBean(type);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLog.d("onCreateView");
		setRootView(inflater, container);
		xListView = (XListView) mRootView.findViewById(R.id.pull_refresh_listview);
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		// May pass null here; setOnScrollListener applies a later listener directly to the list
		// view.
		xListView.setOnScrollListener(mOnScrollListener);
		
		// Corner radius of 20 dp in pixels, for example 40 px at density 2.0.
		int roundPx = (int) (20*getResources().getDisplayMetrics().density);
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.bbs_thumb_small)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(roundPx))
		.build();
		
		thumbnailOption = new DisplayImageOptions.Builder()
		.cacheInMemory(false)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		bigThumbOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		// Uses the application's loader so rows share its memory and disk caches.
		QinmiApplication app = (QinmiApplication) getActivity().getApplication();
		imageLoader = app.getImageLoader();
		
		return  mRootView;
	}
	/**
	 * Subclasses may override to inflate another layout, which must still contain
	 * pull_refresh_listview.
	 */
	protected void setRootView(LayoutInflater inflater,ViewGroup container) {
		mRootView = inflater.inflate(R.layout.bbs_posts_fragment, container,false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mLog.d("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		mainActivity = (BbsBaseActivity) getActivity();
		density = mainActivity.getResources().getDisplayMetrics().density;
		mImageWidth = mainActivity.IMAGE_MAX_WIDTH;
	}
	/**
	 * Memory first, then the database, then the network; a cached list is shown at once and may be
	 * refreshed in the background.
	 */
	protected void initPostList(long uid){
		QinmiApplication app = (QinmiApplication) getActivity().getApplication();
		PostListBean postListBean = app.getPostListBeanByType(uid,type);
		boolean getFromDb = false;
		// A missing or empty in-memory list falls back to the database, and getFromDb then forces
		// the auto refresh below.
		if(postListBean == null || postListBean.getSize() == 0){
			mLog.d("init data from db");
			getFromDb = true;
			PostHelper helper = new PostHelper(getActivity());
			postListBean = helper.getPostListByType(uid,type);
		}
		if(postListBean != null && postListBean.getSize() > 0){
			mLog.d("init data from local "+postListBean.getUpdateTime());
			Message msg = new Message();
			// MSG_GET_POST_LIST hands the local list to mHandler. Nothing is sent when mHandler is
			// null.
			msg.what = BbsConstants.MSG_GET_POST_LIST;
			msg.obj = postListBean;
			if(mHandler != null) mHandler.sendMessage(msg);
			
			//auto refresh 
			if(mHandler != null && (getFromDb || System.currentTimeMillis()/1000 - postListBean.getUpdateTime() > 180L)){
				// autoRefresh runs 1000 ms later on the handler's thread, after the cached list
				// message has been queued.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLog.d("get new data from network");
						xListView.autoRefresh();
					}
				}, 1000);
			}
		}else{
			mLog.d("get data from network");
			((IBridgeActivity)getActivity()).showWaitingDialog(true, R.string.msg_loading);
			getPostList(type, 0, BbsConstants.POST_PAGE_COUNT,uid);
		}
	}
	
	
	/**
	 * Loads the first page straight from the network, with no cache check and no dialog.
	 */
	public void refreshDataFromNetwork(long uid){
		getPostList(type, 0, BbsConstants.POST_PAGE_COUNT,uid);
	}
	
	/**
	 * Does nothing until an adapter exists, and an empty or missing application list leaves the
	 * shown data as it is.
	 */
	public void refresh(long uid){
		mLog.d("refresh Data");
		if(mAdapter != null){
			QinmiApplication app = (QinmiApplication) getActivity().getApplication();
			PostListBean postListBean = app.getPostListBeanByType(uid,type);
			if(postListBean != null && postListBean.getSize() > 0){
				mPostListBean = postListBean;
				mAdapter.setPostListBean(postListBean);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	
	protected abstract void getPostList(BbsConstants.PostType type,final int offset,final int count,long uid); 
	
	protected abstract void startDetailActivity(final int position,final boolean toReply);

	/**
	 * Builds each post row: author, text, tags, like state, post image and liker avatars.
	 */
	public class PostsAdapter extends SimplePostAdapter{
		public PostsAdapter(Context mContext, PostListBean postListBean,ImageLoader imageLoader,DisplayImageOptions options) {
			super(mContext, postListBean, imageLoader,options);
		}
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			View myView = convertView;
			final ViewHolder holder;
			// A new row inflates the item layout and sizes both the image block and the thumbnail
			// to full width by mImageWidth high.
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				myView = inflater.inflate(R.layout.bbs_post_item, null);
				holder = new ViewHolder();
				holder.mDescriView = (TextView) myView.findViewById(R.id.bbs_post_descri);
				holder.thumbImageView = (ImageView)myView.findViewById(R.id.post_user_thumb);
				holder.mTimeView = (TextView) myView.findViewById(R.id.post_time);
				holder.mNameView = (TextView) myView.findViewById(R.id.post_username);
				holder.mLikeTextView = (TextView) myView.findViewById(R.id.post_like_count);
				holder.mLikeImageView = (ImageView) myView.findViewById(R.id.post_like_img);
				holder.mReplyView = (TextView) myView.findViewById(R.id.post_reply_count);
				
				holder.mThumbnail = (ImageView) myView.findViewById(R.id.post_item_thumbnail);
				holder.likeThumbLayout = (LinearLayout) myView.findViewById(R.id.like_thumb_layout);
				holder.mLikeCountView = (TextView) myView.findViewById(R.id.like_count_text);
				
				holder.tagDisplayView = (TagDisplayView) myView.findViewById(R.id.post_tag_display);
				holder.tagDisplayView.setVoiceTagClickListener(mainActivity);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mImageWidth);
				holder.mPostImageLayout = (RelativeLayout) myView.findViewById(R.id.post_img_main);
				holder.mPostImageLayout.setLayoutParams(layoutParams);
				
				RelativeLayout.LayoutParams thumbLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mImageWidth);
				holder.mThumbnail.setLayoutParams(thumbLayoutParams);
				
				holder.likeLayout = (LinearLayout) myView.findViewById(R.id.post_like_layout);
				holder.progressBar = (MyProgressBar) myView.findViewById(R.id.image_load_progress);
				holder.shareLayout = (LinearLayout) myView.findViewById(R.id.post_share_layout);
				holder.mLikeAnimView = (ImageView) myView.findViewById(R.id.image_like);
				holder.mUnlikeAnimLeftView = (ImageView) myView.findViewById(R.id.image_unlike_left);
				holder.mUnlikeAnimRightView = (ImageView) myView.findViewById(R.id.image_unlike_right);
				holder.replyLayout = (LinearLayout) myView.findViewById(R.id.post_reply_layout);
			}else{
				// A recycled row keeps the previous post's state, so every view below is reset on
				// each call.
				holder = (ViewHolder) myView.getTag();
			}
			
			// Reads from the adapter's own list, which refresh keeps equal to mPostListBean.
			PostBean bean = postListBean.getItem(pos);
			
			holder.mNameView.setText(bean.getUser().getNickName());
			//reply layout
			holder.replyLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startDetailActivity(pos,true);
				}
			});
			//share layout
			holder.shareLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Sharing works only when hosted by BbsMainActivity.
                    if(!(mainActivity instanceof BbsMainActivity)) return;
                    ((BbsMainActivity) mainActivity).showShareDialog(
                            mPostListBean.getItem(pos));
                }
            });
			// Final alias captured by the listeners below.
			final ViewHolder holderRef = holder;
			//like layout
			holder.likeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Animation anim = null;
					// An admin's liked flag is cleared first, so an admin tap always plays the
					// like animation and is sent as a new like.
					if(mainActivity.getAccount().isAdmin()){
						mPostListBean.getItem(pos).setLiked(false);
					}
					if(!mPostListBean.getItem(pos).isLiked()){
						anim = AnimationUtils.loadAnimation(mContext, R.anim.bbs_like);
						holderRef.mLikeAnimView.startAnimation(anim);
					}else{
						anim = AnimationUtils.loadAnimation(mContext, R.anim.bbs_unlike_left);
						Animation anim2 = AnimationUtils.loadAnimation(mContext, R.anim.bbs_unlike_right);
						holderRef.mUnlikeAnimLeftView.startAnimation(anim);
						holderRef.mUnlikeAnimRightView.startAnimation(anim2);
					}
					// The listener sits on the like animation or on the left half of the unlike
					// one, so onLikeClick runs only when that animation ends.
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							onLikeClick(pos);
						}
					});
				}
			});
			Drawable top;
			// The icon, label and label colour follow the bean's liked flag.
			if(bean.isLiked()){
				top = mContext.getResources().getDrawable(R.drawable.bbs_liked);
				holder.mLikeTextView.setText(R.string.liked);
				holder.mLikeTextView.setTextColor(getResources().getColor(R.color.bbs_orange));
				
			}else{
				top = mContext.getResources().getDrawable(R.drawable.bbs_unlike);
				holder.mLikeTextView.setText(R.string.like);
				holder.mLikeTextView.setTextColor(getResources().getColor(R.color.bbs_text_gray));
			}
			// Bounds set to the drawable's minimum size before it is shown.
			top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
			holder.mLikeImageView.setImageDrawable(top);
			holder.mReplyView.setText(String.valueOf(bean.getComments()));
			
			// Both start hidden; the like count is shown again below only when the post has
			// likers.
			holder.mLikeCountView.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			Spannable span = ChatEmotionUtils.getSmiledText(mContext , bean.getContent());
			holder.mDescriView.setText(span,TextView.BufferType.SPANNABLE);
			holder.mTimeView.setText(AppUtils.getFormatTimeDuration(mContext, postListBean.getItem(pos).getReplyTime()));
			
			// Tags stay hidden until the full-size image finishes loading.
			holder.tagDisplayView.setVisibility(View.INVISIBLE);
			
			//get bbs thumb
			String thumbUrl = Api.bbsGetThumb(true, bean.getUser().getUid(), bean.getUser().getThumbStamp());
			imageLoader.displayImage(thumbUrl, holder.thumbImageView,options,animateFirstListener);
		
			// A post with no image name hides the whole image block.
			if(TextUtils.isEmpty(bean.getImageName())){
				holder.mPostImageLayout.setVisibility(View.GONE);
			}else {
				holder.mPostImageLayout.setVisibility(View.VISIBLE);
				holder.mThumbnail.setVisibility(View.VISIBLE);
				// Clears the bitmap left over from the row's previous post.
				holder.mThumbnail.setImageBitmap(null);
				
				
				// Whether the full-size image is already on disk decides between a direct load and
				// a preview-then-full load.
				File file = imageLoader.getDiskCache().get(Api.getQiniuImage(bean.getImageName(), mImageWidth,mImageWidth));
				if(file != null && file.exists()){
					imageLoader.displayImage(Api.getQiniuImage(bean.getImageName(), mImageWidth,mImageWidth), holder.mThumbnail,bigThumbOptions,
							new SimpleImageLoadingListener(){
						@Override
						public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							mLog.d("onLoadingComplete:"+ imageUri);
							displayedImages.add(imageUri);
							holderRef.tagDisplayView.setVisibility(View.VISIBLE);
							holderRef.tagDisplayView.setTags(mPostListBean.getItem(pos).getTags());
						}
					},null);
				}else{
					// Preview at one twentieth of the side, for example 36 by 36 when mImageWidth
					// is 720.
					imageLoader.displayImage(Api.getQiniuImage(bean.getImageName(), mImageWidth/20, mImageWidth/20),
							holder.mThumbnail,thumbnailOption , new SimpleImageLoadingListener(){
						@Override
						public void onLoadingComplete(String imageUri,View view,Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							if(loadedImage!= null){
								// small preview loaded: now load the full-size image into the same view
								if(imageUri.endsWith("w/"+mImageWidth/20 +"/h/"+mImageWidth/20)){
									mLog.d("load thumbnail "+imageUri);
									imageLoader.displayImage(imageUri.split("w/"+mImageWidth/20 +"/h/"+mImageWidth/20)[0]+"w/"+mImageWidth +"/h/"+mImageWidth, 
											(ImageView)view,thumbnailOption, this,
											new ImageLoadingProgressListener() {
												
												@Override
												public void onProgressUpdate(String imageUri, View view, int current,
														int total) {
													mLog.d("image loading progress "+ current*100/total);
													// The bar shows the percentage while bytes remain
													// and hides once current reaches total.
													if(current < total){
														holderRef.progressBar.setVisibility(View.VISIBLE);
														holderRef.progressBar.setProgress(current*100/total);
													}else{
														holderRef.progressBar.setVisibility(View.GONE);
													}
												}
											});
								}else{
									// Reached when the full-size load completes; the post's tags
									// are now shown.
									mLog.d("load big thumb from network");
									holderRef.tagDisplayView.setVisibility(View.VISIBLE);
									holderRef.tagDisplayView.setTags(mPostListBean.getItem(pos).getTags());
								}
								
							}
						}
						
					}, null);
				}
			}
			// Removes the avatars added for the row's previous post.
			holder.likeThumbLayout.removeAllViews();
			if(bean.getLikeList()!= null && bean.getLikeList().size() > 0){
				for(UserBean likeUser : bean.getLikeList()){
					ImageView likeUserThumb = new ImageView(mContext);
					// Each liker avatar is 20 dp square with a 7 dp left margin.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(20 * density), (int)(20 * density));
					imageLoader.displayImage(Api.bbsGetThumb(true, likeUser.getUid(),likeUser.getThumbStamp()), likeUserThumb,options,animateFirstListener);
					params.setMargins((int)(7 * density), 0, 0, 0);
					likeUserThumb.setLayoutParams(params);
					holder.likeThumbLayout.addView(likeUserThumb);
				}
				holder.mLikeCountView.setVisibility(View.VISIBLE);
				// Shows the post's like count, which can differ from the number of avatars listed.
				holder.mLikeCountView.setText(""+bean.getLike());
			}
			
			myView.setTag(holder);
			return myView;
		}
		
	}

	/**
	 * Requires BbsMainActivity and a passing checkRegister. The request is built from the liked
	 * flag before the local toggle, and the post is then changed at once without waiting for the
	 * reply.
	 */
	protected void onLikeClick(final int pos) {
		mLog.d("onLikeClick:"+pos);
		if(!(mainActivity instanceof BbsMainActivity) || !((BbsMainActivity)mainActivity).checkRegister()) return;
		HttpNetwork network = new HttpNetwork();
		
		LikeHttpCallback callback = new LikeHttpCallback(mainActivity, Api.likePost(mainActivity.getHostUid(), 
				mPostListBean.getItem(pos).getId(), 0, mPostListBean.getItem(pos).isLiked()), mHandler);
		
		network.execute(new HttpCallback[]{callback});
		
		
		PostBean bean = mPostListBean.getItem(pos);
		boolean hasLiked = false;
		// Unlike: lowers the count and removes the current user from the like list; the break
		// stops the for-each loop before it continues over a list it has just changed.
		if(bean.isLiked()){
			bean.setLiked(false);
			bean.setLike(bean.getLike() - 1);
			for(UserBean userBean : bean.getLikeList()){
				if(userBean.getUid() == ((BbsMainActivity)mainActivity).getAccount().getUserBean().getUid()){
					bean.getLikeList().remove(userBean);
					break;
				}
			}
		}else{
			// Like: raises the count and puts the current user first in the like list unless
			// already present.
			bean.setLiked(true);
			bean.setLike(bean.getLike()+1);
			for(UserBean userBean : bean.getLikeList()){
				if(userBean.getUid() == ((BbsMainActivity)mainActivity).getAccount().getUserBean().getUid()){
					hasLiked = true;
				}
			}
			if(!hasLiked){
				bean.getLikeList().add(0, ((BbsMainActivity)mainActivity).getAccount().getUserBean());
			}
		}
		// Redraws the rows so the toggled icon, label and avatars show.
		mAdapter.notifyDataSetChanged();
	}
	
	public AbsListView.OnScrollListener getOnScrollListener() {
		return mOnScrollListener;
	}
	/**
	 * Applied at once when the list view exists, otherwise in onCreateView.
	 */
	public void setOnScrollListener(AbsListView.OnScrollListener mOnScrollListener) {
		this.mOnScrollListener = mOnScrollListener;
		if(xListView != null){
			xListView.setOnScrollListener(mOnScrollListener);
		}
	}
	
	public XListView getListView(){
		return xListView;
	}

	/**
	 * Empty by default; subclasses may override it.
	 */
	public void updateVoiceState(int status) {
	}
}
