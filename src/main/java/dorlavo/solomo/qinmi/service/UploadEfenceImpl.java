/*
 * Posts a record id and flag for a uid to Api.uploadEfence and sends the same request once more
 * after a first failure.
 */
package dorlavo.solomo.qinmi.service;

import android.content.Context;

import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

class UploadEfenceImpl extends SimpleHttpPostCallback {
	private Logcat logcat = new Logcat(this.getClass().getSimpleName());

	/**
	 * Lives on this instance, and the retry re-executes this same instance, so the count carries
	 * across attempts.
	 */
	private int errorCount = 0;

	private int record;
	private int recordType;

	private long uid;

	public UploadEfenceImpl(Context context, long uid, int recordid, int type) {
		super(context, Api.uploadEfence());
		this.uid = uid;
		this.record = recordid;
		this.recordType = type;
	}

	@Override
	public void onCreatePostForm(List<BasicNameValuePair> forms) {
		forms.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		forms.add(new BasicNameValuePair("recordid", String.valueOf(record)));
		forms.add(new BasicNameValuePair("flag", String.valueOf(recordType)));
	}

	@Override
	public void handle(HttpResponse response) {
		JSONObject json = Helper.convertJSONObject(response);
		if (json != null) {
			json.optInt("status", 0);
		}
	}

	@Override
	public void onError(int code) {
		logcat.d("onerror:" + code);
		errorCount++;
		// Example: the first failure raises the count to 1 and re-executes; a second failure makes
		// it 2 and stops, so one retry follows the first failure and none after.
		if (errorCount < 2) {
			logcat.d("error to reexecute");
			// A new HttpNetwork runs this same object, so the same uid, record id and flag are
			// posted again.
			new HttpNetwork().execute(this);
		}
	}

}
