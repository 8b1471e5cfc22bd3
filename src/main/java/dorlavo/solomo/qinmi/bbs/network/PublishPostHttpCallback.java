/*
 * Publishes a forum post as a form POST and reports the new post id. The constructors store the
 * post fields. The form hook onCreatePostForm writes them as name-value pairs after the token, and
 * puts the tag list into one JSON array string. handle sends the pid on status 200; an unreadable
 * body or any other status goes through onError.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes a post as form fields. Success sends MSG_PUBLISH_POST with the new pid. Failure sends
 * MSG_PUBLISH_POST_ERROR with the code in arg1.
 */
public class PublishPostHttpCallback extends SimpleHttpPostCallback {

    private String title;
    private String content;
    private String imageName;
    private String location;
    private long uid;
    /**
     * Defaults to an empty list, so the first constructor sends no tags field. The second
     * constructor replaces it with the caller's list.
     */
    private List<Tag> tagList = new ArrayList<Tag>();
    public PublishPostHttpCallback(final Context context, final String url, final long uid, String title,
            final String content, String location, String imageName, final Handler handler) {
        super(context, url, handler);
        this.uid = uid;
        this.title = title;
        this.content = content;
        this.imageName = imageName;
        this.location = location;
    }

    /**
     * Same as the first constructor plus a tag list, which is stored as given rather than copied.
     */
    public PublishPostHttpCallback(final Context context, final String url, final long uid, String title,
            final String content, String location, String imageName, List<Tag> tag,
            final Handler handler) {
        super(context, url, handler);
        this.uid = uid;
        this.title = title;
        this.content = content;
        this.imageName = imageName;
        this.location = location;
        this.tagList = tag;
    }
	@Override
	public void handle(final HttpResponse response) {
		final JSONObject jsonObject = Helper.convertJSONObject(response);
        if (jsonObject == null) {
            onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
        } else {
            final int status = jsonObject.optInt("status", 0);
            if (status == 200) {
                // 发表帖子成功
            	long pid = jsonObject.optJSONObject("info").optJSONObject("data").optLong("pid");
                Message message = new Message();
                message.what = BbsConstants.MSG_PUBLISH_POST;
                // obj holds the pid boxed as a Long, so receivers must cast it to Long, not
                // Integer.
                message.obj = pid;
                mHandler.sendMessage(message);
            } else {
                // 发表帖子失败
                onError(status);
                return;
            }
        }
	}

	@Override
	public void onError(int errorCode) {
		super.onError(errorCode);
		if (mHandler != null) {
            Message message = new Message();
            message.what = BbsConstants.MSG_PUBLISH_POST_ERROR;
            message.arg1 = errorCode;
            mHandler.sendMessage(message);
        }
	}	
	
	@Override
	public void onCreatePostForm(List<BasicNameValuePair> list) {
		// addToken adds its pairs to the list before any post field.
		addToken(list);
		list.add(new BasicNameValuePair("uid", String.valueOf(uid)));
		list.add(new BasicNameValuePair("title", title));
		list.add(new BasicNameValuePair("content", content));
		list.add(new BasicNameValuePair("location", location));
		list.add(new BasicNameValuePair("imgname", imageName));
		// The tags field is sent only for a non-empty list; an empty list sends no tags pair at
		// all.
		if(tagList.size()>0){
			JSONArray tags = new JSONArray();
			for(Tag f:tagList){
				JSONObject tag = new JSONObject();
				try {
					tag.put("content", f.getContent());
					// Tag type is sent as its enum ordinal, so the first constant becomes 0.
					tag.put("type", f.getType().ordinal());
					tag.put("x", f.getX());
					tag.put("y", f.getY());
					tag.put("voicelength", f.getVoiceLength());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				tags.put(tag);
			}
			// The whole array is sent as JSON text in one field, for example
			// [{"content":"hi","type":0,"x":10,"y":20,"voicelength":3}].
			list.add(new BasicNameValuePair("tags", tags.toString()));
		}
	}
}
