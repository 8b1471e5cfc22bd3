/*
 * Lays out children in a grid of at most two columns, each cell a square sized by the elect_fence
 * dimension. onMeasure limits each child to one cell and, when there is more than one child, asks
 * for one cell of height per row. onLayout then centers each child in its half of the width and in
 * its row. When middle alignment is enabled, a single child is instead centered in the whole
 * layout.
 */
package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import dorlavo.solomo.qinmi.R;

/**
 * 定宽但是不定高的九宫格布局
 * 
 * 
 */
public final class FixedGridLayout extends ViewGroup {
	private boolean isMiddleAlignEnabled;
	private int mCellWidth;
	private int mCellHeight;

	public FixedGridLayout(Context context) {
		super(context);
		init(context);
	}

	public FixedGridLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FixedGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mCellWidth = context.getResources().getDimensionPixelSize(R.dimen.elect_fence);
		mCellHeight = mCellWidth;
	}

	/**
	 * 设置单个child的时候是否是去布局的中间
	 * 
	 * @param isEnabled
	 *            true表示是否对处于中间的child对齐
	 */
	public void setAlignMiddleEnabled(boolean isEnabled) {
		isMiddleAlignEnabled = isEnabled;
		// A relayout is needed only when there is already a child to move.
		if (getChildCount() > 0) {
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int subWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mCellWidth,
				MeasureSpec.AT_MOST);
		int subHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mCellHeight,
				MeasureSpec.AT_MOST);
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			getChildAt(i)
					.measure(subWidthMeasureSpec, subHeightMeasureSpec);
		}

		// One child uses the default ViewGroup measurement. Otherwise the height is rows times
		// cell height; for example, 5 children give 5/2 + 5%2 = 3 rows.
		if(childCount == 1){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}else{
			setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        			resolveSize(mCellHeight * (childCount/2+childCount%2), heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int ccount = getChildCount();
		if (ccount == 0){
			return;
		}
		if(ccount == 1 && isMiddleAlignEnabled){
			View child = getChildAt(0);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// child坐标相对于本布局
			int cright = (r-l-w)/2;
			int cbottom = (b-t-h)/2;
			child.layout(cright, cbottom, cright + w, cbottom + h);
		}else{
			final int childHeight = mCellHeight;
			final int childWidth = mCellWidth;
			final int width = r - l;
			int paddingX = 0;
			int paddingY = 0;
			//一排最多两个
			int colum = width / mCellWidth;
			if(colum > 2){
				colum = 2;
			}
			int count = 0;
			for (int i = 0; i < ccount; i++) {
				final View child = getChildAt(i);
				int w = child.getMeasuredWidth();
				int h = child.getMeasuredHeight();
				// Each child is centered on a quarter of the width in the first column and on
				// three quarters in the second. With width 400 and a child 100 wide, the lefts are
				// 50 and 250.
				int cright = (width/4) + paddingX- w/2;
				int cbottom = paddingY + (childHeight - h)/2;
				child.layout(cright, cbottom, cright + w, cbottom + h);
				
				// After the last column the x offset resets and y moves down by one cell height.
				if (count >= colum - 1) {
					count = 0;
					paddingX = 0;
					paddingY += childHeight;
				}else{
					count++;
					paddingX += width/2;
				}
			}
		}
   	}
}
