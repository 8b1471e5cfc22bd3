/*
 * Parses a list whose entries pair a post and its author with a second user and reply fields,
 * building one MyPostActivitiesBean per entry inside a single PostListBean. handle reads the JSON
 * and walks info.data, building each entry's tag list and like list as it goes. The finished list
 * is stamped with the current time in seconds and sent as MSG_GET_POST_LIST. Every failure path
 * ends in onError, which calls the superclass and then sends MSG_GET_POST_LIST_ERROR with the code
 * in arg1.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.bean.BaseBean;
import dorlavo.solomo.qinmi.bbs.bean.MyPostActivitiesBean;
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

public class GetMyPostActivitiesHttpCallback extends SimpleHttpCallback {
	private Context mContext;
	private Handler mHandler;
	
	public GetMyPostActivitiesHttpCallback(Context context, String actto, Handler hdl) {
		super(context, actto, hdl, true);
		mContext = context;
		mHandler = hdl;
	}

	@Override
	public void handle(HttpResponse response) {
		JSONObject obj = Helper.convertJSONObject(response);
		if (obj == null) {
			onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
			return;
		}else{
			if(obj.optInt("status", 0) == 200){
			JSONObject info = obj.optJSONObject("info");
				// A missing info object or data array is reported as ERROR_JSON_DATA_DROP, a
				// different code from the one for an unreadable body.
				JSONArray array = info == null ? null : info.optJSONArray("data");
				if (array == null) {
					onError(BbsConstants.ERROR_JSON_DATA_DROP);
					return;
				}
					// Marked MYACTIVITIES. Success and error use MSG_GET_POST_LIST and
					// MSG_GET_POST_LIST_ERROR, the same codes as GetMyPostListHttpCallback.
					PostListBean listBean = new PostListBean(BbsConstants.PostType.MYACTIVITIES);
					 for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject = array.optJSONObject(i);
						int id = jsonObject.optInt("id");
						long addTime = jsonObject.optLong("time");
						long replyTime = jsonObject.optLong("replytime");
						String content = jsonObject.optString("content");
						int likeCount = jsonObject.optInt("likes");
						boolean isLike = jsonObject.optBoolean("liked");
						// Status, gender and user type are enum ordinals. A missing key gives the
						// first constant, and an out-of-range number throws
						// ArrayIndexOutOfBoundsException out of handle.
						BaseBean.Status status = BaseBean.Status.values()[jsonObject.optInt("status")];
						String title = jsonObject.optString("title");
						String location = jsonObject.optString("location");
						String replyContent = jsonObject.optString("replycontent");
						long tuid = jsonObject.optLong("tuid");
						int comments = jsonObject.optInt("comments");
						long userId = jsonObject.optLong("uid");
						String userName = jsonObject.optString("name");
						String imageName = jsonObject.optString("imgname");
						UserBean.Gender gender = UserBean.Gender.values()[jsonObject.optInt("gender")];
						String thumbStamp = jsonObject.optString("avatar");
						JSONArray tagArray = jsonObject.optJSONArray("tags");
						ArrayList<Tag> tags = new ArrayList<Tag>();
						// Without a tags array the post gets an empty list rather than null.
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
								// Like-list users take only uid and avatar from the server. Name
								// is empty, and gender and type are always FEMALE and USER_NORMAL.
								UserBean userBean = new UserBean(likeObject.optLong("uid"),"",UserBean.Gender.FEMALE,UserBean.UserType.USER_NORMAL,likeObject.optString("avatar"));
								likeList.add(userBean);
							}
						}
						UserBean.UserType userType = UserBean.UserType.values()[jsonObject.optInt("usertype")];
						// The author is built after the like loop. That loop's userBean is scoped
						// to its own block, so the two never mix.
						UserBean userBean = new UserBean(userId, userName, gender, userType, thumbStamp);
						
						//C:Commenter U:User--->comment
						long rId = jsonObject.optLong("cid");
						// The second user's fields come from the u-prefixed keys uuid, uname,
						// ugender, uavatar and utype, read alongside cid.
						long cuserId = jsonObject.optLong("uuid");
						String cuserName = jsonObject.optString("uname");
						UserBean.Gender cgender = UserBean.Gender.values()[jsonObject.optInt("ugender")];
						String cthumbStamp = jsonObject.optString("uavatar");
						UserBean.UserType cuserType = UserBean.UserType.values()[jsonObject.optInt("utype")];
						UserBean commentUserBean = new UserBean(cuserId, cuserName, cgender, cuserType, cthumbStamp);
						
						MyPostActivitiesBean postBean = new MyPostActivitiesBean();
						postBean.setId(id);
						postBean.setTime(addTime);
						postBean.setContent(content);
						postBean.setLike(likeCount);
						postBean.setLiked(isLike);
						postBean.setUser(userBean);
						postBean.setCommentUserBean(commentUserBean);
						postBean.setTitle(title);
						postBean.setStatus(status);
						postBean.setReplyTime(replyTime);
						postBean.setLocation(location);
						postBean.setComments(comments);
						postBean.setRid(rId);
						postBean.setImageName(imageName);
						postBean.setReplyContent(replyContent);
						postBean.setTuid(tuid);
						postBean.setTags(tags);
						postBean.setLikeList(likeList);
						listBean.add(postBean);
					}
					// The update time is in whole seconds, so 12,345 ms becomes 12.
					long currTime = System.currentTimeMillis() / 1000L;
					listBean.setUpdateTime(currTime);
					Message msg = new Message();
					msg.what = BbsConstants.MSG_GET_POST_LIST;
					msg.obj = listBean;
					// The return sits inside the handler check, so with no handler the code falls
					// through to the parse-failure error at the end.
					if(mHandler != null){
						mHandler.sendMessage(msg);
						return;
					}
		}else{
			// Any status other than 200 is forwarded as the error code, with a missing status read
			// as 0.
			onError(obj.optInt("status", 0));
			return;
		}
		}
		// Reached only when status is 200 but there is no handler. onError then reaches only the
		// superclass.
		onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
	}
	
	@Override
	public void onError(int code) {
		super.onError(code);
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = BbsConstants.MSG_GET_POST_LIST_ERROR;
			// arg1 carries the server status, or ERROR_JSON_PARSE_FAIL when parsing returned
			// nothing.
			msg.arg1 = code;
			mHandler.sendMessage(msg);
		}
	}

}
