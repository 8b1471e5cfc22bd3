/*
 * Fills its bounds with three full-height rectangles: fixed-width strips in one color on the left
 * and right, and a middle strip in another color stretching over the remaining width.
 */
package dorlavo.solomo.qinmi.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 左右各固定一部分，中间区域可以填充自定义颜色，拉伸高度
 * 
 */
public final class SectionDrawable extends Drawable {
	private final Paint sidePaint = new Paint();
	private final Paint middlePaint = new Paint();
	private final Rect middleRect = new Rect();
	private final Rect leftRect = new Rect();
	private final Rect rightRect = new Rect();
	private int sideLength;

	/**
	 * sideLength is the width in pixels of each side strip; colors are ARGB ints passed straight
	 * to Paint.setColor.
	 */
	public SectionDrawable(int sideLength, int sideColor, int middileColor) {
		this.sideLength = sideLength;
		this.sidePaint.setColor(sideColor);
		this.middlePaint.setColor(middileColor);
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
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

	/**
	 * Both setBounds overloads call this, so the rects follow the bounds; until then they stay
	 * empty and draw nothing. With bounds 0 to 100 wide and sideLength 10, left spans 0–10, middle
	 * 10–90 and right 90–100.
	 */
	private void setRect(int left, int top, int right, int bottom) {
		int leftX = left + sideLength;
		int middleLength = right - left - sideLength * 2;
		this.leftRect.set(left, top, leftX, bottom);
		this.middleRect.set(leftX, top, leftX + middleLength, bottom);
		this.rightRect.set(leftX + middleLength, top, right, bottom);
	}

	@Override
	public void draw(Canvas canvas) {
		int state = canvas.save();
		canvas.drawRect(this.leftRect, this.sidePaint);
		canvas.drawRect(this.middleRect, this.middlePaint);
		canvas.drawRect(this.rightRect, this.sidePaint);
		canvas.restoreToCount(state);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

}
