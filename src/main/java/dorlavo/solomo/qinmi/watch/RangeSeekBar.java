package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with a minimum and a maximum thumb over [absoluteMinValue, absoluteMaxValue]. With
 * singleThumb only the maximum thumb is shown and the minimum stays at absoluteMinValue. The bar
 * is pressed while a thumb is held; the listener hears of the values when the thumb is let go, and
 * while it moves if setNotifyWhileDragging(true).
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private final T absoluteMinValue;
	private final double absoluteMin;
	private final double absoluteMax;
	private final boolean singleThumb;
	/** Thumb radius, the room kept at each end so a thumb at the end is drawn whole. */
	private final float padding;
	/** Room between the thumb's end position and the ends of the line. */
	private final float inPadding;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private double normalizedMin = 0d;
	private double normalizedMax = 1d;
	private boolean minThumbPressed;
	private boolean notifyWhileDragging;
	private boolean range;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, boolean singleThumb) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMin = absoluteMinValue.doubleValue();
		this.absoluteMax = absoluteMaxValue.doubleValue();
		this.singleThumb = singleThumb;
		float density = context.getResources().getDisplayMetrics().density;
		padding = 12 * density;
		inPadding = 4 * density;
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	/**
	 * With range on, the thumbs stop only on whole units, each marked on the line.
	 */
	public void setRange(boolean range) {
		this.range = range;
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public void setSelectedMinValue(T value) {
		normalizedMin = Math.min(normalize(value), normalizedMax);
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		normalizedMax = Math.max(normalize(value), normalizedMin);
		invalidate();
	}

	/** Whether the thumb last touched is the minimum one. */
	public boolean isNormalizedMinThumb() {
		return minThumbPressed;
	}

	public float getPadding() {
		return padding;
	}

	public float getInPadding() {
		return inPadding;
	}

	/**
	 * Width over which the thumbs travel: a value's thumb sits at padding + inPadding + its share
	 * of this.
	 */
	public float getWithinWidth() {
		return getWidth() - 2 * (padding + inPadding);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (200 * getResources().getDisplayMetrics().density)
				: MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, (int) (3 * padding));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float y = getHeight() / 2f;
		paint.setStrokeWidth(padding / 3);
		paint.setColor(0xffcccccc);
		canvas.drawLine(padding, y, getWidth() - padding, y, paint);
		paint.setColor(0xffff8e4a);
		canvas.drawLine(toScreen(normalizedMin), y, toScreen(normalizedMax), y, paint);
		if (range) {
			int steps = (int) (absoluteMax - absoluteMin);
			for (int i = 0; i <= steps; i++) {
				canvas.drawCircle(toScreen((double) i / steps), y, padding / 3, paint);
			}
		}
		if (!singleThumb) {
			drawThumb(canvas, toScreen(normalizedMin), y, isPressed() && minThumbPressed);
		}
		drawThumb(canvas, toScreen(normalizedMax), y, isPressed() && !minThumbPressed);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		paint.setColor(pressed ? 0xffff6005 : 0xffff8e4a);
		canvas.drawCircle(x, y, padding, paint);
		paint.setColor(0xffffffff);
		canvas.drawCircle(x, y, padding / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; on a tie the minimum one when the touch is left of both.
			float toMin = Math.abs(x - toScreen(normalizedMin));
			float toMax = Math.abs(x - toScreen(normalizedMax));
			minThumbPressed = !singleThumb
					&& (toMin < toMax || toMin == toMax && x < toScreen(normalizedMin));
			setPressed(true);
			getParent().requestDisallowInterceptTouchEvent(true);
			trackTouch(x);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(x);
			if (notifyWhileDragging) {
				notifyListener();
			}
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(x);
			// fall through
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			notifyListener();
			break;
		}
		invalidate();
		return true;
	}

	private void trackTouch(float x) {
		double n = Math.max(0d, Math.min(1d, (x - padding - inPadding) / getWithinWidth()));
		if (range) {
			double steps = absoluteMax - absoluteMin;
			n = Math.round(n * steps) / steps;
		}
		if (minThumbPressed) {
			normalizedMin = Math.min(n, normalizedMax);
		} else {
			normalizedMax = Math.max(n, normalizedMin);
		}
	}

	private void notifyListener() {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
		}
	}

	private float toScreen(double normalized) {
		return (float) (padding + inPadding + normalized * getWithinWidth());
	}

	private double normalize(T value) {
		return Math.max(0d, Math.min(1d, (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin)));
	}

	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
		if (absoluteMinValue instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(value));
		}
		if (absoluteMinValue instanceof Long) {
			return (T) Long.valueOf(Math.round(value));
		}
		if (absoluteMinValue instanceof Float) {
			return (T) Float.valueOf((float) value);
		}
		return (T) Double.valueOf(value);
	}
}
