/*
 * Sends a report about a post and tells the UI whether it was accepted. handle reads the JSON body
 * and checks only its status. A 200 status sends an empty success message. Every other case goes
 * through onError, which posts the error with its code in arg1: an unreadable body, another
 * status, or a missing status read as 0. The constructor passes true as the base class's fourth
 * argument.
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
 * Sends a report. Success is an empty MSG_REPORT_POST. Failure is MSG_REPORT_POST_ERROR with the
 * code in arg1.
 */
public class ReportHttpCallback extends SimpleHttpCallback {

    public ReportHttpCallback(Context context, String url, Handler handler) {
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
                // 举报成功
                mHandler.sendEmptyMessage(BbsConstants.MSG_REPORT_POST);
            } else {
                // 举报失败
                onError(status);
            }
        }
    }

    @Override
    public void onError(int errorCode) {
        super.onError(errorCode);
        if (mHandler != null) {
            Message message = new Message();
            message.what = BbsConstants.MSG_REPORT_POST_ERROR;
            // arg1 holds either the server's status or ERROR_JSON_PARSE_FAIL.
            message.arg1 = errorCode;
            mHandler.sendMessage(message);
        }
    }
}
