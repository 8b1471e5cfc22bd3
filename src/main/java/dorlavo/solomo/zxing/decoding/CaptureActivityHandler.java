package dorlavo.solomo.zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import dorlavo.solomo.qinmi.watch.WatchScanCodeActivity;
import dorlavo.solomo.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Runs a scan for WatchScanCodeActivity: starts the preview and passes frames one at a time to a
 * decode thread until one holds a code. The decode thread answers through the activity's
 * getHandler(), which is this handler, and the decoded result goes to the activity's handleDecode.
 */
public final class CaptureActivityHandler extends Handler {
	private static final int DECODE = 1;
	private static final int DECODE_SUCCEEDED = 2;
	private static final int DECODE_FAILED = 3;

	private final WatchScanCodeActivity activity;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private boolean done;

	/**
	 * decodeFormats null tries every format the reader knows; characterSet null lets it guess.
	 */
	public CaptureActivityHandler(WatchScanCodeActivity activity,
			Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super(Looper.getMainLooper());
		this.activity = activity;
		final MultiFormatReader reader = new MultiFormatReader();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		if (decodeFormats != null) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				decode(reader, (byte[]) message.obj, message.arg1, message.arg2);
			}
		};
		CameraManager.get().startPreview();
		CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		activity.drawViewfinder();
	}

	/** Runs on the decode thread. */
	private void decode(MultiFormatReader reader, byte[] data, int width, int height) {
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					CameraManager.get().buildLuminanceSource(data, width, height))));
		} catch (ReaderException e) {
			// no code in this frame
		} finally {
			reader.reset();
		}
		Handler handler = activity.getHandler();
		if (handler != null) {
			Message.obtain(handler, result != null ? DECODE_SUCCEEDED : DECODE_FAILED, result)
					.sendToTarget();
		}
	}

	@Override
	public void handleMessage(Message message) {
		if (done) {
			return;
		}
		if (message.what == DECODE_SUCCEEDED) {
			done = true;
			activity.handleDecode((Result) message.obj, null);
		} else if (message.what == DECODE_FAILED) {
			CameraManager.get().requestPreviewFrame(decodeHandler, DECODE);
		}
	}

	/**
	 * Stops the preview and waits for the decode thread to end; no result arrives afterwards.
	 */
	public void quitSynchronously() {
		done = true;
		CameraManager.get().stopPreview();
		decodeThread.quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue closing
		}
		removeMessages(DECODE_SUCCEEDED);
		removeMessages(DECODE_FAILED);
	}
}
