/*
 * Base activity for these screens: onCreate sets the content view from the subclass's getLayoutId,
 * shows an up arrow and a fixed icon in the action bar, and docks the subclass's custom view on
 * the right when getCustomView returns one. The home item finishes the activity.
 */
package dorlavo.solomo.qinmi.main;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.service.IBridgeCallback;

public abstract class CompatActivity extends IBridgeActivity {

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new IbridgeCallbackImpl();
	}

	@Override
	protected boolean isSendVisibleMsgEnabled() {
		return true;
	}

	/**
	 * Subclasses override this to put a view in the action bar; null means none is shown.
	 */
	protected View getCustomView() {
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		setContentView(getLayoutId());
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setIcon(R.drawable.icon_null);
			View v = getCustomView();
			if (v != null) {
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setCustomView(v, new ActionBar.LayoutParams(
						Gravity.RIGHT));
			}
		}
	}

	/**
	 * Shows the custom view again after hideCustomView; it calls getActionBar() directly, so an
	 * action bar must be present.
	 */
	public void showCustomView() {
		View v = getCustomView();
		if (v != null) {
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setCustomView(v,
					new ActionBar.LayoutParams(Gravity.RIGHT));
		}
	}

	public void hideCustomView() {
		getActionBar().setDisplayShowCustomEnabled(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onTopBtnClick(View view) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean fResult = true;
		// The up arrow enabled in onCreate arrives as android.R.id.home; it closes this screen and
		// is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else
			fResult = super.onOptionsItemSelected(item);
		return fResult;
	}
}
