package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that pins the header of the group being scrolled through at its top, the way
 * iPhone lists do. The next group's row pushes the pinned header up, and tapping the pinned header
 * collapses or expands its group. The adapter must implement IphoneTreeHeaderAdapter.
 */
public class IphoneTreeView extends ExpandableListView implements AbsListView.OnScrollListener {

	public interface IphoneTreeHeaderAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		/** One of the PINNED_HEADER_* states for the row at the top; childPosition -1 is the group row. */
		int getTreeHeaderState(int groupPosition, int childPosition);

		void configureTreeHeader(View header, int groupPosition, int childPosition, int alpha);

		/** Records the group's state after a tap on the pinned header: 1 expanded, 0 collapsed. */
		void onHeadViewClick(int groupPosition, int status);

		int getHeadViewClickStatus(int groupPosition);
	}

	private View mHeaderView;
	private boolean mHeaderVisible;
	private boolean mDownOnHeader;
	private float mDownY;
	private final int mTouchSlop;
	private int mHeaderGroup;
	private IphoneTreeHeaderAdapter mAdapter;

	public IphoneTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOnScrollListener(this);
	}

	public void setHeaderView(View view) {
		mHeaderView = view;
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		requestLayout();
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		mAdapter = (IphoneTreeHeaderAdapter) adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		configureHeaderView(getFirstVisiblePosition());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		configureHeaderView(firstVisibleItem);
	}

	private void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null) {
			return;
		}
		long packed = getExpandableListPosition(position);
		int group = getPackedPositionGroup(packed);
		int child = getPackedPositionChild(packed);
		int state = group < 0 ? IphoneTreeHeaderAdapter.PINNED_HEADER_GONE
				: mAdapter.getTreeHeaderState(group, child);
		mHeaderVisible = state != IphoneTreeHeaderAdapter.PINNED_HEADER_GONE;
		if (!mHeaderVisible) {
			return;
		}
		mHeaderGroup = group;
		int height = mHeaderView.getMeasuredHeight();
		int y = 0;
		int alpha = 255;
		// On a group's last child the pinned header follows that row's bottom edge up and fades.
		if (state == IphoneTreeHeaderAdapter.PINNED_HEADER_PUSHED_UP && getChildCount() > 0) {
			int bottom = getChildAt(0).getBottom();
			if (bottom < height) {
				y = bottom - height;
				alpha = 255 * (height + y) / height;
			}
		}
		mAdapter.configureTreeHeader(mHeaderView, group, child, alpha);
		mHeaderView.layout(0, y, mHeaderView.getMeasuredWidth(), height + y);
	}

	/**
	 * A tap on the pinned header toggles its group; a drag that starts there scrolls the list.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownOnHeader = mHeaderVisible && ev.getY() <= mHeaderView.getBottom();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mDownOnHeader = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDownOnHeader) {
				mDownOnHeader = false;
				// The row under the header must not take the tap as a click.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
				toggleHeaderGroup();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void toggleHeaderGroup() {
		if (isGroupExpanded(mHeaderGroup)) {
			collapseGroup(mHeaderGroup);
			setSelectedGroup(mHeaderGroup);
			mAdapter.onHeadViewClick(mHeaderGroup, 0);
		} else {
			expandGroup(mHeaderGroup);
			mAdapter.onHeadViewClick(mHeaderGroup, 1);
		}
	}
}
