/*
 * Posts the listener's phone number as "tel" to the hardware info endpoint and turns the JSON
 * reply into a listener callback: an error, an available SIM card, or loaded SIM card details.
 */
package dorlavo.solomo.qinmi.hardware;

import android.content.Context;

import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

final class HwDetailCallbackImpl extends SimpleHttpPostCallback {
	private OnHwDetailListener listener;

	HwDetailCallbackImpl(Context context, OnHwDetailListener listener) {
		super(context, Api.hardwareInfo());
		// A null listener is refused when the object is built, because every result goes through
		// it.
		if (listener == null)
			throw new IllegalArgumentException(
					"OnHwInfoListener is must non-null");
		this.listener = listener;
	}

	@Override
	public void onCreatePostForm(List<BasicNameValuePair> list) {
		list.add(new BasicNameValuePair("tel", listener.getHwtelphone()));
	}

	@Override
	public void handle(HttpResponse response) {
		JSONObject obj = Helper.convertJSONObject(response);
		// A missing or unparsable body, or any status other than 200, is reported as error code 0
		// rather than as an HTTP status.
		if (obj == null || obj.optInt("status") != 200) {
			listener.onError(0);
			return;
		}
		obj = obj.optJSONObject("info");
		JSONArray array = obj.optJSONArray("data");
		// An array under info.data means a SIM card is available. Otherwise data is passed on as
		// an object, which optJSONObject returns as null when it is absent or not an object.
		if (array != null) {
			listener.onSimCardAvailable();
		} else {
			listener.onSimCardInfoLoaded(obj.optJSONObject("data"));
		}
	}

	@Override
	public void onError(int statusCode) {
		// Request failures pass their status code on unchanged.
		listener.onError(statusCode);
	}

}
