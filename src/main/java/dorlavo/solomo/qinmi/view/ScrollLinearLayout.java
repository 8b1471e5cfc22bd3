package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * LinearLayout whose content can be scrolled smoothly by a given distance.
 */
public class ScrollLinearLayout extends LinearLayout {
	private final Scroller mScroller;

	public ScrollLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	/**
	 * Scrolls the content by dx, dy pixels over duration ms; a positive dy moves it up.
	 */
	public void smoothScrollBy(int dx, int dy, int duration) {
		mScroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}
}
