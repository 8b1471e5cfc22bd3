/*
 * Uploads a batch of tracks for one uid as a single JSON form field to Api.uploadTrack.
 * onCreatePostForm serialises the list into json, and handle, on a reply with status 200, marks
 * every track uploaded, saves each again and appends the same json to a backup.
 */
package dorlavo.solomo.qinmi.service;

import android.content.Context;

import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TrackUploadImpl extends SimpleHttpPostCallback {

	private String json;

	long uid;
	private List<TrackHolder> trackList;
	private Logcat mLog = new Logcat(this.getClass().getSimpleName());

	TrackUploadImpl(Context context, List<TrackHolder> trackList, long uid) {
		super(context, Api.uploadTrack());
		this.uid = uid;
		this.trackList = trackList;
	}

	@Override
	public void handle(HttpResponse response) {
		JSONObject obj = Helper.convertJSONObject(response);
		if (obj == null) {
			onError(0);
			return;
		}
		
		int status = obj.optInt("status", 0);
		mLog.e("upload track handle code = " + status);
		if (status == 200) {
			// Saving after the state change writes TRACK_UPLOADED into the cache, so needToUpload
			// is false for these tracks afterwards.
			for (TrackHolder trackHolder : trackList) {
				trackHolder.setState(TrackHolder.TRACK_STATE.TRACK_UPLOADED);
				trackHolder.save(mContext, uid);
			}
			
			// 成功上传之后备份上传的json
			Helper.backupSuccessTrack(json + "\n", uid);
		} else {
			onError(0);
		}

	}

	@Override
	public void onCreatePostForm(List<BasicNameValuePair> forms) {
		// A null or empty list adds no data field and leaves json null.
		if (trackList != null && trackList.size() > 0) {
			json = Helper.fromTrack2Json(uid, trackList);
			forms.add(new BasicNameValuePair("data", json));
		}
	}

	@Override
	public void onError(int code) {
	}

}
