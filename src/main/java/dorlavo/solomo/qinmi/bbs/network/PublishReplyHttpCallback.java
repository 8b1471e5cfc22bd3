/*
 * Sends a reply to a post and returns the caller's own PostReplyBean, now carrying the server's
 * id. onCreatePostForm builds the request fields from that bean, and handle writes the id back
 * into the same object on success. The bean is therefore shared between the caller and this
 * callback. An unreadable body or a non-200 status goes through onError.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.bean.PostReplyBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Publishes a reply. On success, the bean passed in gets the server's id and is sent back as
 * MSG_REPLY_POST. Failure is MSG_REPLY_POST_ERROR with the code in arg1.
 */
public class PublishReplyHttpCallback extends SimpleHttpPostCallback {
    /**
     * Caller-supplied bean that is both the form source and the success payload; setId changes the
     * caller's own instance.
     */
    private PostReplyBean mBean;

    public PublishReplyHttpCallback(Context context, String url, PostReplyBean bean,
            Handler handler) {
        super(context, url, handler);
        mBean = bean;
    }

    @Override
    public void handle(HttpResponse response) {
        JSONObject json = Helper.convertJSONObject(response);
        if (json == null) {
            onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
        } else {
            final int status = json.optInt("status", 0);
            if (status == 200) {
                // 发表评论成功
                if (mHandler != null) {
                    // optInt gives 0 if data has no id.
                    int id = json.optJSONObject("info").optJSONObject("data").optInt("id");
                    mBean.setId(id);
                    Message message = new Message();
                    message.what = BbsConstants.MSG_REPLY_POST;
                    message.obj = mBean;
                    mHandler.sendMessage(message);
                }
            } else {
                // 发表评论失败
                onError(status);
            }
        }
    }

    @Override
    public void onError(int errorCode) {
        super.onError(errorCode);
        if (mHandler != null) {
            Message message = new Message();
            message.what = BbsConstants.MSG_REPLY_POST_ERROR;
            message.arg1 = errorCode;
            mHandler.sendMessage(message);
        }
    }

	@Override
	public void onCreatePostForm(List<BasicNameValuePair> list) {
		addToken(list);
		// uid comes from the bean's author UserBean, and pid and tid come from the bean's pid and
		// rid.
		list.add(new BasicNameValuePair("uid", String
                .valueOf(mBean.getUser().getUid())));
        list.add(new BasicNameValuePair("pid", String
                .valueOf(mBean.getPid())));
        list.add(new BasicNameValuePair("tid", String
                .valueOf(mBean.getRid())));
        list.add(new BasicNameValuePair("content", mBean.getContent()));
        list.add(new BasicNameValuePair("real_uid", mBean.getReal_uid()));
	}
}
