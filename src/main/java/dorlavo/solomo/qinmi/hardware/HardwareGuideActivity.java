/*
 * Steps the user through a guide before binding a device, with index tracking the current step.
 * Next raises it and Back lowers it, showing or hiding the back button, and each step change calls
 * onGuideChanged. Moving past the last step opens HardwareBindActivity and closes the guide. The
 * buy button opens the hardware introduction screen.
 */
package dorlavo.solomo.qinmi.hardware;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.view.MenuItem;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;

public final class HardwareGuideActivity extends CompatActivity {

	private ImageView guide;
	private TextView guidetext1;
	private TextView guidetext2;
	/**
	 * Current step, kept between 0 and 3 while the guide is on screen.
	 */
	private int index = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.hw_guide;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		guide = (ImageView) findViewById(R.id.hw_guide);
		guidetext1 = (TextView) findViewById(R.id.hw_guide_text_1);
		guidetext2 = (TextView) findViewById(R.id.hw_guide_text_2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		// The home button opens the home activity and closes the guide, instead of the default up
		// navigation.
		if (item.getItemId() == android.R.id.home) {
			openHomeActivity();
			finish();
			success = true;
		} else {
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onBack(View v) {
		// At step 0, Back lowers the index to -1 and then resets it to 0, so nothing changes.
		if (index > -1) {
			index--;
			if (index > -1) {
				if (index == 0) {
					this.findViewById(R.id.hw_guide_back).setVisibility(
							View.GONE);
				}
				onGuideChanged();
			} else {
				index = 0;
			}
		}
	}

	public void onNext(View v) {
		// Next from step 3 raises the index to 4, which leaves the guide for the bind screen.
		if (index < 4) {
			index++;
			if (index < 4) {
				this.findViewById(R.id.hw_guide_back).setVisibility(
						View.VISIBLE);
				onGuideChanged();
			} else {
				startActivity(new Intent(getApplicationContext(),
						HardwareBindActivity.class));
				finish();
			}
		}
	}

	private void onGuideChanged() {
		switch (index) {
		case 0:
			guidetext1.setText(R.string.hw_guide_1);
			guidetext2.setVisibility(View.GONE);
			break;
		}
	}

	public void onBuyHw(View v) {
		MobclickAgent.onEvent(getApplicationContext(), "AC020501");
		startActivity(new Intent(getApplicationContext(),
				HardwareIntroActivity.class));
	}

}
