package dorlavo.solomo.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import dorlavo.solomo.zxing.camera.CameraManager;

/**
 * Overlay on the camera preview: darkens everything outside the framing square, outlines the
 * square and sweeps a scan line down through it.
 */
public final class ViewfinderView extends View {
	private static final long ANIMATION_DELAY = 30L;

	private final Paint paint = new Paint();
	private final float density;
	private int scanLine;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		Rect frame = CameraManager.getFramingRect(width, height);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x60000000);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setColor(0xffff8e4a);
		scanLine = (scanLine + (int) (2 * density)) % Math.max(1, frame.height());
		canvas.drawRect(frame.left, frame.top + scanLine, frame.right, frame.top + scanLine + density * 2,
				paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(density * 2);
		canvas.drawRect(frame, paint);

		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}

	/**
	 * Draws the overlay again, as each new scan starts.
	 */
	public void drawViewfinder() {
		invalidate();
	}
}
