/*
 * Base for list adapters that read posts from a PostListBean. The count and the items come
 * straight from the current bean, and subclasses supply getView. Replacing the bean through
 * setPostListBean, or changing its list, changes what the next bind shows.
 */
package dorlavo.solomo.qinmi.bbs.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import dorlavo.solomo.qinmi.bbs.bean.PostListBean;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class SimplePostAdapter extends BaseAdapter {
	protected Context mContext;
	protected PostListBean postListBean;
	protected DisplayImageOptions options;
	protected ImageLoader imageLoader;
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public SimplePostAdapter(Context context, PostListBean postListBean,
			ImageLoader imageLoader, DisplayImageOptions options) {
		mContext = context;
		this.imageLoader = imageLoader;
		this.options = options;
		this.postListBean = postListBean;
	}

	@Override
	public int getCount() {
		// Needs a non-null postListBean.
		return postListBean.getSize();
	}

	@Override
	public Object getItem(int position) {
		return postListBean.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * @return the postListBean
	 */
	public PostListBean getPostListBean() {
		return postListBean;
	}

	/**
	 * @param postListBean
	 *            the postListBean to set
	 */
	public void setPostListBean(PostListBean postListBean) {
		this.postListBean = postListBean;
	}

	/**
	 * Fades each image URI in once, like PostReplyAdapter's listener. It also skips null views and
	 * clears the image view's background to transparent after a successful load. Its static URI
	 * list is separate from PostReplyAdapter's and is shared by all subclasses.
	 */
	protected static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null && view != null) {
				ImageView imageView = (ImageView) view;
				imageView.setBackgroundColor(Color.TRANSPARENT);
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
