/*
 * Saves a downloaded audio body to the local file chosen from the tag's content and reports the
 * result to a Handler. handle copies the response stream into that file. onError handles every
 * failure, including those raised inside handle. Both send MSG_VOICE_DOWN_NOTIFY with the tag in
 * obj, and arg1 is 200 after a finished write and 0 otherwise.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;

public class BbsAudioDownloadCallback extends SimpleHttpCallback {
	private Handler mHandler;
	private Tag tag;
	public Logcat mLog = new Logcat(getClass().getSimpleName());
	
	public BbsAudioDownloadCallback(Context context, String uri, Tag tag,Handler handler) {
		super(context, uri);
		this.mHandler = handler;
		this.tag = tag;
	}
	
	@Override
	public final void handle(HttpResponse response) {
		mLog.e("VoiceDownloadCallback handle response = " + response.toString());
		try {
			InputStream is = response.getEntity().getContent();
			File mFile = Helper.getBbsAudioFile(tag.getContent());
			if(mFile != null){
				OutputStream os = new FileOutputStream(mFile);
				try {
				byte[] data = new byte[4096];
				int length = 0;
				while((length = is.read(data)) != -1){
					os.write(data, 0, length);
				}
				os.flush();
				} finally {
					os.close();
					is.close();
				}
				// Success is announced only after the file is fully written and closed.
				if(mHandler != null){
					Message msg = new Message();
					msg.what = BbsConstants.MSG_VOICE_DOWN_NOTIFY;
					msg.arg1 = 200;
					msg.obj = tag;
					mHandler.sendMessage(msg);
				}
			}else{
				mLog.e("VoiceDownloadCallback handle mVoiceFile == null");
				onError(0);
			}
			
		}catch(IllegalStateException e){
			e.printStackTrace();
			onError(0);
		}catch (IOException e) {
			e.printStackTrace();
			onError(0);
		}
	}
	
	@Override
	public void onError(int responseCode) {
		if(mHandler != null){
			Message msg = new Message();
			msg.what = BbsConstants.MSG_VOICE_DOWN_NOTIFY;
			msg.arg1 = 0;
			msg.obj = tag;
			mHandler.sendMessage(msg);
		}
		mLog.v("VoiceDownloadCallback onError code = " + responseCode);
	}
}
