/*
 * Turns the server's reply to a my-comments request into a PostListBean and delivers it, or an
 * error code, to a Handler. handle reads the JSON body, requires a status of 200, takes the array
 * at info.data and builds one PostBean, with its UserBean, for each element. It stamps the list
 * with the current time in seconds and sends it as MSG_GET_POST_LIST. Every failure goes through
 * onError, which lets the base class act first and then sends MSG_GET_POST_LIST_ERROR. Nothing is
 * sent when the handler is null.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.bean.BaseBean;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取我的评论列表
 * */
public class GetMyCommentHttpCallback extends SimpleHttpCallback {

	private Context mContext;
	/**
	 * Receives both the success and the error messages. It may be null, and then only the base
	 * class learns of the outcome.
	 */
	private Handler mHandler;
	
	public GetMyCommentHttpCallback(Context context, String url, Handler mHandler) {
		super(context, url, mHandler, true);
		mContext = context;
		this.mHandler = mHandler;
	}
	
	@Override
	public void handle(HttpResponse response) {
		// A missing or unparsable body is reported with the same ERROR_JSON_PARSE_FAIL code used
		// when no handler is set.
		JSONObject obj = Helper.convertJSONObject(response);
		if(obj == null) {
			onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
			return;
		}
		// A missing status reads as 0, so a body without it is a failure and onError receives 0.
		int status = obj.optInt("status", 0);
		if(status != 200) {
			// The server's own status is passed on as the error code, so a reply with status 500
			// reaches the handler with arg1 = 500.
			onError(obj.optInt("status", 0));
			return;
		}else {
			JSONObject data = obj.optJSONObject("info");
			// A missing info object and an info without a data array both end in
			// ERROR_JSON_DATA_DROP. An empty array is accepted and yields an empty list.
			JSONArray array = data == null ? null : data.optJSONArray("data");
			if (array == null) {
				onError(BbsConstants.ERROR_JSON_DATA_DROP);
				return;
			}
			PostListBean listBean = new PostListBean(BbsConstants.PostType.MYCOMMENT);
			for(int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);

				// Each opt call falls back to 0, false or an empty string when its key is absent,
				// so a partial element still produces a bean.
				int id = object.optInt("id");
				long time = object.optLong("time");
				long replytime = object.optLong("replytime");
				String content = object.optString("content");
				int like = object.optInt("likes");
				boolean liked = object.optBoolean("liked");
				long uid = object.optLong("uid");
				String name = object.optString("name");
				// The status, gender and usertype numbers are used as enum ordinals. 0, which is
				// also what a missing key gives, maps to the first declared constant, and a number
				// outside the enum's range throws ArrayIndexOutOfBoundsException.
				BaseBean.Status status2 = BaseBean.Status.values()[object.optInt("status")];
				String title = object.optString("title");
				String location = object.optString("location");
				int replyCount = object.optInt("comments");
				UserBean.Gender gender = UserBean.Gender.values()[object.optInt("gender")];
				// The avatar value is kept as the user's thumb stamp string, not as a loaded
				// image.
				String thumbStamp = object.optString("avatar");
				UserBean.UserType userType = UserBean.UserType.values()[object.optInt("usertype")];
				
				UserBean userBean = new UserBean(uid, name, gender, userType, thumbStamp);
				PostBean bean = new PostBean();
				bean.setId(id);
				bean.setTime(time);
				bean.setContent(content);
				bean.setLike(like);
				bean.setLiked(liked);
				bean.setUser(userBean);
				bean.setTitle(title);
				bean.setStatus(status2);
				bean.setReplyTime(replytime);
				bean.setLocation(location);
				bean.setComments(replyCount);
				listBean.add(bean);
			}
			// The update time is in seconds, so 12,345,678 ms gives 12,345.
			listBean.setUpdateTime(System.currentTimeMillis() / 1000);
			Message msg = new Message();
			// MSG_GET_POST_LIST means success and MSG_GET_POST_LIST_ERROR means failure.
			// MyCommentsFragment.MyHandler switches on these same values.
			msg.what = BbsConstants.MSG_GET_POST_LIST;
			msg.obj = listBean;
			// With no handler the parsed list is dropped and the request falls through to
			// onError(BbsConstants.ERROR_JSON_PARSE_FAIL).
			if(mHandler != null) {
				// This return is what keeps a delivered list from also being reported through
				// onError below.
				mHandler.sendMessage(msg);
				return;
			}
		
		}
		onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
	}

	@Override
	public void onError(int errorCode) {
		// The base class handles the error first, then the handler gets MSG_GET_POST_LIST_ERROR
		// with the code in arg1.
		super.onError(errorCode);
		if(mHandler != null) {
			Message msg = new Message();
			msg.what = BbsConstants.MSG_GET_POST_LIST_ERROR;
			msg.arg1 = errorCode;
			mHandler.sendMessage(msg);
		}
	}

}
