/*
 * Requests an upload token and passes only the token string to the UI. The fourth constructor
 * argument goes to the base class unchanged. handle treats the response as a success only when the
 * status is 200, info.data exists and data.uptoken is non-empty. Every other outcome goes through
 * onError.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Fetches an upload token: MSG_BBS_GET_QINIU_TOKEN with the token string on success,
 * MSG_BBS_GET_QINIU_TOKEN_ERROR with the code in arg1 on failure.
 */
public class GetQiniuTokenHttpCallback extends SimpleHttpCallback {

    public GetQiniuTokenHttpCallback(final Context context, final String url, final Handler handler,
            final boolean verify) {
        super(context, url, handler, verify);
    }

    @Override
    public void handle(final HttpResponse response) {
        JSONObject object = Helper.convertJSONObject(response);
        if (object == null) {
            onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
        } else {
            final int status = object.optInt("status", 0);
            if (status == 200) {
                // object now points at the nested data object rather than the whole body.
                object = object.optJSONObject("info").optJSONObject("data");
                if (object != null) {
                    final String token = object.optString("uptoken");
                    // TextUtils.isEmpty is true for both null and ""; optString returns "" when
                    // uptoken is missing.
                    if (!TextUtils.isEmpty(token)) {
                        Message message = new Message();
                        message.what = BbsConstants.MSG_BBS_GET_QINIU_TOKEN;
                        message.obj = token;
                        mHandler.sendMessage(message);
                    } else {
                        // A 200 response without a token is reported with code 200. An error
                        // message with arg1 == 200 therefore means the body lacked data or
                        // uptoken, not that the server returned a failing status.
                        onError(200);
                    }
                } else {
                    onError(200);
                }
            } else {
                // 获取token失败
                onError(status);
                return;
            }
        }
    }

    @Override
    public void onError(final int errorCode) {
        super.onError(errorCode);
        if (mHandler != null) {
            Message message = new Message();
            message.what = BbsConstants.MSG_BBS_GET_QINIU_TOKEN_ERROR;
            message.arg1 = errorCode;
            mHandler.sendMessage(message);
        }
    }
}
