/*
 * List adapter that renders one post per row of the user's replies, reading posts from
 * postListBean by position. Each row is inflated once, and a ViewHolder stored in its tag lets
 * recycled views skip the findViewById lookups. Title and content go through
 * ChatEmotionUtils.getSmiledText and are set as spannable text. The row also shows the nickname,
 * like count with a like or unlike icon, comment count and relative reply time. The avatar loads
 * asynchronously through the superclass's imageLoader, options and animateFirstListener.
 */
package dorlavo.solomo.qinmi.bbs.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.chat.ChatEmotionUtils;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;

public class MyReplyAdapter extends SimplePostAdapter {

	public MyReplyAdapter(Context context, PostListBean postListBean,
			ImageLoader imageLoader, DisplayImageOptions options) {
		super(context, postListBean, imageLoader, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is built only when there is no recycled view; otherwise the holder from the
		// view's tag is reused.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent keeps the row detached; the list attaches it after
			// getView returns.
			convertView = inflater.inflate(R.layout.bbs_my_reply_item, null);
			holder = new ViewHolder();
			holder.mTitleView = (TextView) convertView
					.findViewById(R.id.bbs_post_title);
			holder.mDescriView = (TextView) convertView
					.findViewById(R.id.bbs_post_descri);
			holder.thumbImageView = (ImageView) convertView
					.findViewById(R.id.post_user_thumb);
			holder.mLikeTextView = (TextView) convertView
					.findViewById(R.id.post_like_count);
			holder.mReplyTextView = (TextView) convertView
					.findViewById(R.id.post_reply_count);
			holder.mLikeImageView = (ImageView) convertView
					.findViewById(R.id.post_like_img);
			holder.mReplyImageView = (ImageView) convertView
					.findViewById(R.id.post_reply_img);
			holder.mTimeView = (TextView) convertView
					.findViewById(R.id.post_time);
			holder.mGenderView = (ImageView) convertView
					.findViewById(R.id.post_user_gender);
			holder.mNameView = (TextView) convertView
					.findViewById(R.id.post_username);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is rewritten on each call, because a recycled row still holds the values of
		// the post it showed before.
		PostBean bean = postListBean.getItem(position);
		Spannable span = ChatEmotionUtils.getSmiledText(mContext,
				bean.getTitle());

		holder.mTitleView.setText(span, TextView.BufferType.SPANNABLE);
		// The span variable is reused: the title span has already been applied, so it now holds
		// the converted content.
		span = ChatEmotionUtils.getSmiledText(mContext, bean.getContent());
		holder.mNameView.setText(bean.getUser().getNickName());
		holder.mDescriView.setText(span, TextView.BufferType.SPANNABLE);

		holder.mLikeTextView.setText(String.valueOf(bean.getLike()));
		Drawable drawable = null;
		// The icon follows isLiked() and the number follows getLike(), so both must be refreshed
		// together.
		if (bean.isLiked()) {
			drawable = mContext.getResources().getDrawable(R.drawable.like);
		} else {
			drawable = mContext.getResources().getDrawable(R.drawable.unlike);
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		holder.mLikeImageView.setImageDrawable(drawable);
		holder.mReplyTextView.setText(String.valueOf(bean.getComments()));
		holder.mTimeView.setText(AppUtils.getFormatTimeDuration(mContext,
				bean.getReplyTime()));

		// The avatar URL is built from the post author's uid and thumb stamp; displayImage then
		// loads it into the reused ImageView.
		String thumbUrl = Api.bbsGetThumb(true, bean.getUser().getUid(), bean
				.getUser().getThumbStamp());
		imageLoader.displayImage(thumbUrl, holder.thumbImageView, options,
				animateFirstListener);
		// Any gender other than MALE gets the female icon.
		holder.mGenderView
				.setImageResource(bean.getUser().getGender() == UserBean.Gender.MALE ? R.drawable.male
						: R.drawable.female);
		return convertView;
	}

	/**
	 * One holder per inflated row, kept as that row's tag so its child views are found only once.
	 */
	class ViewHolder {
		TextView mTitleView;
		TextView mDescriView;
		TextView mReplyTextView;
		TextView mLikeTextView;
		ImageView thumbImageView;
		ImageView mLikeImageView;
		ImageView mReplyImageView;
		TextView mTimeView;
		TextView mNameView;
		ImageView mGenderView;
	}
}
