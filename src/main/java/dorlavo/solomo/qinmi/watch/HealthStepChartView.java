package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bar chart of one day's steps: one bar per hour, scaled to the busiest hour, with the hours 0, 6,
 * 12 and 18 written under their bars.
 */
public class HealthStepChartView extends View {
	private int[] mData = new int[24];
	private final Paint mBarPaint = new Paint();
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public HealthStepChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBarPaint.setColor(0xffff8e4a);
		mTextPaint.setColor(0xff888888);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * Shows the given hourly step counts, index 0 being midnight to 1 o'clock.
	 */
	public void setData(int[] data) {
		mData = data;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int max = 1;
		for (int steps : mData) {
			max = Math.max(max, steps);
		}
		float textHeight = mTextPaint.getTextSize() * 1.5f;
		float chartHeight = getHeight() - textHeight;
		float barWidth = (float) getWidth() / mData.length;
		for (int i = 0; i < mData.length; i++) {
			float left = i * barWidth;
			float top = chartHeight - chartHeight * mData[i] / max;
			canvas.drawRect(left + barWidth / 6, top, left + barWidth * 5 / 6, chartHeight, mBarPaint);
			if (i % 6 == 0) {
				canvas.drawText(String.valueOf(i), left + barWidth / 2, getHeight(), mTextPaint);
			}
		}
	}
}
