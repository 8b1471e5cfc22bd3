/*
 * Flips pages on a horizontal swipe measured from touch down to up or cancel. It tracks a page
 * index from 0 to maxpage-1 and reports it to an optional listener after each swipe. Every touch
 * event is consumed.
 */
package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import dorlavo.solomo.qinmi.R;

public final class FixedViewFlipper extends ViewFlipper {

	private float coorx;
	private final int maxpage = 5;
	private int index = 0;
	private OnFlippeListener listener;

	public FixedViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnFlippeListener(OnFlippeListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		int action = touchevent.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			coorx = touchevent.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float resl = coorx - touchevent.getX();
			// A drag of more than 10 pixels to the left moves forward; more than 10 to the right
			// moves back.
			if (resl > 10) {
				// The post-increment tests the old index. At the last page the index becomes 5 and
				// is set back to 4 without a flip.
				if (index++ < maxpage - 1) {
					setInAnimation(AnimationUtils.loadAnimation(getContext(),
							R.anim.right_in));
					setOutAnimation(AnimationUtils.loadAnimation(getContext(),
							R.anim.left_out));
					showNext();
				} else {
					index = maxpage - 1;
				}
				// The listener hears about every qualifying swipe, including one at an end where
				// no flip happened.
				if (listener != null) {
					listener.onFlipped(index);
				}
			} else if (resl < -10) {
				// In the same way, at page 0 the index drops to -1 and is reset to 0 with no flip.
				if (index-- > 0) {
					setInAnimation(AnimationUtils.loadAnimation(getContext(),
							R.anim.left_in));
					setOutAnimation(AnimationUtils.loadAnimation(getContext(),
							R.anim.right_out));
					showPrevious();
				} else {
					index = 0;
				}
				if (listener != null) {
					listener.onFlipped(index);
				}
			}

			break;
		}
		return true;
	}

	public interface OnFlippeListener {
		/**
		 * 
		 * @param index
		 *            第几页
		 */
		void onFlipped(int index);
	}
}
