/*
 * Builds the list of forum posts for one post type from a JSON response and hands it to the UI
 * through a Handler. handle reads the body, checks the top-level status and walks info.data. For
 * each entry it builds a PostBean holding its author UserBean, tags and likers, and collects these
 * beans in a PostListBean. Every failure goes through onError: an unreadable body, a status other
 * than 200, or a missing data array. onError calls the base class first and then posts to the same
 * handler that receives successes. The handler and post type are set once in the constructor and
 * only read afterwards.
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

/**
 * Parses a post list and reports to the handler: MSG_GET_POST_LIST with a PostListBean on success,
 * MSG_GET_POST_LIST_ERROR with the error code in arg1 on failure.
 */
public class GetPostListHttpCallback extends SimpleHttpCallback {
    private Context mContext;
    private Handler mHandler;
    /**
     * Copied into the PostListBean built in handle, so the result carries the type it was
     * requested for.
     */
    private BbsConstants.PostType type;

    public GetPostListHttpCallback(final Context context, final String url,
            final BbsConstants.PostType type, final Handler handler) {
        super(context, url, handler);
        mContext = context;
        mHandler = handler;
        this.type = type;
    }

    @Override
    public void handle(final HttpResponse response) {
        // A null result means the body could not be read as JSON, which is reported as
        // ERROR_JSON_PARSE_FAIL.
        JSONObject json = Helper.convertJSONObject(response);
        if (json == null) {
            onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
        } else {
            // A missing status field reads as 0, so such a body ends in onError(0).
            int status = json.optInt("status", 0);
            if (status == 200) {
                // The outer object is replaced by its info object, and data is looked up inside
                // it.
                json = json.optJSONObject("info");
                JSONArray array = json.optJSONArray("data");
                // A missing "data" array is reported as ERROR_JSON_DATA_DROP. An empty array still
                // produces an empty PostListBean.
                if (array != null) {
                    PostListBean bean = new PostListBean(type);
                    // Entries are read in array order; json is reused to hold the current entry.
                    for (int i = 0; i < array.length(); i++) {
                        json = array.optJSONObject(i);
                        int id = json.optInt("id");
                        long time = json.optLong("addtime");
                        long postTime = json.optLong("replytime");
                        String content = json.optString("content");
                        int likeCount = json.optInt("likes");
                        boolean liked = json.optBoolean("liked");
                        long uid = json.optLong("uid");
                        String imageName = json.optString("imgname");
                        String userName = json.optString("uname");
                        // Enum fields arrive as ordinals. The integer picks the constant at that
                        // position, so status 1 gives the second BaseBean.Status constant, and a
                        // missing field gives 0, the first constant.
                        BaseBean.Status productionStatus = BaseBean.Status.values()[json
                                .optInt("status")];
                        String title = json.optString("title");
                        int replys = json.optInt("comments");
                        UserBean.Gender gender = UserBean.Gender.values()[json.optInt("gender")];
                        UserBean.UserType userType = UserBean.UserType.values()[json
                                .optInt("usertype")];
                        String location = json.optString("location");
                        String thumb = json.optString("avatar");
                        // tags is optional; when it is absent the post still gets an empty,
                        // non-null list.
                        JSONArray tagArray = json.optJSONArray("tags");
                        ArrayList<Tag> tags = new ArrayList<Tag>();
                        if (tagArray != null) {
                            for (int j = 0; j < tagArray.length(); j++) {
                                Tag temp = new Tag(tagArray.optJSONObject(j));
                                tags.add(temp);
                            }
                        }
                        ArrayList<UserBean> likeList = new ArrayList<UserBean>();
                        // tagArray is reused for the like list. Each liker gets only uid and
                        // avatar from the response; its name is empty and its gender and user type
                        // are always FEMALE and USER_NORMAL, whatever the server sent.
                        tagArray = json.optJSONArray("like_list");
                        if (tagArray != null) {
                            for (int j = 0; j < tagArray.length(); j++) {
                                JSONObject likerJson = tagArray.optJSONObject(j);
                              UserBean likeUser= new UserBean(
                                        likerJson.optLong("uid"), "",
                                       UserBean.Gender.FEMALE, UserBean.UserType.USER_NORMAL,
                                        likerJson.optString("avatar"));
                                likeList.add(likeUser);
                            }
                        }
                        // The author is built from the entry's own uid, uname, gender, usertype
                        // and avatar fields.
                        UserBean userBean = new UserBean(uid, userName, gender,
                                userType, thumb);
                        PostBean resultBean = new PostBean();
                        resultBean.setId(id);
                        resultBean.setTime(time);
                        resultBean.setContent(content);
                        resultBean.setLike(likeCount);
                        resultBean.setImageName(imageName);
                        resultBean.setLiked(liked);
                        resultBean.setUser(userBean);
                        resultBean.setTitle(title);
                        // replytime goes to the reply time and addtime to the post time.
                        resultBean.setReplyTime(postTime);
                        resultBean.setStatus(productionStatus);
                        resultBean.setLocation(location);
                        resultBean.setComments(replys);
                        resultBean.setTags(tags);
                        resultBean.setLikeList(likeList);
                        bean.add(resultBean);
                    }
                    // Update time is stored in whole seconds: 5,999 ms since the epoch becomes 5.
                    bean.setUpdateTime(System.currentTimeMillis() / 1000);
                    Message message = new Message();
                    message.what = BbsConstants.MSG_GET_POST_LIST;
                    message.obj = bean;
                    // With no handler the parsed list is built and then dropped, and no message is
                    // sent.
                    if (mHandler != null) {
                        mHandler.sendMessage(message);
                        return;
                    }
                } else {
                    onError(BbsConstants.ERROR_JSON_DATA_DROP);
                    return;
                }
            } else {
                // A non-200 status is passed on as the error code itself, so arg1 can hold either
                // a server status or one of the local ERROR_ codes.
                onError(status);
            }
        }
    }

    @Override
    public void onError(final int errorCode) {
        // The base class's onError runs before the error message is posted.
        super.onError(errorCode);
        if (mHandler != null) {
            Message message = new Message();
            message.what = BbsConstants.MSG_GET_POST_LIST_ERROR;
            message.arg1 = errorCode;
            mHandler.sendMessage(message);
        }
    }
}
