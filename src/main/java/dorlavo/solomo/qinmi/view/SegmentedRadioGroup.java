package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * RadioGroup drawn as one segmented bar: each button gets an outlined background, rounded only at
 * the two ends of the row and filled while the button is checked.
 */
public class SegmentedRadioGroup extends RadioGroup {
	private static final int COLOR = 0xffff8e4a;

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		float r = 5 * getResources().getDisplayMetrics().density;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			float left = i == 0 ? r : 0;
			float right = i == count - 1 ? r : 0;
			float[] radii = {left, left, right, right, right, right, left, left};
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] {android.R.attr.state_checked}, segment(radii, COLOR));
			background.addState(new int[0], segment(radii, 0xffffffff));
			getChildAt(i).setBackground(background);
		}
	}

	private GradientDrawable segment(float[] radii, int fill) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadii(radii);
		drawable.setColor(fill);
		drawable.setStroke((int) getResources().getDisplayMetrics().density, COLOR);
		return drawable;
	}
}
