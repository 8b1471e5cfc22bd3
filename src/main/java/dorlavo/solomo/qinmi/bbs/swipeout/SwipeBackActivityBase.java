package dorlavo.solomo.qinmi.bbs.swipeout;

/**
 * SwipeBackActivity base class
 * 
 * <p>
 * If a Activity implement the interface, the Activity will have the back
 * capability. the interface value {@link SwipeBackLayout} is necessary.
 * </p>
 */
public interface SwipeBackActivityBase {
	/**
	 * @return the SwipeBackLayout associated with this activity.
	 */
	public SwipeBackLayout getSwipeBackLayout();

	/**
	 * Finishes the activity through the swipe-back layout.
	 */
	public void scrollToFinishActivity();

	/**
	 * Turns the swipe-back capability on or off.
	 */
	public void setSwipeBackEnable(boolean enable);
}
