/*
 * Records microphone audio to a temporary AMR file and reports the input level and the end of
 * recording to a Handler supplied by the caller. Start, stop and discard each hand their
 * MediaRecorder work to one single-thread executor, so those steps run one after another in call
 * order. The flag mIsRecord and the start time are read and written from both the caller thread
 * and that worker. Once recording starts, the level is polled every SPACE ms through Handler
 * messages until the flag drops. setHandler must be called before starting, because level and
 * max-duration reports dereference mHandler.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RecordVoiceHelper implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
	public Logcat mLog = new Logcat(getClass().getSimpleName());
	private MediaRecorder mMediaRecorder;
	/**
	 * Volatile because the worker thread clears it on a failed start and the polling loop reads it
	 * on the handler's thread, while callers set it from their own thread.
	 */
	private volatile boolean mIsRecord = false;
	/**
	 * One worker thread keeps prepare/start, stop and discard in submission order, so a stop
	 * queued right after a start cannot run before it.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	
	private File mVoiceFile;
	private Handler mHandler;
	private long mRecordStartTime;
	private int mRecordTimeLength;
	/**
	 * Lazily created by getInstance; the public constructor can still make separate instances.
	 */
	private static RecordVoiceHelper mInstance;
	
	public static synchronized RecordVoiceHelper getInstance() {
		if (mInstance == null) {
			mInstance = new RecordVoiceHelper();
		}
		return mInstance;
	}
	public RecordVoiceHelper() {
		initRecord();
	}
	
	/**
	 * Builds a recorder only when none exists, which is the case after a stop, discard or failed
	 * start has released and nulled it. Source, format and encoder are set here and the output
	 * file is set later in the start task, because MediaRecorder needs all of them before prepare.
	 * The 20000 ms cap is 20 seconds, after which onInfo fires.
	 */
	@SuppressLint("InlinedApi")
	private void initRecord() {
		if (mMediaRecorder == null) {
			mMediaRecorder = new MediaRecorder();
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setMaxDuration(20000);
			mMediaRecorder.setOnInfoListener(this);
			mMediaRecorder.setOnErrorListener(this);
		}
	}
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public boolean startAudioRecord() {
		if (!Helper.isSdcardExist()) {
			return false;
		}
		mLog.e("startAudioRecord");
	      
		// Returns true even when a take is already running. Start happens on a background thread,
		// so mIsRecord turns true at once and back to false if prepare or start fails.
		if (mIsRecord == false) {
			mIsRecord = true;
			mRecordStartTime = System.currentTimeMillis();
			mExecutor.execute(new Runnable(){

				@Override
				public void run() {
					initRecord();
					File file = Helper.getTempRecordFile();
					mVoiceFile = file;
					mMediaRecorder.setOutputFile(mVoiceFile.getPath());
				          
				    try {
						mMediaRecorder.prepare();
						// Taken again after prepare so the measured length leaves out queue and
						// prepare time.
						mRecordStartTime = System.currentTimeMillis();
						mMediaRecorder.start();
						// The first level report runs on the worker thread; later ones run on the
						// handler's thread through mUpdateMicStatusTimer.
						updateMicStatus();
					}
					catch (IOException e) {
						e.printStackTrace();
						mMediaRecorder.release();
						mMediaRecorder = null;
						mIsRecord = false;
					}
					catch (IllegalStateException e) {
						e.printStackTrace();
						mMediaRecorder.release();
						mMediaRecorder = null;
						mIsRecord = false;
					}
					
				}	
			});
			
		}
	      
	    return true;
	}
	
	public void discardAudioRecord() {
		if (mMediaRecorder != null || mIsRecord) {
			if (mIsRecord) {
				mExecutor.execute(new Runnable() {

					@Override
					public void run() {
						if (mMediaRecorder != null) {
							try {
								mMediaRecorder.stop();
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
							mMediaRecorder.release();
							mMediaRecorder = null;
						}
						if (mVoiceFile != null) {
							mVoiceFile.delete();
						}
					}
					
				});
			}
			// Cleared on the caller thread at once, before the queued stop has run, which also
			// ends the level polling at its next tick.
			mIsRecord = false;
			mLog.e("discardAudioRecord");
		}
	}
	
	public int stopAudioRecord() {
		if (mMediaRecorder != null || mIsRecord) {
			if (mIsRecord) {
				mExecutor.execute(new Runnable() {

					@Override
					public void run() {
						if (mMediaRecorder == null) {
							return;
						}
						try {
							mMediaRecorder.stop();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
						mMediaRecorder.release();
						mMediaRecorder = null;
					
					}
					
				});
			}
			mIsRecord = false;
			long time = System.currentTimeMillis();
			// Measured on the caller thread from the last start time, without waiting for the
			// queued stop, then rounded to whole seconds.
			mRecordTimeLength = (int) (time - mRecordStartTime);
			mLog.e("stopAudioRecord mRecordTimeLength = " +  mRecordTimeLength);
			mRecordTimeLength = getPlayTime(mRecordTimeLength);
			mLog.e("stopAudioRecord mRecordTimeLength = " +  mRecordTimeLength);
			return mRecordTimeLength;
		}
		mRecordTimeLength = 0;
		return 0;
	}
	
    /**
     * Rounds up only when the tenths digit is above 5: 3650 ms gives tenths 6 and so 4 seconds,
     * while 3550 ms gives tenths 5 and stays 3.
     */
    private int getPlayTime(int dura){
    	int dura100ms = dura/100%10;
		int second = dura/1000;
		if (dura100ms > 5) {
			second += 1;
		}
		return second;
    }
    
	public File getVoiceFile() {
		return mVoiceFile;
	}
	
	/**
	 * BASE scales the raw amplitude before the log is taken; SPACE is the polling interval in ms.
	 */
	private int BASE = 600;
	private int SPACE = 200;
	private void updateMicStatus() {
		if (mIsRecord && mMediaRecorder != null) {	
			int ratio = 0;
			try {
				ratio = mMediaRecorder.getMaxAmplitude();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			if (ratio < 0) {
				ratio = 0;
			}
			// Integer division: amplitude 6000 gives ratio 10 and 20*log10(10) = 20, below 600 the
			// ratio is 0 and db stays 0, and a ratio of exactly 1 maps to 1.
			ratio /= BASE;
			int db = 0;
			if (ratio > 1) {
				db = (int) (20 * Math.log10(ratio));
			} else if (ratio == 1) {
				db = 1;
			}
			mLog.e("updateMicStatus 分贝值：" + db + " ratio = " + ratio + "  " + Math.log10(ratio));
			Message msg = new Message();
			msg.what = 5;
			msg.arg1 = db;
			// Sent with what 5 and the level in arg1, with one retry if the queue rejects it.
			boolean issucc = mHandler.sendMessage(msg);
			if (!issucc) {
				mLog.e("onCompletion sendMessage failed");
				mHandler.sendMessage(msg);
			}
			// Schedules the next poll; the chain stops when updateMicStatus sees mIsRecord false
			// or no recorder.
			mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
		}
	}
	
	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Reports the 20 second limit with the same what 5 as level updates and arg1 left at 0;
		// the recorder is not stopped or released here.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			mLog.e("onInfo MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
			Message msg = new Message();
			msg.what = 5;
			boolean issucc = mHandler.sendMessage(msg);
			if (!issucc) {
				mLog.e("onCompletion sendMessage failed");
				mHandler.sendMessage(msg);
			}
		}
	}
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		mLog.e("onError");
	}
	
	public int getRecordTimeLength(){
		return mRecordTimeLength;
	}



}
