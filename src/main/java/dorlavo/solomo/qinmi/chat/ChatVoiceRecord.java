/*
 * Records a voice message with one shared MediaRecorder. The recorder work runs on a single
 * background thread, while the caller's thread keeps the recording flag and the start time.
 * startAudioRecord sets the flag and queues prepare and start, and updateMicStatus then reports a
 * level every SPACE ms until the flag is cleared. stopAudioRecord and discardAudioRecord clear the
 * flag at once and queue the stop and release; discard also deletes the file. The recorder is
 * released after each recording and built again on the next start, and setHandler must be called
 * first because levels and the timeout go to that handler.
 */
package dorlavo.solomo.qinmi.chat;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Records AMR_NB voice into the file from Helper.getVoiceFile through a shared instance. It sends
 * Api.CHAT_VOICE_DB_NOTIFY with a level every SPACE ms, and Api.CHAT_VOICE_RECORD_TIMEOUT when the
 * maximum duration is reached.
 */
public class ChatVoiceRecord implements MediaRecorder.OnErrorListener,MediaRecorder.OnInfoListener{
    public Logcat mLog = new Logcat(this.getClass().getSimpleName());
    private static ChatVoiceRecord mInstance = null;
    private MediaRecorder mMediaRecorder = null;
    private Handler mHandler = null;
    /**
     * Last computed length in whole seconds. It is returned again when stop is called with nothing
     * recording.
     */
    private int mRecordTimeLength = 0;
    /**
     * Set on the caller's thread when recording is requested, then set again on the worker just
     * before start. Once the worker has run, the length counts from the real start.
     */
    private long mRecordStartTime = 0;
    private boolean mIsRecord = false;//是否录音
    private File mVoiceFile = null;
    // Runs start, stop and discard work one after another, in the order they were requested.
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * 每过指定时间更新一次分贝值
     */
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };
    private int BASE = 600;//计算分贝相对基数
    private int SPACE = 200;//取样更新间隔

    public ChatVoiceRecord() {
        initRecord();
    }

    public static synchronized ChatVoiceRecord getInstance() {
        if (mInstance == null) {
            mInstance = new ChatVoiceRecord();
        }
        return mInstance;
    }

    /**
     * 初始化所需的录音配置参数
     */
    @SuppressLint("InlinedApi")
    private void initRecord() {
        // Configures only a new recorder. Source, output format and encoder are set in the order
        // MediaRecorder requires. The 15000 ms limit makes the recorder call onInfo with
        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setAudioEncodingBitRate(6400);
            mMediaRecorder.setMaxDuration(15000);
            mMediaRecorder.setOnInfoListener(this);
            mMediaRecorder.setOnErrorListener(this);
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * 获取录音器的实例，开始录音
     * @param uid 用于标识声音连接用户的uid
     */
    public boolean startAudioRecord(final long uid) {
        if (!Helper.isSdcardExist()) {
            return false;
        }
        mLog.e("startAudioRecord");
        // A second start while recording returns true without queuing anything.
        if (mIsRecord) {
            return true;
        }
        mIsRecord = true;
        mRecordStartTime = System.currentTimeMillis();
        // true only means the work was queued. Failures in prepare or start are printed, the
        // recorder is released and mIsRecord is cleared.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // 如果录音对象为null，那么创建该对象并设置录音参数
                initRecord();
                // Kept in mVoiceFile so discard can delete it and getVoiceFile can hand it on
                // after stop.
                File file = Helper.getVoiceFile(true, uid);
                mVoiceFile = file;
                mMediaRecorder.setOutputFile(mVoiceFile.getPath());
                try {
                    mMediaRecorder.prepare();
                    mRecordStartTime = System.currentTimeMillis();
                    mMediaRecorder.start();
                    // 在计时器中更新麦克风状态
                    updateMicStatus();
                } catch (IOException e) {
                    e.printStackTrace();
                    releaseAfterFailure();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    releaseAfterFailure();
                }
            }
        });
        return true;
    }

    /**
     * Runs on the worker thread after prepare or start throws. Setting the field to null lets the
     * next start build a fresh recorder.
     */
    private void releaseAfterFailure() {
        mMediaRecorder.release();
        mMediaRecorder = null;
        mIsRecord = false;
    }

    /**
     * 放弃录音
     */
    public void discardAudioRecord() {
        // When a recorder exists but no recording is flagged, only the log line runs.
        if (mMediaRecorder != null || mIsRecord) {
            if (mIsRecord) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaRecorder == null) {
                            return;
                        }
                        // 停止录音
                        try {
                            // stop throws a RuntimeException when no valid audio was captured, for
                            // example right after start. It is caught so that release and the file
                            // delete still run.
                            mMediaRecorder.stop();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                        // 必须调用，录音完成
                        mMediaRecorder.release();
                        mMediaRecorder = null;
                        if (mVoiceFile != null) {
                            mVoiceFile.delete();
                        }
                    }
                });
            }
            // Cleared on the caller's thread before the queued stop runs, which also ends the
            // level updates at their next tick.
            mIsRecord = false;
            mLog.e("discardAudioRecord");
        }
    }

    /**
     * 录音结束，需要录音的操作已经完成
     * @return 录音时长（秒）
     */
    public int stopAudioRecord() {
        if (mMediaRecorder == null && !mIsRecord) {
            // With no recorder and no recording requested, returns the length from the previous recording.
            return mRecordTimeLength;
        }
        if (mIsRecord) {
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (mMediaRecorder == null) {
                        return;
                    }
                    // 停止录音
                    try {
                        mMediaRecorder.stop();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    // 必须调用，录音完成
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }
            });
        }
        mIsRecord = false;
        long nowTime = System.currentTimeMillis();
        // Measured on the caller's thread without waiting for the queued stop. Example: 3700 ms
        // elapsed is 3 whole seconds, and the tenths digit 7 rounds it up to 4.
        mRecordTimeLength = (int)(nowTime - mRecordStartTime);
        mLog.e("stopAudioRecord mRecordTimeLength = " + mRecordTimeLength);
        mRecordTimeLength = getPlayTime(mRecordTimeLength);
        mLog.e("stopAudioRecord mRecordTimeLength = " + mRecordTimeLength);
        return mRecordTimeLength;
    }

    /**
     * 将毫秒转化为秒，四舍五入
     * @return 音频时长（秒）
     */
    private int getPlayTime(int dura) {
        int sec = 0;
        // Same rounding as the player: only a tenths digit of 6 to 9 rounds up. So 3500 ms gives 3
        // seconds and 3600 ms gives 4.
        int left = (dura/100) % 10;
        sec = dura/1000;
        if (left > 5) {
            ++sec;
        }
        return sec;
    }

    public File getVoiceFile() {
        return mVoiceFile;
    }

    /**
     * 获取录音的分贝，更新麦克风动画
     */
    private void updateMicStatus() {
        int ratio;
        int db = 0;
        // First runs on the worker right after start, then on mHandler's thread every SPACE (200)
        // ms. It stops rescheduling once mIsRecord is false or the recorder is gone.
        if (mIsRecord && mMediaRecorder != null) {
            //getMaxAmplitude()获取音频的最大振幅
            ratio = 0;
            try {
                // getMaxAmplitude returns the peak since its previous call, so each sample covers
                // about one interval.
                ratio = mMediaRecorder.getMaxAmplitude();
             } catch (IllegalStateException e) {
                  e.printStackTrace();
             }
            if (ratio < 0) {
                ratio = 0;
            }
            // Integer division by BASE (600) comes before the logarithm. Example: amplitude 6000
            // gives ratio 10 and db 20. Amplitudes from 600 to 1199 give ratio 1 and db 1, and
            // below 600 db stays 0.
            ratio = ratio/BASE;
            //计算分贝值
            if (ratio > 1) {
                db = (int)(20 * Math.log10(ratio));
            } else if (ratio == 1) {
                db = 1;
            }
            mLog.e("updateMicStatus 分贝值：" + db + " ratio = " + ratio + "  " + Math.log10(ratio));
            Message msg = new Message();
            msg.what = Api.CHAT_VOICE_DB_NOTIFY;
            msg.arg1 = db;
            boolean issucc = mHandler.sendMessage(msg);
            // A refused send is tried once more before the next sample is scheduled.
            if (!issucc) {
                mLog.e("onCompletion sendMessage failed");
                mHandler.sendMessage(msg);
            } 
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Other info codes are ignored.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            mLog.e("onInfo MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
            Message msg = new Message();
            // Stops first, so the length is fixed at the limit before the handler hears
            // CHAT_VOICE_RECORD_TIMEOUT.
            stopAudioRecord();
            msg.what = Api.CHAT_VOICE_RECORD_TIMEOUT;
            boolean issucc = mHandler.sendMessage(msg);
            if (!issucc) {
                mLog.e("onCompletion sendMessage failed");
                mHandler.sendMessage(msg);
            } 
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Errors are only logged; no message reaches the handler.
        mLog.e("onError");
    }

}
