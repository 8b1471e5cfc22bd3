/*
 * Renders the viewer's own posts as list rows showing text, time, like and reply counts, and an
 * optional square image with tags. When the full-size image is not yet in the disk cache, a tiny
 * thumbnail at one twentieth of the width loads first. Its completion listener then requests the
 * full image and reports download progress in a bar. Tags appear only once the full image has
 * loaded, either from the cache or from the network. The context must be a BbsBaseActivity,
 * because it supplies the image width and handles voice tag clicks.
 */
package dorlavo.solomo.qinmi.bbs.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsBaseActivity;
import dorlavo.solomo.qinmi.bbs.ui.view.MyProgressBar;
import dorlavo.solomo.qinmi.bbs.ui.view.TagDisplayView;
import dorlavo.solomo.qinmi.chat.ChatEmotionUtils;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;

import java.io.File;

public class MyPostsAdapter extends SimplePostAdapter {
    private final String TAG = this.getClass().getSimpleName();
    private float density;
    private int mImageWidth;
    private DisplayImageOptions thumbnailOptions;
    private DisplayImageOptions bigThumbOptions;

    /**
     * No shared display options are passed up; this adapter builds its own two option sets below.
     */
    public MyPostsAdapter(Context context, PostListBean postListBean, ImageLoader imageLoader) {
        super(context, postListBean, imageLoader, null);
        density = context.getResources().getDisplayMetrics().density;
        // Casts the context to BbsBaseActivity, so building this adapter with any other Context
        // throws ClassCastException.
        mImageWidth = ((BbsBaseActivity) context).IMAGE_MAX_WIDTH;
        // Used for the tiny thumbnail and for the full image fetched after it: kept on disk but
        // not in memory.
        thumbnailOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // Used when the full image is already on disk, and also kept in memory so the row redraws
        // quickly when scrolled back.
        bigThumbOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        float density = mContext.getResources().getDisplayMetrics().density;
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // The image area is square, with its side equal to the screen width minus 13 dp on each
        // side. For a 1080 px screen at density 3 that is 1080 - 78 = 1002 px.
        int height = (int) (screenWidth - 13 * 2 * density);
        View view;
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.bbs_my_post_item, null);
            holder = new ViewHolder();
            holder.mDescriView = (TextView) view.findViewById(R.id.bbs_post_descri);
            holder.mTimeView = (TextView) view
                    .findViewById(R.id.post_time);
            holder.mLikeTextView = (TextView) view
                    .findViewById(R.id.post_like_count);
            holder.mReplyTextView = (TextView) view
                    .findViewById(R.id.post_reply_count);
            holder.mLikeImageView = (ImageView) view
                    .findViewById(R.id.post_like_img);
            holder.mThumbnail = (ImageView) view
                    .findViewById(R.id.post_item_thumbnail);
            holder.tagDisplayView = (TagDisplayView) view.findViewById(R.id.post_tag_display);
            holder.tagDisplayView.setVoiceTagClickListener((BbsBaseActivity) mContext);

            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            holder.mPostImageLayout = (RelativeLayout) view.findViewById(R.id.post_img_main);
            holder.mPostImageLayout.setLayoutParams(linearParams);

            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height);
            holder.mThumbnail.setLayoutParams(relativeParams);

            holder.progressBar = (MyProgressBar) view.findViewById(R.id.image_load_progress);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // Final copy so the loading listeners can reach this row's progress bar and tag view after
        // getView returns.
        final ViewHolder itemHolder = holder;
        PostBean postListItem = postListBean.getItem(position);
        Spannable span = ChatEmotionUtils.getSmiledText(mContext, postListItem.getContent());
        holder.mDescriView.setText(span, TextView.BufferType.SPANNABLE);
        holder.mTimeView.setText(AppUtils.getFormatTimeDuration(mContext, postListItem.getReplyTime()));
        holder.mLikeTextView.setText(String.valueOf(postListItem.getLike()));
        Drawable drawable = null;
        if (postListItem.isLiked()) {
            drawable = mContext.getResources().getDrawable(R.drawable.bbs_liked);
        } else {
            drawable = mContext.getResources().getDrawable(R.drawable.bbs_unlike);
        }
        // Bounds are set to the drawable's minimum size before it is shown in the like icon.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        holder.mLikeImageView.setImageDrawable(drawable);
        holder.mReplyTextView.setText(String.valueOf(postListItem.getComments()));
        // A recycled row may still show tags or progress from an earlier item, so both are hidden
        // until this item's image has loaded.
        holder.tagDisplayView.setVisibility(View.GONE);
        holder.progressBar.setVisibility(View.GONE);
        if (TextUtils.isEmpty(postListItem.getImageName())) {
            holder.mPostImageLayout.setVisibility(View.GONE);
        } else {
            holder.mPostImageLayout.setVisibility(View.VISIBLE);
            // Clears any bitmap left from a recycled row before the new image arrives.
            holder.mThumbnail.setImageBitmap(null);
            String imageName = postListItem.getImageName();
            // The full-size URL is looked up in the disk cache to decide which of the two loading
            // paths below to take.
            File cache = imageLoader.getDiskCache().get(Api.getQiniuImage(imageName, mImageWidth, mImageWidth));
            if (cache == null || !cache.exists()) {
                // load a small thumbnail first, then the full-size image with progress
                imageLoader.displayImage(Api.getQiniuImage(imageName, mImageWidth / 20, mImageWidth / 20), holder.mThumbnail, thumbnailOptions, new SimpleImageLoadingListener() {
                    // The same listener instance handles both the tiny thumbnail and the full
                    // image, because the full request passes this listener again. The URI suffix
                    // tells the two apart.
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if (loadedImage != null) {
                            // The check expects the URI to end with "w/N/h/N", where N is the
                            // thumbnail side. For mImageWidth 640, N is 32 and a match means the
                            // tiny image has just loaded.
                            if(imageUri.endsWith("w/" + mImageWidth / 20 + "/h/"
                                    + mImageWidth / 20)) {
                                Log.d(TAG, "load thumbnail " + imageUri);
                                // Everything before the thumbnail size suffix becomes the base,
                                // and the full size is then appended. For width 640,
                                // "...w/32/h/32" becomes "...w/640/h/640".
                                String baseUri = imageUri.split("w/" + mImageWidth / 20 + "/h/" + mImageWidth / 20)[0];
                                imageLoader.displayImage(baseUri + "w/" + mImageWidth + "/h/" + mImageWidth, (ImageView) view, thumbnailOptions, this, new ImageLoadingProgressListener() {
                                    @Override
                                    public void onProgressUpdate(String uri, View progressView, int current, int total) {
                                        Log.d(TAG, "image loading:" + current + " total:" + total);
                                        // Shows the bar while bytes remain and hides it once
                                        // current reaches total. For example, 512 of 2048 bytes
                                        // gives 25.
                                        if (current < total) {
                                            itemHolder.progressBar.setVisibility(View.VISIBLE);
                                            itemHolder.progressBar.setProgress((current * 100) / total);
                                        } else {
                                            itemHolder.progressBar.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            } else {
                                // Reached when the full-size image has loaded, and only then are
                                // the tags shown. The item is read again by position when the load
                                // completes.
                                Log.d(TAG, "load big thumb from network");
                                itemHolder.tagDisplayView.setVisibility(View.VISIBLE);
                                itemHolder.tagDisplayView.setTags(postListBean.getItem(position).getTags());
                            }
                        }
                    }
                }, null);
            } else {
                // The full image is already on disk, so it is loaded directly with memory caching
                // and the tags are shown once it completes.
                imageLoader.displayImage(Api.getQiniuImage(imageName, mImageWidth, mImageWidth), holder.mThumbnail, bigThumbOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        Log.d(TAG, "onLoadingComplete:" + imageUri);
                        itemHolder.tagDisplayView.setVisibility(View.VISIBLE);
                        itemHolder.tagDisplayView.setTags(postListBean.getItem(position).getTags());
                    }
                }, null);
            }
        }
        // Attaches the holder so that the next reuse of this view takes the convertView branch.
        view.setTag(holder);
        return view;
    }

    class ViewHolder {
        TextView mDescriView;
        TextView mTimeView;
        ImageView mLikeImageView;
        TextView mLikeTextView;
        TextView mReplyTextView;
        ImageView mThumbnail;
        RelativeLayout mPostImageLayout;
        TagDisplayView tagDisplayView;
        MyProgressBar progressBar;
    }

    public PostListBean getPostListBean() {
        return postListBean;
    }

    /**
     * Only replaces the list this adapter reads from; it triggers no redraw by itself.
     */
    public void setPostListBean(PostListBean postListBean) {
        this.postListBean = postListBean;
    }
}
