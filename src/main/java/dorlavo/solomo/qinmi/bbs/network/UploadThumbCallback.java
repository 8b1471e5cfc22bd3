/*
 * Uploads a JPEG thumbnail as a multipart post to the BBS thumbnail endpoint and reports the
 * outcome to a Handler as MSG_UPLOAD_THUMB. The base callback gathers form fields through
 * onCreatePostForm and the file part through getBody and getBodyName, then passes the response to
 * handle. On success the server's stamp goes out in obj with arg1 200; any failure goes through
 * onError, which sends the code in arg1 and leaves obj null.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.UploadThumbHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UploadThumbCallback extends SimpleHttpPostCallback {
	private UploadThumbHelper helper;
	private long uid;

	public UploadThumbCallback(Context context, Handler handler, long uid,
			UploadThumbHelper helper) {
		super(context, Api.bbsUploadThumb(), handler);
		this.uid = uid;
		this.helper = helper;
	}

	@Override
	public void onCreatePostForm(List<BasicNameValuePair> params) {
		addToken(params);
		params.add(new BasicNameValuePair("uid", String.valueOf(uid)));
	}

	@Override
	public void handle(HttpResponse response) {
		JSONObject json = Helper.convertJSONObject(response);
		int status = 0;
		String stamp = "";
		if (json == null) {
			onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
			return;
		}

		// If the reply has no status field, status stays 0 and is reported through onError as code
		// 0.
		status = json.optInt("status", status);
		if (status == 200) {
			JSONObject info = json.optJSONObject("info");
			JSONObject data = info.optJSONObject("data");
			stamp = data.optString("stamp", stamp);
			if (mHandler != null) {
				Message msg = new Message();
				msg.what = BbsConstants.MSG_UPLOAD_THUMB;
				msg.arg1 = status;
				msg.obj = stamp;
				mHandler.sendMessage(msg);
			}
		} else {
			onError(status);
		}
	}

	@Override
	public void onError(int code) {
		super.onError(code);
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = BbsConstants.MSG_UPLOAD_THUMB;
			msg.arg1 = code;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public ContentBody getBody() {
		ContentBody body = null;
		try {

			// The file comes from helper.check(); if it cannot be opened, getBody falls back to
			// the base class body instead of this image.
			body = new InputStreamBody(new FileInputStream(helper.check()),
					"image/jpeg", helper.thumbname());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			body = super.getBody();
		}
		return body;
	}

	@Override
	public String getBodyName() {
		// Multipart field name that carries the image file.
		return "icon_file";
	}

}
