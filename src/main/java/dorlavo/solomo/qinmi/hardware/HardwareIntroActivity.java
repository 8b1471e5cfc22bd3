/*
 * Shows a hardware introduction as a flipper of pages with a dot indicator, and reveals the buy
 * and back buttons only on page 4. getLayoutId gives hw_intro to the CompatActivity base, and
 * onCreate calls bindService and then wires the flipper listener. Both click handlers log an
 * analytics event before they act.
 */
package dorlavo.solomo.qinmi.hardware;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.view.FixedViewFlipper;

public class HardwareIntroActivity extends CompatActivity{

	/**
	 * Opens the purchase URL from Api in whatever app handles ACTION_VIEW.
	 */
	public void onBuyHardware(View v){
		MobclickAgent.onEvent(getApplicationContext(), "AC02050101");
		Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse(Api.getBuyHardwareUrl()));
		startActivity(intent);
	}
	
	/**
	 * Closes the activity after logging its event.
	 */
	public void onBackUpPage(View v){
		MobclickAgent.onEvent(getApplicationContext(), "AC02050102");
		finish();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.hw_intro;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		withViewFlipper();
		
	}

	private void withViewFlipper() {
		final ImageView flagview = (ImageView) findViewById(R.id.hw_intro_flag);
		FixedViewFlipper fvf = (FixedViewFlipper) findViewById(R.id.view_flipper);
		fvf.setOnFlippeListener(new FixedViewFlipper.OnFlippeListener() {

			@Override
			public void onFlipped(int position) {
				// Pages 0 to 4 each get their own indicator image; any other position leaves the
				// indicator unchanged.
				switch (position) {
				case 0:
					flagview.setImageResource(R.drawable.circle_one);
					break;
				case 1:
					flagview.setImageResource(R.drawable.circle_two);
					break;
				case 2:
					flagview.setImageResource(R.drawable.circle_three);
					break;
				case 3:
					flagview.setImageResource(R.drawable.circle_four);
					break;
				case 4:
					flagview.setImageResource(R.drawable.circle_five);
					break;
				}
				// The button bar shows only on page 4 and is hidden again when the user flips away
				// from it.
				if (position == 4) {
					findViewById(R.id.hw_intro_btns).setVisibility(View.VISIBLE);
				}else {
					findViewById(R.id.hw_intro_btns).setVisibility(View.GONE);
				}
			}
		});

	}
	
}
