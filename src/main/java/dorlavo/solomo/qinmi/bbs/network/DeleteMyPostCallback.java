/*
 * Reads the server's reply to deleting one of the user's posts. Status 200 sends
 * MSG_DELETE_POST_SUCCESS, and any other status goes to onError, which sends MSG_DELETE_POST_ERROR
 * with the code in arg1.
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
 * 删除自己的某篇文章
 *
 */
public class DeleteMyPostCallback extends SimpleHttpCallback {

	public DeleteMyPostCallback(Context ctx, String actto, Handler hdl) {
		super(ctx, actto, hdl, true);
	}

	@Override
	public void handle(HttpResponse response) {
		JSONObject obj = Helper.convertJSONObject(response);
		if (obj != null) {
			// A missing status reads as 0 and is reported as error code 0.
			if (obj.optInt("status", 0) != 200) {
				onError(obj.optInt("status", 0));
				return;
			}
			if (mHandler != null) {
				mHandler.sendEmptyMessage(BbsConstants.MSG_DELETE_POST_SUCCESS);
				return;
			}
		}
		// Also reached on status 200 when there is no handler, so that case is reported as a parse
		// failure.
		onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
	}
	
	@Override
	public void onError(int code) {
		super.onError(code);
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = BbsConstants.MSG_DELETE_POST_ERROR;
			msg.arg1 = code;
			mHandler.sendMessage(msg);
		}
	}
}
