/*
 * Renders each post of a PostListBean as a bbs_post_item row, building on SimplePostAdapter, whose
 * context, list bean, image loader, avatar options and first-display listener it uses. getView
 * inflates a new row or reuses one, keeps the row's child views in a ViewHolder stored as the
 * view's tag, then fills in the author name, like count and icon, reply count, styled text,
 * relative time and avatar, plus a square post image when the post has one.
 */
package dorlavo.solomo.qinmi.bbs.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.chat.ChatEmotionUtils;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;

public class PostsAdapter extends SimplePostAdapter{
	/**
	 * Display options for the post's own image, kept separate from the avatar options handed to
	 * the superclass.
	 */
	private DisplayImageOptions thumbnailOptions; 
	
	public PostsAdapter(Context context, PostListBean postListBean,
			ImageLoader imageLoader, DisplayImageOptions options, DisplayImageOptions thumbOptions) {
		super(context, postListBean, imageLoader, options);
		this.thumbnailOptions=thumbOptions;
	}
	/**
	 * Caches a row's child views so recycled rows skip repeated findViewById lookups; mThumbnail
	 * holds the post image and thumbImageView the author avatar.
	 */
	class ViewHolder {
		ImageView thumbImageView;
		ImageView mLikeImageView;
		TextView mLikeTextView;
		TextView mTimeView;
		TextView mNameView;
		TextView mDescriView;
		TextView mReplyView;
		ImageView mThumbnail;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext 
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.bbs_post_item, null);
			holder = new ViewHolder();
			holder.mDescriView = (TextView) view.findViewById(R.id.bbs_post_descri);
			holder.thumbImageView = (ImageView) view.findViewById(R.id.post_user_thumb);
			holder.mTimeView = (TextView) view.findViewById(R.id.post_time);
			holder.mNameView = (TextView) view.findViewById(R.id.post_username);
			holder.mLikeTextView = (TextView) view.findViewById(R.id.post_like_count);
			holder.mLikeImageView = (ImageView) view.findViewById(R.id.post_like_img);
			holder.mReplyView = (TextView) view.findViewById(R.id.post_reply_count);
			holder.mThumbnail=(ImageView)view.findViewById(R.id.post_item_thumbnail);
			
		} else {
			view = convertView;
			// A recycled row carries the holder that an earlier call stored as its tag.
			holder =(ViewHolder) view.getTag();
		}
		PostBean postInfo = postListBean.getItem(position);
		holder.mNameView.setText(postInfo.getUser().getNickName());
		holder.mLikeTextView.setText(String.valueOf(postInfo.getLike()));
		Drawable drawable=null;
		if (postInfo.isLiked()) {
			drawable=mContext.getResources().getDrawable(R.drawable.bbs_liked);
		}else {
			drawable=mContext.getResources().getDrawable(R.drawable.bbs_unlike);
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		holder.mLikeImageView.setImageDrawable(drawable);
		holder.mReplyView.setText(String.valueOf(postInfo.getComments()));
		Spannable span2 = ChatEmotionUtils.getSmiledText(mContext, postInfo.getContent());
		// Setting the text with BufferType.SPANNABLE keeps the spans that ChatEmotionUtils
		// produced.
		holder.mDescriView.setText(span2, TextView.BufferType.SPANNABLE);
		holder.mTimeView.setText(AppUtils.getFormatTimeDuration(mContext, postListBean.getItem(position).getReplyTime()));
		String url=Api.bbsGetThumb(true, postInfo.getUser().getUid(), postInfo.getUser().getThumbStamp());
		imageLoader.displayImage(url, holder.thumbImageView, options, animateFirstListener);
		// Rows without an image name hide the image view with GONE, so it takes up no space.
		if(TextUtils.isEmpty(postInfo.getImageName())){
			holder.mThumbnail.setVisibility(View.GONE);
		}else{
			holder.mThumbnail.setVisibility(View.VISIBLE);
			// Clearing the bitmap and showing the loading colour keeps a recycled row from showing
			// the previous post's image while the new one loads.
			holder.mThumbnail.setImageBitmap(null);
			holder.mThumbnail.setBackgroundColor(mContext.getResources().getColor(R.color.bbs_photo_loading_bg));	
			float dp=mContext.getResources().getDisplayMetrics().density;
			// Target size is the screen width minus 13dp on each side: at density 2 on a 1080 px
			// screen, 1080 - 52 = 1028, so a 1028x1028 image is requested.
			int pixs=(int)(mContext.getResources().getDisplayMetrics().widthPixels-(13*2*dp));
			String imgUrl=Api.getQiniuImage(postInfo.getImageName(), pixs, pixs);
			imageLoader.displayImage(imgUrl, holder.mThumbnail, thumbnailOptions,animateFirstListener,new ImageLoadingProgressListener() {
					
					@Override
					public void onProgressUpdate(String imageUri, View progressView, int current, int total) {
					}
				});
		}
		// The tag is set on both new and reused rows; for a new row this is what lets later calls
		// recover its holder.
		view.setTag(holder);
		return view;
	}
}
