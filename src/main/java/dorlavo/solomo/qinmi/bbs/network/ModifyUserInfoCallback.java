/*
 * Submits changes to the user's info and reports whether the server accepted them. handle reads
 * the JSON body and checks only its status. A 200 status posts a success message with no
 * arguments. Every other result, including an unreadable body, goes through onError. The
 * constructor always passes true as the base class's fourth argument.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Submits user info changes. Success is MSG_MODIFY_BBS_USER_INFO with no payload. Failure is
 * MSG_MODIFY_BBS_USER_ERROR with the code in arg1.
 */
public class ModifyUserInfoCallback extends SimpleHttpCallback {

    public ModifyUserInfoCallback(final Context context, final String url, final Handler handler) {
        super(context, url, handler, true);
    }

    @Override
    public void handle(final HttpResponse response) {
        JSONObject object = Helper.convertJSONObject(response);
        if (object == null) {
            onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
        } else {
            // A missing status reads as 0 and is reported as error code 0.
            final int status = object.optInt("status", 0);
            if (status == 200) {
                if (mHandler != null) {
                    // Only what is set; the response data is not passed on.
                    final Message message = new Message();
                    message.what = BbsConstants.MSG_MODIFY_BBS_USER_INFO;
                    mHandler.sendMessage(message);
                }
            } else {
                // 修改用户信息失败
                onError(status);
            }
        }
    }

    @Override
    public void onError(final int errorCode) {
        super.onError(errorCode);
        if (mHandler != null) {
            Message message = new Message();
            message.what = BbsConstants.MSG_MODIFY_BBS_USER_ERROR;
            message.arg1 = errorCode;
            mHandler.sendMessage(message);
        }
    }
}
