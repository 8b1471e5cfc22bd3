/*
 * Sends a like and passes the outcome to the UI. handle checks only the status field. A 200 status
 * sends an empty success message. Anything else goes through onError: an unreadable body, another
 * status, or a missing status, which reads as 0. The constructor gives true to the base class as
 * its fourth argument.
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
 * Sends a like. Success is an empty MSG_SET_LIKE. Failure is MSG_SET_LIKE_FAIL with the code in
 * arg1. The body is read only for its status.
 */
public class LikeHttpCallback extends SimpleHttpCallback {

    public LikeHttpCallback(Context context, String url, Handler handler) {
        super(context, url, handler, true);
    }

    @Override
    public void handle(HttpResponse response) {
        JSONObject json = Helper.convertJSONObject(response);
        if (json == null) {
            onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
        } else {
            // A missing status reads as 0 and becomes error code 0.
            final int status = json.optInt("status", 0);
            if (status == 200) {
                // 点赞成功
                if (mHandler != null) {
                    // sendEmptyMessage sets only what, so arg1 and obj carry nothing for
                    // receivers.
                    mHandler.sendEmptyMessage(BbsConstants.MSG_SET_LIKE);
                }
            } else {
                // 点赞失败
                onError(status);
            }
        }
    }

    @Override
    public void onError(int errorCode) {
        super.onError(errorCode);
        if (mHandler != null) {
            Message message = new Message();
            message.what = BbsConstants.MSG_SET_LIKE_FAIL;
            message.arg1 = errorCode;
            // The failing code, which is either a server status or ERROR_JSON_PARSE_FAIL, is
            // carried in arg1.
            mHandler.sendMessage(message);
        }
    }
}
