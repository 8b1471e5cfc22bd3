package dorlavo.solomo.qinmi.account;

import android.content.Context;
import android.os.Handler;

import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传新增或改动的通讯录联系人。form: uid, data = [{"tel","name"}...], token, stamptime.
 * Status 200 marks the host's contacts as uploaded.
 */
public class UploadContactCallback extends SimpleHttpPostCallback {

	private User host;
	private List<Telphone> phones;

	public UploadContactCallback(Context context, Handler handler, User host, List<Telphone> phones) {
		super(context, Api.getUploadContactUrl(), handler);
		this.host = host;
		this.phones = phones;
	}

	@Override
	public void onCreatePostForm(List<BasicNameValuePair> forms) {
		JSONArray array = new JSONArray();
		try {
			for (Telphone phone : phones) {
				array.put(new JSONObject().put("tel", phone.getTelphone()).put("name", phone.getRealname()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		forms.add(new BasicNameValuePair("uid", String.valueOf(host.getUid())));
		forms.add(new BasicNameValuePair("data", array.toString()));
		addToken(forms);
	}

	@Override
	public void handle(HttpResponse response) {
		JSONObject obj = Helper.convertJSONObject(response);
		if (obj != null && obj.optInt("status", 0) == 200) {
			SharedHelper.setUploadContact(mContext, host.getUid(), true);
		} else {
			onError(0);
		}
	}
}
