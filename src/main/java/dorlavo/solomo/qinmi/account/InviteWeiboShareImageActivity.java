/*
 * Shows the share image built by InviteWeiboShareActivity full screen, reading it from that
 * class's static mShareBitmap; with no image it finishes at once, and OnShowShareImage closes it
 * on tap.
 */
package dorlavo.solomo.qinmi.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;

public final class InviteWeiboShareImageActivity extends CompatActivity {

	Bitmap mShareBitmap;
	ImageView mImgShare;
	
	@Override
	protected int getLayoutId() {
		return R.layout.share_image;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bindService();
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Taken by reference, so it depends on the compose screen not having recycled it; that
		// screen's onDestroy nulls it, which sends this screen down the finish path.
		mShareBitmap = InviteWeiboShareActivity.mShareBitmap;
		if(mShareBitmap == null){
			finish();
		}else{
			mImgShare = (ImageView) findViewById(R.id.share_image);
			mImgShare.setImageBitmap(mShareBitmap);
		}
	}

	@Override
	protected void onStart() {
		mLog.v("onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mLog.v("onRestart");
	}

	@Override
	protected void onResume() {
		mLog.v("onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLog.v("onPause");
	}

	@Override
	public final void onStop() {
		super.onStop();
		mLog.v("onStop");
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		mLog.v("onDestroy");
	}

	public void OnShowShareImage(View view) {
		finish();
	}
	
}
