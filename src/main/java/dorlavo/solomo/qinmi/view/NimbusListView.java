/*
 * Draws a timeline over the visible rows of a ListView after the children are drawn, and every
 * child must implement Scalable. For each row it draws a three-pixel vertical line along the row's
 * left edge and a two-pixel divider under the row. It also draws a ring bitmap centered on the
 * row's top-left corner with a time label beside it. A row's top label is the first row's begin or
 * the previous row's end, and the last visible row also gets its end label and ring at its bottom.
 */
package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import dorlavo.solomo.qinmi.R;

/**
 * 时间轴列表，在每一项的上下边缘画圆环和时间
 * 
 */
public final class NimbusListView extends ListView {
	private Paint tpaint = new Paint();
	private Paint lpaint = new Paint();
	private Rect rect = new Rect();
	private Bitmap bitmap;
	private int colorsm = 0xfff0ede4;
	private int colorse = 0xfffaf7f2;
	private int colordb = 0xffe7ded7;
	private int colords = 0xffeeeeee;
	/**
	 * Edge and middle colors for the three-pixel line of a row that has a record.
	 */
	class PairColor {
		int colorbe;
		int colorbm;

		PairColor(int colore, int colorm) {
			colorbe = colore;
			colorbm = colorm;
		}
	}

	private PairColor[] pcs = new PairColor[3];

	public NimbusListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		bitmap = BitmapFactory.decodeResource(res, R.drawable.nimbus);
		tpaint.setAntiAlias(true);
		tpaint.setColor(0xff9d9185);
		tpaint.setTextSize(res.getDimensionPixelSize(R.dimen.font_size_text));

		lpaint.setAntiAlias(true);

		pcs[0] = new PairColor(0xfffdee89, 0xffffe71b);
		pcs[1] = new PairColor(0xfffdcd85, 0xffffa11b);
		pcs[2] = new PairColor(0xffffa556, 0xffff761b);
	}

	/**
	 * Decodes the ring bitmap again if it was never loaded or has been recycled.
	 */
	private Bitmap getNimbus() {
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.nimbus);
		}
		return bitmap;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first so that the timeline lands on top of them.
		super.dispatchDraw(canvas);
		int ccount = getChildCount();
		if (ccount == 0) {
			return;
		}
		View first = getChildAt(0);
		if (first == null) {
			return;
		}
		Bitmap bitmap = getNimbus();
		Paint tpaint = this.tpaint;
		int nw = bitmap.getWidth();
		int hnw = nw >> 1;
		int nh = bitmap.getHeight();
		int hnh = nh >> 1;
		int left = getLeft();

		int sy = getScrollY();
		int count = canvas.save();
		// Clipping and translating by the scroll offset keeps the overlay lined up with the
		// visible area.
		canvas.clipRect(getScrollX(), sy, getRight(), getBottom());
		canvas.translate(getScrollX(), sy);
		// Only the first row's begin is used; each later row is labelled with the previous row's
		// end, which is kept in bcontent.
		String bcontent = ((Scalable) first).begin();
		for (int i = 0; i != ccount; i++) {
			View child = getChildAt(i);
			if (child == null) {
				continue;
			}
			Scalable sb = (Scalable) child;
			int top = child.getTop() + sy;
			int cleft = child.getLeft();
			int bottom = child.getBottom() + sy;
			drawverline(canvas, cleft, top, bottom, sb.hasContent(),
					pcs[sb.colorIndex()]);
			drawdivider(canvas, cleft, bottom, child.getRight());
			// The text starts one ring width right of the list's left edge, and its baseline sits
			// half a ring height below the boundary.
			canvas.drawText(bcontent, left + nw, top + hnh, tpaint);
			// Subtracting half the ring size centers the ring on the row's left edge at the
			// boundary.
			canvas.drawBitmap(bitmap, cleft - hnw, top - hnh, null);
			if (i == ccount - 1) {
				canvas.drawText(sb.end(), left + nw, bottom + hnh, tpaint);
				canvas.drawBitmap(bitmap, cleft - hnw, bottom - hnh, null);
			}
			bcontent = sb.end();
		}
		canvas.restoreToCount(count);
	}

	private void drawverline(Canvas canvas, int cleft, int top, int bottom,
			boolean hastrack, PairColor pc) {
		Rect rect = this.rect;
		Paint lpaint = this.lpaint;
		rect.set(cleft, top, cleft + 1, bottom);
		// Rows with a record use their color pair; other rows use colorse and colorsm. In both
		// cases the two outer pixel columns share the edge color.
		lpaint.setColor(hastrack ? pc.colorbe : colorse);
		canvas.drawRect(rect, lpaint);
		rect.set(cleft + 1, top, cleft + 2, bottom);
		lpaint.setColor(hastrack ? pc.colorbm : colorsm);
		canvas.drawRect(rect, lpaint);
		rect.set(cleft + 2, top, cleft + 3, bottom);
		lpaint.setColor(hastrack ? pc.colorbe : colorse);
		canvas.drawRect(rect, lpaint);
	}

	/**
	 * 画分隔线
	 * 
	 * 
	 * @param canvas
	 *            画布
	 * @param start
	 *            画线的起始位置，最左边
	 * @param top
	 *            画线的高度
	 * @param end
	 *            最右边的线的位置
	 */
	private void drawdivider(Canvas canvas, int start, int top, int end) {
		Rect rect = this.rect;
		Paint lpaint = this.lpaint;
		// The top pixel row uses colordb and the one below uses colords.
		rect.set(start, top, end, top + 1);
		lpaint.setColor(colordb);
		canvas.drawRect(rect, lpaint);
		rect.set(start, top + 1, end, top + 2);
		lpaint.setColor(colords);
		canvas.drawRect(rect, lpaint);
	}
}
