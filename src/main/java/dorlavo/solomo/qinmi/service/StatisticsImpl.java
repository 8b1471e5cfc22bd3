/*
 * Posts one device statistics record to the Api.statistics endpoint and does nothing with the
 * reply. The phone number and type given to the constructor are stored and sent together with
 * channel, device model, Android release, app version code, manufacturer and device id, which are
 * read when the form is built.
 */
package dorlavo.solomo.qinmi.service;

import android.content.Context;
import android.os.Build;

import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;

public final class StatisticsImpl extends SimpleHttpPostCallback {
	
	private String phone;
	private int type;

	public StatisticsImpl(Context context, String phone, int type) {
		super(context, Api.statistics());
		this.phone = phone;
		this.type = type;
	}

	@Override
	public void handle(HttpResponse response) {
	}

	@Override
	public void onCreatePostForm(List<BasicNameValuePair> forms) {
		Context context = getContext();
		forms.add(new BasicNameValuePair("tel", phone));
		// The type goes out as its decimal string, e.g. 3 becomes "3".
		forms.add(new BasicNameValuePair("type", String.valueOf(type)));
		forms.add(new BasicNameValuePair("channel", Helper.getChannel(context)));
		forms.add(new BasicNameValuePair("model", android.os.Build.MODEL));
		forms.add(new BasicNameValuePair("android_version", android.os.Build.VERSION.RELEASE));
		forms.add(new BasicNameValuePair("app_version", String.valueOf(Helper.getVerCode(context))));
		forms.add(new BasicNameValuePair("manufacturer", Build.MANUFACTURER));
		forms.add(new BasicNameValuePair("imei", Helper.getDeviceId(context)));
	}

}
