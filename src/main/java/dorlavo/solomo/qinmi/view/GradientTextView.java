/*
 * A TextView row that stores a begin and an end time string, a has-record flag and a color index.
 * NimbusListView reads these through Scalable when it draws its timeline.
 */
package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public final class GradientTextView extends TextView implements Scalable {

	public GradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GradientTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// colors
	private int colorIndex;
	private String begin;// 开始时间
	private String end;// 结束时间
	private boolean hastrack;// 是否有记录
	private static final int leftpadding = 20;

	/**
	 * 按倍数设置上下内边距
	 */
	@Override
	public void scale(int multiple) {
		// The left padding stays at 20 pixels, and multiple is used directly as pixels for the top
		// and bottom.
		setPadding(leftpadding, multiple, 0, multiple);
	}

	/**
	 * 开始时间
	 */
	@Override
	public String begin() {
		return begin;
	}

	/**
	 * 结束时间
	 */
	@Override
	public String end() {
		return end;
	}

	/**
	 * 设置各项参数
	 */
	@Override
	public void setParams(String bt, String ed, boolean has, int colorIndex) {
		begin = bt;
		end = ed;
		hastrack = has;
		this.colorIndex = colorIndex;
	}

	/**
	 * 设置文字内容和左侧图标
	 */
	public void setContent(int resid, String content) {
		setText(content);
		// A resource id of zero or below clears any left icon instead of loading one.
		if (resid > 0) {
			Resources res = getResources();
			Drawable icon = res.getDrawable(resid);
			setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		} else {
			setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
	}

	@Override
	public boolean hasContent() {
		// This returns the has-record flag from setParams; NimbusListView uses it to choose
		// between colored and plain line colors.
		return hastrack;
	}

	@Override
	public int colorIndex() {
		return colorIndex;
	}
}
