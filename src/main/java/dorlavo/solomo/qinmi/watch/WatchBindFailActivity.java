/*
 * Shows the watch bind failure layout and only looks up its message view; it sets no text, so the
 * user sees the layout's own content.
 */
package dorlavo.solomo.qinmi.watch;

import android.os.Bundle;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;

public class WatchBindFailActivity extends CompatActivity {

	private TextView mTxtBindFail;

	@Override
	protected int getLayoutId() {
		return R.layout.watch_bind_fail;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTxtBindFail = (TextView) findViewById(R.id.watch_bind_fail);

	}
}
