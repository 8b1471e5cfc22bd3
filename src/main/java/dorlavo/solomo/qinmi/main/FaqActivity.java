/*
 * Shows the fragment_faq layout through the base activity setup, then calls bindService once base
 * creation completes; the destroy override only logs.
 */
package dorlavo.solomo.qinmi.main;

import android.os.Bundle;

import dorlavo.solomo.qinmi.R;

public class FaqActivity extends CompatActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_faq;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.v("onCreate");
		bindService();
	}
	
	@Override
	public void onDestroy() {
		mLog.d("onDestroy");
		super.onDestroy();
	}
}
