/*
 * Plays one voice clip at a time through a single shared MediaPlayer and drives a playing
 * animation by posting messages to the Handler given to setHandler, which must be set before
 * playback starts. startAudioPlay prepares and starts the clip. updatePlayState then sends
 * CHAT_VOICE_PLAYING_NOTIFY and reschedules itself every 300 ms while mIsPlay stays true.
 * Completion, error or stopAudioPlay clears mIsPlay, which ends that chain at its next run. arg2
 * of every notification is 1 for a clip on the sending side and 0 otherwise. getAudioDuration uses
 * the same player field and releases it, so the next play builds a new player.
 */
package dorlavo.solomo.qinmi.chat;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.io.IOException;

public class ChatVoicePlay implements MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener,MediaPlayer.OnInfoListener {
    public Logcat mLog = new Logcat(this.getClass().getSimpleName());
    private static ChatVoicePlay mInstance = null;
    private MediaPlayer mMediaPlayer = null;
    private Handler mHandler = null;

    /**
     * Set true only after start succeeds. It is cleared by completion, error, stopAudioPlay and
     * getAudioDuration, and the timer chain goes on only while it is true.
     */
    private boolean mIsPlay = false;//是否播放 
    /**
     * Animation frame sent as arg1. It cycles 1, 2, 3 and back to 1, and keeps its frame between
     * clips because nothing resets it.
     */
    private int mPlayStatus = 1;//播放状态
    private boolean mIsSend = true;//是否是发送端

    /**
     * 每过300ms更新一次播放状态
     */
    private Runnable mUpdateTimer = new Runnable() {
        public void run() {
            if (mIsPlay) {
                updatePlayState();
            }
        }
    };

    public ChatVoicePlay() {
        initPlay();
    }

    public static synchronized ChatVoicePlay getInstance() {
        if (mInstance == null) {
            mInstance = new ChatVoicePlay();
        }
        return mInstance;
    }

    /**
     * 初始化播放器
     */
    private void initPlay() {
        // Builds a new player when stopAudioPlay or getAudioDuration has released the old one and
        // set the field to null. The listeners are attached again on each call.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     *  播放器的状态，是否在播放
     * @return
     */
    public boolean isPlaying() {
        if (mMediaPlayer == null) {
            return false;
        }
        return mIsPlay;
    }

    /**
     * 将毫秒转化为秒，四舍五入
     * @return 音频时长（秒）
     */
    private int getPlayTime(int dura) {
        int sec = 0;
        // Tenths digit of the millisecond count; only 6 to 9 round up. Example: 2650 gives left 6
        // and sec 2, so the result is 3 seconds. 2500 gives left 5, so it stays 2.
        int left = (dura/100) % 10;
        sec = dura/1000;
        if (left > 5) {
            ++sec;
        }
        return sec;
    }

    /**
     * 获取播放文件的时长
     * @return 音频时长（秒）
     */
    public int getAudioDuration(String filepath) {
        int duration = 0;
        if (!Helper.isSdcardExist()) {
            return duration;
        }
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }
        try {
            // Clears mIsPlay so any pending timer run stops, since the reset below interrupts
            // whatever was playing.
            mIsPlay = false;
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(filepath);
            mMediaPlayer.prepare();
            duration = getPlayTime(mMediaPlayer.getDuration());
            mLog.e("getAudioDuration  getDuration = " + duration);
            mMediaPlayer.stop();
        } catch (IllegalArgumentException e) {
             e.printStackTrace();
        } catch (SecurityException e) {
             e.printStackTrace();
        } catch (IllegalStateException e) {
             e.printStackTrace();
        } catch (IOException e) {
             e.printStackTrace();
        }
        // Runs whether or not an exception was caught. On failure the duration stays 0, and the
        // player is released either way.
        mMediaPlayer.release();
        mMediaPlayer = null;
        return duration;
    }

    /**
     * 开始播放
     * @param filepath 文件路径
     * @param issend 是否是发送者
     * @return 是否播放成功
     */
    public boolean startAudioPlay(String filepath,boolean issend) {
        if (!Helper.isSdcardExist()) {
            return false;
        }
        mIsSend = issend;
        mLog.e("startAudioPlay");
        // While a clip is playing, the call does nothing and returns false, so a caller must stop
        // the current clip before switching.
        if (!mIsPlay) {
            initPlay();
            try {
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(filepath);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                mIsPlay = true;
                // Sends the first frame at once. Later frames come from mUpdateTimer.
                updatePlayState();
                return true;
            } catch (IllegalArgumentException e) {
                 e.printStackTrace();
            } catch (SecurityException e) {
                 e.printStackTrace();
            } catch (IllegalStateException e) {
                 e.printStackTrace();
            } catch (IOException e) {
                 e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 关闭播放
     */
    public void stopAudioPlay() {
        if (mMediaPlayer != null) {
            mIsPlay = false;
            // A timer run already posted is removed, so a play started soon after runs one chain.
            if (mHandler != null) {
                mHandler.removeCallbacks(mUpdateTimer);
            }
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mLog.e("stopAudioPlay");
        }
    }

    /**
     * 更新播放动画状态
     */
    @SuppressWarnings("deprecation")
    private void updatePlayState() {
        if (mIsPlay) {
            Message msg = new Message();
            msg.what = Api.CHAT_VOICE_PLAYING_NOTIFY;
            msg.arg1 = mPlayStatus;
            msg.arg2 = mIsSend ? 1 : 0;
            mHandler.sendMessage(msg);
            mHandler.postDelayed(mUpdateTimer, 300);
            // The message already carries the frame just sent. The field then advances for the
            // next tick.
            if (mPlayStatus == 3) {
                mPlayStatus = 1;
            } else {
                ++mPlayStatus;
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCompletion(MediaPlayer mp) {
        mLog.e("onCompletion");
        Message msg = new Message();
        msg.what = Api.CHAT_VOICE_PLAY_END_NOTIFY;
        msg.arg2 = mIsSend ? 1 : 0;
        boolean issucc = mHandler.sendMessage(msg);
        // sendMessage returns false when the handler's looper is quitting, and the send is then
        // tried once more.
        if (!issucc) {
            mLog.e("onCompletion sendMessage failed");
            mHandler.sendMessage(msg);
        }
        mIsPlay = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mLog.e("onError what = " + what);
        Message msg = new Message();
        msg.what = Api.CHAT_VOICE_PLAY_ERROR_NOTIFY;
        msg.arg2 = mIsSend ? 1 : 0;
        mHandler.sendMessage(msg);
        mIsPlay = false;
        // Returning false makes MediaPlayer call onCompletion as well, so the handler also
        // receives CHAT_VOICE_PLAY_END_NOTIFY after the error notice.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        mLog.e("onInfo what = " + what);
        return false;
    }

    public int getmPlayStatus() {
        return mPlayStatus;
    }

}
