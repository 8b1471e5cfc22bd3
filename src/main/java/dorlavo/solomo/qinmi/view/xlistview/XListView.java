package dorlavo.solomo.qinmi.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;

/**
 * ListView with a pull-to-refresh header and a load-more footer. Pulling the top of the list down
 * past the header's height and letting go calls the listener's onRefresh; pulling the end of the
 * list up past the footer's height, or tapping the footer, calls onLoadMore. The caller ends each
 * with stopRefresh or stopLoadMore. The header is always row 0 of the list.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** The header grows by the finger's travel divided by this. */
	private static final float OFFSET_RATIO = 1.8f;

	private final View mHeaderView;
	private final View mHeaderContent;
	private final TextView mHeaderHint;
	private final View mHeaderProgress;
	private final int mHeaderHeight;
	private final View mFooterContent;
	private final TextView mFooterHint;
	private final View mFooterProgress;
	private final int mFooterHeight;

	private IXListViewListener mListener;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;
	private float mLastY = -1;
	private int mFooterPull;
	private boolean mScrollUp;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		setHeaderHeight(0);
		addHeaderView(mHeaderView);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHeight = mFooterContent.getLayoutParams().height;
		mFooterContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer);
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mPullLoading = false;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		showState(mFooterHint, mFooterProgress, "Load more", false);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			showState(mFooterHint, mFooterProgress, "Load more", false);
		}
	}

	/**
	 * Scrolls to the top and refreshes as if the header had been pulled and let go.
	 */
	public void autoRefresh() {
		setSelection(0);
		startRefresh();
	}

	/**
	 * Whether the finger last moved up, that is towards the end of the list.
	 */
	public boolean isScrollUp() {
		return mScrollUp;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// The list may not have seen ACTION_DOWN when a row took it, so the first move only
			// records where the finger is.
			if (mLastY != -1) {
				onPull(ev.getRawY() - mLastY);
			}
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		default:
			mLastY = -1;
			if (!mPullRefreshing) {
				if (mEnablePullRefresh && headerHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			if (mFooterPull > mFooterHeight) {
				startLoadMore();
			}
			mFooterPull = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void onPull(float deltaY) {
		mScrollUp = deltaY < 0;
		if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
				&& (headerHeight() > 0 || deltaY > 0)) {
			int height = headerHeight() + (int) (deltaY / OFFSET_RATIO);
			setHeaderHeight(height);
			showState(mHeaderHint, mHeaderProgress,
					height > mHeaderHeight ? "Release to refresh" : "Pull down to refresh", false);
			setSelection(0);
		} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
				&& (mFooterPull > 0 || deltaY < 0)) {
			mFooterPull = Math.max(0, mFooterPull - (int) deltaY);
			showState(mFooterHint, mFooterProgress,
					mFooterPull > mFooterHeight ? "Release to load more" : "Load more", false);
		}
	}

	private void startRefresh() {
		if (!mEnablePullRefresh || mPullRefreshing) {
			return;
		}
		mPullRefreshing = true;
		setHeaderHeight(mHeaderHeight);
		showState(mHeaderHint, mHeaderProgress, getContext().getString(R.string.msg_loading), true);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		showState(mFooterHint, mFooterProgress, getContext().getString(R.string.msg_loading), true);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private int headerHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		lp.height = Math.max(0, height);
		mHeaderContent.setLayoutParams(lp);
	}

	private static void showState(TextView hint, View progress, String text, boolean loading) {
		hint.setText(text);
		progress.setVisibility(loading ? View.VISIBLE : View.GONE);
	}
}
