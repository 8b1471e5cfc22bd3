/*
 * Loads the current user's forum account and maps three outcomes onto two messages. A 200 response
 * is parsed from info.data into an AccountBean that wraps a UserBean. A BBS_ACCOUNT_UNREGISTER
 * response sends the same success message with no bean. Any other status, an unreadable body, or a
 * 200 without data becomes an error through onError. The constructor always passes true as the
 * base class's fourth argument.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.bean.AccountBean;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Loads account info: MSG_GET_BBS_ACCOUNT with an AccountBean on success, MSG_GET_BBS_ACCOUNT_ERROR
 * with the code in arg1 on failure.
 */
public class GetUserInfoCallback extends SimpleHttpCallback {

    public GetUserInfoCallback(final Context context, final String url, final Handler handler) {
        super(context, url, handler, true);
    }

    @Override
    public void handle(final HttpResponse response) {
        final JSONObject object = Helper.convertJSONObject(response);
        if (object == null) {
            onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
        } else {
            final int status = object.optInt("status", 0);
            // BBS_ACCOUNT_UNREGISTER is not treated as an error. The success message is sent with
            // obj null and that status in arg1, so receivers must check arg1 before using obj.
            if (status == BbsConstants.BBS_ACCOUNT_UNREGISTER || status == 200) {
                final Message message = new Message();
                // Stays null on the unregistered path; it is only filled when the status is 200
                // and data exists.
                AccountBean userBean = null;
                if (status == 200) {
                    final JSONObject dataObject = object.optJSONObject("info").optJSONObject("data");
                    if (dataObject != null) {
                        // type and gender are enum ordinals; a missing field selects the first
                        // constant.
                        final UserBean.UserType userType = UserBean.UserType.values()[dataObject.optInt("type")];
                        final long uid = dataObject.optLong("uid");
                        final String nickName = dataObject.optString("name");
                        final UserBean.Gender gender = UserBean.Gender.values()[dataObject.optInt("gender")];
                        final String thumbStamp = dataObject.optString("avatar");
                        userBean = new AccountBean(true);
                        userBean.setUserBean(new UserBean(uid, nickName, gender, userType, thumbStamp));
                    } else {
                        onError(BbsConstants.ERROR_JSON_DATA_DROP);
                        // The return is needed: without it, execution would go on to send a
                        // success message after the error message.
                        return;
                    }
                }
                // arg1 carries the status, which lets receivers tell 200 from
                // BBS_ACCOUNT_UNREGISTER.
                message.arg1 = status;
                // With no handler nothing is sent on either the 200 or the unregistered path.
                if (mHandler != null) {
                    message.what = BbsConstants.MSG_GET_BBS_ACCOUNT;
                    message.obj = userBean;
                    mHandler.sendMessage(message);
                }
            } else {
                // 获取用户信息失败
                onError(status);
            }
        }
    }

    @Override
    public void onError(final int errorCode) {
        super.onError(errorCode);
        if (mHandler != null) {
            final Message message = new Message();
            message.what = BbsConstants.MSG_GET_BBS_ACCOUNT_ERROR;
            message.arg1 = errorCode;
            mHandler.sendMessage(message);
        }
    }
}
