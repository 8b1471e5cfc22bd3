/*
 * Fetches the replies of one post and hands them to the UI as a SparseArray. handle parses the
 * body, checks the status, reads info.data, and builds a PostReplyBean and its author UserBean for
 * each entry. The keys are chosen so that ascending key order gives descending floor order. An
 * unreadable body, a non-200 status or a missing data array each go to onError, which reports
 * through the handler given to the constructor.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import dorlavo.solomo.qinmi.bbs.bean.PostReplyBean;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the replies of a post: MSG_GET_REPLYS with a SparseArray on success, MSG_GET_REPLYS_ERROR
 * with the error code in arg1 on failure.
 */
public class GetPostReplyHttpCallback extends SimpleHttpCallback {

    public GetPostReplyHttpCallback(Context context, String url, Handler handler) {
        super(context, url, handler);
    }

    @Override
    public void handle(HttpResponse response) {
        JSONObject json = Helper.convertJSONObject(response);
        if (json == null) {
            onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
        } else {
            // A missing status reads as 0 and is reported as error code 0.
            final int status = json.optInt("status", 0);
            if (status == 200) {
                SparseArray<PostReplyBean> replys = new SparseArray<PostReplyBean>();
                JSONArray array = json.optJSONObject("info").optJSONArray("data");
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        json = array.optJSONObject(i);
                        int id = json.optInt("id");
                        long addTime = json.optLong("addtime");
                        String content = json.optString("content");
                        int like = json.optInt("likes");
                        int uid = json.optInt("uid");
                        int pid = json.optInt("articleid");
                        // tid is stored as rid. rid > 0 sets the boolean passed to PostReplyBean,
                        // so a missing or zero tid makes it false.
                        int rid = json.optInt("tid");
                        boolean liked = json.optBoolean("liked");
                        String uName = json.optString("uname");
                        String thumb = json.optString("avatar");
                        // gender and usertype are enum ordinals; a missing field selects the first
                        // constant.
                        UserBean.Gender gender = UserBean.Gender.values()[json.optInt("gender")];
                        UserBean.UserType userType = UserBean.UserType.values()[json.optInt("usertype")];
                        UserBean bean = new UserBean(uid, uName, gender, userType, thumb);
                        String replyUName = json.optString("replyuname");
                        // index is the floor and is 0 when missing.
                        int floor = json.optInt("index");
                        PostReplyBean replyBean = new PostReplyBean(id, pid, rid, addTime,
                                floor, bean, content, like, liked, rid > 0, replyUName);
                        // Keys are MAX_VALUE - floor, so higher floors get smaller keys and come
                        // first in SparseArray's ascending order. Floors 1 and 5 become
                        // MAX_VALUE-1 and MAX_VALUE-5, so floor 5 sorts first. Entries with the
                        // same floor share a key, and put keeps only the later one.
                        replys.put(BbsConstants.MAX_VALUE - floor, replyBean);
                    }
                    // An empty data array still sends a success with an empty SparseArray.
                    Message message = new Message();
                    message.what = BbsConstants.MSG_GET_REPLYS;
                    message.obj = replys;
                    if (mHandler != null) {
                        mHandler.sendMessage(message);
                    }
                } else {
                    // A missing "data" array is reported as ERROR_JSON_DATA_DROP.
                    onError(BbsConstants.ERROR_JSON_DATA_DROP);
                }
            } else {
                onError(json.optInt("status", 0));
            }
        }
    }

    @Override
    public void onError(int errorCode) {
        super.onError(errorCode);
        if (mHandler != null) {
            Message message = new Message();
            message.what = BbsConstants.MSG_GET_REPLYS_ERROR;
            message.arg1 = errorCode;
            mHandler.sendMessage(message);
        }
    }
}
