package dorlavo.solomo.qinmi.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical gallery: the adapter's rows are stacked with the selected one in the middle. A drag or
 * fling scrolls them, the nearest row then settles in the middle and becomes the selection, and
 * OnEndFlingListener hears of it. With scroll cycle on, the last row is followed by the first.
 */
public class TosGallery extends AdapterView<Adapter> {

	public interface OnEndFlingListener {
		void onEndFling(TosGallery v);
	}

	private Adapter mAdapter;
	private int mSelected;
	/** How far the selected row sits below the middle, in pixels. */
	private int mOffset;
	private int mItemHeight;
	private View mSelectedView;
	private boolean mScrollCycle;
	private OnEndFlingListener mEndFlingListener;
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private int mLastScrollY;
	private final List<View> mRecycled = new ArrayList<View>();

	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int y = mScroller.getCurrY();
				scrollItems(y - mLastScrollY);
				mLastScrollY = y;
				post(this);
			} else {
				settle();
			}
		}
	};

	public TosGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				removeCallbacks(mScrollRunnable);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollItems((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastScrollY = 0;
				mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE / 2,
						Integer.MAX_VALUE / 2);
				post(mScrollRunnable);
				return true;
			}
		});
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		mRecycled.clear();
		removeAllViewsInLayout();
		mItemHeight = 0;
		mSelected = 0;
		mOffset = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return mSelectedView;
	}

	@Override
	public int getSelectedItemPosition() {
		return mSelected;
	}

	@Override
	public void setSelection(int position) {
		mSelected = position;
		mOffset = 0;
		requestLayout();
	}

	public void setScrollCycle(boolean scrollCycle) {
		mScrollCycle = scrollCycle;
		requestLayout();
	}

	public void setOnEndFlingListener(OnEndFlingListener listener) {
		mEndFlingListener = listener;
	}

	protected int getItemHeight() {
		return mItemHeight;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		int action = ev.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& mScroller.isFinished()) {
			settle();
		}
		return true;
	}

	/**
	 * Moves the rows by dy pixels, passing the selection on each time a row crosses the middle.
	 */
	private void scrollItems(int dy) {
		int count = count();
		if (count == 0 || mItemHeight == 0) {
			return;
		}
		mOffset += dy;
		while (mOffset > mItemHeight / 2 && (mScrollCycle || mSelected > 0)) {
			mSelected = (mSelected - 1 + count) % count;
			mOffset -= mItemHeight;
		}
		while (mOffset < -mItemHeight / 2 && (mScrollCycle || mSelected < count - 1)) {
			mSelected = (mSelected + 1) % count;
			mOffset += mItemHeight;
		}
		// Without scroll cycle the first and last rows cannot leave the middle.
		if (!mScrollCycle && (mSelected == 0 && mOffset > 0 || mSelected == count - 1 && mOffset < 0)) {
			mOffset = 0;
		}
		requestLayout();
	}

	/**
	 * Slides the selected row back into the middle, then reports the selection.
	 */
	private void settle() {
		if (mOffset != 0) {
			mLastScrollY = 0;
			mScroller.startScroll(0, 0, 0, -mOffset, 200);
			post(mScrollRunnable);
		} else if (mEndFlingListener != null) {
			mEndFlingListener.onEndFling(this);
		}
	}

	private int count() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			mRecycled.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		mSelectedView = null;
		int count = count();
		if (count == 0) {
			return;
		}
		mSelected = Math.max(0, Math.min(mSelected, count - 1));
		int width = r - l;
		if (mItemHeight == 0) {
			View first = obtainView(mSelected, width);
			mItemHeight = Math.max(1, first.getMeasuredHeight());
			mRecycled.add(first);
		}
		int center = (b - t) / 2;
		int rows = center / mItemHeight + 1;
		for (int i = -rows; i <= rows; i++) {
			int position = mSelected + i;
			if (mScrollCycle) {
				position = (position % count + count) % count;
			} else if (position < 0 || position >= count) {
				continue;
			}
			View child = obtainView(position, width);
			int top = center - mItemHeight / 2 + i * mItemHeight + mOffset;
			addViewInLayout(child, -1, child.getLayoutParams(), true);
			child.layout(0, top, width, top + mItemHeight);
			if (i == 0) {
				mSelectedView = child;
			}
		}
		invalidate();
	}

	private View obtainView(int position, int width) {
		View convertView = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
		View child = mAdapter.getView(position, convertView, this);
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(lp);
		}
		child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return child;
	}
}
