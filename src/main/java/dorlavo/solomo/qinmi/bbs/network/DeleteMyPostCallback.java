package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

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
			if (obj.optInt("status", 0) != 200) {
				onError(obj.optInt("status", 0));
				return;
			}
			if (mHandler != null) {
				mHandler.sendEmptyMessage(1048581);
				return;
			}
		}
		onError(12289);
	}
	
	@Override
	public void onError(int code) {
		super.onError(code);
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = 1048582;
			msg.arg1 = code;
			mHandler.sendMessage(msg);
		}
	}
}
