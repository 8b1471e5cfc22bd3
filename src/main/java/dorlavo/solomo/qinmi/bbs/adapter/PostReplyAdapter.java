/*
 * Shows the replies of a post as list rows built from a SparseArray of PostReplyBean. Each row
 * shows the replier's thumbnail loaded through the supplied ImageLoader, the reply's index, the
 * nickname, a formatted time and the content turned into emoticon spans. Rows are reused through a
 * ViewHolder kept as the view's tag. Row positions map to the SparseArray's storage order through
 * valueAt, not to its keys. A nested HTTP callback passes failed like requests to the Handler
 * given to the constructor.
 */
package dorlavo.solomo.qinmi.bbs.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.bbs.bean.AccountBean;
import dorlavo.solomo.qinmi.bbs.bean.PostReplyBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.chat.ChatEmotionUtils;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class PostReplyAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Read by storage index through valueAt, and a SparseArray keeps its keys in ascending order,
	 * so rows follow ascending key order while the key values never reach the views.
	 */
	private SparseArray<PostReplyBean> replyBeans;
	private AccountBean mAccount;

	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	/**
	 * Each adapter has its own listener object, but the list of shown URIs it checks is static, so
	 * an image that has faded in through one adapter does not fade in again in another.
	 */
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Gets MSG_SET_LIKE_FAIL messages from ReplyLikeCallback and may be null, in which case
	 * failures are not passed on.
	 */
	private Handler mHandler;
	private Handler adapterHandler = new Handler();

	public PostReplyAdapter(Context context, AccountBean account,
			SparseArray<PostReplyBean> replyBeans, ImageLoader imageLoader,
			DisplayImageOptions options, Handler handler) {
		mContext = context;
		this.replyBeans = replyBeans;
		mAccount = account;
		this.imageLoader = imageLoader;
		this.options = options;
		mHandler = handler;
	}

	@Override
	public int getCount() {
		// Gives positions 0 to size minus 1, the same range that valueAt accepts in getItem and
		// getView.
		return replyBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return replyBeans.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder, so the child views are looked up only
		// when a row is first inflated.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.bbs_post_reply_item, null);
			holder = new ViewHolder();
			holder.mThumbView = (ImageView) convertView
					.findViewById(R.id.post_user_thumb);
			holder.mDescriView = (TextView) convertView
					.findViewById(R.id.bbs_post_descri);
			holder.mIndexView = (TextView) convertView
					.findViewById(R.id.bbs_reply_index);
			holder.mTimeView = (TextView) convertView
					.findViewById(R.id.post_time);
			holder.mIndexView = (TextView) convertView
					.findViewById(R.id.bbs_reply_index);
			holder.mUserNameView = (TextView) convertView
					.findViewById(R.id.post_username);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Position means storage order: for keys {3, 7}, row 0 is the reply keyed 3 and row 1 is
		// the reply keyed 7.
		final PostReplyBean bean = replyBeans.valueAt(position);
		// The thumbnail URL is built from the user's uid and thumbnail stamp, so every reply must
		// carry a non-null user.
		String replyUrl = Api.bbsGetThumb(true, bean.getUser().getUid(), bean
				.getUser().getThumbStamp());
		imageLoader.displayImage(replyUrl, holder.mThumbView, options,
				animateFirstListener);
		// For index 5 the text is "5" followed by the reply_index string.
		holder.mIndexView.setText(new StringBuilder(String.valueOf(bean.getIndex())).append(
				mContext.getString(R.string.reply_index)).toString());

		Drawable liked = null;
		if (bean.isLiked()) {
			liked = mContext.getResources().getDrawable(R.drawable.bbs_liked);
		} else {
			liked = mContext.getResources().getDrawable(R.drawable.bbs_unlike);
		}
		liked.setBounds(0, 0, liked.getMinimumWidth(), liked
				.getMinimumHeight());
		holder.mUserNameView.setText(bean.getUser().getNickName());
		holder.mTimeView.setText(AppUtils.getFormatTimeDuration(mContext, bean
				.getTime()));
		Spannable siessage = null;

		// A reply to another reply is prefixed with the replied user's name
		if (bean.getRid() > 0) {
			// The bbs_reply_hint format gets the replied user's name, and the content is added
			// after it, so emoticon conversion runs over the whole joined string.
			String preStr = mContext.getString(R.string.bbs_reply_hint, bean
					.getReplyUserName());
			String totalStr = new StringBuilder(preStr).append(
					bean.getContent()).toString();
			siessage = ChatEmotionUtils.getSmiledText(mContext, totalStr);
		} else {
			siessage = ChatEmotionUtils.getSmiledText(mContext, bean
					.getContent());
		}

		holder.mDescriView.setText(siessage, TextView.BufferType.SPANNABLE);
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * @return the replyBeans
	 */
	public SparseArray<PostReplyBean> getReplyBeans() {
		return replyBeans;
	}

	/**
	 * @param replyBeans
	 *            the replyBeans to set
	 */
	public void setReplyBeans(SparseArray<PostReplyBean> replyBeans) {
		this.replyBeans = replyBeans;
	}

	/**
	 * Fades a thumbnail in only the first time its URI finishes loading.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// Only a load that returns a bitmap is recorded, so a URI whose load gave no bitmap
			// can still fade in on a later successful load.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fade lasts 500 ms.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * Caches the row's child views so a reused row needs no further findViewById calls.
	 */
	private class ViewHolder {
		ImageView mThumbView;
		TextView mDescriView;
		TextView mIndexView;
		TextView mTimeView;
		TextView mUserNameView;
	}

	/**
	 * @return the mAccount
	 */
	public AccountBean getAccount() {
		return mAccount;
	}

	/**
	 * @param mAccount
	 *            the mAccount to set
	 */
	public void setAccount(AccountBean mAccount) {
		this.mAccount = mAccount;
	}

	/**
	 * Reads the server's answer to a like request for one reply. It succeeds only when the body
	 * parses as JSON and its status is 200.
	 */
	private class ReplyLikeCallback extends SimpleHttpCallback {
		private PostReplyBean bean;
		private ViewHolder holder;

		public ReplyLikeCallback(Context context, String url, Handler handler,
				PostReplyBean bean, ViewHolder holder) {
			super(context, url, handler, true);
			this.holder = holder;
			this.bean = bean;
		}

		@Override
		public void handle(HttpResponse response) {
			JSONObject JsonObject = Helper.convertJSONObject(response);
			// An unparsable body is reported as ERROR_JSON_PARSE_FAIL and returns before the
			// status is read.
			if (JsonObject == null) {
				onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
				return;
			}

			// A missing status defaults to 0, which is not 200, so it is reported as an error with
			// code 0.
			int status = JsonObject.optInt("status", 0);
			if (status != 200) {
				onError(status);
			}
		}

		@Override
		public void onError(int errorCode) {
			// The error is also passed to the handler given to the adapter, as MSG_SET_LIKE_FAIL
			// with the code in arg1. Nothing is sent when that handler is null.
			super.onError(errorCode);
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = BbsConstants.MSG_SET_LIKE_FAIL;
				msg.arg1 = errorCode;
				mHandler.sendMessage(msg);
			}
		}

	}
}
