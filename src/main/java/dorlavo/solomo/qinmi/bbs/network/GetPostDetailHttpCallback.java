/*
 * Turns the reply for a single post into one PostBean. handle converts the response to JSON, and a
 * null result goes to onError as a parse failure. Status 200 builds the bean from info.data, and
 * any other status, read as 0 when missing, is passed to onError. The bean's time comes from
 * addtime, and its author comes from the uid, name, gender, usertype and avatar keys of the same
 * object.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.bean.BaseBean;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses one post with its tags and like list and sends it as MSG_GET_POST_DETAIL. Errors send
 * MSG_GET_POST_DETAIL_ERROR without the code.
 */
public class GetPostDetailHttpCallback extends SimpleHttpCallback {
	private Context mContext;
	private Handler mHandler;
	
	public GetPostDetailHttpCallback(Context context, String actto, Handler hdl) {
		super(context, actto, hdl);
		mContext = context;
		mHandler = hdl;
	}

	@Override
	public void handle(HttpResponse response) {
		JSONObject obj = Helper.convertJSONObject(response);
		if (obj == null) {
			onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
		}else if(obj.optInt("status", 0) == 200){
			JSONObject info = obj.optJSONObject("info");
				// Neither info nor info.data is null-checked here, so a status-200 reply without
				// them throws NullPointerException from handle instead of reaching onError.
				JSONObject jsonObject = info.optJSONObject("data");
				int id = jsonObject.optInt("id");
				long addTime = jsonObject.optLong("addtime");
				String content = jsonObject.optString("content");
				int likeCount = jsonObject.optInt("likes");
				boolean isLike = jsonObject.optBoolean("liked");
				long userId = jsonObject.optLong("uid");
				String userName = jsonObject.optString("name");
				// Enum ordinals: a missing key gives the first constant, and a number past the
				// last constant throws ArrayIndexOutOfBoundsException.
				BaseBean.Status status = BaseBean.Status.values()[jsonObject.optInt("status")];
				String title = jsonObject.optString("title");
				int comments = jsonObject.optInt("comments");
				UserBean.Gender gender = UserBean.Gender.values()[jsonObject.optInt("gender")];
				UserBean.UserType userType = UserBean.UserType.values()[jsonObject.optInt("usertype")];
				String thumbStamp = jsonObject.optString("avatar");
				String imgName= jsonObject.optString("imgname");
				JSONArray tagArray = jsonObject.optJSONArray("tags");
				ArrayList<Tag> tags = new ArrayList<Tag>();
				// A missing tags array or like_list array leaves an empty list, never null.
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
						// Like users take only uid and avatar from the server. Name is empty, and
						// gender and type are fixed as FEMALE and USER_NORMAL.
						UserBean userBean = new UserBean(likeObject.optLong("uid"),"",UserBean.Gender.FEMALE,UserBean.UserType.USER_NORMAL,likeObject.optString("avatar"));
						likeList.add(userBean);
					}
				}
				// Declared after the like loop, whose userBean is scoped to that block, so this
				// name is free here.
				UserBean userBean = new UserBean(userId, userName, gender, userType, thumbStamp);
				PostBean postBean = new PostBean();
				postBean.setId(id);
				postBean.setTime(addTime);
				postBean.setContent(content);
				postBean.setLike(likeCount);
				postBean.setLiked(isLike);
				postBean.setUser(userBean);
				postBean.setTitle(title);
				postBean.setStatus(status);
				postBean.setComments(comments);
				postBean.setImageName(imgName);
				postBean.setTags(tags);
				postBean.setLikeList(likeList);
				Message msg = new Message();
				msg.what = BbsConstants.MSG_GET_POST_DETAIL;
				msg.obj = postBean;
				if(mHandler != null){
					mHandler.sendMessage(msg);
				}
				// Returns without an error even when no handler is set.
				return;
		}else{
			onError(obj.optInt("status", 0));
			return;
		}
	}
	
	private void handleError(){
		if(mHandler != null){
			mHandler.sendEmptyMessage(BbsConstants.MSG_GET_POST_DETAIL_ERROR);
		}
	}
	
	@Override
	public void onError(int code) {
		// Only super.onError sees the code. The handler gets an empty MSG_GET_POST_DETAIL_ERROR.
		super.onError(code);
		handleError();
	}

}
