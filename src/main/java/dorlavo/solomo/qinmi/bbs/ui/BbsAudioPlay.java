package dorlavo.solomo.qinmi.bbs.ui;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.io.File;
import java.io.IOException;

/**
 * AUDIO process module
 */
public class BbsAudioPlay implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener {
	public Logcat mLog = new Logcat(getClass().getSimpleName());

	private static BbsAudioPlay mInstance = null;

	public static synchronized BbsAudioPlay getInstance() {
		if (mInstance == null) {
			mInstance = new BbsAudioPlay();
		}

		return mInstance;
	}

	private boolean mIsPlay = false;
	private int mPlayStatus = 1;
	private MediaPlayer mMediaPlayer;
	private Handler mHandler;

	public BbsAudioPlay() {
		initPlay();
	}

	private void initPlay() {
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
	 * judge the player status
	 * 
	 * @return true is playing
	 */
	public boolean isPlaying() {
		return (mMediaPlayer == null) ? false : mIsPlay;
	}

	/**
	 * Convert the player duration in milliseconds to seconds, rounding up
	 * when the tenths digit is greater than 5.
	 * 
	 * @param duration
	 * @return
	 */
	private int getPlayTime(int duration) {
		int time = duration;
		// Tenths of a second. Rounding up only when this is 6 to 9: 2650 ms gives 26 % 10 = 6, so
		// 3 s; 2500 ms gives 5, so 2 s.
		int mod = duration / 100 % 10;
		time = duration / 1000;
		if (mod > 5) {
			time++;
		}
		return time;
	}

	/**
	 * Get Audio duration by file path
	 * 
	 * @param fileName
	 * @return
	 */
	public int getAudioDuration(String fileName) {

		if (!Helper.isSdcardExist()) {
			return 0;
		}

		MediaPlayer player = new MediaPlayer();
		int duration = 0;
		try {
			// reset() returns the player to the idle state so setDataSource() is legal whatever
			// state it was left in.
			player.reset();
			player.setDataSource(fileName);
			player.prepare();
			duration = getPlayTime(player.getDuration());
			mLog.e("getAudioDuration  getDuration = " + duration);

			player.stop();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The local player is released after every call, success or failure; the playback
		// player is left untouched.
		player.release();
		return duration;
	}

	/**
	 * Play audio 
	 * 
	 * @param file
	 *            audio file path
	 * @return false if audio is already playing or playback could not start,
	 *         else true
	 */
	public boolean startAudioPlay(File file) {

		if (!Helper.isSdcardExist()) {
			return false;
		}

		mLog.e("startAudioPlay");

		if (mIsPlay) { // If audio is playing, refuse other play operate
			return false;
		}

		// Recreates the player if stopAudioPlay() nulled it, and registers
		// the listeners again.
		initPlay();

		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(file.getPath());
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mHandler.removeCallbacks(mUpdateTimer);
			// Must be set before updatePlayState(), which sends nothing while mIsPlay is false.
			mIsPlay = true;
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

		return false;
	}

	/**
	 * Stop play audio
	 */
	public void stopAudioPlay() {
		if (mMediaPlayer != null) {
			mIsPlay = false;
			if (mHandler != null) {
				mHandler.removeCallbacks(mUpdateTimer);
			}
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mLog.e("stopAudioPlay");
		}
	}

	private Runnable mUpdateTimer = new Runnable() {
		@Override
		public void run() {
			// The timer stops rescheduling itself once completion, error or stop clears mIsPlay.
			if (mIsPlay)
				updatePlayState();
		}
	};

	/**
	 * update play status
	 */
	private void updatePlayState() {
		if (mIsPlay) {
			// setHandler() must be called before playback starts; mHandler is used here without a
			// null check.
			Message msg = new Message();
			msg.what = BbsConstants.MSG_VOICE_PLAYING_NOTIFY;
			msg.arg1 = mPlayStatus;
			mHandler.sendMessage(msg);
			mHandler.postDelayed(mUpdateTimer, 300);

			// arg1 cycles 1, 2, 3, 1, ... with one step every 300 ms while playing.
			if (mPlayStatus == 3) {
				mPlayStatus = 1;
			} else {
				mPlayStatus++;
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mLog.e("onCompletion");
		Message msg = new Message();
		msg.what = BbsConstants.MSG_VOICE_PLAY_END_NOTIFY;
		boolean issucc = mHandler.sendMessage(msg);
		if (!issucc) {
			mLog.e("onCompletion sendMessage failed");
			mHandler.sendMessage(msg);
		}
		mIsPlay = false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mLog.e("onError what = " + what);
		Message msg = new Message();
		msg.what = BbsConstants.MSG_VOICE_PLAY_ERROR_NOTIFY;
		mHandler.sendMessage(msg);

		mIsPlay = false;
		// Returning false makes MediaPlayer also call onCompletion(), so the handler receives the
		// error message and then the end message.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		mLog.e("onInfo what = " + what);
		return false;
	}
}
