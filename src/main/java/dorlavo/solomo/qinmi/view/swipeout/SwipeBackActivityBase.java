package dorlavo.solomo.qinmi.view.swipeout;

/**
 * Swipe Activity 基类
 * 
 * 
 */
public interface SwipeBackActivityBase {
	/**
	 * @return SwipeBackLayout
	 */
	public SwipeBackLayout getSwipeBackLayout();

	/**
	 * 设置是否可以手指滑动退出此Activity
	 * 
	 * @param enable
	 */
	public void setSwipeBackEnable(boolean enable);

	/**
	 * 滑动退出Activity
	 */
	public void scrollToFinishActivity();

}
