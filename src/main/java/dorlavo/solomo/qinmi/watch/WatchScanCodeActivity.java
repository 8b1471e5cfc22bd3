/*
 * Scans a code through the camera preview, accepts it only when the decoded text is exactly eight
 * digits, and asks the bridge service to bind that watch. Camera life follows the preview surface:
 * surfaceCreated or onResume opens the driver through initCamera, while onPause and ReStartScan
 * stop the CaptureActivityHandler before closing the driver. A valid code shows a wait dialog and
 * arms a 30 second timeout on mBridgeHandler. The reply in WatchBindCallback.onWatchBind, or the
 * timeout, ends the wait. It then opens WatchSetNickActivity, offers to invite the owning account,
 * or restarts scanning.
 */
package dorlavo.solomo.qinmi.watch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.InviteFriendActivity;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.zxing.camera.CameraManager;
import dorlavo.solomo.zxing.decoding.CaptureActivityHandler;
import dorlavo.solomo.zxing.decoding.InactivityTimer;
import dorlavo.solomo.zxing.view.ViewfinderView;

import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class WatchScanCodeActivity extends CompatActivity  implements SurfaceHolder.Callback {

    /**
     * Last decoded text; handleDecode sets it before ProcessWatchBind reads it, and the failure
     * dialog shows it.
     */
    private String mScanResult = "";
    /**
     * Used with matches(), so the whole text must be eight digits: "12345678" passes, while
     * "1234567" and "12345678a" fail.
     */
    private Pattern mCodePattern = Pattern.compile("\\d{8}");
    
    /**
     * Posted by ProcessWatchBind on mBridgeHandler. It acts only if the wait dialog is still
     * showing, meaning no bind reply has hidden it. It then dismisses the dialog, restarts
     * scanning and shows the timeout toast, all on the UI thread.
     */
    private final Runnable TimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isWaitDialogShowing()) {
                            mWaitingDialog.dismiss();
                            ReStartScan();
                            syncShowToast(R.string.timeout);
                        }
                    }
                });
            }
        }
    };
    
    private CaptureActivityHandler mCaptureHandler;
    private ViewfinderView mViewFinderView;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    /**
     * True only between surfaceCreated and surfaceDestroyed; initCamera is called directly only
     * while it holds.
     */
    private boolean mIsHasSurface;

    private InactivityTimer mInactivityTimer;
    private MediaPlayer mMediaPlayer;
    private boolean mIsPlayBeep;
    private boolean mIsVibrate;
    /**
     * Applied to both left and right channels as a fraction of the stream volume.
     */
    private static final float BEEP_VOLUME = 0.10f;

    /**
     * Both stay null here and are passed unchanged to each new CaptureActivityHandler.
     */
    private Vector<BarcodeFormat> mDecodeFormats;
    private String mCharacterSet;

    @Override
    protected int getLayoutId() {
        return R.layout.watch_scan;
    }

    @Override
    protected void onBridgeCreated() {
        mLog.v("onBridgeCreated");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService();
        
        mViewFinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        mSurfaceView = (SurfaceView) findViewById(R.id.preview_view);
        mSurfaceHolder = mSurfaceView.getHolder();
        // The flag starts false, so the camera is opened later by surfaceCreated through the
        // callback registered below.
        mIsHasSurface = false;
        mInactivityTimer = new InactivityTimer(this);

        if (mIsHasSurface) {
            initCamera(mSurfaceHolder);
        } else {
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        mDecodeFormats = null;
        mCharacterSet = null;
        mIsPlayBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes disable the beep, but vibration stays on.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            mIsPlayBeep = false;
        }
        // No MediaPlayer is built when the beep is disabled, since initBeepSound checks
        // mIsPlayBeep first.
        initBeepSound();
        mIsVibrate = true;

        // Must be initialized before initCamera calls CameraManager.get(). surfaceCreated is
        // delivered after onCreate returns, so this order holds.
        CameraManager.init(getApplication());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reopens only if the surface outlived the pause; otherwise surfaceCreated does it when
        // the surface returns.
        if (mIsHasSurface) {
            initCamera(mSurfaceHolder);
        }
    }

    /**
     * Stop the decode handler before closing the driver. Nulling it lets initCamera build a new
     * one, and the camera reopens in onResume if the surface survived, or through surfaceCreated
     * when the surface is recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mCaptureHandler != null) {
            mCaptureHandler.quitSynchronously();
            mCaptureHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // Releases the player so the prepared beep does not keep its native resources after the
        // activity is gone.
        mInactivityTimer.shutdown();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected IBridgeCallback getBridgeCallback() {
        return new WatchBindCallback();
    }

    public void onToInputCode(View view) {
        MobclickAgent.onEvent(getApplicationContext(), "AW010102");
        Intent intent = new Intent(WatchScanCodeActivity.this, WatchInputCodeActivity.class);
        startActivity(intent);
    }

    /**
     * Records activity on the inactivity timer and gives beep/vibration feedback. Then it either
     * starts binding or shows the rejected text; that dialog's OK button calls ReStartScan.
     */
    public void handleDecode(Result result, Bitmap barcode) {
        mInactivityTimer.onActivity();
        IsPlayBeepSoundAndVibrate();
        mScanResult = result.getText();
        
        if(mCodePattern.matcher(mScanResult).matches())
        {
            ProcessWatchBind();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_common)
                   .setMessage(getString(R.string.dialog_watch_scan_fail, mScanResult))
                   .setPositiveButton(R.string.ok_single, new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int which) {
                                              dialog.dismiss();
                                              ReStartScan();
                                          }
                                      })
                   .show();
        }
    }
    
    /**
     * Same teardown as onPause, then reopens. Nulling the handler makes initCamera build a fresh
     * one. Without a surface, the callback is registered again so surfaceCreated reopens the
     * camera.
     */
    private void ReStartScan() {
        if (mCaptureHandler != null) {
            mCaptureHandler.quitSynchronously();
            mCaptureHandler = null;
        }
        CameraManager.get().closeDriver();

        if (mIsHasSurface) {
            initCamera(mSurfaceHolder);
        } else {
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }
    
    private void ProcessWatchBind() {
        // The wait dialog doubles as the "request pending" marker that TimeoutRunnable checks.
        getWaitDialog(0, R.string.msg_watch_binding).show();
        // Removing any earlier pending timeout first keeps a previous scan's 30000 ms timer from
        // cutting this request short.
        mBridgeHandler.removeCallbacks(TimeoutRunnable);
        mBridgeHandler.postDelayed(TimeoutRunnable, 30000);
        
        // The reply arrives asynchronously in WatchBindCallback.onWatchBind.
        performWatchBind(mScanResult);
    }

    /**
     * If openDriver throws, the error is printed and no handler is created, so getHandler stays
     * null. A handler that already exists is reused rather than replaced.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        if (mCaptureHandler == null) {
            mCaptureHandler = new CaptureActivityHandler(this, mDecodeFormats,
                    mCharacterSet);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against a second open if surfaceCreated arrives while the flag is already set.
        if (!mIsHasSurface) {
            mIsHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag keeps onResume and ReStartScan from opening the camera on a surface
        // that no longer exists.
        mIsHasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
    }

    public ViewfinderView getViewfinderView() {
        return mViewFinderView;
    }

    /**
     * Null after onPause or ReStartScan until initCamera succeeds again.
     */
    public Handler getHandler() {
        return mCaptureHandler;
    }

    public void drawViewfinder() {
        mViewFinderView.drawViewfinder();
    }

    /**
     * Prepares the raw beep once, on the music stream at BEEP_VOLUME; setVolumeControlStream makes
     * the volume keys adjust that stream. If loading fails with IOException, the player is dropped
     * and no beep plays.
     */
    private void initBeepSound() {
        if (mIsPlayBeep && mMediaPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mMediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mMediaPlayer.prepare();
            } catch (IOException e) {
                mMediaPlayer = null;
            }
        }
    }

    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds after each play so the next start() plays the beep from the beginning.
            mediaPlayer.seekTo(0);
        }
    };

    private void IsPlayBeepSoundAndVibrate() {
        if (mIsPlayBeep && mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        if (mIsVibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 200 ms per decode.
            vibrator.vibrate(200L);
        }
    }
    
    private class WatchBindCallback extends IBridgeActivity.IbridgeCallbackImpl {
        @Override
        public void popupCommonMsgDialog(String msg) throws RemoteException {
            super.popupCommonMsgDialog(msg);
        }

        @Override
        public void onRecvChatMessagesLoad(int state, boolean isCloudMsg,
                long haveLoadMsgCount, List<ChatMessage> listMsg)
                throws RemoteException {
            super.onRecvChatMessagesLoad(state, isCloudMsg, haveLoadMsgCount, listMsg);
        }

        @Override
        public void onMsgNeedHandle(Imsg imsg) throws RemoteException {
            super.onMsgNeedHandle(imsg);
        }

        @Override
        public void onWatchBind(final int code, final long dUid, int state, final long userUid, final String account, final int type) throws RemoteException {
            if (!mIsPause){
                mLog.v("onWatchBind code = " + code + " dUid = " + dUid + " state = " + state);
                // TimeoutRunnable acts only while isWaitDialogShowing() is true, so hiding the
                // dialog here is what stops it from also restarting the scan.
                hideWaitingDialog();
                
                if (code == 200){
                    //手表已经被其他帐号绑定
                    if (userUid > 0 && account != null && account.length() > 0){
                        // Dialogs and ReStartScan touch views and the camera, so they are posted
                        // with runOnUiThread instead of running on the callback's thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(WatchScanCodeActivity.this);
                                builder.setTitle(R.string.dialog_title_common);
                                builder.setMessage(getString(R.string.dialog_watch_bind_fail_binded, account));
                                builder.setPositiveButton(R.string.dialog_watch_bind_add, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         dialog.dismiss();
                                         //弹出添加好友的界面，同时填充文字
                                         Intent intent = new Intent(WatchScanCodeActivity.this, InviteFriendActivity.class);
                                         // Only phone and mail account types prefill
                                         // InviteFriendActivity; any other type opens it with no
                                         // extra.
                                         if (type == MsgBody.ACCOUNT_PHONE){
                                             intent.putExtra("phone", account);
                                         } else if (type == MsgBody.ACCOUNT_MAIL){
                                             intent.putExtra("mail", account);
                                         }
                                         WatchScanCodeActivity.this.startActivity(intent);
                                     }
                                 })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         dialog.dismiss();
                                         ReStartScan();
                                     }
                                 })
                                .show();
                            }
                        });
                    } else {
                        int resid;
                        // state 2 and 3 pick their own success texts; every other state uses the
                        // generic one.
                        if (state == 2){
                            resid = R.string.msg_watch_bind_success_2;
                        } else if (state == 3){
                            resid = R.string.msg_watch_bind_success_3;
                        } else {
                            resid = R.string.msg_watch_bind_success;
                        }
                        asyncShowToast(resid);
                        
                        QinmiApplication app = (QinmiApplication) getApplication();
                        app.setWatchBindFail(1);// 1 成功，2 失败
                        
                        Intent intent = new Intent(WatchScanCodeActivity.this, WatchSetNickActivity.class);
                        // The bound watch's dUid becomes the "uid" extra that WatchSetNickActivity
                        // reads in onCreate.
                        intent.putExtra("uid", dUid);
                        WatchScanCodeActivity.this.startActivity(intent);
                        // Finishing removes the scanner, so back from the next screen does not
                        // reopen the camera.
                        WatchScanCodeActivity.this.finish();
                    }
                    
                } else {
                    //绑定失败，重新扫描
                    
                    QinmiApplication app = (QinmiApplication) getApplication();
                    app.setWatchBindFail(2);// 1 成功，2 失败
                    
                    asyncShowToast(R.string.msg_watch_bind_fail);
                    // Restarting scans on the UI thread, after the failure flag and toast.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReStartScan();
                        }
                    });
                }
            }
        }
    }
}
