/*
 * Handles the response for one voice file download. handle copies the HTTP body into the file
 * given at construction, then marks the ChatMessage successful, stores the file name as its text
 * and notifies the handler. A missing file or a read or write failure goes through onError
 * instead, which marks the message failed. The same ChatMessage object is updated and sent as
 * msg.obj in both cases.
 */
package dorlavo.solomo.qinmi.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;

/**
 * Saves the HTTP body into mVoiceFile and reports Api.CHAT_VOICE_DOWN_NOTIFY. arg1 is 200 on
 * success and 0 on failure. arg2 tells the handler whether to play.
 */
public class VoiceDownloadCallback extends SimpleHttpCallback {
    public Logcat mLog = new Logcat(this.getClass().getSimpleName());
    private File mVoiceFile = null;
    private ChatMessage mChatMessage = null;
    private Handler mHandler = null;
    private boolean mIsNeedPlay = false;//是否需要播放

    public VoiceDownloadCallback(Context context, String tag, File file,
            ChatMessage chatMessage, Handler handler, boolean isneedplay) {
        super(context, tag);
        mVoiceFile = file;
        mChatMessage = chatMessage;
        mHandler = handler;
        mIsNeedPlay = isneedplay;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void handle(HttpResponse response) {
        mLog.e("VoiceDownloadCallback handle response = " + response.toString());
        //下载文件，保存到本地
        InputStream input = null;
        try {
            input = response.getEntity().getContent();
            if (mVoiceFile != null) {
                // Opening the stream replaces any existing content of the file.
                OutputStream output = new FileOutputStream(mVoiceFile);
                try {
                    // Copies in 4 KB chunks until read returns -1 at the end of the stream. The
                    // finally closes the output even when a write fails, and the exception then
                    // reaches the outer catch.
                    byte[] buffer = new byte[1024*4];
                    int len = 0;
                    while ((len = input.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    output.flush();
                } finally {
                    output.close();
                }
                String filename = mVoiceFile.getName();
                // The message text becomes the bare file name, not the full path.
                mChatMessage.setMessage(filename);
                mChatMessage.setMessageStatus(ChatMessage.MessageStatus.MessageSuccess);
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = Api.CHAT_VOICE_DOWN_NOTIFY;
                    msg.arg1 = 200;
                    msg.arg2 = mIsNeedPlay ? 1 : 0;
                    msg.obj = mChatMessage;
                    mHandler.sendMessage(msg);
                }
            } else {
                mLog.e("VoiceDownloadCallback handle mVoiceFile == null");
                onError(0);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // getContent throws IllegalStateException when the entity's stream cannot be obtained,
            // and this is reported like an I/O failure.
            onError(0);
        } catch (IOException e) {
            e.printStackTrace();
            onError(0);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onError(int code) {
        // Both the status change and the message happen only when a handler was given. arg2 is
        // left at 0, so a failed download never asks for playback.
        if (mHandler != null) {
            mChatMessage.setMessageStatus(ChatMessage.MessageStatus.MessageFailed);
            Message msg = new Message();
            msg.what = Api.CHAT_VOICE_DOWN_NOTIFY;
            msg.arg1 = 0;
            msg.obj = mChatMessage;
            mHandler.sendMessage(msg);
        }
        mLog.v("VoiceDownloadCallback onError code = " + code);
    }

}
