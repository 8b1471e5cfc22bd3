package dorlavo.solomo.qinmi.view.swipeout;

import android.os.Bundle;

import dorlavo.solomo.qinmi.main.CompatActivity;

/**
 * Screen whose content can be swiped off from the left edge to close it (see SwipeBackLayout).
 */
public class SwipeBackActivity extends CompatActivity implements SwipeBackActivityBase {
	private SwipeBackLayout mSwipeBackLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSwipeBackLayout = new SwipeBackLayout(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mSwipeBackLayout.attachToActivity(this);
	}

	@Override
	public SwipeBackLayout getSwipeBackLayout() {
		return mSwipeBackLayout;
	}

	@Override
	public void setSwipeBackEnable(boolean enable) {
		mSwipeBackLayout.setEnableGesture(enable);
	}

	@Override
	public void scrollToFinishActivity() {
		mSwipeBackLayout.scrollToFinishActivity();
	}

	/**
	 * Called once the content has been swiped off; closes the screen with no further animation.
	 */
	public void onFinish() {
		finish();
		overridePendingTransition(0, 0);
	}
}
