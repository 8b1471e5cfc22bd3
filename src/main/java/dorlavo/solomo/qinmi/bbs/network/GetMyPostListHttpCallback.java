/*
 * Parses the current user's own posts from info.data into PostBean objects in a PostListBean and
 * sends them as MSG_GET_POST_LIST. Entries carry no author fields, so every post gets the UserBean
 * passed to the constructor. Tags and like lists are parsed for each entry. The list is stamped
 * with the current time in seconds, and failures go through onError, which sends
 * MSG_GET_POST_LIST_ERROR with the code in arg1.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.bean.BaseBean;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyPostListHttpCallback extends SimpleHttpCallback {
	private Context mContext;
	private Handler mHandler;
	/**
	 * The author attached to every parsed post. One instance is shared by all of them.
	 */
	private UserBean userBean;
	
	public GetMyPostListHttpCallback(Context context, String actto,UserBean userBean, Handler hdl) {
		super(context, actto, hdl, true);
		mContext = context;
		mHandler = hdl;
		this.userBean=userBean;
	}

	@Override
	public void handle(HttpResponse response) {
		JSONObject obj = Helper.convertJSONObject(response);
		if (obj == null) {
			onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
		}else{
			if(obj.optInt("status", 0) == 200){
			JSONObject info = obj.optJSONObject("info");
				JSONArray array = info == null ? null : info.optJSONArray("data");
				// A missing info object or data array gives ERROR_JSON_DATA_DROP.
				if (array == null) {
					onError(BbsConstants.ERROR_JSON_DATA_DROP);
					return;
				}
					// Marked MYPOST. Success and error use MSG_GET_POST_LIST and
					// MSG_GET_POST_LIST_ERROR, the same codes as GetMyPostActivitiesHttpCallback.
					PostListBean listBean = new PostListBean(BbsConstants.PostType.MYPOST);
					 for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.optJSONObject(i);
						int id = jsonObject.optInt("id");
						// The post time comes from edittime, not the time key that the activities
						// callback reads.
						long addTime = jsonObject.optLong("edittime");
						long replyTime = jsonObject.optLong("replytime");
						String title = jsonObject.optString("title");
						String content = jsonObject.optString("content");
						int likeCount = jsonObject.optInt("likes");
						boolean isLike = jsonObject.optBoolean("liked");
						String location = jsonObject.optString("location");
						// Ordinal lookup: a missing status gives the first constant, and an
						// out-of-range number throws ArrayIndexOutOfBoundsException.
						BaseBean.Status status = BaseBean.Status.values()[jsonObject.optInt("status")];
						int comments = jsonObject.optInt("comments");
						String imageName = jsonObject.optString("imgname");
						JSONArray tagArray = jsonObject.optJSONArray("tags");
						ArrayList<Tag> tags = new ArrayList<Tag>();
						if(tagArray!=null){
							for(int j=0;j<tagArray.length();j++){
								JSONObject tagObject = tagArray.optJSONObject(j);
								Tag tag = new Tag(tagObject);
								tags.add(tag);
							}
						}
						ArrayList<UserBean> likeList = new ArrayList<UserBean>();
						JSONArray likeUserArray = jsonObject.optJSONArray("like_list");
						if(likeUserArray!=null){
							for(int k=0;k<likeUserArray.length();k++){
								JSONObject likeObject = likeUserArray.optJSONObject(k);
								// This local userBean shadows the field only inside the loop, so
								// setUser below still gets the constructor's user.
								UserBean userBean = new UserBean(likeObject.optLong("uid"),"",UserBean.Gender.FEMALE,UserBean.UserType.USER_NORMAL,likeObject.optString("avatar"));
								likeList.add(userBean);
							}
						}
						PostBean postBean = new PostBean();
						postBean.setId(id);
						postBean.setTime(addTime);
						postBean.setContent(content);
						postBean.setLike(likeCount);
						postBean.setTitle(title);
						postBean.setStatus(status);
						postBean.setLocation(location);
						postBean.setComments(comments);
						postBean.setReplyTime(replyTime);
						postBean.setLiked(isLike);
						postBean.setImageName(imageName);
						postBean.setUser(userBean);
						postBean.setTags(tags);
						postBean.setLikeList(likeList);
						listBean.add(postBean);
					}
					// Seconds, truncated, so 12,345 ms gives 12.
					long currTime = System.currentTimeMillis() / 1000L;
					listBean.setUpdateTime(currTime);
					Message msg = new Message();
					msg.what = BbsConstants.MSG_GET_POST_LIST;
					msg.obj = listBean;
					if(mHandler != null){
						mHandler.sendMessage(msg);
					}
					// Unlike the activities callback, this one ends quietly here with no error
					// message when there is no handler.
					return;
		}else{
			// A non-200 status becomes the error code, with a missing status read as 0.
			onError(obj.optInt("status", 0));
			return;
		}
		}
	}
	
	@Override
	public void onError(int code) {
		super.onError(code);
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = BbsConstants.MSG_GET_POST_LIST_ERROR;
			msg.arg1 = code;
			mHandler.sendMessage(msg);
		}
	}

}
