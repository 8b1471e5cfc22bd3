/*
 * Renders each row of the "my activities" list, in which another user replied to the viewer's post
 * or comment. A row shows that user's name, avatar and the reply time, plus one sentence built
 * from the post title and the reply text. Parts of the sentence are coloured by character offsets.
 * Row views are recycled through a ViewHolder, and the list data, image loader and display options
 * come from SimplePostAdapter.
 */
package dorlavo.solomo.qinmi.bbs.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.bbs.bean.MyPostActivitiesBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.chat.ChatEmotionUtils;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;

public class MyActivitiesAdapter extends SimplePostAdapter {

    public MyActivitiesAdapter(Context context, PostListBean postListBean,
                               ImageLoader imageLoader, DisplayImageOptions options) {
        super(context, postListBean, imageLoader, options);
    }

    /**
     * On a new view the holder is filled here but is attached only at the end through setTag, so a
     * recycled view always carries a holder.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.bbs_my_reply_item, null);
            holder = new ViewHolder();
            holder.mDescriView = (TextView) view
                    .findViewById(R.id.bbs_post_descri);
            holder.thumbImageView = (ImageView) view.findViewById(R.id.post_user_thumb);
            holder.mTimeView = (TextView) view
                    .findViewById(R.id.post_time);
            holder.mNameView = (TextView) view
                    .findViewById(R.id.post_username);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // Every item in this adapter's list is cast to MyPostActivitiesBean, so it must hold only
        // that type.
        MyPostActivitiesBean bean = (MyPostActivitiesBean) postListBean.getItem(position);
        // The highlight colour depends on the item's checked flag: gray (149,149,149) when checked
        // and (255,129,91) otherwise.
        int grayColor;
        if (bean.isChecked()) {
            grayColor = Color.rgb(149, 149, 149);
        } else {
            grayColor = Color.rgb(255, 129, 91);
        }
        // If the post has no title, its content is shown in the quotes instead.
        String title = null;
        if (TextUtils.isEmpty(bean.getTitle())) {
            title = bean.getContent();
        } else {
            title = bean.getTitle();
        }
        Spannable span = null;
        // A positive tuid selects the "replied to your comment" wording; any other value selects
        // the "replied to your post" wording. The offsets below are counted on the string built
        // here.
        if (bean.getTuid() > 0) {
            span = ChatEmotionUtils.getSmiledText(mContext, "在\"" + title + "\"中回复了你的评论：" + bean.getReplyContent());
            // Colours from index 1 to 3+len, covering the opening quote, the title and the closing
            // quote. For a 4-character title that is indices 1 to 6, with the end index 7
            // exclusive.
            span.setSpan(new ForegroundColorSpan(grayColor), 1, 1 + title.length() + 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // The closing quote sits at len+2 and the nine fixed characters after it end at
            // len+11, so colouring starts at the reply text. For a 4-character title it starts at
            // 16.
            span.setSpan(new ForegroundColorSpan(grayColor), title.length() + 12, span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        } else {
            span = ChatEmotionUtils.getSmiledText(mContext, "刚刚回复了你的帖子\"" + title + "\": " + bean.getReplyContent());
            // The nine-character prefix puts the opening quote at 9 and the title at 10, so this
            // span runs from 9 to 11+len exclusive and covers quote, title and quote. For a
            // 4-character title that is 9 to 15.
            span.setSpan(new ForegroundColorSpan(grayColor), 1 + 2 + 1 + 2 + 1 + 2, 1 + 2 + 1 + 2 + 1 + 4 + title.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            // The colon sits at 11+len, so this span starts at 12+len, at the space before the
            // reply, and runs to the end.
            span.setSpan(new ForegroundColorSpan(grayColor), 1 + 2 + 1 + 2 + 1 + 5 + title.length(), span.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        holder.mNameView.setText(bean.getCommentUserBean().getNickName());
        holder.mDescriView.setText(span, TextView.BufferType.SPANNABLE);
        holder.mTimeView.setText(AppUtils.getFormatTimeDuration(mContext, bean.getReplyTime()));

        // The avatar URL is built from the replying user's uid and thumb stamp.
        String thumbUrl = Api.bbsGetThumb(true, bean.getCommentUserBean().getUid(), bean.getCommentUserBean().getThumbStamp());
        imageLoader.displayImage(thumbUrl, holder.thumbImageView, options,
                animateFirstListener);
        view.setTag(holder);
        return view;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        TextView mDescriView;
        TextView mTimeView;
        TextView mNameView;
        ImageView thumbImageView;
    }
}
