/*
 * Builds a horizontal or vertical divider by reading the Divider style attributes and setting a
 * background drawable. A dispaly value of 0 gives a two-tone DividerDrawable. Any other value
 * gives a SectionDrawable with a border width and kernel and margin colors.
 */
package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import dorlavo.solomo.qinmi.R;

/**
 * 这个分隔线可以横向也可以纵向
 * 
 */
public final class Divider extends SpaceLine {
	public Divider(Context context, AttributeSet attrs) {
		super(context, attrs);

		int dispaly = 0;// 0普通分隔线 其他值为整个section的分隔

		int orientation = 0; // 方向0横线1竖线
		int colorb = 0xffe7ded7;
		int colors = 0xffffffff;
		int bordersize = 0;
		int colork = 0xffff6005;
		int colorm = 0xffffe13b;
		TypedArray arrray = context.obtainStyledAttributes(attrs,
				R.styleable.Divider);
		int indexs = arrray.getIndexCount();
		// Only attributes actually set in the layout are visited, so the defaults above remain for
		// any that are absent.
		for (int i = 0; i < indexs; i++) {
			int p = arrray.getIndex(i);
			switch (p) {
			case R.styleable.Divider_orientation:
				orientation = arrray
						.getInt(R.styleable.Divider_orientation, 0);
				break;
			case R.styleable.Divider_dispaly:
				dispaly = arrray.getInt(R.styleable.Divider_dispaly, 0);
				break;
			case R.styleable.Divider_dividerEdge:
				colorb = arrray
						.getColor(R.styleable.Divider_dividerEdge, 0xffe7ded7);
				break;
			case R.styleable.Divider_dividerShade:
				colors = arrray
						.getColor(R.styleable.Divider_dividerShade, 0xffffffff);
				break;
			case R.styleable.Divider_bordersize:
				bordersize = arrray.getDimensionPixelSize(
						R.styleable.Divider_bordersize, 0);
				break;
			case R.styleable.Divider_colorkernel:
				colork = arrray.getColor(R.styleable.Divider_colorkernel,
						0xffff6005);
				break;
			case R.styleable.Divider_colormargin:
				colorm = arrray.getColor(R.styleable.Divider_colormargin,
						0xffffe13b);
				break;
			}
		}
		// The TypedArray is recycled only after every value has been copied into locals.
		arrray.recycle();
		if (dispaly == 0) {
			// An orientation of 1 makes the drawable split its bounds left and right; any other
			// value stacks the two halves top and bottom.
			setBackgroundDrawable(new DividerDrawable(orientation == 1, colorb,
					colors));
		} else {
			// A missing or non-positive bordersize falls back to the section_side_width dimension.
			if (bordersize <= 0) {
				bordersize = context.getResources().getDimensionPixelSize(
						R.dimen.section_side_width);
			}
			setBackgroundDrawable(new SectionDrawable(bordersize, colork,
					colorm));
		}
	}
}
