/*
 * Uploads a recorded voice file for one chat message and reports the result to a Handler. The POST
 * framework collects the form from onCreatePostForm and the file part from getBody and
 * getBodyName, then passes the reply to handle. A JSON reply with ret 0 sets the message text to
 * the returned voice_url and reports success. Any other reply goes through onError.
 */
package dorlavo.solomo.qinmi.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Posts the voice file as the multipart part "upload_file" together with the form field uid. It
 * reports Api.CHAT_VOICE_UPLOAD_NOTIFY, with arg1 200 on success and 0 on failure.
 */
public class VoiceUploadCallback extends SimpleHttpPostCallback {
    public Logcat mLog = new Logcat(this.getClass().getSimpleName());
    private long mWatchUid = 0;
    private File mVoiceFile = null;
    private ChatMessage mChatMessage = null;
    private Handler mHandler = null;

    /**
     * Keeps the caller's ChatMessage itself and no handler, so nothing is reported until
     * setHandler is called.
     */
    public VoiceUploadCallback(Context context, long watchuid,
            ChatMessage chatMessage, File file) {
        super(context, Api.uploadVoice());
        mContext = context;
        mWatchUid = watchuid;
        mVoiceFile = file;
        mChatMessage = chatMessage;
    }

    public VoiceUploadCallback(Context context, Handler handler, long watchuid,
            ChatMessage chatMessage, File file) {
        super(context, Api.uploadVoice(), handler);
        mWatchUid = watchuid;
        mVoiceFile = file;
        // This constructor clones the ChatMessage, so setting the URL later leaves the caller's
        // object unchanged.
        mChatMessage = chatMessage.clone();
        mHandler = handler;
        mLog.e("VoiceUploadCallback");
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onCreatePostForm(List<BasicNameValuePair> data) {
        mLog.e("VoiceUploadCallback onCreatePostForm uid = " + mWatchUid);
        data.add(new BasicNameValuePair("uid", String.valueOf(mWatchUid)));
    }

    @Override
    public void handle(HttpResponse response) {
        mLog.e("VoiceUploadCallback handle response = " + response.toString());
        JSONObject obj = Helper.convertJSONObject(response);
        // If the response is not JSON, the failure is reported through onError.
        if (obj != null) {
            mLog.e("VoiceUploadCallback handle obj = " + obj.toString());
            int ret = obj.optInt("ret", 0);
            // uid is only logged.
            long uid = obj.optLong("uid", 0);
            String strMsg = obj.optString("voice_url", "");
            mLog.e("VoiceUploadCallback handle ret = " + ret);
            mLog.e("VoiceUploadCallback handle uid = " + uid);
            mLog.e("VoiceUploadCallback handle urlString = " + strMsg);
            // On success the text becomes voice_url, or an empty string when the reply has no such
            // field.
            if (ret == 0) {
                mLog.e("VoiceUploadCallback strMsg = " + strMsg);
                mChatMessage.setMessage(strMsg);
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = Api.CHAT_VOICE_UPLOAD_NOTIFY;
                    msg.arg1 = 200;
                    msg.obj = mChatMessage;
                    mHandler.sendMessage(msg);
                }
            } else {
                // A nonzero ret is passed on, but onError only logs the code.
                onError(ret);
            }
        } else {
            // -1 marks a reply that could not be read as JSON.
            onError(-1);
        }
    }

    @Override
    public void onError(int errorcode) {
        mLog.e("VoiceUploadCallback onError code = " + errorcode);
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = Api.CHAT_VOICE_UPLOAD_NOTIFY;
            // arg1 is 0 for every failure code; the code itself goes only to the log.
            msg.arg1 = 0;
            msg.obj = mChatMessage;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public ContentBody getBody() {
        try {
            // Opens a new stream on each call and labels the part with the file's own name. If the
            // file is missing, the parent's body is used instead.
            return new InputStreamBody(new FileInputStream(this.mVoiceFile),
                    "multipart/form-data", this.mVoiceFile.getName());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return super.getBody();
        }
    }

    @Override
    public String getBodyName() {
        return "upload_file";
    }

}
