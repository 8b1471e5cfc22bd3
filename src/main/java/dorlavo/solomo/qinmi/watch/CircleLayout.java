package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its CircleImageView children out evenly on a circle. Dragging turns the circle; on release
 * the item nearest the top is turned to the top and selected. Tapping an item turns it to the top
 * and selects it, and tapping the selected item clicks it.
 */
public class CircleLayout extends ViewGroup {

	public interface OnItemSelectedListener {
		void onItemSelected(View view, int pos, long id, String name);
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int pos, long id, String name);
	}

	public interface OnScrollListener {
		void onScroll();
	}

	private static final float TOP = 270;
	/** A drag shorter than this many degrees is a tap. */
	private static final float TAP_DEGREES = 5;

	private OnItemSelectedListener mOnItemSelectedListener;
	private OnItemClickListener mOnItemClickListener;
	private OnScrollListener mOnScrollListener;
	/** Angle of the first child; the others follow clockwise. */
	private float mRotation = TOP;
	private float mLastAngle;
	private float mDragged;
	private int mSelected = -1;

	public CircleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int itemSpec = MeasureSpec.makeMeasureSpec(Math.min(width, height) / 5, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(itemSpec, itemSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int cx = (r - l) / 2;
		int cy = (b - t) / 2;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int size = child.getMeasuredWidth();
			float radius = (Math.min(r - l, b - t) - size) / 2f;
			float angle = itemAngle(i);
			int x = cx + (int) (radius * Math.cos(Math.toRadians(angle))) - size / 2;
			int y = cy + (int) (radius * Math.sin(Math.toRadians(angle))) - size / 2;
			child.layout(x, y, x + size, y + size);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float angle = angleOf(event.getX(), event.getY());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragged = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float delta = difference(angle, mLastAngle);
			// The first real turn ends the current selection.
			if (Math.abs(mDragged) < TAP_DEGREES && Math.abs(mDragged + delta) >= TAP_DEGREES) {
				startScroll();
			}
			mDragged += delta;
			if (Math.abs(mDragged) >= TAP_DEGREES) {
				mRotation += delta;
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(mDragged) >= TAP_DEGREES) {
				select(nearestToTop());
			} else {
				tap(event.getX(), event.getY());
			}
			break;
		}
		mLastAngle = angle;
		return true;
	}

	private void tap(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop()
					&& y < child.getBottom()) {
				if (i == mSelected) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(child, i, child.getId(),
								((CircleImageView) child).getName());
					}
				} else {
					startScroll();
					select(i);
				}
				return;
			}
		}
	}

	private void startScroll() {
		mSelected = -1;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).clearAnimation();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll();
		}
	}

	/**
	 * Turns the item to the top, then reports it selected.
	 */
	private void select(int pos) {
		if (pos < 0) {
			return;
		}
		CircleImageView child = (CircleImageView) getChildAt(pos);
		mRotation += difference(TOP, itemAngle(pos));
		mSelected = pos;
		requestLayout();
		if (mOnItemSelectedListener != null) {
			mOnItemSelectedListener.onItemSelected(child, pos, child.getId(), child.getName());
		}
	}

	private int nearestToTop() {
		int nearest = -1;
		float best = 360;
		for (int i = 0; i < getChildCount(); i++) {
			float distance = Math.abs(difference(TOP, itemAngle(i)));
			if (distance < best) {
				best = distance;
				nearest = i;
			}
		}
		return nearest;
	}

	/**
	 * Degrees clockwise from the positive x axis; 270 is the top of the circle.
	 */
	private float itemAngle(int i) {
		return mRotation + 360f * i / getChildCount();
	}

	private float angleOf(float x, float y) {
		return (float) Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
	}

	/**
	 * The turn from angle "from" to angle "to", between -180 and 180 degrees.
	 */
	private static float difference(float to, float from) {
		float d = (to - from) % 360;
		if (d > 180) {
			d -= 360;
		} else if (d < -180) {
			d += 360;
		}
		return d;
	}
}
