/*
 * Parses the banner post list from info.data into BbsActivityPostBean objects with their authors
 * and sends them to the handler as MSG_BBS_GET_BANNER. handle decides the outcome: a null JSON
 * body, a missing info object or data array, and a status other than 200 all go to onError.
 * onError passes the code to the superclass and then sends an empty MSG_BBS_GET_BANNER_ERROR, so
 * the handler cannot tell which failure happened.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.bean.BaseBean;
import dorlavo.solomo.qinmi.bbs.bean.BbsActivityPostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetBannerPostHttpCallback extends SimpleHttpCallback {
	private Context mContext;
	private Handler mHandler;
	
	public GetBannerPostHttpCallback(Context context, String actto, Handler hdl) {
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
			// info is expected whenever status is 200; without it or its data the response is an error.
			JSONObject info = obj.optJSONObject("info");
				// A missing info object or data array leaves array null, and handle ends at the
				// parse-failure error below.
				JSONArray array = info == null ? null : info.optJSONArray("data");
				if(array != null){
					ArrayList<PostBean> postBeans = new ArrayList<PostBean>();
					for(int i = 0;i < array.length();i++){
						JSONObject jsonObject = array.optJSONObject(i);
						int id = jsonObject.optInt("id");
						long addTime = jsonObject.optLong("time");
						String content = jsonObject.optString("content");
						int likeCount = jsonObject.optInt("likes");
						boolean isLike = jsonObject.optBoolean("liked");
						long userId = jsonObject.optLong("uid");
						String userName = jsonObject.optString("name");
						// Enums are picked by ordinal from the server's integer. A missing key
						// reads 0 and gives the first constant, and a value past the last constant
						// throws ArrayIndexOutOfBoundsException.
						BaseBean.Status status = BaseBean.Status.values()[jsonObject.optInt("status")];
						String title = jsonObject.optString("title");
						int comments = jsonObject.optInt("comments");
						UserBean.Gender gender = UserBean.Gender.values()[jsonObject.optInt("gender")];
						UserBean.UserType userType = UserBean.UserType.values()[jsonObject.optInt("usertype")];
						String thumbStamp = jsonObject.optString("avatar");
						String imageUrl = jsonObject.optString("imageurl");
						String imageName = jsonObject.optString("imgname");
						// Any positive showtitle, such as 1, shows the title. A value of 0, a
						// negative value or a missing key hides it.
						int showTitle = jsonObject.optInt("showtitle");
						boolean isShowTitle=false;
						if(showTitle>0){
							isShowTitle=true;
						}
						UserBean userBean = new UserBean(userId, userName, gender, userType, thumbStamp);
						BbsActivityPostBean postBean = new BbsActivityPostBean();
						postBean.setId(id);
						postBean.setTime(addTime);
						postBean.setContent(content);
						postBean.setLike(likeCount);
						postBean.setLiked(isLike);
						postBean.setUser(userBean);
						postBean.setTitle(title);
						postBean.setStatus(status);
						postBean.setComments(comments);
						postBean.setImageUrl(imageUrl);
						postBean.setImageName(imageName);
						postBean.setShowTitle(isShowTitle);
						postBeans.add(postBean);
					}
					// An empty data array still produces a success message, carrying an empty
					// list.
					Message msg = new Message();
					msg.what = BbsConstants.MSG_BBS_GET_BANNER;
					msg.obj = postBeans;
					if(mHandler != null){
						mHandler.sendMessage(msg);
					}
					// Returns with no error message even when there is no handler to notify.
					return;
				}
				onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
		}else{
			// A missing status is forwarded as 0.
			onError(obj.optInt("status", 0));
			return;
		}
	}
	
	private void handleError(){
		if(mHandler != null){
			mHandler.sendEmptyMessage(BbsConstants.MSG_BBS_GET_BANNER_ERROR);
		}
	}
	
	@Override
	public void onError(int code) {
		super.onError(code);
		handleError();
	}
}
