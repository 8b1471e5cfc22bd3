/*
 * Paints its bounds as two solid rectangles of about equal size, brightColor in the first half and
 * shadeColor in the second. Both setBounds overloads recompute the two rectangles, so draw only
 * fills rectangles that were prepared earlier.
 */
package dorlavo.solomo.qinmi.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class DividerDrawable extends Drawable {
	private final Paint paint = new Paint();
	private int brightColor;
	private int shadeColor;
	private final Rect bright = new Rect();
	private final Rect shade = new Rect();
	private boolean isVertical = true;

	/**
	 * Passing true for orientation splits the bounds side by side; false splits them top and
	 * bottom.
	 */
	public DividerDrawable(boolean orientation, int colorStart, int colorEnd) {
		this.isVertical = orientation;
		brightColor = colorStart;
		shadeColor = colorEnd;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		setRect(left, top, right, bottom);
	}

	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		setRect(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	private void setRect(int left, int top, int right, int bottom) {
		int half = 0;
		if (isVertical) {
			// Shift binds looser than minus, so this is left plus half the width. Bounds from 0 to
			// 5 give half 2: bright covers 0 to 2 and shade 2 to 5, so the odd pixel goes to the
			// shade.
			half = left + (right - left >> 1);
			bright.set(left, top, half, bottom);
			shade.set(half, top, right, bottom);
		} else {
			half = top + (bottom - top >> 1);
			bright.set(left, top, right, half);
			shade.set(left, half, right, bottom);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Saving and restoring keeps the canvas state unchanged for whatever draws after this
		// drawable.
		int state = canvas.save();
		paint.setColor(brightColor);
		canvas.drawRect(bright, paint);
		paint.setColor(shadeColor);
		canvas.drawRect(shade, paint);
		canvas.restoreToCount(state);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {

	}
}
