package dorlavo.solomo.qinmi.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

/**
 * TosGallery drawn as a picker wheel: the selected row sits between two lines in the middle, and
 * the rows above and below it fade out towards the edges.
 */
public class WheelView extends TosGallery {
	private final Paint mLinePaint = new Paint();
	private final GradientDrawable mTopShade = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xeeffffff, 0x00ffffff});
	private final GradientDrawable mBottomShade = new GradientDrawable(
			GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xeeffffff, 0x00ffffff});

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLinePaint.setColor(0xffff8e4a);
		mLinePaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		int top = (height - getItemHeight()) / 2;
		int bottom = top + getItemHeight();
		mTopShade.setBounds(0, 0, width, top);
		mTopShade.draw(canvas);
		mBottomShade.setBounds(0, bottom, width, height);
		mBottomShade.draw(canvas);
		canvas.drawLine(0, top, width, top, mLinePaint);
		canvas.drawLine(0, bottom, width, bottom, mLinePaint);
	}
}
