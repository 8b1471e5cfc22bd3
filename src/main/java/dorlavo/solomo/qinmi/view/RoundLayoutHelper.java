/*
 * Adds child views to one group while assigning rounded-corner backgrounds by position: a lone
 * child gets all corners rounded, otherwise the first is top-rounded, the last bottom-rounded and
 * those in between middle. Each add rewrites the previous last child's background, so children
 * must all go through these methods to keep the pattern.
 */
package dorlavo.solomo.qinmi.view;

import android.view.View;
import android.view.ViewGroup;

import dorlavo.solomo.qinmi.R;

/**
 * 布局设置圆角背景辅助工具类
 */
public final class RoundLayoutHelper {
	private final ViewGroup mGroup;

	public RoundLayoutHelper(ViewGroup group) {
		this.mGroup = group;
	}

	public void putChild(View view) {
		ViewGroup group = this.mGroup;

		int count = group.getChildCount();

		// Switches on the count before adding; e.g. with two children already present, the second
		// turns middle and the new view bottom.
		switch (count) {
		case 0: {// 添加第一个(即当前view)时，只设置当前view的背景,全部圆角
			view.setBackgroundResource(R.drawable.round_all);
			break;
		}
		case 1: {// 添加第二个时，第一个view改为顶部圆角，当前view为底部圆角
			view.setBackgroundResource(R.drawable.round_bottom);

			group.getChildAt(0).setBackgroundResource(R.drawable.round_top);
			break;
		}
		default: {// 添加第三个及以上的view时
			View previous = group.getChildAt(count - 1);// 最后一个已有的view
			previous.setBackgroundResource(R.drawable.round_middle);

			view.setBackgroundResource(R.drawable.round_bottom);
			break;
		}
		} // end switch
		group.addView(view);
	}

	public void putAll(View[] views) {
		ViewGroup group = this.mGroup;
		int count = group.getChildCount();
		int length = views.length;
		if (count == 0) {
			if (length == 1) {
				views[0].setBackgroundResource(R.drawable.round_all);
			} else {
				views[0].setBackgroundResource(R.drawable.round_top);
			}
		} else if (count == 1) {
			group.getChildAt(0).setBackgroundResource(R.drawable.round_top);
		} else {
			group.getChildAt(count - 1).setBackgroundResource(
					R.drawable.round_middle);
		}
		// Starts at 1 when the group was empty because views[0] already got its top or all
		// background; e.g. an empty group and three views give top, middle, bottom.
		for (int i = (count == 0 ? 1 : 0); i < length - 1; i++) {
			views[i].setBackgroundResource(R.drawable.round_middle);
		}
		// 已有子view时，新加入的最后一个也是底部
		if (length > 1 || (length == 1 && count > 0)) {
			views[views.length - 1]
					.setBackgroundResource(R.drawable.round_bottom);
		}
		for (View view : views) {
			group.addView(view);
		}
	}
}
